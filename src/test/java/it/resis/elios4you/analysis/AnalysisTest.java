package it.resis.elios4you.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.widget.SwipeView;
import it.resis.elios4you.framework.widget.charting.PieChart;
import it.resis.elios4you.framework.widget.charting.PieChartItem;
import it.resis.elios4you.framework.widget.charting.XYChart;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The analysis from the navigation bar, on records the test stores: quarter-hour records from 11
 * days ago until past now (so the history sync finds nothing missing), whose counters grow on each
 * day before today between 04:00 and 20:00 by 8 kWh produced, 5 fed in, 2 + 1 withdrawn (F1, F2)
 * and 4 + 2 consumed (F1, F2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisTest extends MeterTestBase
{
	/**
	 * One hour in milliseconds; a quarter hour, HOUR / 4, is the step between stored records.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Midnight at the start of the current day, fixed when the test instance is created; store()
	 * and the date checks count days from it.
	 */
	private final Date today = DateUtiltities.getDateWithTime(new Date(), 0, 0, 0, 0);
	/**
	 * The analysis activity reached by open(); null until then, and every view lookup in the
	 * helpers goes through it.
	 */
	private Activity a;

	@Test
	public void yesterdayShowsTotalsItalianMoneyPiesChartsAndLegend()
	{
		Map<String, String> table = yesterday();
		// One day's growth: 8 kWh produced, and self-consumed is produced minus fed in, 8 − 5 = 3
		// kWh; here Money saved equals the produced, fed-in and self-consumed money together, 1.66
		// + 0.55 + 0.51 = 2.72.
		assertEquals("8.00|1.66", table.get("Produced energy"));
		assertEquals("5.00|0.55", table.get("Energy fed into the grid"));
		assertEquals("3.00|0.51", table.get("Self-consumed energy"));
		assertEquals("2.00|0.44", table.get("Withdrawn energy F1"));
		assertEquals("1.00|0.12", table.get("Withdrawn energy F2/F3"));
		// The withdrawn total adds the two bands: 2 + 1 kWh, and 0.44 + 0.12 = 0.56.
		assertEquals("3.00|0.56", table.get("Withdrawn energy"));
		// Consumed, 4 + 2 = 6 kWh, has an empty second value, so its row ends in a bare bar.
		assertEquals("6.00|", table.get("Consumed energy"));
		assertEquals("€ 2.72", table.get("Money saved"));
		assertEquals("€", text(R.id.textViewTableHeaderCurrency));
		// Shares of the 8 kWh produced: 5/8 = 62.5% shows as 63% and 3/8 = 37.5% as 38%, so halves
		// round up and the shown shares add to 101.
		assertEquals(Arrays.asList("Fed into the grid 5.00 kWh (63%)", "Self-consumed 3.00 kWh (38%)"), slices(R.id.pieChartProducedEnergy));
		// The consumed 6 kWh splits into the two withdrawn bands and the self-consumed 3: 2/6 =
		// 33%, 1/6 = 17%, 3/6 = 50%; this pie prints one decimal where the produced pie prints
		// two.
		assertEquals(Arrays.asList("Withdrawn F1 2.0 kWh (33%)", "Withdrawn F2/F3 1.0 kWh (17%)", "Self-consumed 3.0 kWh (50%)"),
				slices(R.id.pieChartConsumedEnergy));
		assertEquals("Total 6.00 kWh", text(R.id.textViewPieConsumedEnergyTotal));

		XYChart power = (XYChart) a.findViewById(R.id.lineChartPower);
		XYChart energy = (XYChart) a.findViewById(R.id.barChartEnergy);
		// A day of quarter-hour records gives 24 × 4 = 96 power points.
		assertEquals(96, power.getSeries(0).getPoints().size());
		assertEquals(25, energy.getSeries(0).getPoints().size()); // hour groups end at their label: 00:00 ... 24:00
		assertFalse("no metering on this meter", power.getSeries(4).isVisible() || energy.getSeries(4).isVisible());
		// Unticking the legend's produced box hides only series 0; series 1 keeps showing.
		a.findViewById(R.id.legendChartPower).findViewById(R.id.checkBoxLegendProduced).performClick();
		assertFalse(power.getSeries(0).isVisible());
		assertTrue(power.getSeries(1).isVisible());
		showPage(4);
		driver.screenshot("analysis-table");
	}

	@Test
	public void dateFiltersAndCustomRange()
	{
		// The first load covers today, where the stored records keep every counter flat (g stays
		// 11), so each share is 0 of a 0 total.
		open();
		// today has no records: the pies' shares read 0%, not NaN%
		assertEquals(Arrays.asList("Fed into the grid 0.00 kWh (0%)", "Self-consumed 0.00 kWh (0%)"), slices(R.id.pieChartProducedEnergy));
		assertFalse(slices(R.id.pieChartConsumedEnergy).toString().contains("NaN"));
		// Growth is 8 kWh per past day: 48 is six such days, and 88 is all eleven, so the month,
		// year and all filters each reach back past the first record.
		tap(R.id.dateFilterButton7d);
		assertEquals("48.00|9.98", waitTable().get("Produced energy"));
		tap(R.id.dateFilterButton1m);
		assertEquals("88.00|18.30", waitTable().get("Produced energy"));
		tap(R.id.dateFilterButton1y);
		assertEquals("88.00|18.30", waitTable().get("Produced energy"));
		// The year filter's energy chart starts on the 1st of the month that holds today − 364
		// days, at midnight: a date 364 days back that falls on the 17th gives that month's 1st.
		Calendar first = Calendar.getInstance();
		first.setTime(DateUtiltities.addDays(today, -364));
		first.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals(first.getTimeInMillis(), ((XYChart) a.findViewById(R.id.barChartEnergy)).getXAxis().getValueMin());
		tap(R.id.dateFilterButtonAll);
		assertEquals("88.00|18.30", waitTable().get("Produced energy"));

		tap(R.id.dateFilterButtonCustom);
		Dialog custom = ShadowDialog.getLatestDialog();
		assertTrue(custom.isShowing());
		Calendar c = Calendar.getInstance();
		c.setTime(DateUtiltities.addDays(today, -5));
		((DatePicker) custom.findViewById(R.id.datePickerFrom)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		c.setTime(DateUtiltities.addDays(today, -4));
		((DatePicker) custom.findViewById(R.id.datePickerTo)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		custom.findViewById(R.id.buttonACDDialogOK).performClick();
		// The custom range runs from today − 5 to today − 4; 16 kWh is two days of 8, so the To
		// day counts in full.
		assertEquals("16.00|3.33", waitTable().get("Produced energy"));
		driver.screenshot("analysis-custom");
	}

	@Test
	public void ukEconomy7Tariffs()
	{
		for (String[] p : new String[][] { { "HOL", "1" }, { "VTT", "1" }, { "PF1", "0.30" }, { "PF23", "0.10" }, { "PRI", "0.20" }, { "PRA", "0.05" } })
			device.setParameter(p[0], p[1]);
		Map<String, String> table = yesterday();
		assertEquals("8.00|1.60", table.get("Produced energy"));
		assertEquals("5.00|0.25", table.get("Energy fed into the grid"));
		assertEquals("3.00|0.60", table.get("Self-consumed energy"));
		assertEquals("3.00|0.70", table.get("Withdrawn energy"));
		// Money saved again equals produced, fed-in and self-consumed money together: 1.60 + 0.25
		// + 0.60 = 2.45.
		assertEquals("£ 2.45", table.get("Money saved"));
		assertEquals("£", text(R.id.textViewTableHeaderCurrency));
		assertEquals(3, slices(R.id.pieChartConsumedEnergy).size());
		// The middle slice is the second withdrawn band, 1 kWh of 6.
		assertTrue(slices(R.id.pieChartConsumedEnergy).get(1).endsWith(" 1.0 kWh (17%)"));
	}

	@Test
	public void flatTariffs()
	{
		// With these parameters the withdrawn energy is one band: 3 kWh at 0.25 = 0.75 in the
		// table and a single withdrawn slice in the pie.
		for (String[] p : new String[][] { { "HOL", "3" }, { "PF1", "0.25" }, { "PRI", "0.10" }, { "CUR", "1" } })
			device.setParameter(p[0], p[1]);
		Map<String, String> table = yesterday();
		assertEquals("8.00|0.80", table.get("Produced energy"));
		assertEquals("3.00|0.75", table.get("Withdrawn energy"));
		assertEquals("0.05", table.get("Money saved"));
		assertEquals("$", text(R.id.textViewTableHeaderCurrency));
		assertEquals(Arrays.asList("Withdrawn energy 3.0 kWh (50%)", "Self-consumed 3.0 kWh (50%)"), slices(R.id.pieChartConsumedEnergy));
	}

	/** Opens the analysis as a user does and goes back one day from today. */
	private Map<String, String> yesterday()
	{
		open();
		// Steps the shown day back from today to yesterday, the last day whose counters grow.
		a.findViewById(R.id.buttonPrevious).performClick();
		return waitTable();
	}

	private void open()
	{
		// Records go into the database before the app launches, so the start-up sync and the
		// analysis find them already stored.
		store();
		driver.toMonitor();
		driver.current().findViewById(R.id.buttonAnalysis).performClick();
		// Waits up to 10 s for the analysis to be the top activity; null means it never came up.
		a = driver.waitFor(ActivityAnalysis.class, 10000);
		assertNotNull(a);
		// Lets the first load fill the table before a test reads it or changes the period.
		waitTable();
	}

	/** The table's rows (title to "value1|value2") once the load in course has filled it. */
	private Map<String, String> waitTable()
	{
		ListView list = (ListView) a.findViewById(R.id.listViewEnergyData);
		Map<String, String> rows = new LinkedHashMap<>();
		// Fails if no row shows within 20 s; a table that already holds rows passes at once.
		assertTrue(driver.runUntil(() -> list.getAdapter().getCount() > 0, 20000));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			HashMap<?, ?> item = (HashMap<?, ?>) list.getAdapter().getItem(i);
			// A row without value2 keeps value1 alone, as Money saved "€ 2.72"; an empty value2
			// still adds the bar, as "6.00|".
			rows.put((String) item.get("text"), item.get("value1") + (item.get("value2") == null ? "" : "|" + item.get("value2")));
		}
		return rows;
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A date filter button reacts to the finger going up. */
	private void tap(int id)
	{
		View v = a.findViewById(id);
		long now = SystemClock.uptimeMillis();
		// Down and up share one instant and one point, so the button gets a tap with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private void showPage(int page)
	{
		((SwipeView) a.findViewById(R.id.swipeView)).scrollToPage(page);
		// Moves the main looper's clock on by a second so what the page change posts has run
		// before the screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private List<String> slices(int pieId)
	{
		try
		{
			// The chart keeps its slices in a private array named items; if that field is absent,
			// this throws IllegalStateException.
			Field f = PieChart.class.getDeclaredField("items");
			f.setAccessible(true);
			List<String> out = new ArrayList<>();
			// Line breaks in a label become spaces, giving one-line strings such as "Fed into the
			// grid 5.00 kWh (63%)".
			for (PieChartItem i : (PieChartItem[]) f.get(a.findViewById(pieId)))
				out.add(i.getLabel().replace('\n', ' '));
			return out;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void store()
	{
		List<RawDataItem> items = new ArrayList<>();
		// first is midnight 11 days back; the loop starts four hours before it and ends an hour
		// past now, in quarter-hour steps.
		long first = DateUtiltities.addDays(today, -11).getTime();
		for (long t = first - 4 * HOUR; t <= System.currentTimeMillis() + HOUR; t += HOUR / 4)
		{
			// g counts days of growth: each day from first to yesterday adds 0 before its 04:00, a
			// straight rise to 1 from 04:00 to 20:00, and 1 afterwards, so at 12:00 on the third
			// day g = 2 + 8/16 = 2.5, and from yesterday's 20:00 on g = 11.
			float g = 0;
			for (long day = first; day < today.getTime(); day += 24 * HOUR)
				g += Math.max(0, Math.min(1, (t - day - 4 * HOUR) / (16f * HOUR)));
			RawDataItem r = new RawDataItem();
			r.dateTimeLong = t;
			r.valid = true;
			// Each counter starts from a fixed base and gains its per-day amount times g.
			r.producedEnergy = 100 + 8 * g;
			r.soldEnergy = 50 + 5 * g;
			r.withdrawnEnergyF1 = 20 + 2 * g;
			r.withdrawnEnergyF2 = 10 + g;
			r.consumedEnergyF1 = 40 + 4 * g;
			r.consumedEnergyF2 = 20 + 2 * g;
			// Power is 2 only while a day is mid-rise (g not whole) and 0 otherwise, including at
			// exactly 04:00 and 20:00.
			r.producedPower = g % 1 == 0 ? 0 : 2;
			r.consumedPower = 1.5f;
			items.add(r);
		}
		DataBase.getInstance().saveRawDataItems(items.toArray(new RawDataItem[0]));
	}
}
