/*
 * Backs a battery pop-up dialog. setupViews finds the text views in the inherited dialog and
 * routes each of five action rows to onNavigationAction with its own constant. update writes four
 * status labels from a DataSet. setupViews must run after the dialog's content is set and before
 * update, because update writes through the fields it assigns.
 */
package it.resis.elios4you.activities.redcap;

import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.PopUpDialogHelper;
import it.resis.elios4you.framework.data.DataSet;

import java.util.Locale;

public class BatteryPopUpDialogHelper extends PopUpDialogHelper
{
	/**
	 * Action codes handed to onNavigationAction; the handler can tell the rows apart only by these
	 * distinct values.
	 */
	public static final int ALARM_RESET= 1;
	public static final int SWITCH_ON= 2;
	public static final int SWITCH_OFF= 3;
	public static final int FORCE_BATTERY_RECHARGE= 4;
	public static final int CANCEL_BATTERY_RECHARGE= 5;

	private TextView tvChargeLevel;
	private TextView tvTemperature;
	private TextView tvEDIState;
	private TextView tvEDIAlarms;
	private TextView tvAlarmReset;
	private TextView tvSwitchON;
	private TextView tvSwitchOFF;
	private TextView tvForceBatteryRecharge;
	private TextView tvCancelBatteryRecharge;

	public void setupViews()
	{
		tvChargeLevel= dialog.findViewById(R.id.tvChargeLevel);
		tvTemperature= dialog.findViewById(R.id.tvTemperature);
		tvEDIState= dialog.findViewById(R.id.tvEDIState);
		tvEDIAlarms= dialog.findViewById(R.id.tvEDIAlarms);
		tvAlarmReset= dialog.findViewById(R.id.tvAlarmReset);
		tvAlarmReset.setOnClickListener(new View.OnClickListener() {public void onClick(View view) {onNavigationAction(ALARM_RESET);}});
		tvSwitchON= dialog.findViewById(R.id.tvSwitchON);
		tvSwitchON.setOnClickListener(new View.OnClickListener() {public void onClick(View view) {onNavigationAction(SWITCH_ON);}});
		tvSwitchOFF= dialog.findViewById(R.id.tvSwitchOFF);
		tvSwitchOFF.setOnClickListener(new View.OnClickListener() {public void onClick(View view) {onNavigationAction(SWITCH_OFF);}});
		tvForceBatteryRecharge= dialog.findViewById(R.id.tvForceBatteryRecharge);
		tvForceBatteryRecharge.setOnClickListener(new View.OnClickListener() {public void onClick(View view) {onNavigationAction(FORCE_BATTERY_RECHARGE);}});
		tvCancelBatteryRecharge= dialog.findViewById(R.id.tvCancelBatteryRecharge);
		tvCancelBatteryRecharge.setOnClickListener(new View.OnClickListener() {public void onClick(View view) {onNavigationAction(CANCEL_BATTERY_RECHARGE);}});
	}

	public void update(DataSet dataSet)
	{
		// Any failure, such as a missing key or views not yet set up, is swallowed. Labels written
		// before the failing key keep their new text, and the rest keep their old text.
		try
		{
			// Labels use the device's default locale for the numbers, and %d needs the int values
			// that getInt returns.
			tvChargeLevel.setText(String.format(Locale.getDefault(), "Carica: %d", dataSet.getInt("acc_battery_level")));
			tvTemperature.setText(String.format(Locale.getDefault(), "Temperatura: %d°C", dataSet.getInt("mbsvar_battery_temperature")));
			tvEDIState.setText(String.format(Locale.getDefault(), "Stato EDI: %d", dataSet.getInt("mbsvar_battery_state")));
			tvEDIAlarms.setText(String.format(Locale.getDefault(), "Allarmi EDI: %d", dataSet.getInt("mbsvar_battery_alarm")));
		}
		catch (Exception ignored) { }
	}
}
