/*
 * Accumulates raw readings into one time bucket identified by dateTimeLong. aggregate is called
 * once per RawDataItem, summing energy deltas per band and combining power by the configured
 * method. finalize then divides summed power by the sample count. With MAX configured, the four
 * main power fields keep their peak while meteringPower is still averaged.
 */
package it.resis.elios4you.framework.data;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class EnergyDataItem {
    /*** FIELDS ***/
    public long dateTimeLong;
    /**
     * Energy fields hold sums of deltas and power fields hold peaks or averages; all start at
     * zero.
     */
    public float producedEnergy = 0F;
    public float producedPower = 0F;
    public float withdrawnEnergyF1 = 0F;
    public float withdrawnEnergyF2 = 0F;
    public float withdrawnEnergyF3 = 0F;
    public float withdrawnPower = 0F;
    public float soldEnergy = 0F;
    public float soldPower = 0F;
    public float consumedEnergyF1 = 0F;
    public float consumedEnergyF2 = 0F;
    public float consumedEnergyF3 = 0F;
    public float consumedPower = 0F;
    public float meteringPower = 0F;
    public float meteringEnergyPositive = 0F;
    public float meteringEnergyNegative = 0F;
    /**
     * Starts true and turns false on the first aggregate call.
     */
    private boolean empty = true;
    private int aggregatedCount = 0;
    /**
     * Defaults to MAX; with MAX, aggregate keeps peaks and finalize averages only meteringPower.
     */
    private AggregationMethod powerAggregationMethod = AggregationMethod.MAX;
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyy HH:mm:ss", Locale.US);

    /*** PROPERTIES ***/
    public float getTotalWithdrawnEnergy() {
        // Sums the three bands F1, F2 and F3.
        return this.withdrawnEnergyF1 + this.withdrawnEnergyF2 + this.withdrawnEnergyF3;
    }

    public float getTotalConsumedEnergy() {
        return this.consumedEnergyF1 + this.consumedEnergyF2 + this.consumedEnergyF3;
    }

    public boolean isEmpty() { return this.empty; }

    /*** COSTRUCTOR ***/
    public EnergyDataItem(long dateTimeLong)
    {
        this.dateTimeLong = dateTimeLong;
    }

    public void aggregate(RawDataItem rdi)
    {
        if (this.powerAggregationMethod == AggregationMethod.MAX) {
            this.producedPower = Math.max(rdi.producedPower, this.producedPower);
            this.withdrawnPower = Math.max(rdi.withdrawnPower, this.withdrawnPower);
            // Sold power comes from the raw item's intakenPower, and sold energy below from
            // intakenEnergyDelta.
            this.soldPower = Math.max(rdi.intakenPower, this.soldPower);
            this.consumedPower = Math.max(rdi.consumedPower, this.consumedPower);
        }
        // Summed under any method and divided in finalize: samples 2, 4 and 6 give 12, then 12 / 3
        // = 4.
        this.meteringPower += rdi.meteringPower;
        this.aggregatedCount++;

        this.empty = false;

        this.consumedEnergyF1 += rdi.consumedEnergyF1Delta;
        this.consumedEnergyF2 += rdi.consumedEnergyF2Delta;
        this.consumedEnergyF3 += rdi.consumedEnergyF3Delta;

        this.withdrawnEnergyF1 += rdi.withdrawnEnergyF1Delta;
        this.withdrawnEnergyF2 += rdi.withdrawnEnergyF2Delta;
        this.withdrawnEnergyF3 += rdi.withdrawnEnergyF3Delta;

        this.soldEnergy += rdi.intakenEnergyDelta;
        this.producedEnergy += rdi.producedEnergyDelta;

        this.meteringEnergyPositive += rdi.meteringEnergyPositiveDelta;
        this.meteringEnergyNegative += rdi.meteringEnergyNegativeDelta;
    }

    public void finalize(RawDataItem firstRdi) {
        // power
        this.meteringPower /= this.aggregatedCount;

        if (this.powerAggregationMethod == AggregationMethod.AVERAGE) {
            this.producedPower /= this.aggregatedCount;
            this.withdrawnPower /= this.aggregatedCount;
            this.soldPower /= this.aggregatedCount;
            this.consumedPower /= this.aggregatedCount;
            this.meteringPower /= this.aggregatedCount;
        }

    }
}
