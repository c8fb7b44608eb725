/*
 * Reads and derives power figures stored under fixed keys in a DataSet. The two setters write a
 * measured value and then call checkPowerConsistency, which recomputes consumed, intaken and
 * withdrawn power from it. getSynopticState classifies produced versus consumed power,
 * isWithdrawing is built on it, and the format methods render numbers with units.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.data.DataSet;

public class StatusDataSetHelper
{
    public static boolean isAlarmActive(DataSet e4YouDataSet)
    {
        try
        {
            // Any exception while reading the flags makes this report no alarm.
            return e4YouDataSet.getBoolean("externalAlarm1") ||
            e4YouDataSet.getBoolean("externalAlarm2")||
            e4YouDataSet.getBoolean("alarmNoProduction")||
            e4YouDataSet.getBoolean("withdrawnAlarm");
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    
    public static void setProducedPower(float value, DataSet dataSet)
    {
        dataSet.addProperty("producedPower", value);
        
        checkPowerConsistency(dataSet);
    }

    public static void setConsumedPowerByHouse(float value, DataSet dataSet)
    {
        dataSet.addProperty("consumedPowerByHouse", value);
        
        checkPowerConsistency(dataSet);
    }
    
    public static void checkPowerConsistency(DataSet dataSet)
    {
        // Consumed is house plus power-reducer load. Intaken is produced minus consumed and
        // withdrawn is consumed minus produced, each clamped at 0, so at most one of the two is
        // positive. For example, produced 3.0, house 1.2 and reducer 0.5 give consumed 1.7,
        // intaken 1.3 and withdrawn 0.
        dataSet.addProperty("consumedPower", dataSet.getFloat("consumedPowerByHouse") + dataSet.getFloat("consumedPowerByPowerReducer"));

        dataSet.addProperty("intakenPower", dataSet.getFloat("producedPower") - dataSet.getFloat("consumedPower"));

        if(dataSet.getFloat("intakenPower") < 0)
        {
            dataSet.addProperty("intakenPower", 0f);
        }

        dataSet.addProperty("withdrawnPower", dataSet.getFloat("consumedPower") - dataSet.getFloat("producedPower"));

        if(dataSet.getFloat("withdrawnPower") < 0)
        {
            dataSet.addProperty("withdrawnPower", 0f);
        }
    }

    public static float getExchangedPower(DataSet dataSet)
    {
        // Because one of the two is zero after checkPowerConsistency, this returns whichever is
        // positive, such as 1.3 in the example there.
        return Math.abs(dataSet.getFloat("withdrawnPower") - dataSet.getFloat("intakenPower"));
    }

    /**
     * Checks run in order with exact float comparisons. For example, produced 2 and consumed 1
     * give PRODUCTION_CONSUMPTION_INTAKE. NONE catches leftover cases such as a negative consumed
     * value (produced 1, consumed -1).
     */
    public static SynopticState getSynopticState(DataSet dataSet)
    {
        if(!dataSet.isValid())
        {
            return SynopticState.ERROR;
        }
        else if(dataSet.getFloat("producedPower") == dataSet.getFloat("consumedPower")
                && dataSet.getFloat("consumedPower") > 0)
        {
            return SynopticState.PRODUCTION_CONSUMPTION;
        }
        else if(dataSet.getFloat("producedPower") > dataSet.getFloat("consumedPower")
                && dataSet.getFloat("consumedPower") > 0)
        {
            return SynopticState.PRODUCTION_CONSUMPTION_INTAKE;
        }
        else if(dataSet.getFloat("producedPower") > dataSet.getFloat("consumedPower")
                && dataSet.getFloat("consumedPower") == 0)
        {
            return SynopticState.PRODUCTION_INTAKE;
        }
        else if(dataSet.getFloat("consumedPower") > dataSet.getFloat("producedPower")
                && dataSet.getFloat("producedPower") > 0)
        {
            return SynopticState.PRODUCTION_CONSUMPTION_WITHDRAWAL;
        }
        else if(dataSet.getFloat("consumedPower") > dataSet.getFloat("producedPower")
                && dataSet.getFloat("producedPower") == 0)
        {
            return SynopticState.CONSUMPTION_WITHDRAWAL;
        }
        else if(dataSet.getFloat("consumedPower") == 0
                && dataSet.getFloat("producedPower") == 0)
        {
            return SynopticState.IDLE;
        }
        else
        {
            return SynopticState.NONE;
        }
    }

    public static boolean isWithdrawing(DataSet dataSet)
    {
        SynopticState synopticState = getSynopticState(dataSet);

        return (synopticState == SynopticState.CONSUMPTION_WITHDRAWAL
                || synopticState == SynopticState.PRODUCTION_CONSUMPTION_WITHDRAWAL);
    }

    public static String formatEnergyValue(float value, int decimals)
    {
    	// String.format uses the default locale, so the decimal separator can vary; with decimals
    	// 2, 1.234 becomes "1.23 kWh".
    	return String.format("%." + String.valueOf(decimals) + "f", value) + " kWh";
    }

    public static String formatPowerValue(float value, int decimals)
    {
    	return String.format("%." + String.valueOf(decimals) + "f", value) + " kW";
    }
}
