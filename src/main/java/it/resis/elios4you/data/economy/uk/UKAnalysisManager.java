/*
 * Prices a period of energy data under UK tariffs and builds the rows shown in the analysis table.
 * load reads the tariffs from a device configuration and picks flat or peak/off-peak mode.
 * calculate turns energy values into cash properties. getListViewItems then reads those properties
 * back by key, so it has to run after calculate. The mode and tariff fields are the state shared
 * by the three steps, and they can also be set directly through the accessors.
 */
package it.resis.elios4you.data.economy.uk;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.data.analysis.AnalysisManagerBase;
import it.resis.elios4you.data.analysis.GenericProperty;
import it.resis.elios4you.data.analysis.Property;
import it.resis.elios4you.data.analysis.TimeSlot;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UKAnalysisManager extends AnalysisManagerBase {
    /**
     * Starts as NOT_SET, so calculate before load writes "--" placeholders for withdrawal cash.
     * load always replaces it with FLAT or ECONOMY_X.
     */
    private EnergyManagementType energyManagementType = EnergyManagementType.NOT_SET;

    /**
     * Not read by load or calculate; it is only held for callers through its getter and setter.
     */
    private TimeSlot withdrawnOffPeakTimeSlot = null;

    /**
     * Peak rate per unit of withdrawn energy, set by load only in ECONOMY_X mode and applied to
     * the F1 counter delta.
     */
    private float withdrawalPeakTariff;

    /**
     * Off-peak rate, set alongside the peak rate and applied to the F2 counter delta.
     */
    private float withDrawalOffPeakTariff;

    /**
     * Single rate applied to the whole withdrawn energy, set by load only in FLAT mode.
     */
    private float withdrawnFlatCost;

    /**
     * Prices both produced and self-consumed energy in calculate.
     */
    private float feedInTariff;

    /**
     * Prices intaken energy, giving the sold-energy cash.
     */
    private float exportTariff;


    @Override
    public void load(Elios4youConfiguration configuration) {
        // The base configuration is loaded first, and the tariff fields below are then set on top
        // of it.
        super.load(configuration);

        // Types 1 and 2 both select peak/off-peak, with F1 as peak and F23 as off-peak; for
        // example type 2 with F1 0.30 and F23 0.12 gives peak 0.30 and off-peak 0.12. Type 0 and
        // any other value fall back to flat and reuse F1 as the flat rate. Fields of the mode not
        // chosen keep their earlier values, but calculate reads only the current mode's fields.
        switch (configuration.getWithdrawnTariffType()) {
            case 1:
            case 2:
            {
                this.energyManagementType = EnergyManagementType.ECONOMY_X;

                this.withdrawalPeakTariff = configuration.getWithdrawnTariffF1();
                this.withDrawalOffPeakTariff = configuration.getWithdrawnTariffF23();
            }
            break;
            case 0:
            default:
            {
                this.energyManagementType = EnergyManagementType.FLAT;

                this.withdrawnFlatCost = configuration.getWithdrawnTariffF1();
            }
            break;
        }

        // Production tariffs are read whatever the withdrawal mode is.
        this.feedInTariff = configuration.getProductionBillingFirstTariff();
        this.exportTariff = configuration.getProductionBillingSecondTariff();
    }

    @Override
    public void calculate() throws Exception {
        // Runs before the GenericProperty lookups below.
        super.calculate();

        Property property;

        float withdrawnPeakEnergy;
        float withdrawnOffPeakEnergy;

        float withdrawnPeakCash;
        float withdrawnOffPeakCash;

        float consumedPeakEnergy;
        float consumedOffPeakEnergy;

        float producedCash;
        float intakenCash;
        float selfConsumedCash;


        switch (this.energyManagementType) {
            case ECONOMY_X:
                // Each band's energy is the last sample's cumulative counter minus the first's.
                // For example, F1 going from 1200.5 to 1210.0 gives 9.5 peak, and at 0.30 that is
                // 2.85 cash. With a single sample every delta is 0, and an empty rawDataItems
                // throws ArrayIndexOutOfBoundsException.
                withdrawnPeakEnergy = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF1 - rawDataItems[0].withdrawnEnergyF1;
                withdrawnOffPeakEnergy = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF2 - rawDataItems[0].withdrawnEnergyF2;

                consumedPeakEnergy = rawDataItems[rawDataItems.length - 1].consumedEnergyF1 - rawDataItems[0].consumedEnergyF1;
                consumedOffPeakEnergy = rawDataItems[rawDataItems.length - 1].consumedEnergyF2 - rawDataItems[0].consumedEnergyF2;

                withdrawnPeakCash = this.withdrawalPeakTariff * withdrawnPeakEnergy;
                withdrawnOffPeakCash = this.withDrawalOffPeakTariff * withdrawnOffPeakEnergy;

                // Band energies and costs are stored with two decimals.
                property = new Property(Economy7Property.WITHDRAWN_OFF_PEAK_ENERGY, withdrawnOffPeakEnergy, "%.2f");
                addProperty(property);

                property = new Property(Economy7Property.WITHDRAWN_OFF_PEAK_CASH, withdrawnOffPeakCash, "%.2f");
                addProperty(property);

                property = new Property(Economy7Property.WITHDRAWN_PEAK_ENERGY, withdrawnPeakEnergy, "%.2f");
                addProperty(property);

                property = new Property(Economy7Property.WITHDRAWN_PEAK_CASH, withdrawnPeakCash, "%.2f");
                addProperty(property);

                property = new Property(Economy7Property.CONSUMED_OFF_PEAK_ENERGY, consumedOffPeakEnergy, "%.2f");
                addProperty(property);

                property = new Property(Economy7Property.CONSUMED_PEAK_ENERGY, consumedPeakEnergy, "%.2f");
                addProperty(property);

                // Total withdrawal cost is the sum of both bands, e.g. 2.85 + 1.20 = 4.05.
                property = new Property(Economy7Property.WITHDRAWN_CASH, withdrawnOffPeakCash + withdrawnPeakCash, "%.2f");
                addProperty(property);
                break;
            case FLAT:
            {
                // Flat mode prices the total withdrawn energy property at one rate, e.g. 20 × 0.25
                // = 5.00. No band properties are added, which is why getListViewItems adds band
                // rows only in ECONOMY_X.
                float withdrawnFlatCash = getProperty(GenericProperty.WITHDRAWN_ENERGY).getFloat() * withdrawnFlatCost;

                property = new Property(Economy7Property.WITHDRAWN_CASH, withdrawnFlatCash, "%.2f");
                addProperty(property);
            }
            break;
            case NOT_SET:
                // Without a mode, text "--" is stored with a "%s" format instead of a number.
                property = new Property(Economy7Property.WITHDRAWN_CASH, "--", "%s");
                addProperty(property);

                property = new Property(Economy7Property.PRODUCED_ENERGY_CASH, "--", "%s");
                addProperty(property);
                break;
        }

        //Producing cash gain management
        producedCash = this.feedInTariff * getProperty(GenericProperty.PRODUCED_ENERGY).getFloat();
        // Produced energy is priced at the feed-in tariff in every mode, e.g. 30 × 0.10 = 3.00.
        property = new Property(Economy7Property.PRODUCED_ENERGY_CASH, producedCash, "%.2f");
        addProperty(property);

        //Intaken energy cash gain management
        intakenCash = this.exportTariff * getProperty(GenericProperty.INTAKEN_ENERGY).getFloat();
        // Intaken energy at the export tariff, e.g. 15 × 0.10 = 1.50. Unlike the other cash
        // values, no format string is passed here.
        property = new Property(Economy7Property.SOLD_ENERGY_CASH, intakenCash);
        addProperty(property);

        //Self consumed energy cash gain management
        selfConsumedCash = this.feedInTariff * getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getFloat();
        // Self-consumed energy is also priced at the feed-in tariff, not the export one, e.g. 20 ×
        // 0.10 = 2.00.
        property = new Property(Economy7Property.SELF_CONSUMED_CASH, selfConsumedCash);
        addProperty(property);

        //Money gain management
        //Saved money
        property = new Property(Economy7Property.MONEY_GAIN, producedCash + intakenCash + selfConsumedCash, "%.2f", "£ ", null);
        // The gain adds only the three earnings, e.g. 3.00 + 1.50 + 2.00 = 6.50; withdrawal cost
        // is not subtracted. "£ " is passed to the property along with the two-decimal format.
        addProperty(property);
    }

    @Override
    public List<HashMap<String, Object>> getListViewItems(Context context) {
        // Rows are added in display order, each from a key, a localized label, the energy text,
        // the cash text and a boolean flag. Every value comes from getProperty, so calculate must
        // already have added these keys.
        List<HashMap<String, Object>> aList = new ArrayList<>();

        aList.add(AnalysisManagerBase.getItem(GenericProperty.PRODUCED, (String) context.getText(R.string.activity_analysis_energy_table_panel_produced), this.getProperty(GenericProperty.PRODUCED_ENERGY).getFormattedValue(), this.getProperty(Economy7Property.PRODUCED_ENERGY_CASH).getFormattedValue(), true));
        aList.add(AnalysisManagerBase.getItem(GenericProperty.INTAKEN_ENERGY, (String) context.getText(R.string.activity_analysis_energy_table_panel_intaked), this.getProperty(GenericProperty.INTAKEN_ENERGY).getFormattedValue(), this.getProperty(Economy7Property.SOLD_ENERGY_CASH).getFormattedValue(), true));
        aList.add(AnalysisManagerBase.getItem(GenericProperty.SELF_CONSUMED_ENERGY, (String) context.getText(R.string.activity_analysis_energy_table_panel_selfconsumed), this.getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getFormattedValue(), this.getProperty(Economy7Property.SELF_CONSUMED_CASH).getFormattedValue(), true));

        // Only the ECONOMY_X branch of calculate adds the band properties. The rows are keyed by
        // the internal-use codes while their values come from the _ENERGY and _CASH properties.
        if (this.energyManagementType == EnergyManagementType.ECONOMY_X) {
            aList.add(AnalysisManagerBase.getItem(Economy7Property.WITHDRAWN_PEAK, (String) context.getText(R.string.activity_analysis_energy_table_panel_uk_withdrawal_peak), this.getProperty(Economy7Property.WITHDRAWN_PEAK_ENERGY).getFormattedValue(), this.getProperty(Economy7Property.WITHDRAWN_PEAK_CASH).getFormattedValue(), false));
            aList.add(AnalysisManagerBase.getItem(Economy7Property.WITHDRAWN_OFF_PEAK, (String) context.getText(R.string.activity_analysis_energy_table_panel_uk_withdrawal_off_peak), this.getProperty(Economy7Property.WITHDRAWN_OFF_PEAK_ENERGY).getFormattedValue(), this.getProperty(Economy7Property.WITHDRAWN_OFF_PEAK_CASH).getFormattedValue(), false));
        }

        // The total withdrawal row follows the band rows and shows whichever WITHDRAWN_CASH the
        // current mode stored.
        aList.add(AnalysisManagerBase.getItem(GenericProperty.WITHDRAWN, (String) context.getText(R.string.activity_analysis_energy_table_panel_withdrawn), this.getProperty(GenericProperty.WITHDRAWN_ENERGY).getFormattedValue(), this.getProperty(Economy7Property.WITHDRAWN_CASH).getFormattedValue(), true));

        if (this.energyManagementType == EnergyManagementType.ECONOMY_X) {
            // Consumption bands have no cost, so their cash column is an empty string.
            aList.add(AnalysisManagerBase.getItem(Economy7Property.CONSUMED_PEAK_ENERGY, (String) context.getText(R.string.activity_analysis_energy_table_panel_uk_consumed_peak), this.getProperty(Economy7Property.CONSUMED_PEAK_ENERGY).getFormattedValue(), "", false));
            aList.add(AnalysisManagerBase.getItem(Economy7Property.CONSUMED_OFF_PEAK_ENERGY, (String) context.getText(R.string.activity_analysis_energy_table_panel_uk_consumed_off_peak), this.getProperty(Economy7Property.CONSUMED_OFF_PEAK_ENERGY).getFormattedValue(), "", false));
        }

        aList.add(AnalysisManagerBase.getItem(GenericProperty.CONSUMED_ENERGY, (String) context.getText(R.string.activity_analysis_energy_table_panel_consumed), this.getProperty(GenericProperty.CONSUMED_ENERGY).getFormattedValue(), "", true));

        // From here on the rows pass null as their cash text.
        aList.add(AnalysisManagerBase.getItem(GenericProperty.ENERGY_CREDIT, (String) context.getText(R.string.activity_analysis_energy_table_panel_energy_credit), this.getProperty(GenericProperty.ENERGY_CREDIT).getFormattedValue(), null, true));


        // Shows the summed earnings computed at the end of calculate.
        aList.add(AnalysisManagerBase.getItem(Economy7Property.MONEY_GAIN, (String) context.getText(R.string.activity_analysis_energy_table_panel_money_gain), this.getProperty(Economy7Property.MONEY_GAIN).getFormattedValue(), null, true));

        // The last three rows come straight from generic properties with no UK pricing.
        aList.add(AnalysisManagerBase.getItem(GenericProperty.PRODUCED_POWER_PEAK, (String) context.getText(R.string.activity_analysis_energy_table_peak), this.getProperty(GenericProperty.PRODUCED_POWER_PEAK).getFormattedValue(), null, true));
        aList.add(AnalysisManagerBase.getItem(GenericProperty.SELF_CONSUMED_INDEX, (String) context.getText(R.string.activity_analysis_energy_table_index3), this.getProperty(GenericProperty.SELF_CONSUMED_INDEX).getFormattedValue(), null, true));
        aList.add(AnalysisManagerBase.getItem(GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY, (String) context.getText(R.string.activity_analysis_energy_table_index4), this.getProperty(GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY).getFormattedValue(), null, true));

        return aList;
    }

    public EnergyManagementType getEnergyManagementType() {
        return energyManagementType;
    }

    /**
     * Overrides the mode chosen by load. Choosing ECONOMY_X here without setting the band tariffs
     * leaves them at 0 or at their previous values.
     */
    public void setEnergyManagementType(EnergyManagementType energyManagementType) {
        this.energyManagementType = energyManagementType;
    }

    public TimeSlot getWithdrawnOffPeakTimeSlot() {
        return withdrawnOffPeakTimeSlot;
    }

    public void setWithdrawnOffPeakTimeSlot(TimeSlot withdrawnOffPeakTimeSlot) {
        this.withdrawnOffPeakTimeSlot = withdrawnOffPeakTimeSlot;
    }

    public float getWithdrawalPeakTariff() {
        return withdrawalPeakTariff;
    }

    public void setWithdrawalPeakTariff(float withdrawalPeakTariff) {
        this.withdrawalPeakTariff = withdrawalPeakTariff;
    }

    public float getWithDrawalOffPeakTariff() {
        return withDrawalOffPeakTariff;
    }

    public void setWithDrawalOffPeakTariff(float withDrawalOffPeakTariff) {
        this.withDrawalOffPeakTariff = withDrawalOffPeakTariff;
    }

    public float getWithdrawnFlatCost() {
        return withdrawnFlatCost;
    }

    public void setWithdrawnFlatCost(float withdrawnFlatCost) {
        this.withdrawnFlatCost = withdrawnFlatCost;
    }

    /**
     * Returns the feed-in rate, which prices both produced and self-consumed energy.
     */
    public float getProductionTariff() {
        return feedInTariff;
    }

    /**
     * Affects only the next calculate; properties that were already added keep their old values.
     */
    public void setProductionTariff(float feedInTariff) {
        this.feedInTariff = feedInTariff;
    }
}
