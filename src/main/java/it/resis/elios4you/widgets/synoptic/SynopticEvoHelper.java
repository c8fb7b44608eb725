/*
 * Turns a live DataSet into the state the synoptic getters read. update first lets the base class
 * set the demo flag, then converts the kW readings to whole watts. It derives the grid and battery
 * actions from the signs and sizes of those readings, and works out power reducer visibility from
 * the data and two local settings. The getters only report what the last update stored, so they
 * return the base defaults until update has run.
 */
package it.resis.elios4you.widgets.synoptic;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.data.DataSet;

public class SynopticEvoHelper extends SynopticEvoHelperBase {

    @Override
    public void update(DataSet dataSet) {
        super.update(dataSet);
        // This local flag shadows the field. The last step copies it only when generated power is
        // 0 W, so the field ends up true exactly when PV output is zero.
        boolean productionAlarmActive = true;

        // Readings arrive in kW and the int cast truncates toward zero, so 1.2345 kW becomes 1234
        // W.
        consumedPowerReducer = (int) (1000 * dataSet.getFloat("consumedPowerByPowerReducer"));
        generatedPowerPV = (int) (1000 * dataSet.getFloat("producedPower"));
        consumedPowerHouse = (int) (1000 * dataSet.getFloat("consumedPower"));

        accPowerPV = (int) (1000 * dataSet.getFloat("acc_power"));
        // Maps a 0-100 percentage to 0-4 bars, rounding up: 60 gives ceil(2.4) = 3, 1 gives 1 and
        // 0 gives 0.
        batteryChargeLevel = (int) Math.ceil(4 * dataSet.getInt("acc_battery_level") / 100.0);

        alarm1Active = dataSet.getBoolean("externalAlarm1");
        alarm2Active = dataSet.getBoolean("externalAlarm2");

        // Raised when the link is offline or when it is disabled.
        alarmCommActive = (!dataSet.getBoolean("mbs_comm_online")) || (!dataSet.getBoolean("mbs_enabled"));

        soldPowerGrid = (int) (1000 * dataSet.getFloat("intakenPower"));
        boughtPowerGrid = (int) (1000 * dataSet.getFloat("withdrawnPower"));
        // Selling wins when both values are positive; IDLE applies only when neither is.
        if(soldPowerGrid > 0) {
            gridAction = GridAction.SELLING;
        } else if(boughtPowerGrid > 0) {
            gridAction = GridAction.BUYING;
        } else {
            gridAction = GridAction.IDLE;
        }

        // battery charging / discharging
        if(accPowerPV < 0) {
            // A negative accumulator power means discharging and its magnitude is reported: -800 W
            // gives 800 W discharging and 0 charging.
            batteryAction = BatteryAction.GENERATING;

            batteryDischargingPower = -accPowerPV;
            batteryChargingPower = 0;

        } else if(accPowerPV > 0) {
            batteryAction = BatteryAction.CHARGING;
            batteryDischargingPower = 0;
            batteryChargingPower = accPowerPV;
        } else {
            batteryAction = BatteryAction.IDLE;
            batteryDischargingPower = 0;
            batteryChargingPower = 0;
        }


        powerReducerEnabled = dataSet.getBoolean("power_reducer_enabled");
        // Shown only when the device reports the reducer enabled and both local display settings
        // allow it.
        powerReducerVisible =   powerReducerEnabled &&
                Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible() &&
                Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible();

        // Overall consumption here is the house figure alone; reducer and battery charging are not
        // added on top.
        consumedPowerOverall = consumedPowerHouse;


        // whether production alarm is active or not
        this.productionAlarmActive = generatedPowerPV != 0 ? false : productionAlarmActive;
    }

    @Override
    public boolean isDemoMode() {
        return this.demoMode;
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

    /**
     * Return what power (watts) is available for power reducer
     * @return a power (watts) amount
     */
    @Override
    public int getAvailablePowerForPowerReducer() {
        // Surplus left after battery charging and house load, floored at 0: 3000 - 500 - 1000
        // gives 1500 W, and any deficit gives 0.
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
        // Not floored, so it goes negative when the reducer draws more than PV plus battery
        // discharge.
        return generatedPowerPV + batteryDischargingPower - consumedPowerReducer;
    }

    /**
     * Return what power (watts) is available for battery
     * @return a power (watts) amount
     */
    @Override
    public int getAvailablePowerForBattery() {
        // Signed value: positive while charging, negative while discharging.
        return accPowerPV;
    }
}
