/*
 * Walks the tariff flow. The country selection opens one of three editors: Italy, the UK, or a
 * flat tariff for Germany. On OK each editor writes @PAR values, which the test reads straight
 * from the meter. The Italian editor must refuse a comma decimal before anything is sent. Calls to
 * reread() make DeviceManager fetch the configuration again, so the flat editor and the final
 * country selection show what the meter now holds.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivitySIPCountrySelection;
import it.resis.elios4you.activities.settings.installation.ActivitySIPFlat;
import it.resis.elios4you.activities.settings.installation.ActivitySIPItaly;
import it.resis.elios4you.activities.settings.installation.ActivitySIPUK;
import it.resis.elios4you.activities.settings.installation.SipEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tariff parameters: country choice, then the Italian, UK and flat screens write @PAR and read back. */
@RunWith(RobolectricTestRunner.class)
public class TariffParametersTest
{
	/**
	 * Each pass starts from the settings list, so the previous editor must already have closed. It
	 * waits until SipEdit.conf has been read before picking a country, then confirms with OK.
	 */
	private static void chooseCountry(Installation run, int radio)
	{
		run.clickPreference("energy_parameters");
		run.screen(ActivitySIPCountrySelection.class);
		// the screen's copy of the configuration has been read from the meter, as while a user reads it
		assertTrue(run.driver.runUntil(() -> SipEdit.conf.isUpdated(), 5000));
		((RadioButton) run.driver.current().findViewById(radio)).setChecked(true);
		run.click(R.id.buttonOk);
	}

	/**
	 * Sets a from/to pair of time pickers; the end minute is always 0.
	 */
	private static void period(Installation run, int from, int fromHour, int fromMinute, int to, int toHour)
	{
		TimePicker picker = (TimePicker) run.driver.current().findViewById(from);
		picker.setCurrentHour(fromHour);
		picker.setCurrentMinute(fromMinute);
		picker = (TimePicker) run.driver.current().findViewById(to);
		picker.setCurrentHour(toHour);
		picker.setCurrentMinute(0);
	}

	@Test
	public void italyUkAndFlatTariffsReachTheMeterAndReadBack() throws Exception
	{
		Installation run = Installation.open();
		try
		{
			chooseCountry(run, R.id.radioButtonIt);
			run.screen(ActivitySIPItaly.class);
			assertEquals("3.0", run.text(R.id.editTextPowerProduction));
			// "4,5" uses a comma, so OK must show the invalid form data message instead of
			// writing.
			run.type(R.id.editTextPowerProduction, "4,5");
			run.click(R.id.buttonOk);
			assertEquals(run.driver.app.getString(R.string.activity_invalid_form_data), run.message(run.dialog()));
			run.type(R.id.editTextPowerProduction, "4.5");
			run.type(R.id.editTextTariffaPrelievoF1, "0.31");
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivitySIPItaly.class));
			assertEquals("4.5", run.device.getParameter("NOM"));
			assertEquals("0.31", run.device.getParameter("PF1"));
			// The failed first OK sent nothing, so no comma value ever reached the meter.
			assertFalse(run.device.getCommandLog().contains("@PAR NOM 4,5"));

			chooseCountry(run, R.id.radioButtonUk);
			run.screen(ActivitySIPUK.class);
			run.type(R.id.editConsumptionFlatTariff, "0.25");
			run.type(R.id.editTextSoldTariff, "0.05");
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivitySIPUK.class));
			// The UK editor writes HOL 1 and the Europe/London zone, puts the sold price in PRA
			// and the flat consumption price in PF23.
			assertEquals("1", run.device.getParameter("HOL"));
			assertEquals("Europe/London", run.device.getParameter("ZONE"));
			assertEquals("0.05", run.device.getParameter("PRA"));
			assertEquals("0.25", run.device.getParameter("PF23"));

			// Economy 10: both off-peak periods, then the injected whole day (61488)
			chooseCountry(run, R.id.radioButtonUk);
			run.screen(ActivitySIPUK.class);
			((Spinner) run.driver.current().findViewById(R.id.spinnerSuppliersTariff)).setSelection(2);
			// Off-peak periods from 20:30 to 00:00 and from 00:00 to 07:00; changing any picker
			// value changes the expected TS1 or TS2 below.
			period(run, R.id.timePickerFrom, 20, 30, R.id.timePickerTo, 0);
			period(run, R.id.timePickerFrom2, 0, 0, R.id.timePickerTo2, 7);
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivitySIPUK.class));
			// VTT 1 is written together with the three time-slot parameters that the editor
			// encodes from the periods.
			assertEquals("1", run.device.getParameter("VTT"));
			assertEquals("31296", run.device.getParameter("TS1"));
			assertEquals("28686", run.device.getParameter("TS2"));
			assertEquals("61488", run.device.getParameter("TS3"));

			// Forces a fresh read, so the flat editor's prefilled 4.5 and 0.25 come from what the
			// earlier editors stored on the meter.
			run.reread();
			chooseCountry(run, R.id.radioButtonDe);
			run.screen(ActivitySIPFlat.class);
			assertEquals("4.5", run.text(R.id.editTextPowerProduction));
			assertEquals("0.25", run.text(R.id.editConsumptionTariff));
			((Spinner) run.driver.current().findViewById(R.id.spinnerCurrency)).setSelection(4);
			run.type(R.id.editProductionTariff, "0.12");
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivitySIPFlat.class));
			// The flat editor writes HOL 3, spinner position 4 is written unchanged as CUR 4, and
			// the production tariff goes to PRI.
			assertEquals("3", run.device.getParameter("HOL"));
			assertEquals("4", run.device.getParameter("CUR"));
			assertEquals("0.12", run.device.getParameter("PRI"));

			run.reread();
			run.clickPreference("energy_parameters");
			run.screen(ActivitySIPCountrySelection.class);
			// After another reread, the country selection must open with Germany checked again.
			assertTrue(((RadioButton) run.driver.current().findViewById(R.id.radioButtonDe)).isChecked());
		}
		finally
		{
			run.close();
		}
	}
}
