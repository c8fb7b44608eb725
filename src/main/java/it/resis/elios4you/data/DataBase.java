/*
 * Persists metered energy and power samples in a SQLite database, reads them back for charts and
 * counting, and moves them in and out of the database through CSV export, backup, restore and zip
 * or asset import. A demo-mode flag redirects reads to a separate demo table, makes the erase,
 * consolidate and save operations do nothing, and shifts demo timestamps so that old demo data
 * lands around the current day. Incoming sample batches go through consolidateRawDataItems to fill
 * zero counters and then through saveRawDataItems. Reads rebuild RawDataItem objects and compute
 * per-sample deltas against the preceding row. A single instance shares one helper, so every
 * method works on the same open connection.
 */
package it.resis.elios4you.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DbRawPreference;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.data.EnergyType;
import it.resis.elios4you.framework.data.IDataBase;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.utilities.DecompressFile;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Process-wide singleton; every query goes through the one DatabaseHelper that it holds.
 */
public class DataBase implements IDataBase {
	/**
	 * Name of the database file, which importFromZipFile also expects to find inside an imported
	 * archive.
	 */
	public static final String DATABASE_NAME = "Elios4You";
	public static final int VERSION = 1;

	public static final String TAG = "DataBase";

	public static final Object[] dbLock = new Object[] {};

	// DB access
	private static volatile DataBase instance = null;
	/**
	 * Double-checked locking on a volatile field, so the helper is built once even when several
	 * threads ask for it at the same time.
	 */
	public static DataBase getInstance() {
		if (instance == null) {
			synchronized (DataBase.class) {
				if (instance == null) {
					// The application context is used so that the singleton does not keep a
					// reference to a short-lived component.
					instance = new DataBase(Elios4youApplication.getInstance().getApplicationContext());
					LogBridge.d(TAG, "New instanced created");
				}
			}
		}
		return instance;
	}

	/**
	 * Opens and upgrades the database file and also supplies the create statement that
	 * restoreDatabase runs.
	 */
	private DatabaseHelper helper;

	/**
	 * SQLiteOpenHelper caches the open database, so calling this for each statement reuses one
	 * connection rather than opening a new one.
	 */
	private SQLiteDatabase getDB() {
		return helper.getWritableDatabase();
	}

	public DatabaseHelper getHelper() {
		return helper;
	}

	private DataBase(Context context) {
		helper = new DatabaseHelper(context, DATABASE_NAME);
	}
	
	/**
	 * Read on every call, so a change to the demo setting takes effect at the next query without
	 * rebuilding the singleton.
	 */
	private boolean isDemoModeEnabled() {
		return Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled();
	}
	
	/**
	 * @return the name of the table that contains historical data 
	 */
	public String getHistoricalDataTableName() {
		String tableName;
		
		// Every read that goes through this name, including the previous-sample lookups, follows
		// the demo flag; saves always write RawData.
		if (isDemoModeEnabled()) {
			tableName = "RawData_demo";
		} else {
			tableName = "RawData";
		}
		
		return tableName;
	}

	/**
	 * In demo mode nothing is erased, so demo data and real history both survive.
	 */
	public void eraseData() {
		// Skip this command when demo mode is enabled
		if (isDemoModeEnabled()) {
			return;
		}
		
		LogBridge.d(this, "Erasing database...");
		
		// erase raw data
		getDB().execSQL("DROP INDEX IF EXISTS [IDX_RAWDATA_DATETIME]");
		// RawData keeps its table and only loses its rows, while the daily and hourly tables are
		// dropped outright; any later use of those two tables has to recreate them.
		getDB().execSQL("DELETE FROM [RawData]");
		// cleanup daily data
		getDB().execSQL("DROP INDEX IF EXISTS [IDX_DAILYDATA_DATETIME]");
		getDB().execSQL("DROP TABLE IF EXISTS [DailyData]");
		// cleanup hourly data
		getDB().execSQL("DROP INDEX IF EXISTS [IDX_HOURLYDATA_DATETIME]");
		getDB().execSQL("DROP TABLE IF EXISTS [HourlyData]");
	}

	/**
	 * Closes the shared helper; a later getDB call opens the database again through the helper.
	 */
	public void close() {
		helper.close();
	}

	/**
	 * Runs the SQL script stored in the assets under db/<commandName>.sql against the shared
	 * connection; the db argument is not used for execution. Lines starting with "--" are dropped
	 * and the rest are joined with two spaces, then split on ";" into statements. Placeholders %1,
	 * %2 and so on are filled from params in order.
	 */
	public void createUnit(Context context, SQLiteDatabase db,
			String commandName, String[] params) throws IOException {
		InputStream is = context.getAssets().open(
				"db/" + commandName + ".sql");
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		String sql = "";
		String line;
		try {
			// leggo come sql come file di testo
			while ((line = reader.readLine()) != null) {
				// Only whole-line comments are removed; a "--" after SQL on the same line is kept
				// and stays in that statement.
				if (!line.trim().startsWith("--"))
					sql += line + "  ";
			}
		} finally {
			reader.close();
		}

		try {
			int index = 1;
			// The placeholder counter carries across statements. With params {"/c/demo.db"}, the
			// first statement that contains %1 gets every %1 replaced and the counter moves to 2,
			// so a %1 in a later statement is left unchanged.
			for (String query : sql.split(";")) {
				// fills in parameters
				while (params != null && params.length > 0
						&& query.contains("%" + index)) {
					query = query.replace("%"
							+ String.valueOf(index),
							params[index - 1]);
					index++;
				}

				// Each statement runs through execSQL in turn. The catch sits outside the loop, so
				// the first failure logs its message and skips the statements after it, and no
				// exception reaches the caller.
				getDB().execSQL(query);
			}
		} catch (Exception e) {
			LogBridge.d(TAG,
					"Error creating Database unit: " + e.getMessage());
		}
	}

	/**
	 * Same script runner, using the shared writable connection.
	 */
	public void createUnit(Context context, String commandName,
			String[] params) throws IOException {
		createUnit(context, getDB(), commandName, params);
	}

	/**
	 * Copies demo_data.zip from the assets into the cache directory, unpacks it there, and then
	 * runs the import_demo_data script with the path of the unpacked demoData.db as its only
	 * parameter %1.
	 */
	public void importDemoDataFromAsset(Context context) throws IOException {
		LogBridge.d(this, "Importing demo data from asset");
		
		String demoDataDir = context.getCacheDir().getAbsolutePath();
		
		// Copy the zip asset into the cache directory
        InputStream is = context.getAssets().open("demo_data.zip");
        FileOutputStream fos = new FileOutputStream(demoDataDir + "/rawdata.zip");
        // The buffer is sized from available() and filled with a single read, so the whole asset
        // is held in memory before it is written out.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
     
        // Create directories if needed
        File f = new File(demoDataDir);
        // The cache directory is created here if it is missing, although the output stream for the
        // zip was already opened inside it above.
        if (!f.exists()) {
            f = new File(demoDataDir); 
            f.mkdirs();
        }
        
        // Write buffer to file
        try {
            fos.write(buffer);
            fos.flush();
        } finally {
            fos.close();
        }
        
        // Extract zip file to cache directory
        DecompressFile d = new DecompressFile(demoDataDir + "/rawdata.zip", demoDataDir + "/");
        // The unpacked database must be named demoData.db, because that is the path passed to the
        // import script on the next line.
        d.unpackZip(demoDataDir + "/", demoDataDir + "/rawdata.zip");
		
        // Call import db (1 parameter is the path of the extracted demo db)
        createUnit(context, "import_demo_data", new String[] { context.getCacheDir().getAbsolutePath() + "/demoData.db" });
	}

	/**
	 * Retrieve a given preference from DB
	 * 
	 * @param name
	 *            Preference name
	 * 
	 * @return DbRawPreference class containing name, value and value type
	 */
	public DbRawPreference getRawPreference(String name) {
		// Returns null when no row has this name. If the query itself throws, the stack trace is
		// printed and the still-empty item is returned rather than null.
		DbRawPreference item;
		Cursor cursor = null;
		String[] params = { name };

		item = new DbRawPreference();

		try {
			cursor = getDB().rawQuery("SELECT * FROM [Preferences] WHERE Name=?", params);

			// Columns are read by position from SELECT *, so the Preferences table must list name,
			// value type, value and default value in that order.
			if (cursor.moveToFirst()) {
				item.name = cursor.getString(0);
				item.valueType = cursor.getString(1);
				item.value = cursor.getString(2);
				item.defaultValue = cursor.getString(3);
			} else {
				item = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(cursor);
		}

		return item;
	}

	/**
	 * Add a preference to the DB (considers the name to remove duplicates
	 * 
	 * @param item
	 *            Item to be added
	 * 
	 * 
	 */
	public void addRawPreference(DbRawPreference item) {
		// Parameters are bound in the order of the INSERT column list (name, valueType,
		// defaultValue, value), which is not the order getRawPreference reads them back.
		String[] params = { item.name, item.valueType, item.defaultValue,
				item.value };

		// Deleting by name first keeps at most one row per name, so saving the same preference
		// twice replaces it.
		getDB().execSQL("DELETE FROM Preferences WHERE Name=?;", new String[] { item.name });
		getDB().execSQL(
				"INSERT INTO Preferences (name, valueType, defaultValue, value) VALUES (?, ?, ?, ?);",
				params);
	}

	/**
	 * Returns the newest sample strictly older than timestamp from the current historical table.
	 * When there is no such row, or the query fails, the caller still gets a fresh RawDataItem,
	 * never null. The three metering columns are not read here.
	 */
	public RawDataItem getPreviousRawItem(long timestamp) {
		RawDataItem item;
		Cursor cursor = null;
		int columnDateTime;
		int columnProdEnergy;
		int columnProdPower;
		int columnWithEnergy1;
		int columnWithEnergy2;
		int columnWithEnergy3;
		int columnWithPower;
		int columnInEnergy;
		int columnInPower;
		int columnConsEnergy1;
		int columnConsEnergy2;
		int columnConsEnergy3;
		int columnConsPower;
		int columnStatus;
		String[] params = { String.valueOf(timestamp) };

		item = new RawDataItem();

		try {
			// The strict "<" together with DESC LIMIT 1 picks the single row just before the given
			// time; a row with exactly that timestamp is excluded.
			cursor = getDB().rawQuery("SELECT * FROM " + getHistoricalDataTableName() +
					" WHERE DateTime < ?" + " ORDER BY DateTime DESC LIMIT 1",
					params);

			columnDateTime = cursor.getColumnIndex("DateTime");
			columnProdEnergy = cursor.getColumnIndex("ProducedEnergy");
			columnProdPower = cursor.getColumnIndex("ProducedPower");
			columnWithEnergy1 = cursor.getColumnIndex("WithdrawnEnergyF1");
			columnWithEnergy2 = cursor.getColumnIndex("WithdrawnEnergyF2");
			columnWithEnergy3 = cursor.getColumnIndex("WithdrawnEnergyF3");
			columnWithPower = cursor.getColumnIndex("WithdrawnPower");
			columnInEnergy = cursor.getColumnIndex("IntakedEnergy");
			columnInPower = cursor.getColumnIndex("IntakedPower");
			columnConsEnergy1 = cursor.getColumnIndex("ConsumedEnergyF1");
			columnConsEnergy2 = cursor.getColumnIndex("ConsumedEnergyF2");
			columnConsEnergy3 = cursor.getColumnIndex("ConsumedEnergyF3");
			columnConsPower = cursor.getColumnIndex("ConsumedPower");
			columnStatus = cursor.getColumnIndex("Status");

			// If moveToFirst finds no row, the item keeps the values given by the RawDataItem
			// constructor.
			if (cursor.moveToFirst()) {
				item.dateTimeLong = cursor.getLong(columnDateTime);
				item.producedPower = cursor.getFloat(columnProdPower);
				item.withdrawnPower = cursor.getFloat(columnWithPower);
				item.intakenPower = cursor.getFloat(columnInPower);
				item.consumedPower = cursor.getFloat(columnConsPower);
				item.producedEnergy = cursor.getFloat(columnProdEnergy);
				item.withdrawnEnergyF1 = cursor.getFloat(columnWithEnergy1);
				item.withdrawnEnergyF2 = cursor.getFloat(columnWithEnergy2);
				item.withdrawnEnergyF3 = cursor.getFloat(columnWithEnergy3);
				item.soldEnergy = cursor.getFloat(columnInEnergy);
				item.consumedEnergyF1 = cursor.getFloat(columnConsEnergy1);
				item.consumedEnergyF2 = cursor.getFloat(columnConsEnergy2);
				item.consumedEnergyF3 = cursor.getFloat(columnConsEnergy3);
				item.valid = (cursor.getInt(columnStatus) == 1);
			}
		} catch (Exception e) {
		} finally {
			closeCursor(cursor);
		}

		return item;
	}

	/**
	 * Fills zero energy counters in a batch with the last non-zero value, so a dropped reading
	 * does not show up as a drop to zero. The batch must be in time order and hold at least one
	 * item, since items[0] is read. Example: produced energy [0, 12.5, 0, 13.0] with 12.0 stored
	 * before the first item becomes [12.0, 12.5, 12.5, 13.0].
	 */
	@Override
	public void consolidateRawDataItems(RawDataItem[] items) {
		// Do nothing in demo mode
		if (isDemoModeEnabled()) {
			return;
		}
		
		// Each running value starts from the first item; a zero there is replaced below by the
		// newest stored value before that item's time.
		float firstValueProdEnergy = items[0].producedEnergy;
		float firstValueWithEnergy1 = items[0].withdrawnEnergyF1;
		float firstValueWithEnergy2 = items[0].withdrawnEnergyF2;
		float firstValueWithEnergy3 = items[0].withdrawnEnergyF3;
		float firstValueInEnergy = items[0].soldEnergy;
		float firstValueConsEnergy1 = items[0].consumedEnergyF1;
		float firstValueConsEnergy2 = items[0].consumedEnergyF2;
		float firstValueConsEnergy3 = items[0].consumedEnergyF3;
		float firstValueMetEnergy1 = items[0].meteringEnergyPositive;
		float firstValueMetEnergy2 = items[0].meteringEnergyNegative;

		// handle energies accumulation (fills any "0" value if found)
		if (firstValueProdEnergy == 0) {
			// This runs one query for each counter that is zero. The two metering types fall into
			// the lookup's default branch and come back as 0, so a zero metering value stays zero
			// until the batch itself shows a non-zero one.
			firstValueProdEnergy = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.PRODUCED);
		}
		if (firstValueWithEnergy1 == 0) {
			firstValueWithEnergy1 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.WITHDRAWN_F1);
		}
		if (firstValueWithEnergy2 == 0) {
			firstValueWithEnergy2 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.WITHDRAWN_F2);
		}
		if (firstValueWithEnergy3 == 0) {
			firstValueWithEnergy3 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.WITHDRAWN_F3);
		}
		if (firstValueInEnergy == 0) {
			firstValueInEnergy = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.INTAKEN);
		}
		if (firstValueConsEnergy1 == 0) {
			firstValueConsEnergy1 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.CONSUMED_F1);
		}
		if (firstValueConsEnergy2 == 0) {
			firstValueConsEnergy2 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.CONSUMED_F2);
		}
		if (firstValueConsEnergy3 == 0) {
			firstValueConsEnergy3 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.CONSUMED_F3);
		}
		if (firstValueMetEnergy1 == 0) {
			firstValueMetEnergy1 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.METERING_POSITIVE);
		}
		if (firstValueMetEnergy2 == 0) {
			firstValueMetEnergy2 = findFirstValidEnergyValue(items[0].dateTimeLong, EnergyType.METERING_NEGATIVE);
		}

		// Every counter is handled the same way: a zero takes the running value, and a non-zero
		// value becomes the new running value for the items after it. The items are changed in
		// place.
		for (RawDataItem item : items) {
			if (item.producedEnergy == 0) {
				item.producedEnergy = firstValueProdEnergy;
			} else {
				firstValueProdEnergy = item.producedEnergy;
			}
			if (item.withdrawnEnergyF1 == 0) {
				item.withdrawnEnergyF1 = firstValueWithEnergy1;
			} else {
				firstValueWithEnergy1 = item.withdrawnEnergyF1;
			}
			if (item.withdrawnEnergyF2 == 0) {
				item.withdrawnEnergyF2 = firstValueWithEnergy2;
			} else {
				firstValueWithEnergy2 = item.withdrawnEnergyF2;
			}
			if (item.withdrawnEnergyF3 == 0) {
				item.withdrawnEnergyF3 = firstValueWithEnergy3;
			} else {
				firstValueWithEnergy3 = item.withdrawnEnergyF3;
			}
			if (item.soldEnergy == 0) {
				item.soldEnergy = firstValueInEnergy;
			} else {
				firstValueInEnergy = item.soldEnergy;
			}
			if (item.consumedEnergyF1 == 0) {
				item.consumedEnergyF1 = firstValueConsEnergy1;
			} else {
				firstValueConsEnergy1 = item.consumedEnergyF1;
			}
			if (item.consumedEnergyF2 == 0) {
				item.consumedEnergyF2 = firstValueConsEnergy2;
			} else {
				firstValueConsEnergy2 = item.consumedEnergyF2;
			}
			if (item.consumedEnergyF3 == 0) {
				item.consumedEnergyF3 = firstValueConsEnergy3;
			} else {
				firstValueConsEnergy3 = item.consumedEnergyF3;
			}
			if (item.meteringEnergyPositive == 0) {
				item.meteringEnergyPositive = firstValueMetEnergy1;
			} else {
				firstValueMetEnergy1 = item.meteringEnergyPositive;
			}
			if (item.meteringEnergyNegative == 0) {
				item.meteringEnergyNegative = firstValueMetEnergy2;
			} else {
				firstValueMetEnergy2 = item.meteringEnergyNegative;
			}
		}
	}

	/**
	 * Returns the chosen counter from the newest row strictly older than date. It returns 0 when
	 * there is no such row, when the query fails, or when the type has no case in the switch.
	 */
	public float findFirstValidEnergyValue(long date, EnergyType energyType) {
		float value = 0;
		Cursor cursor = null;
		String[] params = { String.valueOf(date) };

		try {
			cursor = getDB().rawQuery(
					"SELECT * FROM " + getHistoricalDataTableName() + 
					" WHERE DateTime < ? ORDER BY DateTime DESC LIMIT 1",
					params);
			if (cursor.moveToFirst()) {
				// Only the produced, withdrawn, intaken and consumed types are mapped;
				// METERING_POSITIVE and METERING_NEGATIVE reach the default branch.
				switch (energyType) {
				case PRODUCED:
					value = cursor.getFloat(cursor.getColumnIndex("ProducedEnergy"));
					break;
				case WITHDRAWN_F1:
					value = cursor.getFloat(cursor.getColumnIndex("WithdrawnEnergyF1"));
					break;
				case WITHDRAWN_F2:
					value = cursor.getFloat(cursor.getColumnIndex("WithdrawnEnergyF2"));
					break;
				case WITHDRAWN_F3:
					value = cursor.getFloat(cursor.getColumnIndex("WithdrawnEnergyF3"));
					break;
				case INTAKEN:
					value = cursor.getFloat(cursor.getColumnIndex("IntakedEnergy"));
					break;
				case CONSUMED_F1:
					value = cursor.getFloat(cursor.getColumnIndex("ConsumedEnergyF1"));
					break;
				case CONSUMED_F2:
					value = cursor.getFloat(cursor.getColumnIndex("ConsumedEnergyF2"));
					break;
				case CONSUMED_F3:
					value = cursor.getFloat(cursor.getColumnIndex("ConsumedEnergyF3"));
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			closeCursor(cursor);
		}

		return value;
	}

	/**
	 * Inserts every item into RawData inside one transaction and returns how many items were
	 * handed to insert. In demo mode it returns 0 and writes nothing.
	 */
	@Override
	public long saveRawDataItems(RawDataItem[] items) {
		// Do nothing in demo mode
		if (isDemoModeEnabled()) {
			return 0;
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

		// DateTimeText is always written in UTC, so a dateTimeLong of 0 is stored as "1970-01-01
		// 00:00" whatever the device time zone. exportCsvFile later prints this text as it is.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		// One ContentValues object is reused for every item; each key is put again on every pass,
		// so no value carries over from the previous item.
		ContentValues values = new ContentValues();
		int counter = 0;
		// Grouping all inserts into one transaction makes the batch commit in a single write.
		getDB().beginTransaction();
		for (RawDataItem item : items) {

			values.put("DateTime", item.dateTimeLong);
			values.put("DateTimeText",
					formatter.format(new Date(item.dateTimeLong)));

			values.put("ProducedEnergy", item.producedEnergy);
			values.put("ProducedPower", item.producedPower);

			values.put("WithdrawnEnergyF1", item.withdrawnEnergyF1);
			values.put("WithdrawnEnergyF2", item.withdrawnEnergyF2);
			values.put("WithdrawnEnergyF3", item.withdrawnEnergyF3);
			values.put("WithdrawnPower", item.withdrawnPower);

			values.put("IntakedEnergy", item.soldEnergy);
			values.put("IntakedPower", item.intakenPower);

			values.put("ConsumedEnergyF1", item.consumedEnergyF1);
			values.put("ConsumedEnergyF2", item.consumedEnergyF2);
			values.put("ConsumedEnergyF3", item.consumedEnergyF3);
			values.put("ConsumedPower", item.consumedPower);
			
			values.put("AccEnergyPos", item.meteringEnergyPositive);
			values.put("AccEnergyNeg", item.meteringEnergyNegative);
			values.put("AccPower", item.meteringPower);

			values.put("Status", item.valid ? 1 : 0);
			
			
			// Metering values are logged only when metering power is above zero.
			if (item.meteringPower > 0)
				Log.i("METERING_DB", String.format("ePOS: %f, eNEG: %f, pow: %f", item.meteringEnergyPositive,
												   item.meteringEnergyNegative, item.meteringPower));

			// The return value of insert is ignored, so the counter counts items passed in, not
			// rows actually stored.
			getDB().insert("RawData", null, values);

			++counter;
		}

		getDB().setTransactionSuccessful();
		getDB().endTransaction();

		return counter;
	}

	/**
	 * Returns null when the historical table is empty or the query fails. The stored millisecond
	 * value is converted through DateUtiltities.getUTCDate.
	 */
	public Date getOldestAvailableDate() {
		Cursor cursor = null;
		Date date = null;

		try {
			cursor = getDB().rawQuery(
					"SELECT DateTime FROM " + getHistoricalDataTableName() + " ORDER BY DateTime ASC LIMIT 1",
					null);

			if (cursor.moveToFirst()) {
				date = DateUtiltities.getUTCDate(cursor.getLong(cursor
						.getColumnIndex("DateTime")), true);
			}
		} catch (Exception e) {
		} finally {
			closeCursor(cursor);
		}

		return date;
	}

	/**
	 * Chooses the demo or the real reader; both return the rows between the two dates in ascending
	 * time order with per-sample deltas filled in.
	 */
	@Override
	public RawDataItem[] getRawDataItemsForEnergyDataSet(Date fromDate, Date toDate, long timeAdjust) {
		if (isDemoModeEnabled()) {
			return getRawDataItemsForEnergyDataSet_Demo(fromDate, toDate, timeAdjust);
		} else {
			return getRawDataItemsForEnergyDataSet_RealData(fromDate, toDate, timeAdjust);
		}
	}
	
	/**
	 * The two-argument overload passes a time shift of zero, so the dates are used exactly as
	 * given.
	 */
	@Override
	public RawDataItem[] getRawDataItemsForEnergyDataSet(Date fromDate, Date toDate) {
		return getRawDataItemsForEnergyDataSet(fromDate, toDate, 0);
	}

	/**
	 * Reads demo rows and moves them in time so that the demo day appears to be today. The
	 * requested window is moved back by adjust for the query, and each returned timestamp is moved
	 * forward by the same amount. Any failure ends the read and returns the rows collected up to
	 * that point.
	 */
	public RawDataItem[] getRawDataItemsForEnergyDataSet_Demo(Date fromDate, Date toDate, long timeAdjust) {
		List<RawDataItem> list = new ArrayList<RawDataItem>();
		Cursor cursor = null;

		try {
			Calendar calendar = Calendar.getInstance();   
			calendar.setTime(new Date());
			
			long todayTimestamp = calendar.getTimeInMillis();
			// Fixed base timestamp subtracted from the current time to build the shift below.
			long origin = 1367433900000l;
			
			// Get the ms remaining until 18:45 of the current day
			long timeFrom2Sunset = (long)(67500000 - calendar.get(Calendar.HOUR_OF_DAY)*60*60*1000 - calendar.get(Calendar.MINUTE)*60*1000);
			// Adding the zone offset makes the shift follow local clock time rather than UTC.
			long tzOffset = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
			
			// Example at 10:30 local time with timeAdjust 0: timeFrom2Sunset is 67500000 −
			// 36000000 − 1800000 = 29700000 ms, and adjust = now − origin + 29700000 + tzOffset.
			// Seconds are ignored in that computation.
			long adjust =  todayTimestamp - origin + timeFrom2Sunset + tzOffset - timeAdjust;
			
			// Demo rows are stored at their original times, so the window is moved back by adjust
			// before it is compared with DateTime.
			String[] params = { String.valueOf(fromDate.getTime() - adjust), String.valueOf(toDate.getTime() - adjust) };
			
			cursor = getDB().rawQuery(
					"SELECT * FROM RawData_demo WHERE DateTime BETWEEN ? AND ?" + 
					" ORDER BY DateTime ASC;", params);

			boolean moved = cursor.moveToFirst();
			RawDataItem item = null;
			RawDataItem prevItem = null;

			long tm = new Date().getTime();

			int columnDateTime = cursor.getColumnIndex("DateTime");
			int columnProdEnergy = cursor.getColumnIndex("ProducedEnergy");
			int columnProdPower = cursor.getColumnIndex("ProducedPower");
			int columnWithEnergy1 = cursor.getColumnIndex("WithdrawnEnergyF1");
			int columnWithEnergy2 = cursor.getColumnIndex("WithdrawnEnergyF2");
			int columnWithEnergy3 = cursor.getColumnIndex("WithdrawnEnergyF3");
			int columnWithPower = cursor.getColumnIndex("WithdrawnPower");
			int columnInEnergy = cursor.getColumnIndex("IntakedEnergy");
			int columnInPower = cursor.getColumnIndex("IntakedPower");
			int columnConsEnergy1 = cursor.getColumnIndex("ConsumedEnergyF1");
			int columnConsEnergy2 = cursor.getColumnIndex("ConsumedEnergyF2");
			int columnConsEnergy3 = cursor.getColumnIndex("ConsumedEnergyF3");
			int columnConsPower = cursor.getColumnIndex("ConsumedPower");
			int columnStatus = cursor.getColumnIndex("Status");

			// Each row is read into its own item; if reading a row throws, only that row is
			// dropped and the loop goes on.
			while (moved) {
				try {
					item = new RawDataItem();
					item.dateTimeLong = cursor.getLong(columnDateTime);
					item.producedPower = cursor.getFloat(columnProdPower);
					item.withdrawnPower = cursor.getFloat(columnWithPower);
					item.intakenPower = cursor.getFloat(columnInPower);
					item.consumedPower = cursor.getFloat(columnConsPower);
					item.producedEnergy = cursor.getFloat(columnProdEnergy);
					item.withdrawnEnergyF1 = cursor.getFloat(columnWithEnergy1);
					item.withdrawnEnergyF2 = cursor.getFloat(columnWithEnergy2);
					item.withdrawnEnergyF3 = cursor.getFloat(columnWithEnergy3);
					item.soldEnergy = cursor.getFloat(columnInEnergy);
					item.consumedEnergyF1 = cursor.getFloat(columnConsEnergy1);
					item.consumedEnergyF2 = cursor.getFloat(columnConsEnergy2);
					item.consumedEnergyF3 = cursor.getFloat(columnConsEnergy3);
					item.valid = (cursor.getInt(columnStatus) == 1);
					
					// Only the first row looks up its predecessor in the database; after that the
					// previously kept item serves as the predecessor.
					if (prevItem == null) {
						prevItem = getPreviousRawItem(item.dateTimeLong);
					}
					
					// Each delta is the difference between two counter readings, and a negative
					// difference is set to 0. Example: 15.2 after 15.0 gives 0.2, and 3.0 after
					// 15.0 gives 0.
					if (prevItem != null) {
						item.producedEnergyDelta = item.producedEnergy - prevItem.producedEnergy;
						if (item.producedEnergyDelta < 0) {
							item.producedEnergyDelta = 0;
						}
						item.withdrawnEnergyF1Delta = item.withdrawnEnergyF1 - prevItem.withdrawnEnergyF1;
						if (item.withdrawnEnergyF1Delta < 0) {
							item.withdrawnEnergyF1Delta = 0;
						}
						item.withdrawnEnergyF2Delta = item.withdrawnEnergyF2 - prevItem.withdrawnEnergyF2;
						if (item.withdrawnEnergyF2Delta < 0) {
							item.withdrawnEnergyF2Delta = 0;
						}
						item.withdrawnEnergyF3Delta = item.withdrawnEnergyF3 - prevItem.withdrawnEnergyF3;
						if (item.withdrawnEnergyF3Delta < 0) {
							item.withdrawnEnergyF3Delta = 0;
						}
						item.intakenEnergyDelta = item.soldEnergy - prevItem.soldEnergy;
						if (item.intakenEnergyDelta < 0) {
							item.intakenEnergyDelta = 0;
						}
						item.consumedEnergyF1Delta = item.consumedEnergyF1 - prevItem.consumedEnergyF1;
						if (item.consumedEnergyF1Delta < 0) {
							item.consumedEnergyF1Delta = 0;
						}
						item.consumedEnergyF2Delta = item.consumedEnergyF2 - prevItem.consumedEnergyF2;
						if (item.consumedEnergyF2Delta < 0) {
							item.consumedEnergyF2Delta = 0;
						}
						item.consumedEnergyF3Delta = item.consumedEnergyF3 - prevItem.consumedEnergyF3;
						if (item.consumedEnergyF3Delta < 0) {
							item.consumedEnergyF3Delta = 0;
						}
					}
					
					// adjust timestamp
					item.dateTimeLong += adjust;
				} catch (Exception e) {
					// ignore row, it contains invalid data
					item = null;
				}

				// The kept item is the predecessor for the next row; its timestamp has already
				// been shifted, which does not matter because the deltas only compare counters.
				if (item != null) {
					list.add(item);
					prevItem = item;
				}

				moved = cursor.moveToNext();
			}
			new Date().getTime();

			LogBridge
					.i(TAG, "getRawDataItems() elapsed time: "
							+ String.valueOf(new Date().getTime() - tm)
							+ " msec");
		} catch (Exception e) {
		}

		// Runs after both the normal path and the silent catch above, so the cursor is released
		// either way.
		closeCursor(cursor);

		return list.toArray(new RawDataItem[] {});
	}

	/**
	 * Reads real RawData rows for the window, computes deltas including the two metering counters,
	 * and moves timestamps by timeAdjust. As in the demo reader, a bad row is dropped and a failed
	 * query returns what was collected so far.
	 */
	public RawDataItem[] getRawDataItemsForEnergyDataSet_RealData(Date fromDate, Date toDate, long timeAdjust) {
		List<RawDataItem> list = new ArrayList<RawDataItem>();
		Cursor cursor = null;

		try {
			
			// The query window is moved forward by timeAdjust and each timestamp is moved back by
			// the same amount afterwards. Example with 3600000: asking for 10:00 to 11:00 reads
			// stored rows from 11:00 to 12:00 and returns them as 10:00 to 11:00.
			String[] params = { String.valueOf(fromDate.getTime() + timeAdjust), String.valueOf(toDate.getTime() + timeAdjust) };
			
			cursor = getDB().rawQuery(
					"SELECT * FROM RawData WHERE DateTime BETWEEN ? AND ?" + 
					" ORDER BY DateTime ASC;", params);

			boolean moved = cursor.moveToFirst();
			RawDataItem item = null;
			RawDataItem prevItem = null;

			long tm = new Date().getTime();

			int columnDateTime = cursor.getColumnIndex("DateTime");
			int columnProdEnergy = cursor.getColumnIndex("ProducedEnergy");
			int columnProdPower = cursor.getColumnIndex("ProducedPower");
			int columnWithEnergy1 = cursor.getColumnIndex("WithdrawnEnergyF1");
			int columnWithEnergy2 = cursor.getColumnIndex("WithdrawnEnergyF2");
			int columnWithEnergy3 = cursor.getColumnIndex("WithdrawnEnergyF3");
			int columnWithPower = cursor.getColumnIndex("WithdrawnPower");
			int columnInEnergy = cursor.getColumnIndex("IntakedEnergy");
			int columnInPower = cursor.getColumnIndex("IntakedPower");
			int columnConsEnergy1 = cursor.getColumnIndex("ConsumedEnergyF1");
			int columnConsEnergy2 = cursor.getColumnIndex("ConsumedEnergyF2");
			int columnConsEnergy3 = cursor.getColumnIndex("ConsumedEnergyF3");
			int columnConsPower = cursor.getColumnIndex("ConsumedPower");
			int columnAccPower = cursor.getColumnIndex("AccPower");
			int columnAccEnergyPos = cursor.getColumnIndex("AccEnergyPos");
			int columnAccEnergyNeg = cursor.getColumnIndex("AccEnergyNeg");
			int columnStatus = cursor.getColumnIndex("Status");

			while (moved) {
				try {
					item = new RawDataItem();
					item.dateTimeLong = cursor.getLong(columnDateTime);
					item.producedPower = cursor.getFloat(columnProdPower);
					item.withdrawnPower = cursor.getFloat(columnWithPower);
					item.intakenPower = cursor.getFloat(columnInPower);
					item.consumedPower = cursor.getFloat(columnConsPower);
					item.meteringPower = cursor.getFloat(columnAccPower);
					item.producedEnergy = cursor.getFloat(columnProdEnergy);
					item.withdrawnEnergyF1 = cursor.getFloat(columnWithEnergy1);
					item.withdrawnEnergyF2 = cursor.getFloat(columnWithEnergy2);
					item.withdrawnEnergyF3 = cursor.getFloat(columnWithEnergy3);
					item.soldEnergy = cursor.getFloat(columnInEnergy);
					item.consumedEnergyF1 = cursor.getFloat(columnConsEnergy1);
					item.consumedEnergyF2 = cursor.getFloat(columnConsEnergy2);
					item.consumedEnergyF3 = cursor.getFloat(columnConsEnergy3);
					item.meteringEnergyPositive = cursor.getFloat(columnAccEnergyPos);
					item.meteringEnergyNegative = cursor.getFloat(columnAccEnergyNeg);
					item.valid = (cursor.getInt(columnStatus) == 1);
					
					// The first row's predecessor comes from getPreviousRawItem, which does not
					// read the metering columns, so that row's metering deltas depend on the
					// values the RawDataItem constructor sets.
					if (prevItem == null) {
						prevItem = getPreviousRawItem(item.dateTimeLong);
					}
					
					// getPreviousRawItem never returns null, so this branch runs for every row
					// that was read without an exception.
					if (prevItem != null) {
						item.producedEnergyDelta = item.producedEnergy - prevItem.producedEnergy;
						if (item.producedEnergyDelta < 0) {
							item.producedEnergyDelta = 0;
						}
						item.withdrawnEnergyF1Delta = item.withdrawnEnergyF1 - prevItem.withdrawnEnergyF1;
						if (item.withdrawnEnergyF1Delta < 0) {
							item.withdrawnEnergyF1Delta = 0;
						}
						item.withdrawnEnergyF2Delta = item.withdrawnEnergyF2 - prevItem.withdrawnEnergyF2;
						if (item.withdrawnEnergyF2Delta < 0) {
							item.withdrawnEnergyF2Delta = 0;
						}
						item.withdrawnEnergyF3Delta = item.withdrawnEnergyF3 - prevItem.withdrawnEnergyF3;
						if (item.withdrawnEnergyF3Delta < 0) {
							item.withdrawnEnergyF3Delta = 0;
						}
						item.intakenEnergyDelta = item.soldEnergy - prevItem.soldEnergy;
						if (item.intakenEnergyDelta < 0) {
							item.intakenEnergyDelta = 0;
						}
						item.consumedEnergyF1Delta = item.consumedEnergyF1 - prevItem.consumedEnergyF1;
						if (item.consumedEnergyF1Delta < 0) {
							item.consumedEnergyF1Delta = 0;
						}
						item.consumedEnergyF2Delta = item.consumedEnergyF2 - prevItem.consumedEnergyF2;
						if (item.consumedEnergyF2Delta < 0) {
							item.consumedEnergyF2Delta = 0;
						}
						item.consumedEnergyF3Delta = item.consumedEnergyF3 - prevItem.consumedEnergyF3;
						if (item.consumedEnergyF3Delta < 0) {
							item.consumedEnergyF3Delta = 0;
						}
						
						// When the previous metering reading is zero its delta is set to 0 instead
						// of the full current reading, so a counter that was missing before does
						// not show as one large jump.
						if (prevItem.meteringEnergyPositive == 0) {
							item.meteringEnergyPositiveDelta = 0;
						} else {
							item.meteringEnergyPositiveDelta = item.meteringEnergyPositive - prevItem.meteringEnergyPositive;
							if (item.meteringEnergyPositiveDelta < 0) {
								item.meteringEnergyPositiveDelta = 0;
							}
						}
						
						if (prevItem.meteringEnergyNegative == 0) {
							item.meteringEnergyNegativeDelta = 0;
						} else {
							item.meteringEnergyNegativeDelta = item.meteringEnergyNegative - prevItem.meteringEnergyNegative;
							if (item.meteringEnergyNegativeDelta < 0) {
								item.meteringEnergyNegativeDelta = 0;
							}
						}
						
					}
					
					// adjust timestamp
					item.dateTimeLong -= timeAdjust;
				} catch (Exception e) {
					// ignore row, it contains invalid data
					e.printStackTrace();
					item = null;
				}

				// A copy of the item becomes the predecessor for the next row, rather than the
				// object that was added to the list.
				if (item != null) {
					list.add(item);
					prevItem = item.copy();
				}

				moved = cursor.moveToNext();
			}
			new Date().getTime();

			LogBridge
					.i(TAG, "getRawDataItems() elapsed time: "
							+ String.valueOf(new Date().getTime() - tm)
							+ " msec");
		} catch (Exception e) {
		}

		closeCursor(cursor);

		return list.toArray(new RawDataItem[] {});
	}

	/**
	 * Collects the distinct timestamps stored between fromDate and toDate inclusive, from
	 * whichever table the demo flag selects. Failures are logged and produce a partial or empty
	 * set.
	 */
	@Override
	public HashSet<Long> getStoredDates(long fromDate, long toDate) {
		// Initial capacity assumes 15 samples an hour. Example: a two-day range gives 2 × 24 × 15
		// = 720. A range shorter than one day gives 0, which HashSet accepts.
		long days = (toDate - fromDate) / EnergyDataSet.ONE_DAY;
		long hours = days * 24;
		long samples = hours * 15; // dataRate = 4 min

		HashSet<Long> storedDates = new HashSet<Long>((int) samples); 

		String[] params = { String.valueOf(fromDate),
				String.valueOf(toDate) };
		Cursor cursor = null;
		RawDataItem item;

		try {
			cursor = getDB().rawQuery(
					"SELECT * FROM " + getHistoricalDataTableName() + " WHERE DateTime BETWEEN ? AND ?" + 
					" ORDER BY DateTime ASC;", params);

			boolean moved = cursor.moveToFirst();
			int columnDateTime = cursor.getColumnIndex("DateTime");

			while (moved) {
				try {
					item = new RawDataItem();
					item.dateTimeLong = cursor.getLong(columnDateTime);
				} catch (Exception e) {
					// ignore row, it contains invalid data
					item = null;
				}

				if (item != null) {
					// Because this is a set, a timestamp stored twice appears only once.
					storedDates.add(item.dateTimeLong);
				}
				moved = cursor.moveToNext();
			}
		} catch (Exception e) {
			LogBridge.d("getStoredDates", e.getMessage());
		}

		closeCursor(cursor);

		return storedDates;
	}

	/**
	 * Writes the current historical table as CSV to the given writer, and always flushes and
	 * closes it, so the writer passed in belongs to this method. A row that fails to read is
	 * skipped. A write failure or a query failure stops the export and is rethrown as a plain
	 * Exception after the writer is closed.
	 */
	private void exportCsvFile(FileWriter fw, Context context) throws Exception {
		Cursor cursor = null;
		boolean moved;
		boolean errorOccurred = false;
		String error = "";

		try {
			cursor = getDB().rawQuery(
					"SELECT * FROM " + getHistoricalDataTableName() + " ORDER BY DateTime ASC;",
					null);
			moved = cursor.moveToFirst();

			int columnDateTimeText = cursor.getColumnIndex("DateTimeText");
			int columnProdEnergy = cursor.getColumnIndex("ProducedEnergy");
			int columnProdPower = cursor.getColumnIndex("ProducedPower");
			int columnWithEnergy1 = cursor.getColumnIndex("WithdrawnEnergyF1");
			int columnWithEnergy2 = cursor.getColumnIndex("WithdrawnEnergyF2");
			int columnWithEnergy3 = cursor.getColumnIndex("WithdrawnEnergyF3");
			int columnWithPower = cursor.getColumnIndex("WithdrawnPower");
			int columnInEnergy = cursor.getColumnIndex("IntakedEnergy");
			int columnInPower = cursor.getColumnIndex("IntakedPower");
			int columnConsEnergy1 = cursor.getColumnIndex("ConsumedEnergyF1");
			int columnConsEnergy2 = cursor.getColumnIndex("ConsumedEnergyF2");
			int columnConsEnergy3 = cursor.getColumnIndex("ConsumedEnergyF3");
			int columnConsPower = cursor.getColumnIndex("ConsumedPower");
			
			int columnAccEnergyPos = 0; 
			int columnAccEnergyNeg = 0;
			int columnAccPower = 0;
			// The three metering columns are exported only when the table has them; an older table
			// without them gives 13-column rows and a 13-name header.
			boolean haveMeteringCol = cursor.getColumnIndex("AccEnergyPos") > -1;
			if (haveMeteringCol){
				columnAccEnergyPos = cursor.getColumnIndex("AccEnergyPos");
				columnAccEnergyNeg = cursor.getColumnIndex("AccEnergyNeg");
				columnAccPower = cursor.getColumnIndex("AccPower");
			}

			// write header
			String csvFirstRow = "sep=" + ",";
			// The first line is a separator hint, followed by CRLF and the localized, quoted
			// column names in the same order as the values in each row.
			csvFirstRow += "\r\n";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_date_and_time) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_produced_power) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_bought_power) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_sold_power) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_consumed_power) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_produced_energy) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_bought_energy_f1) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_bought_energy_f2) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_bought_energy_f3) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_sold_energy) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_consumed_energy_f1) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_consumed_energy_f2) + "\"";
			csvFirstRow += ",";
			csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_consumed_energy_f3) + "\"";
			
			if(haveMeteringCol){
				csvFirstRow += ",";
				csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_hm_energy_plus) + "\"";
				csvFirstRow += ",";
				csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_hm_energy_minus) + "\"";
				csvFirstRow += ",";
				csvFirstRow += "\"" + context.getString(R.string.data_export_field_name_hm_power) + "\"";
			}
			
			csvFirstRow += "\r\n";
			fw.write(csvFirstRow);

			while (moved) {
				String rowData = "";
				try {
					rowData += cursor.getString(columnDateTimeText);
					rowData += ",";
					// Every value is multiplied by 1000 and printed with no decimals, for example
					// 2.3456 becomes "2346". The date column is the stored UTC text, printed
					// unquoted.
					rowData += String.format("%.0f", cursor.getFloat(columnProdPower) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnWithPower) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnInPower) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnConsPower) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnProdEnergy) * 1000);
					rowData += ",";					
					rowData += String.format("%.0f", cursor.getFloat(columnWithEnergy1) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnWithEnergy2) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnWithEnergy3) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnInEnergy) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnConsEnergy1) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnConsEnergy2) * 1000);
					rowData += ",";
					rowData += String.format("%.0f", cursor.getFloat(columnConsEnergy3) * 1000);
					
					if(haveMeteringCol){
						rowData += ",";
						rowData += String.format("%.0f", cursor.getFloat(columnAccEnergyPos) * 1000);
						rowData += ",";
						rowData += String.format("%.0f", cursor.getFloat(columnAccEnergyNeg) * 1000);
						rowData += ",";
						rowData += String.format("%.0f", cursor.getFloat(columnAccPower) * 1000);
					}

					rowData += "\r\n";

					fw.write(rowData);
				} catch (IOException e) {
					// IOException is rethrown so that it reaches the outer catch and ends the
					// export, while any other exception only skips the current row.
					throw e;
				} catch (Exception e) {
					// skip write
				}

				moved = cursor.moveToNext();
			}

		} catch (Exception e) {
			// Only the message is kept; the Exception thrown at the end carries no cause.
			error = e.getMessage();
			errorOccurred = true;
		}

		closeCursor(cursor);

		// Flushing in try and closing in finally closes the writer even when the flush throws.
		try {
			fw.flush();
		} finally {
			fw.close();
		}

		if (errorOccurred) {
			throw new Exception(error);
		}
	}

	/**
	 * The FileWriter created here truncates or creates the file before any row is read;
	 * exportCsvFile takes over closing it.
	 */
	public void exportCsvFile(File file, Context context) throws Exception {
		FileWriter fw = new FileWriter(file);
		exportCsvFile(fw, context);
	}

	/**
	 * Same as the File overload, with the destination given as a path string.
	 */
	public void exportCsvFile(String fileName, Context context) throws Exception {
		FileWriter fw = new FileWriter(fileName);
		exportCsvFile(fw, context);
	}

	/**
	 * Restore the database from a backup file
	 * 
	 * @param context
	 *            The application context
	 * @param oldDbPath
	 *            Full path to the backup file
	 */
	private void restoreDatabase(Context context, String oldDbPath) {
		// Replaces RawData with the rows of a backup file. The table is dropped, rebuilt with
		// DatabaseHelper's create statement, and then filled from the backup with SELECT *, so the
		// backup's RawData columns must match the rebuilt table in number and order.
		LogBridge.d(this, "Restoring database from " + oldDbPath);
		SQLiteDatabase currentDb = getDB();

		// drop current data
		currentDb.execSQL("DROP INDEX IF EXISTS [IDX_RAWDATA_DATETIME]");
		currentDb.execSQL("DROP TABLE IF EXISTS [RawData]");
		// The table is rebuilt before the copy because the INSERT below needs destination.RawData
		// to exist.
		currentDb.execSQL(DatabaseHelper.CREATE_COMMAND);

		// open the backup db
		SQLiteDatabase newDb = SQLiteDatabase.openOrCreateDatabase(oldDbPath,
				null);
		try {
			// attach current db to backup db so that we can import data
			newDb.execSQL("ATTACH DATABASE '"
					+ currentDb.getPath()
					+ "' AS destination;");
			// The copy runs on the backup's own connection, with the live database attached under
			// the name destination; the finally block closes that connection whether or not the
			// copy succeeds.
			newDb.execSQL("INSERT INTO destination.RawData SELECT * FROM RawData;");
			newDb.execSQL("DETACH destination;");
		} finally {
			newDb.close();
		}
	}

	/**
	 * Restores the database, replacing current data with data from an asset
	 * file
	 * 
	 * @param context
	 *            The application's context
	 * @param assetPath
	 *            Full path to the asset file
	 */
	public void replaceDatabaseFromAsset(Context context, String assetPath) {
		// Replaces RawData with the rows of a database file at assetPath. The table is rebuilt
		// with the 17 columns that the source file is expected to have, the rows are copied, and
		// the three metering columns are added afterwards.
		LogBridge.d(this, "Replacing database from asset " + assetPath);
		SQLiteDatabase currentDb = getDB();

		// drop raw data
		currentDb.execSQL("DROP INDEX IF EXISTS [IDX_RAWDATA_DATETIME]");
		currentDb.execSQL("DROP TABLE IF EXISTS [RawData]");

		// recreate raw data table
		String sql = "CREATE TABLE [RawData] ([DateTime] INTEGER  NOT NULL,"
				+ "[DateTimeText] varchar(16), "
				+ "[ProducedEnergy] REAL  NOT NULL,"
				+ "[ProducedPower] REAL  NULL,"
				+ "[WithdrawnEnergyF1] REAL  NOT NULL,"
				+ "[WithdrawnEnergyF2] REAL  NOT NULL,"
				+ "[WithdrawnEnergyF3] REAL  NOT NULL,"
				+ "[WithdrawnPower] REAL  NOT NULL,"
				+ "[IntakedEnergy] REAL  NOT NULL,"
				+ "[IntakedPower] REAL  NOT NULL,"
				+ "[ConsumedEnergyF1] REAL  NOT NULL,"
				+ "[ConsumedEnergyF2] REAL  NOT NULL,"
				+ "[ConsumedEnergyF3] REAL  NOT NULL,"
				+ "[ConsumedPower] REAL  NOT NULL, "
				+ "[Alarm1] INTEGER, "
				+ "[Alarm2] INTEGER, " + "[Status] REAL  NOT NULL)";
		// This create statement must stay identical to the one in backupDatabase, since a file
		// written by that method is the kind of file this one reads.
		currentDb.execSQL(sql);

		// open the backup db
		SQLiteDatabase newDb = SQLiteDatabase.openOrCreateDatabase(assetPath, null);
		// attach current db to backup db so that we can import data
		newDb.execSQL("ATTACH DATABASE '" + currentDb.getPath()	+ "' AS destination;");
		// SELECT * fills the table in column order. If the metering columns were added before this
		// copy, the 17 source columns would not match the 20 target columns and the INSERT would
		// fail.
		newDb.execSQL("INSERT INTO destination.RawData SELECT * FROM RawData;");
		newDb.execSQL("DETACH destination;");
		newDb.close();

		// add the metering columns written by saveRawDataItems
		currentDb.execSQL("ALTER TABLE [RawData] ADD COLUMN [AccEnergyPos] REAL");
		currentDb.execSQL("ALTER TABLE [RawData] ADD COLUMN [AccEnergyNeg] REAL");
		currentDb.execSQL("ALTER TABLE [RawData] ADD COLUMN [AccPower] REAL");
	}

	/**
	 * Backup the database to a file
	 * 
	 * @param context
	 *            The application's context
	 * @param destPath
	 *            Full path where the file will be stored
	 */
	public void backupDatabase(Context context, String destPath) {
		// Writes RawData to a new database file at destPath. Any existing file is deleted first,
		// then the target table is created and closed, and the rows are copied through an ATTACH
		// on the live connection.
		LogBridge.d(this, "Backing up database to " + destPath);
		SQLiteDatabase currentDb = getDB();
		File f = new File(destPath);
		String target = f.getAbsolutePath();
		// Deleting the old file means the backup holds only this copy and never rows left from an
		// earlier backup.
		if (f.exists()) {
			f.delete();
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(destPath, null);
		db.execSQL("DROP INDEX IF EXISTS [IDX_RAWDATA_DATETIME]");
		db.execSQL("DROP TABLE IF EXISTS [RawData]");
		// The backup table has the 17 base columns and none of the metering columns.
		db.execSQL("CREATE TABLE [RawData] ([DateTime] INTEGER  NOT NULL,"
				+ "[DateTimeText] varchar(16), "
				+ "[ProducedEnergy] REAL  NOT NULL,"
				+ "[ProducedPower] REAL  NULL,"
				+ "[WithdrawnEnergyF1] REAL  NOT NULL,"
				+ "[WithdrawnEnergyF2] REAL  NOT NULL,"
				+ "[WithdrawnEnergyF3] REAL  NOT NULL,"
				+ "[WithdrawnPower] REAL  NOT NULL,"
				+ "[IntakedEnergy] REAL  NOT NULL,"
				+ "[IntakedPower] REAL  NOT NULL,"
				+ "[ConsumedEnergyF1] REAL  NOT NULL,"
				+ "[ConsumedEnergyF2] REAL  NOT NULL,"
				+ "[ConsumedEnergyF3] REAL  NOT NULL,"
				+ "[ConsumedPower] REAL  NOT NULL, "
				+ "[Alarm1] INTEGER, "
				+ "[Alarm2] INTEGER, " + "[Status] REAL  NOT NULL)");
		db.close();
		// The new file is closed before it is attached, so only the live connection writes to it
		// during the copy.
		currentDb.execSQL("ATTACH DATABASE '" + target + "' AS destination;");
		try {
			// Columns are listed by name because the live table may have the three metering
			// columns at the end, which a SELECT * would add to the rows. Metering values are
			// therefore not part of a backup.
			currentDb.execSQL("INSERT INTO destination.RawData SELECT [DateTime], [DateTimeText], "
					+ "[ProducedEnergy], [ProducedPower], [WithdrawnEnergyF1], [WithdrawnEnergyF2], "
					+ "[WithdrawnEnergyF3], [WithdrawnPower], [IntakedEnergy], [IntakedPower], "
					+ "[ConsumedEnergyF1], [ConsumedEnergyF2], [ConsumedEnergyF3], [ConsumedPower], "
					+ "[Alarm1], [Alarm2], [Status] FROM RawData;");
		} finally {
			// Detaching in finally releases the backup file even when the copy fails.
			currentDb.execSQL("DETACH destination;");
		}
	}
	
	/**
	 * Accepts null and already-closed cursors, so the callers can use it in finally blocks after a
	 * query that may never have run.
	 */
	private static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Imports data from a zip file
	 * 
	 * @param context
	 *            The application's context
	 * @param file
	 *            File that contains the data to be imported in the database
	 */
	public void importFromZipFile(Context context, File file) throws IOException {
		// Will contain the decompressed database
		File sourceDb = new File(context.getCacheDir() + "/" + DATABASE_NAME);
		// Delete previous versions of the decompressed database
		if (sourceDb.exists()) {
			// Deleting the old copy first means the exists check below can only pass if this
			// archive actually contained a file named DATABASE_NAME.
			sourceDb.delete();
		}

		// Extracts the data and substitutes the old db
		DecompressFile.decompress(file, context.getCacheDir() + "/");
		
		// If the archive has no such file, this stops with an IOException before any current data
		// has been dropped.
		if (!sourceDb.exists()) {
			throw new IOException("source db not found");
		}
		// Restore the versions of data in the db
		restoreDatabase(context, sourceDb.getAbsolutePath());
	}
}
