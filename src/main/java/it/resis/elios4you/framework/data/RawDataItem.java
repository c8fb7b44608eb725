/*
 * Mutable record of one sample: a timestamp in epoch milliseconds, energies split into bands F1,
 * F2 and F3 plus totals, powers, two alarm values, a validity flag, energy deltas and metering
 * values. All fields are public and read directly; EnergyDataSet reads producedEnergy, soldEnergy,
 * the band energies, the metering energies and producedPower. copy gives an independent
 * field-by-field duplicate.
 */
package it.resis.elios4you.framework.data;

public class RawDataItem
{
    //effective raw data value
    //--------------------------------------------------------------------------
	public long dateTimeLong = 0;
    /**
     * The consumedEnergy and withdrawnEnergy totals are separate fields, not computed here from
     * their bands, so a writer must keep them consistent. EnergyDataSet reports soldEnergy as its
     * intaked energy.
     */
    public float consumedEnergyF1, consumedEnergyF2, consumedEnergyF3, consumedEnergy,
            consumedPower, soldEnergy, intakenPower, producedEnergy, producedPower,
            withdrawnEnergyF1, withdrawnEnergyF2, withdrawnEnergyF3, withdrawnEnergy;
    /**
     * Plain ints with no meaning assigned in this class; they default to 0.
     */
    public int alarm1, alarm2;
    /**
     * Not set by the constructor, so a new item starts as false until a writer marks it.
     */
    public boolean valid;

    //energy difference between the actual raw data item
    //and the previous one
    public float producedEnergyDelta, withdrawnEnergyF1Delta, withdrawnEnergyF2Delta, withdrawnEnergyF3Delta,
            intakenEnergyDelta, consumedEnergyF1Delta, consumedEnergyF2Delta, consumedEnergyF3Delta;

    // metering
    public float meteringEnergyPositive = 0;
    public float meteringEnergyNegative = 0;
    
    /**
     * Defaults to 0 and is not touched by the constructor, unlike the metering energies.
     */
    public float meteringPower = 0;
    
    // metering
    public float meteringEnergyPositiveDelta = 0;
    /**
     * Deltas for the metering energies, kept apart from the other deltas and zeroed in the
     * constructor like them.
     */
    public float meteringEnergyNegativeDelta = 0;
    
    //calculated raw details
    //--------------------------------------------------------------------------
 	public float withdrawnPower;

    //-------------------------------------------------------------------------
    public RawDataItem()
    {
    	// general
        this.dateTimeLong = 0;
        // The constructor zeroes fields that Java already starts at zero; consumedEnergy,
        // withdrawnEnergy, the alarms, valid and meteringPower are left at their defaults, 0 or
        // false.
        this.producedPower = this.intakenPower = this.withdrawnPower = this.consumedPower = 0;
        this.producedEnergy = 0;
        this.withdrawnEnergyF1 = this.withdrawnEnergyF2 = this.withdrawnEnergyF3 = 0;
        this.soldEnergy = 0;
        this.consumedEnergyF1 = this.consumedEnergyF2 = this.consumedEnergyF3 = 0;
        
        // deltas
        this.producedEnergyDelta = 0;
        this.withdrawnEnergyF1Delta = this.withdrawnEnergyF2Delta = this.withdrawnEnergyF3Delta = 0;
        this.intakenEnergyDelta = 0;
        this.consumedEnergyF1Delta = this.consumedEnergyF2Delta = this.consumedEnergyF3Delta = 0;
        
        // metering
        this.meteringEnergyPositive = this.meteringEnergyNegative = 0;
        this.meteringEnergyPositiveDelta = this.meteringEnergyNegativeDelta = 0;
    }

    //--------------------------------------------------------------------------
    public RawDataItem copy()
    {
    	// Starts from a fresh item and overwrites every field with this one's value; since all
    	// fields are primitives, the copy shares no state with the original.
    	RawDataItem dataItem = new RawDataItem();

        dataItem.dateTimeLong = this.dateTimeLong;
        
        dataItem.consumedEnergyF1 = this.consumedEnergyF1;
        dataItem.consumedEnergyF2 = this.consumedEnergyF2;
        dataItem.consumedEnergyF3 = this.consumedEnergyF3;
        dataItem.consumedEnergy = this.consumedEnergy;
        dataItem.consumedPower = this.consumedPower;

        dataItem.soldEnergy = this.soldEnergy;
        dataItem.intakenPower = this.intakenPower;

        dataItem.producedEnergy = this.producedEnergy;
        dataItem.producedPower = this.producedPower;

        dataItem.withdrawnEnergyF1 = this.withdrawnEnergyF1;
        dataItem.withdrawnEnergyF2 = this.withdrawnEnergyF2;
        dataItem.withdrawnEnergyF3 = this.withdrawnEnergyF3;

        dataItem.withdrawnEnergy = this.withdrawnEnergy;
        
        dataItem.producedEnergyDelta = this.producedEnergyDelta;
        dataItem.withdrawnEnergyF1Delta = this.withdrawnEnergyF1Delta;
        dataItem.withdrawnEnergyF2Delta = this.withdrawnEnergyF2Delta;
        dataItem.withdrawnEnergyF3Delta = this.withdrawnEnergyF3Delta;
        dataItem.intakenEnergyDelta = this.intakenEnergyDelta;
        dataItem.consumedEnergyF1Delta = this.consumedEnergyF1Delta;
        dataItem.consumedEnergyF2Delta = this.consumedEnergyF2Delta;
        dataItem.consumedEnergyF3Delta = this.consumedEnergyF3Delta;
        
        dataItem.alarm1 = this.alarm1;
        dataItem.alarm2 = this.alarm2;
        dataItem.withdrawnPower = this.withdrawnPower;
        dataItem.valid = this.valid;

        dataItem.meteringEnergyPositive = this.meteringEnergyPositive;
        dataItem.meteringEnergyNegative = this.meteringEnergyNegative;

        dataItem.meteringPower = this.meteringPower;

        dataItem.meteringEnergyPositiveDelta = this.meteringEnergyPositiveDelta;
        dataItem.meteringEnergyNegativeDelta = this.meteringEnergyNegativeDelta;
        
        return dataItem;
    }
}
