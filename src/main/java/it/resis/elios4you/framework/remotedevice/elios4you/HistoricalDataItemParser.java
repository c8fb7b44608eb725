/*
 * Turns the text lines of a historical-data command response into RawDataItem records, one per
 * data line. Null lines, empty lines, and header, prompt and UTC lines are skipped. Each remaining
 * line is split on semicolons, and its fields are parsed by position into timestamp, energy, power
 * and alarm values. Metering values are read only when the line carries them. Any parse failure
 * aborts the whole response with a ParseException.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import android.util.Log;

import it.resis.elios4you.framework.data.RawDataItem;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * The Class HistoricalDataItemParser.
 */
public class HistoricalDataItemParser 
{

	/**
	 * Parses the historical data lines of a command response.
	 *
	 * @param commandResponse the command response
	 * @return the array list
	 * @throws ParseException the parse exception
	 */
	public static ArrayList<RawDataItem> parse(String[] commandResponse) throws ParseException
    {
        // A null response returns null, while a response whose lines are all skipped returns an
        // empty list.
        if (commandResponse == null) return null;
        
        ArrayList<RawDataItem> list = new ArrayList<RawDataItem>();

        for(String line: commandResponse)
        {
            if (line == null || 
            		line.startsWith("@MET") || 
            		line.startsWith("@ME1") || 
            		line.startsWith("@ME2") || 
            		line.startsWith("ready...") ||
            		line.startsWith("UTC") ||
            		line.equals(""))
                continue;

            // Fields are read by fixed position, so a line with fewer than 17 fields fails on a
            // missing index and is reported as a ParseException.
            String[] datavalues = line.split(";");
            RawDataItem dataItem = new RawDataItem();
            try
            {
                // The first field is in seconds and is scaled to milliseconds, e.g. 1700 becomes
                // 1700000.
                dataItem.dateTimeLong = Long.parseLong(datavalues[0])*1000;
                dataItem.producedEnergy = Float.parseFloat(datavalues[1]); // h1
                dataItem.producedPower = Float.parseFloat(datavalues[2]);  // h2
                
                dataItem.withdrawnEnergyF1 = Float.parseFloat(datavalues[3]); // h3
                dataItem.withdrawnEnergyF2 = Float.parseFloat(datavalues[4]); // h4
                dataItem.withdrawnEnergyF3 = Float.parseFloat(datavalues[5]); // h5
                dataItem.withdrawnEnergy =  Float.parseFloat(datavalues[6]); // h6
                
                dataItem.withdrawnPower = Float.parseFloat(datavalues[7]); // h7
                dataItem.soldEnergy = Float.parseFloat(datavalues[8]); // h8
                dataItem.intakenPower = Float.parseFloat(datavalues[9]); // h9
                
                dataItem.consumedEnergyF1 = Float.parseFloat(datavalues[10]); // 10
                dataItem.consumedEnergyF2 = Float.parseFloat(datavalues[11]); // 11
                dataItem.consumedEnergyF3 = Float.parseFloat(datavalues[12]); // 12
                dataItem.consumedEnergy = Float.parseFloat(datavalues[13]); // h13

                dataItem.consumedPower = Float.parseFloat(datavalues[14]); // h14                
                dataItem.alarm1 = Integer.parseInt(datavalues[15]); // h15
                dataItem.alarm2 = Integer.parseInt(datavalues[16]); // h16                
                
                // metering data is present only when the line has at least 20 values
                if(datavalues.length >= 20)
                {
                	// Lines with 17 to 19 fields parse without error, and the three metering
                	// fields are not assigned here.
                	dataItem.meteringEnergyPositive = Float.parseFloat(datavalues[17]); // h17
                	dataItem.meteringEnergyNegative = Float.parseFloat(datavalues[18]); // h18
                	dataItem.meteringPower = Float.parseFloat(datavalues[19]); // h19   
                	
                	Log.i("METERING_DATA", String.format("ePOS: %f, eNEG: %f, pow: %f", dataItem.meteringEnergyPositive, dataItem.meteringEnergyNegative, dataItem.meteringPower));
                }

                // Set only after every required field has parsed.
                dataItem.valid = true;
            }
            catch (Exception e)
            {
                // Any exception, such as a missing field or a bad number, is rethrown with the
                // offending line and error offset 0, and the items parsed so far are discarded.
                throw new ParseException("Error parsing response on " + line, 0);
            }

            list.add(dataItem);
        }

        return list;
    }
}
