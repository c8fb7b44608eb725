/*
 * Mirrors alarm flags from a DataSet onto five SVG icons that are looked up by id in the monitor
 * activity. The constructor must run after the activity's layout is set. Each update call then
 * switches every icon between its on and off artwork.
 */
package it.resis.elios4you.activities.monitor;

import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.widget.SvgImageView;

public class AlarmsBarHelper
{
private SvgImageView ivAlarm1;
private SvgImageView ivAlarm2;
private SvgImageView ivAlarmProduction;
private SvgImageView ivAlarmWithdrawal;
private SvgImageView ivAlarmMbsComm;

public AlarmsBarHelper(ActivityEnergyMonitor activity)
{
	ivAlarm1 = (SvgImageView) activity.findViewById(R.id.ivBarAlarm1);
	ivAlarm2 = (SvgImageView) activity.findViewById(R.id.ivBarAlarm2);
	ivAlarmProduction = (SvgImageView) activity.findViewById(R.id.ivBarAlarmProduction);
	ivAlarmWithdrawal = (SvgImageView) activity.findViewById(R.id.ivBarAlarmWithdrawal);
	ivAlarmMbsComm = (SvgImageView) activity.findViewById(R.id.ivAlarmMbsComm);
}

/**
 * Each flag chooses the "on" artwork when true; for example, alarmNoProduction=true shows
 * syn_alarm_production_on.
 */
public void update(DataSet dataSet) {
	if (dataSet.getBoolean("externalAlarm1")){
		ivAlarm1.setSvgResource(R.raw.syn_alarm_1_on);
	}else{	
		ivAlarm1.setSvgResource(R.raw.syn_alarm_1_off);
	}
	if (dataSet.getBoolean("externalAlarm2")){
		ivAlarm2.setSvgResource(R.raw.syn_alarm_2_on);
	}else{
		ivAlarm2.setSvgResource(R.raw.syn_alarm_2_off);
	}
	if (dataSet.getBoolean("alarmNoProduction")){
		ivAlarmProduction.setSvgResource(R.raw.syn_alarm_production_on);
	}else{
		ivAlarmProduction.setSvgResource(R.raw.syn_alarm_production_off);
	}
	if (dataSet.getBoolean("withdrawnAlarm")){
		ivAlarmWithdrawal.setSvgResource(R.raw.syn_alarm_consumption_on);
	}else{
		ivAlarmWithdrawal.setSvgResource(R.raw.syn_alarm_consumption_off);
	}
 	// The mbs icon is shown only when mbs_enabled is true, and its mapping is inverted: an online
 	// link shows the _off artwork and an offline link shows the _on artwork.
 	if (dataSet.getBoolean("mbs_enabled")) {
		if (dataSet.getBoolean("mbs_comm_online")) {
			ivAlarmMbsComm.setSvgResource(R.raw.syn_alarm_mbs_comm_off);
		} else {
			ivAlarmMbsComm.setSvgResource(R.raw.syn_alarm_mbs_comm_on);
		}
		if (ivAlarmMbsComm.getVisibility() == View.GONE) {
			ivAlarmMbsComm.setVisibility(View.VISIBLE);
		}
		
	} else {
		// Hidden while mbs is disabled; a later update with mbs_enabled true makes it visible
		// again.
		ivAlarmMbsComm.setVisibility(View.GONE);
	}
 }

}
