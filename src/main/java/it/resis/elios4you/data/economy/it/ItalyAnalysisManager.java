/*
 * Adds Italian tariff-based energy and money figures on top of the base analysis, then builds the
 * rows of the analysis table from them. load reads the tariffs and picks one of three billing
 * schemes from the device configuration. calculate runs the base calculation, takes band energy
 * deltas from the first and last raw samples, prices them, and adds cash or exchanged-energy
 * properties for the chosen scheme. getListViewItems reads those properties back by key. The calls
 * must come in the order load, calculate, getListViewItems, because each step reads fields or
 * properties that the step before it set.
 */
package it.resis.elios4you.data.economy.it;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.data.analysis.AnalysisManagerBase;
import it.resis.elios4you.data.analysis.GenericProperty;
import it.resis.elios4you.data.analysis.Property;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItalyAnalysisManager extends AnalysisManagerBase {

  /**
   * Billing scheme codes 0, 1 and 2. getTipoGestioneEconomica picks one, and calculate and
   * getListViewItems branch on it.
   */
  public static final int CONTO_ENERGIA_I_IV                 = 0;
  public static final int CONTO_ENERGIA_V                    = CONTO_ENERGIA_I_IV + 1;
  public static final int SCAMBIO_SUL_POSTO                  = CONTO_ENERGIA_V + 1;

  /**
   * Set only in load. Until then it stays 0, which is the same as CONTO_ENERGIA_I_IV.
   */
  private int tipoGestionEconomica;
  /**
   * Production tariffs stay 0 until load runs. load fills the first two from the same configured
   * first tariff, and the scheme decides which one calculate uses.
   */
  private float tariffaUnicaDiProduzione = 0f;
  private float tariffaOmniComprensiva = 0f;
  private float tariffaPremioAutoconsumo = 0f;
  /**
   * Per-unit prices for withdrawn and consumed energy in band F1 and in the combined F2+F3 band.
   * withdrawnMeanTariff is their plain average, and intakenTariff is a fixed value set in load.
   */
  private float withdrawnF1Tariff;
  private float withdrawnF23Tariff;
  private float withdrawnMeanTariff;
  private float intakenTariff;

  public float getWithdrawnF1Cost() {
    return this.withdrawnF1Tariff;
  }

  /**
   * A value set here lasts only until the next load, which overwrites it from the configuration.
   */
  public void setWithdrawnF1Cost(float withdrawnF1Tariff) {
    this.withdrawnF1Tariff = withdrawnF1Tariff;
  }

  public float getWithdrawnF23Cost() {
    return this.withdrawnF23Tariff;
  }

  public void setWithdrawnF23Cost(float withdrawnF23Tariff) {
    this.withdrawnF23Tariff = withdrawnF23Tariff;
  }

  @Override
  public void calculate() throws Exception {
    // The code below reads rawDataItems and generic properties such as PRODUCED_ENERGY through
    // getProperty, so the base calculation must have filled them before it returns.
    super.calculate();
    // Registers are treated as running totals, so a period's energy is the last sample minus the
    // first; for example, F1 readings of 1200 then 1250 give 50. With a single sample every
    // difference is 0, and an empty rawDataItems throws at index 0.
    float diffWithdrawnF1, diffWithdrawnF23, withdrawnF1Cash, withdrawnF23Cash;
    float diffConsumedF1, diffConsumedF23;
    /* calculate specific registers differences */
    diffWithdrawnF1 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF1
        - rawDataItems[0].withdrawnEnergyF1;
    // F2 and F3 are merged into one band; for example, F2 going 300 to 320 and F3 going 500 to 530
    // give 20 + 30 = 50.
    diffWithdrawnF23 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF2
        - rawDataItems[0].withdrawnEnergyF2
        + (rawDataItems[rawDataItems.length - 1].withdrawnEnergyF3 - rawDataItems[0].withdrawnEnergyF3);

    /* calculate specific cash counter */
    withdrawnF1Cash = withdrawnF1Tariff * diffWithdrawnF1;
    // Cash is the tariff times the energy difference; for example, 0.20 × 50 = 10.
    withdrawnF23Cash = withdrawnF23Tariff * diffWithdrawnF23;
    // Consumed energy uses the same first-to-last difference, taken over the consumed registers.
    diffConsumedF1 = rawDataItems[rawDataItems.length - 1].consumedEnergyF1
        - rawDataItems[0].consumedEnergyF1;
    diffConsumedF23 = rawDataItems[rawDataItems.length - 1].consumedEnergyF2
        - rawDataItems[0].consumedEnergyF2
        + (rawDataItems[rawDataItems.length - 1].consumedEnergyF3 - rawDataItems[0].consumedEnergyF3);

    /* add calculated properties */
    addProperty(new Property(ItalyAnalisysProperty.WITHDRAWN_F1_ENERGY, diffWithdrawnF1));
    addProperty(new Property(ItalyAnalisysProperty.WITHDRAWN_F1_CASH, withdrawnF1Cash));
    addProperty(new Property(ItalyAnalisysProperty.WITHDRAWN_F23_ENERGY, diffWithdrawnF23));
    addProperty(new Property(ItalyAnalisysProperty.WITHDRAWN_F23_CASH, withdrawnF23Cash));
    addProperty(new Property(ItalyAnalisysProperty.WITHDRAWN_CASH,
        withdrawnF1Cash + withdrawnF23Cash));

    addProperty(new Property(ItalyAnalisysProperty.CONSUMED_F1_ENERGY, diffConsumedF1));
    addProperty(new Property(ItalyAnalisysProperty.CONSUMED_F23_ENERGY, diffConsumedF23));
    // Consumed energy is priced at the withdrawal tariff of its own band. No separate consumption
    // tariff is used.
    addProperty(new Property(ItalyAnalisysProperty.CONSUMED_CASH,
        withdrawnF1Tariff * diffConsumedF1 + withdrawnF23Tariff * diffConsumedF23));

    // This is the F23 share of withdrawn energy as a percentage; for example, F1 50 and F23 50
    // give 50 / 100 × 100 = 50. A zero total yields 0 instead of the NaN or infinity that float
    // division would give.
    float withdrawnEnergyIndex =
      (diffWithdrawnF1 + diffWithdrawnF23 == 0.0f) ? 0 :
          (diffWithdrawnF23 / (diffWithdrawnF1 + diffWithdrawnF23)) * 100;
    addProperty(new Property(ItalyAnalisysProperty.WITHDRAWN_ENERGY_INDEX,
          withdrawnEnergyIndex, "%.2f", null, " %"));

    // The same percentage for consumed energy, with the guard written the other way round; a zero
    // total again gives 0.
    float consumedEnergyIndex =
      (diffConsumedF1 + diffConsumedF23 != 0.0f) ? (diffConsumedF23 / (diffConsumedF1 + diffConsumedF23)) * 100 : 0;
    addProperty(new Property(ItalyAnalisysProperty.CONSUMED_ENERGY_INDEX,
          consumedEnergyIndex, "%.2f", null, " %"));

    switch (tipoGestionEconomica) {
      case CONTO_ENERGIA_I_IV:
        // All production is paid at the single tariff, intaken energy at the fixed intaken tariff,
        // and self-consumed energy at the mean withdrawal tariff. For example, 100 × 0.40 + 30 ×
        // 0.11 + 70 × 0.15 = 40 + 3.3 + 10.5 = 53.8 as CASH_GAIN.
        float producedCash = getProperty(GenericProperty.PRODUCED_ENERGY).getFloat() * tariffaUnicaDiProduzione;
        addProperty(new Property(ItalyAnalisysProperty.PRODUCED_CASH, producedCash));
        float intakenCash = getProperty(GenericProperty.INTAKEN_ENERGY).getFloat() * intakenTariff;
        addProperty(new Property(ItalyAnalisysProperty.INTAKEN_CASH, intakenCash));
        float selfConsumedCash =
            getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getFloat() * withdrawnMeanTariff;
        addProperty(new Property(ItalyAnalisysProperty.SELF_CONSUMED_CASH, selfConsumedCash));
        addProperty(new Property(ItalyAnalisysProperty.CASH_GAIN, producedCash + intakenCash
            + selfConsumedCash, "%.2f", "€ ", null));
        break;
      case CONTO_ENERGIA_V:
        // Production is paid as the all-inclusive tariff on intaken energy plus the premium tariff
        // on self-consumed energy. PRODUCED_CASH therefore equals INTAKEN_CASH plus
        // SELF_CONSUMED_CASH, and CASH_GAIN repeats the same sum; for example, 30 × 0.20 + 70 ×
        // 0.10 = 6 + 7 = 13.
        producedCash =
            tariffaOmniComprensiva * getProperty(GenericProperty.INTAKEN_ENERGY).getFloat()
                + (getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getFloat() * tariffaPremioAutoconsumo);
        addProperty(new Property(ItalyAnalisysProperty.PRODUCED_CASH, producedCash));
        intakenCash =
            tariffaOmniComprensiva * getProperty(GenericProperty.INTAKEN_ENERGY).getFloat();
        addProperty(new Property(ItalyAnalisysProperty.INTAKEN_CASH, intakenCash));
        selfConsumedCash =
            tariffaPremioAutoconsumo * getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getFloat();
        addProperty(new Property(ItalyAnalisysProperty.SELF_CONSUMED_CASH, selfConsumedCash));
        float cashGain =
            getProperty(GenericProperty.INTAKEN_ENERGY).getFloat() * tariffaOmniComprensiva
                + (getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getFloat() * tariffaPremioAutoconsumo);
        addProperty(new Property(ItalyAnalisysProperty.CASH_GAIN, cashGain, "%.2f", "€ ", null));
        break;
      case SCAMBIO_SUL_POSTO:
      // Exchanged energy is the smaller magnitude of intaken and withdrawn energy; for example,
      // intaken 30 and withdrawn -80 give 30. This case adds no cash properties, which
      // getListViewItems allows for in its matching branches.
      float exchangedEnergy =
          Math.min(Math.abs(getProperty(GenericProperty.INTAKEN_ENERGY).getFloat()),
              Math.abs(getProperty(GenericProperty.WITHDRAWN_ENERGY).getFloat()));
        addProperty(new Property(ItalyAnalisysProperty.ENERGIA_SCAMBIATA,
            exchangedEnergy, "%.2f", null, " kWh"));
        break;
      // Reached only if tipoGestionEconomica holds none of the three codes. The cash properties
      // then get the text placeholder "--" in place of a number.
      default:
        addProperty(new Property(ItalyAnalisysProperty.PRODUCED_CASH, "--", "%s"));
        addProperty(new Property(ItalyAnalisysProperty.INTAKEN_CASH, "--", "%s"));
        addProperty(new Property(ItalyAnalisysProperty.SELF_CONSUMED_CASH, "--", "%s"));
        addProperty(new Property(ItalyAnalisysProperty.CASH_GAIN, "--", "%s"));
        break;
    }
    }

  /**
   * Only a SINGLE billing type can give SCAMBIO_SUL_POSTO or CONTO_ENERGIA_I_IV, and the tariff
   * must equal exactly 0.0f for the first. Any other billing type gives CONTO_ENERGIA_V.
   */
  public static int getTipoGestioneEconomica(Elios4youConfiguration config) {
    switch (config.getProductionBillingType()) {
      case SINGLE:
        /* a single tariff of zero means net metering (scambio sul posto) */
        if (config.getProductionBillingFirstTariff() == 0.0f) return SCAMBIO_SUL_POSTO;
        else return CONTO_ENERGIA_I_IV;
      default:
        return CONTO_ENERGIA_V;
    }
    }

  @Override
  public void load(Elios4youConfiguration config) {
    // The base configuration is loaded first, and then the Italian scheme and tariffs are set on
    // top of it.
    super.load(config);
    tipoGestionEconomica = getTipoGestioneEconomica(config);
    tariffaUnicaDiProduzione = config.getProductionBillingFirstTariff();
    // Both production tariffs come from the configured first tariff. calculate reads
    // tariffaUnicaDiProduzione only in CONTO_ENERGIA_I_IV and tariffaOmniComprensiva only in
    // CONTO_ENERGIA_V.
    tariffaOmniComprensiva = config.getProductionBillingFirstTariff();
    tariffaPremioAutoconsumo = config.getProductionBillingSecondTariff();
    withdrawnF1Tariff = config.getWithdrawnTariffF1();
    withdrawnF23Tariff = config.getWithdrawnTariffF23();
    // The mean is recomputed on every load; for example, (0.24 + 0.18) / 2 = 0.21. It is used only
    // to value self-consumed energy in CONTO_ENERGIA_I_IV.
    withdrawnMeanTariff = (withdrawnF1Tariff + withdrawnF23Tariff)/2;
    // The intaken tariff does not come from the configuration, and each load resets it to this
    // constant.
    intakenTariff = 0.11f;
  }

  @Override
  public List<HashMap<String, Object>> getListViewItems(Context context) {

    // Rows are added in display order. Each getItem call takes a key, a localized label, the
    // energy text and the cash text, followed by a flag.
    List<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();

    // In net metering, calculate adds no produced, intaken or self-consumed cash properties, so
    // these rows get an empty cash column in place of reading them.
    if (tipoGestionEconomica == SCAMBIO_SUL_POSTO){
      aList.add(getItem(GenericProperty.PRODUCED, (String) context
          .getText(R.string.activity_analysis_energy_table_panel_produced), getProperty(
              GenericProperty.PRODUCED_ENERGY).getFormattedValue(), "", true));
      aList.add(getItem(GenericProperty.INTAKEN, (String) context
          .getText(R.string.activity_analysis_energy_table_panel_intaked), getProperty(
              GenericProperty.INTAKEN_ENERGY).getFormattedValue(), "", true));
      aList.add(getItem(GenericProperty.SELF_CONSUMED, (String) context
          .getText(R.string.activity_analysis_energy_table_panel_selfconsumed), getProperty(
              GenericProperty.SELF_CONSUMED_ENERGY).getFormattedValue(), "", true));
    } else {
      aList.add(getItem(GenericProperty.PRODUCED, (String) context
          .getText(R.string.activity_analysis_energy_table_panel_produced), getProperty(
              GenericProperty.PRODUCED_ENERGY).getFormattedValue(), getProperty(
                  ItalyAnalisysProperty.PRODUCED_CASH).getFormattedValue(), true));
      aList.add(getItem(GenericProperty.INTAKEN, (String) context
          .getText(R.string.activity_analysis_energy_table_panel_intaked), getProperty(
              GenericProperty.INTAKEN_ENERGY).getFormattedValue(), getProperty(
                  ItalyAnalisysProperty.INTAKEN_CASH).getFormattedValue(), true));
      aList.add(getItem(GenericProperty.SELF_CONSUMED, (String) context
          .getText(R.string.activity_analysis_energy_table_panel_selfconsumed), getProperty(
              GenericProperty.SELF_CONSUMED_ENERGY).getFormattedValue(),
              getProperty(ItalyAnalisysProperty.SELF_CONSUMED_CASH).getFormattedValue(), true));
    }
    aList.add(getItem(ItalyAnalisysProperty.WITHDRAWN_F1, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_withdrawn_f1), getProperty(
            ItalyAnalisysProperty.WITHDRAWN_F1_ENERGY).getFormattedValue(),
            getProperty(ItalyAnalisysProperty.WITHDRAWN_F1_CASH).getFormattedValue(), false));
    aList.add(getItem(GenericProperty.WITHDRAWN, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_withdrawn_f23), getProperty(
            ItalyAnalisysProperty.WITHDRAWN_F23_ENERGY).getFormattedValue(),
            getProperty(ItalyAnalisysProperty.WITHDRAWN_F23_CASH).getFormattedValue(), false));
    // This row shows the withdrawn total together with WITHDRAWN_CASH, which is the sum of the F1
    // and F23 cash.
    aList.add(getItem(GenericProperty.WITHDRAWN, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_withdrawn), getProperty(
            GenericProperty.WITHDRAWN_ENERGY).getFormattedValue(), getProperty(
                ItalyAnalisysProperty.WITHDRAWN_CASH).getFormattedValue(), true));
    // Consumed rows show energy only, even though calculate also computes CONSUMED_CASH.
    aList.add(getItem(ItalyAnalisysProperty.CONSUMED_F1, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_consumed_f1), getProperty(
            ItalyAnalisysProperty.CONSUMED_F1_ENERGY).getFormattedValue(), "", false));
    aList.add(getItem(ItalyAnalisysProperty.CONSUMED_F23, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_consumed_f23), getProperty(
            ItalyAnalisysProperty.CONSUMED_F23_ENERGY).getFormattedValue(), "", false));
    aList.add(getItem(GenericProperty.CONSUMED, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_consumed), getProperty(
            GenericProperty.CONSUMED_ENERGY).getFormattedValue(), "", true));
    aList.add(getItem(GenericProperty.ENERGY_CREDIT, (String) context
        .getText(R.string.activity_analysis_energy_table_panel_energy_credit), getProperty(
            GenericProperty.ENERGY_CREDIT).getFormattedValue(), null, true));
      // This branch matches what calculate added: ENERGIA_SCAMBIATA exists only in net metering,
      // and CASH_GAIN exists only in the other schemes.
      if (tipoGestionEconomica == SCAMBIO_SUL_POSTO){
        aList.add(getItem(ItalyAnalisysProperty.ENERGIA_SCAMBIATA, (String) context
            .getText(R.string.activity_analysis_energy_table_exchanged_energy), getProperty(
                ItalyAnalisysProperty.ENERGIA_SCAMBIATA).getFormattedValue(), null, true));
      } else {
        aList.add(getItem(ItalyAnalisysProperty.CASH_GAIN, (String) context
            .getText(R.string.activity_analysis_energy_table_panel_money_gain), getProperty(
                ItalyAnalisysProperty.CASH_GAIN).getFormattedValue(), null, true));
      }
    aList.add(getItem(GenericProperty.PRODUCED_POWER_PEAK, (String) context
        .getText(R.string.activity_analysis_energy_table_peak), getProperty(
            GenericProperty.PRODUCED_POWER_PEAK).getFormattedValue(), null, true));
    aList.add(getItem(ItalyAnalisysProperty.WITHDRAWN_ENERGY_INDEX, (String) context
        .getText(R.string.activity_analysis_energy_table_index1), getProperty(
            ItalyAnalisysProperty.WITHDRAWN_ENERGY_INDEX).getFormattedValue(), null, true));
    aList.add(getItem(ItalyAnalisysProperty.CONSUMED_ENERGY_INDEX, (String) context
        .getText(R.string.activity_analysis_energy_table_index2), getProperty(
            ItalyAnalisysProperty.CONSUMED_ENERGY_INDEX).getFormattedValue(), null, true));
    aList.add(getItem(GenericProperty.SELF_CONSUMED_INDEX, (String) context
        .getText(R.string.activity_analysis_energy_table_index3), getProperty(
            GenericProperty.SELF_CONSUMED_INDEX).getFormattedValue(), null, true));
    aList.add(getItem(GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY, (String) context
        .getText(R.string.activity_analysis_energy_table_index4), getProperty(
            GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY).getFormattedValue(), null, true));

    // The status data set is queried each time the rows are built. A remote device with a "status"
    // collector must therefore exist when this runs.
    IDataSetCollector collector = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status"));
    boolean accEnabled = (collector.getDataSet().getInt("acc_ena") > 0 ? true : false);

    // Accumulation energy rows are shown only when "acc_ena" in the status data is greater than 0.
    if (accEnabled) {
      aList.add(getItem(GenericProperty.ACC_POSITIVE_ENERGY, context.getString(R.string.analysis_item_hm_plus), getProperty(
          GenericProperty.ACC_POSITIVE_ENERGY).getFormattedValue(), null, true));
      aList.add(getItem(GenericProperty.ACC_NEGATIVE_ENERGY, context.getString(R.string.analysis_item_hm_minus), getProperty(
          GenericProperty.ACC_NEGATIVE_ENERGY).getFormattedValue(), null, true));
    }
    return aList;
    }
}
