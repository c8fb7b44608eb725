/*
 * Creates and upgrades the local SQLite database that stores one RawData table of device readings.
 * SQLiteOpenHelper compares the version stored in the file with VERSION and calls onCreate for a
 * new file or onUpgrade for an older one. onCreate builds the full current schema, while onUpgrade
 * adds the three accumulated-metering columns to an existing table.
 */
package it.resis.elios4you.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.resis.elios4you.framework.utilities.LogBridge;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on devices whose stored database
	 * has a lower version.
	 */
	public static final int VERSION = 38 + 1;
	
	/**
	 * The last three columns allow NULL so rows stored before they existed stay valid after
	 * onUpgrade adds them.
	 */
	public static String CREATE_COMMAND = "CREATE TABLE [RawData] (" +
											"\t[DateTime] \t\t\tINTEGER \t\tNOT NULL," +
											"\t[DateTimeText] \t\tvarchar(16)," +
											"\t[ProducedEnergy] \tREAL \t\t\tNOT NULL," +
											"\t[ProducedPower] \tREAL \t\t\tNULL," +
											"\t[WithdrawnEnergyF1] REAL \t\t\tNOT NULL," +
											"\t[WithdrawnEnergyF2] REAL \t\t\tNOT NULL," +
											"\t[WithdrawnEnergyF3] REAL \t\t\tNOT NULL," +
											"\t[WithdrawnPower] \tREAL \t\t\tNOT NULL," +
											"\t[IntakedEnergy] \tREAL \t\t\tNOT NULL," +
											"\t[IntakedPower] \t\tREAL \t\t\tNOT NULL," +
											"\t[ConsumedEnergyF1] \tREAL \t\t\tNOT NULL," +
											"\t[ConsumedEnergyF2] \tREAL \t\t\tNOT NULL," +
											"\t[ConsumedEnergyF3] \tREAL \t\t\tNOT NULL," +
											"\t[ConsumedPower] \tREAL \t\t\tNOT NULL," +
											"\t[Alarm1] \t\t\tINTEGER," +
											"\t[Alarm2] \t\t\tINTEGER," +
											"\t[Status] \t\t\tREAL NOT \t\tNULL," +
											"\t[AccEnergyPos] \t\tREAL \t\t\tNULL," +
											"\t[AccEnergyNeg] \t\tREAL \t\t\tNULL," +
											"\t[AccPower] \t\t\tREAL \t\t\tNULL)";
	
		
	public DatabaseHelper(Context context, String path)
	{
		super(context, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		LogBridge.i("DatabaseHelper", "+-+-+-+-+-+-+ Creating new database +-+-+-+-+-+-+");
		// Dropping any leftover index and table first lets the create statement run on a file that
		// already holds these objects.
		db.execSQL("DROP INDEX IF EXISTS [IDX_RAWDATA_DATETIME]");
		db.execSQL("DROP TABLE IF EXISTS [RawData]");
		db.execSQL(CREATE_COMMAND);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{	
		if (oldVersion < VERSION)
		{
			LogBridge.i("DatabaseHelper", "+-+-+-+-+-+-+ Updating to rev. 34 +-+-+-+-+-+-+");
			try
			{
				// Each ALTER sits in its own try block, so if one column already exists and the
				// statement fails, the other columns are still added.
				db.execSQL("ALTER TABLE [RawData] ADD COLUMN [AccEnergyPos]\tREAL NULL");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				db.execSQL("ALTER TABLE [RawData] ADD COLUMN [AccEnergyNeg] REAL NULL");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				db.execSQL("ALTER TABLE [RawData] ADD COLUMN [AccPower] \tREAL NULL");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
