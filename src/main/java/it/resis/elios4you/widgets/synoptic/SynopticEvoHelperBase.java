/*
 * Holds the shared synoptic state as protected fields, with power values in watts, which
 * subclasses fill in their own update. The getters here report those fields unchanged. update here
 * resolves only the demo flag, so subclasses call it before computing their figures. The
 * bought-power alarm and the reducer surplus are computed from the stored fields on each call, so
 * they follow whatever the last update wrote. Battery availability is left abstract, so a subclass
 * must define how it is derived.
 */
package it.resis.elios4you.widgets.synoptic;

import it.resis.elios4you.framework.data.DataSet;

abstract class SynopticEvoHelperBase implements SynopticEvoHelperInterface {
    protected boolean demoMode = true; // by default demo mode is true, then it is set using new packet data
    /**
     * AUTO lets the demo subclass size the reducer load, while OFF forces that load to 0.
     */
    protected PowerReducerMode powerReducerMode = PowerReducerMode.AUTO;
    protected int consumedPowerReducer = 0;
    /**
     * Upper bound in watts for the reducer load in the demo calculation.
     */
    protected int powerReducerMax = 1500;
    protected boolean powerReducerEnabled = false;
    protected boolean powerReducerVisible = false;
    protected int consumedPowerOverall = 0;
    protected int consumedPowerHouse = 0;
    protected int generatedPowerPV = 0;
    /**
     * Caps demo PV stepping and, added to powerGridMax, caps the demo house load.
     */
    protected int generatedPowerPVMax = 3000;
    protected int accPowerPV = 0;  // accumulator power produced: if negative then it is discharging, if charging then it is positive, in watts

    protected int soldPowerGrid = 0;
    protected int boughtPowerGrid = 0;
    /**
     * Threshold for the bought-power alarm and part of the demo house load cap.
     */
    protected int powerGridMax = 3000;
    protected GridAction gridAction = GridAction.IDLE;

    protected int batteryDischargingPower = 0;
    protected int batteryChargingPower = 0;
    /**
     * Charge shown as 0-4 bars, where 4 means full.
     */
    protected int batteryChargeLevel = 4;
    protected BatteryAction batteryAction = BatteryAction.IDLE;

    protected boolean alarm1Active = false;
    protected boolean alarm2Active = false;
    protected boolean alarmCommActive = false;
    protected boolean productionAlarmActive = false;
    protected boolean boughtPowerLimitAlarmActive = false;

    @Override
    public boolean isCommAlarmActive() { return alarmCommActive; }

    @Override
    public boolean isAlarm1Active() { return alarm1Active; }

    @Override
    public boolean isAlarm2Active() { return alarm2Active; }

    @Override
    public boolean isProductionAlarmActive() {
        return productionAlarmActive;
    }

    @Override
    public boolean isBoughtPowerLimitAlarmActive() {
        // Compared at call time, so with the default limit 3000 W or more bought raises it.
        return getGridBoughtPower() >= powerGridMax;
    }

    @Override
    public void update(DataSet dataSet ) {
        // The contains check avoids reading a missing key, and a null DataSet leaves demo mode
        // off. A packet without demo_mode also turns demo mode off.
        demoMode = (dataSet != null && dataSet.contains("demo_mode")) && dataSet.getBoolean("demo_mode");
    }

    @Override
    public void init() {
        // do nothing
    }

    @Override
    public boolean isDemoMode() {
        return demoMode;
    }

    @Override
    public boolean isPowerReducerEnabled() {
        return powerReducerEnabled;
    }

    @Override
    public PowerReducerMode getPowerReducerMode() {
        return powerReducerMode;
    }

    @Override
    public void setPowerReducerMode(PowerReducerMode powerReducerMode) {
        this.powerReducerMode = powerReducerMode;
    }

    @Override
    public boolean isPowerReducerVisible() {
        return powerReducerVisible;
    }

    @Override
    public int getConsumedPowerOverall() {
        return consumedPowerOverall;
    }

    @Override
    public int getConsumedPowerReducer() {
        return consumedPowerReducer;
    }

    @Override
    public int getPowerReducerMax() {
        return powerReducerMax;
    }

    @Override
    public int getConsumedPowerHouse() {
        return consumedPowerHouse;
    }

    @Override
    public int getGeneratedPowerPV() {
        return generatedPowerPV;
    }

    @Override
    public int getGeneratedPowerPVMax() {
        return generatedPowerPVMax;
    }

    @Override
    public GridAction getGridAction() {
        return gridAction;
    }

    @Override
    public int getGridSoldPower() {
        return soldPowerGrid;
    }

    @Override
    public int getGridBoughtPower() {
        return boughtPowerGrid;
    }

    @Override
    public int getPowerGridMax() {
        return powerGridMax;
    }

    @Override
    public BatteryAction getBatteryAction() {
        return batteryAction;
    }

    @Override
    public int getBatteryDischargingPower() {
        return batteryDischargingPower;
    }

    @Override
    public int getBatteryChargeLevel() {
        return batteryChargeLevel;
    }

    @Override
    public int getBatteryChargingPower() {
        return batteryChargingPower;
    }

    /**
     * Return what power (watts) is available for power reducer
     * @return a power (watts) amount
     */
    @Override
    public int getAvailablePowerForPowerReducer() {
        // Negative results are floored at 0, so the reducer is never offered a deficit.
        int result = generatedPowerPV - batteryChargingPower - consumedPowerHouse;
        if(result <= 0) {
            return 0;
        }
        return result;
    }

    /**
     * Return what power (watts) is available for house
     * @return a power (watts) amount
     */
    @Override
    public int getAvailableGreenPowerForHouse() {
        // Unfloored, so it may go negative when the reducer draws more than PV plus battery
        // discharge.
        return generatedPowerPV + batteryDischargingPower - consumedPowerReducer;
    }

    /**
     * Return what power (watts) is available for battery
     * @return a power (watts) amount
     */
    @Override
    public abstract int getAvailablePowerForBattery();

}
