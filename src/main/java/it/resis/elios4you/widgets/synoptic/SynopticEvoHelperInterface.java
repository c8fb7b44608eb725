/*
 * Declares what a synoptic helper offers: update takes a DataSet, after which the getters report
 * power flows, battery and grid actions, the reducer mode and alarm flags.
 */
package it.resis.elios4you.widgets.synoptic;

import it.resis.elios4you.framework.data.DataSet;

interface SynopticEvoHelperInterface {
    /**
     * Caps in watts that the demo helper applies to battery charging and discharging.
     */
    public static final int BATTERY_MAX_CONSUMPTION = 500;
    public static final int BATTERY_MAX_GENERATION = 1500;

    /**
     * The demo helper's roll method toggles only between OFF and AUTO.
     */
    enum PowerReducerMode { OFF, AUTO, BOOST }

    enum GridAction { IDLE, SELLING, BUYING }

    enum BatteryAction { IDLE, CHARGING, GENERATING }

    public void update(DataSet dataSet);

    /**
     * The base class implements this as a no-op.
     */
    public void init();

    public PowerReducerMode getPowerReducerMode();

    public boolean isDemoMode();

    public boolean isPowerReducerEnabled();

    public int getAvailablePowerForPowerReducer();

    public int getAvailableGreenPowerForHouse();

    public int getAvailablePowerForBattery();

    public int getConsumedPowerOverall();

    public int getConsumedPowerReducer();

    public int getPowerReducerMax();

    public boolean isPowerReducerVisible();

    public void setPowerReducerMode(PowerReducerMode powerReducerMode);

    public boolean isAlarm1Active();

    public boolean isAlarm2Active();

    public boolean isCommAlarmActive();

    public GridAction getGridAction();

    public int getConsumedPowerHouse();

    public int getGeneratedPowerPV();

    public int getGeneratedPowerPVMax();

    public int getGridSoldPower();

    public int getGridBoughtPower();

    public int getPowerGridMax();

    public boolean isProductionAlarmActive();

    public boolean isBoughtPowerLimitAlarmActive();

    public int getBatteryDischargingPower();

    public int getBatteryChargingPower();

    public int getBatteryChargeLevel();

    public BatteryAction getBatteryAction();
}
