/*
 * Simulates the synoptic figures for demo mode. Stepping methods raise or lower PV output, house
 * load and battery bars within fixed bounds, and update recomputes battery, power reducer and grid
 * flows from those values. update must run the battery step before the reducer step, because the
 * reducer surplus subtracts the battery charging power just set. The grid step must come after
 * both, because it uses their totals. Results are written back into the DataSet in kW under
 * several of the keys the live helper reads.
 */
package it.resis.elios4you.widgets.synoptic;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.data.DataSet;

public class SynopticEvoHelperDemo extends SynopticEvoHelperBase {
    private boolean demoModeInitialized = false;
    /**
     * Step size for the PV and house stepping methods; battery bars step by 1.
     */
    private int POWER_STEP = 500;     // in watts

    public void increaseGeneratedPowerPV() {
        generatedPowerPV = stepValue(StepType.INCREASE, generatedPowerPV, POWER_STEP, generatedPowerPVMax);
    }

    public void decreaseGeneratedPowerPV() {
        generatedPowerPV = stepValue(StepType.DECREASE, generatedPowerPV, POWER_STEP, 0);
    }

    public void increaseHousePower() {
        // House load may reach PV max plus grid max, which is 6000 W with the defaults.
        consumedPowerHouse = stepValue(StepType.INCREASE, consumedPowerHouse, POWER_STEP, generatedPowerPVMax + powerGridMax);
    }

    public void decreaseHousePower() {
        consumedPowerHouse = stepValue(StepType.DECREASE, consumedPowerHouse, POWER_STEP, 0);
    }

    public void increaseBatteryChargeLevel() {
        batteryChargeLevel = stepValue(StepType.INCREASE, batteryChargeLevel, 1, 4);
    }

    public void decreaseBatteryChargeLevel() {
        batteryChargeLevel = stepValue(StepType.DECREASE, batteryChargeLevel, 1, 0);
    }

    private enum StepType { INCREASE, DECREASE }
    /**
     * maxValue is the upper bound when increasing and the lower bound when decreasing. With a 3000
     * cap, 2800 + 500 gives 3000; with a floor of 0, 300 - 500 gives 0.
     */
    private static int stepValue(StepType stepType, int currentValue, int step, int maxValue) {
        if(stepType == StepType.INCREASE) {
            int currentValuePlusStep = currentValue + step;
            return currentValuePlusStep > maxValue ? maxValue : currentValuePlusStep;
        }
        else {
            int currentValuePlusStep = currentValue - step;
            return currentValuePlusStep < maxValue ? maxValue : currentValuePlusStep;
        }
    }

    @Override
    public void update(DataSet dataSet ) {
        super.update(dataSet);
        // Seeds the starting scene only on the first demo update, so later updates keep the values
        // the user stepped to.
        if(demoMode && !demoModeInitialized) {
            demoModeInitialized = true;
            generatedPowerPV = 2500;
            consumedPowerHouse = 500;
            batteryChargeLevel = 3;
        }
        // Demo mode forces the reducer on without reading the DataSet key, but the check below
        // switches it off again when the display settings hide it.
        powerReducerEnabled = demoMode || dataSet.getBoolean("power_reducer_enabled");
        // Unlike the live helper, visibility here depends only on the two local settings.
        powerReducerVisible = Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible() &&
                Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible();

        if(demoMode && !powerReducerVisible) {
            powerReducerEnabled = false;
        }


        // battery charge / discharging
        switch(batteryChargeLevel) {
            // A full battery never charges. It discharges to cover a house deficit, capped at
            // BATTERY_MAX_GENERATION: house 3500 W and PV 1000 W give 2500, capped to 1500.
            case 4:
                batteryAction = BatteryAction.IDLE;
                batteryChargingPower = 0;

                if(consumedPowerHouse > generatedPowerPV) {
                    batteryAction = BatteryAction.GENERATING;
                    batteryDischargingPower = consumedPowerHouse - generatedPowerPV;
                    if (batteryDischargingPower <= 0) {
                        batteryDischargingPower = 0;
                    }
                    if (batteryDischargingPower > BATTERY_MAX_GENERATION) {
                        batteryDischargingPower = BATTERY_MAX_GENERATION;
                    }
                }
                else {
                    batteryDischargingPower = 0;
                    batteryChargingPower = 0;
                }
                break;

            case 0:
                // An empty battery always shows CHARGING, even at 0 W. It takes the PV surplus
                // capped at BATTERY_MAX_CONSUMPTION: PV 2500 and house 500 give 2000, capped to
                // 500.
                batteryAction = BatteryAction.CHARGING;
                batteryDischargingPower = 0;
                batteryChargingPower = getAvailablePowerForBattery();
                if(batteryChargingPower > BATTERY_MAX_CONSUMPTION) {
                    batteryChargingPower = BATTERY_MAX_CONSUMPTION;
                }
                break;

            default:
                // A partly charged battery charges from a surplus or discharges to cover a
                // deficit, with the same caps as the full and empty cases.
                if(getAvailablePowerForBattery() > 0) {
                    batteryAction = BatteryAction.CHARGING;
                    batteryDischargingPower = 0;
                    batteryChargingPower = getAvailablePowerForBattery();
                    if (batteryChargingPower > BATTERY_MAX_CONSUMPTION) {
                        batteryChargingPower = BATTERY_MAX_CONSUMPTION;
                    }
                }
                else {
                    batteryAction = BatteryAction.GENERATING;
                    batteryChargingPower = 0;
                    batteryDischargingPower = consumedPowerHouse - generatedPowerPV;
                    if (batteryDischargingPower <= 0) {
                        batteryDischargingPower = 0;
                    }
                    if (batteryDischargingPower > BATTERY_MAX_GENERATION) {
                        batteryDischargingPower = BATTERY_MAX_GENERATION;
                    }
                }

                // When PV exactly matches house load, both powers are 0 and the action is shown as
                // IDLE.
                if(batteryChargingPower == 0 && batteryDischargingPower == 0) {
                    batteryAction = BatteryAction.IDLE;
                }
                break;
        }


        // power reducer
        if (powerReducerVisible) {

            // The reducer takes the surplus left after house and battery, up to powerReducerMax:
            // PV 2500, house 500 and charging 500 give 1500 W.
            if(getAvailablePowerForPowerReducer() >= powerReducerMax) {
                consumedPowerReducer = powerReducerMax;
            }
            else {
                consumedPowerReducer = getAvailablePowerForPowerReducer();
            }
            if (consumedPowerReducer < 0) {
                consumedPowerReducer = 0;
            }

            // OFF zeroes the load, while AUTO and BOOST keep the computed value.
            switch (powerReducerMode) {
                case OFF:
                    consumedPowerReducer = 0;
                    break;

                case AUTO:
                    break;

                case BOOST:
                    break;
            }
        }
        else {
            consumedPowerReducer = 0;
        }


        // Continuing the example, 500 + 1500 + 500 = 2500 W matches PV, so sold and bought both
        // come out 0 and the grid is IDLE.
        consumedPowerOverall = consumedPowerHouse + consumedPowerReducer + batteryChargingPower;

        // grid
        soldPowerGrid = generatedPowerPV - consumedPowerOverall;
        // adjust sold power if not generated
        if(soldPowerGrid < 0) {
            soldPowerGrid = 0;
        }
        // Battery discharge counts as supply: house 3500, PV 1000 and discharge 1500 leave 1000 W
        // bought.
        boughtPowerGrid = consumedPowerOverall - generatedPowerPV - batteryDischargingPower;
        // adjust bought power if negative
        if(boughtPowerGrid < 0) {
            boughtPowerGrid = 0;
        }

        // grid action
        if(soldPowerGrid > 0) {
            gridAction = GridAction.SELLING;
        } else if(boughtPowerGrid > 0) {
            gridAction = GridAction.BUYING;
        } else {
            gridAction = GridAction.IDLE;
        }

        if(dataSet != null) {
            // Values go back in kW. producedPower includes battery discharge, and exchangePower is
            // positive when buying and negative when selling.
            dataSet.addProperty("generationCapacity", 1f * generatedPowerPVMax / 1000);
            dataSet.addProperty("producedPower", 1f * generatedPowerPV / 1000 + 1f * batteryDischargingPower / 1000);

            dataSet.addProperty("withdrawnPower", 1f * boughtPowerGrid / 1000);
            dataSet.addProperty("exchangePower", 1f * (boughtPowerGrid > 0 ? boughtPowerGrid : -soldPowerGrid) / 1000);

            dataSet.addProperty("consumedPower", 1f * consumedPowerOverall / 1000);
        }


        // Demo mode always shows both external alarms.
        alarm1Active = true;
        alarm2Active = true;


        productionAlarmActive = generatedPowerPV == 0;
    }

    /**
     * Toggles between AUTO and OFF; BOOST is left as it is.
     */
    public void rollPowerReducerMode() {
        switch(powerReducerMode) {
            case AUTO:
                powerReducerMode = PowerReducerMode.OFF;
                break;
            case OFF:
                powerReducerMode = PowerReducerMode.AUTO;
                break;
            case BOOST:
                break;
        }
    }

    /**
     * Return what power (watts) is available for power reducer
     * @return a power (watts) amount
     */
    @Override
    public int getAvailablePowerForPowerReducer() {
        // update calls this after the battery step, so it uses the charging power just set; the
        // result is floored at 0.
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
        // Unfloored, like the base version.
        return generatedPowerPV + batteryDischargingPower - consumedPowerReducer;
    }

    /**
     * Return what power (watts) is available for battery
     * @return a power (watts) amount
     */
    @Override
    public int getAvailablePowerForBattery() {
        // Ignores the reducer load, since update asks for this before the reducer is sized. The
        // result is floored at 0, so PV 1000 and house 1500 give 0.
        int result = generatedPowerPV - consumedPowerHouse;
        if(result <= 0) {
            return 0;
        }
        return result;
    }

}
