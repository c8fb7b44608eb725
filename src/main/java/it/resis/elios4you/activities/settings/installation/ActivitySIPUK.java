/*
 * Edits the UK installation settings kept in the shared SipEdit.conf. onCreate fills the time
 * pickers, a tariff spinner and the numeric fields from that configuration. clickOk, once
 * validateForm accepts the layout, starts SaveDeviceConfiguration, which copies the form back into
 * SipEdit.conf on the UI thread and writes it to the device with retries in the background. The
 * task then either finishes the activity or offers another try. A shared listener snaps picker
 * minutes to half hours, while mIgnoreEvent silences it whenever the code itself sets a picker;
 * SipEdit.conf must already hold a configuration when the activity is created.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.FormActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.data.analysis.TimeSlot;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.utilities.DateUtiltities;

import java.util.Arrays;

public class ActivitySIPUK extends FormActivity
{
	/**
	 * Minute step for the pickers; any other minute is snapped to a multiple of it, so only 0 or
	 * 30 survive.
	 */
	private static final int TIME_PICKER_INTERVAL=30;
	
	/**
	 * Set true around programmatic picker changes so mTimePickerListener ignores them; the
	 * listener also sets it while writing its own corrected minute, which stops it reacting to
	 * itself.
	 */
	private boolean mIgnoreEvent=false;
	
	/**
	 * True only when the device's ECP parameter value equals the empty string; it decides whether
	 * generation capacity can be edited.
	 */
	private boolean pvPowerEnabled=false;
	
	/**
	 * Per instance; each onCreate binds them to its own views.
	 */
	private TimePicker tpFrom1;
	private TimePicker tpTo1;
	private TimePicker tpFrom2;
	private TimePicker tpTo2;
	/**
	 * Position 0 is flat, 1 Economy7 and 2 Economy10; the save task switches on the same
	 * positions.
	 */
	private Spinner spinnerSuppliersTariff;
	
	private EditText editTextConsumptionFlatTariff;
	private EditText editTextConsumptionPeakTariff;
	private EditText editTextConsumptionOffPeakTariff;
	private EditText editTextProductionTariff;
	private EditText editTextSoldTariff;
	
	private EditText editTextPowerProduction;
	private EditText editTextPowerExchange;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_uk);

		// - Hides SoftInput on activity show -
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// - Init time pickers -
		tpFrom1=(TimePicker)findViewById(R.id.timePickerFrom);
		tpFrom1.setOnTimeChangedListener(mTimePickerListener);
		
		tpTo1=(TimePicker)findViewById(R.id.timePickerTo);
		tpTo1.setOnTimeChangedListener(mTimePickerListener);
		
		tpFrom2=(TimePicker)findViewById(R.id.timePickerFrom2);
		tpFrom2.setOnTimeChangedListener(mTimePickerListener);		
		
		tpTo2=(TimePicker)findViewById(R.id.timePickerTo2);
		tpTo2.setOnTimeChangedListener(mTimePickerListener);
		
		tpFrom1.setIs24HourView(true);
		tpTo1.setIs24HourView(true);
		tpFrom2.setIs24HourView(true);
		tpTo2.setIs24HourView(true);
		
		// Both picker pairs start with the Economy10 defaults; for a stored economy tariff the
		// first pair is then overwritten from the configuration below.
		setTimePickerDefaults(2);
		
		// - Setup suppliers tariffs spinner -
		spinnerSuppliersTariff=(Spinner)findViewById(R.id.spinnerSuppliersTariff);
		// Shows only the field group for the chosen tariff; Economy10 keeps the Economy7 group
		// visible and adds its own, so its peak and off-peak prices come from the same fields.
		spinnerSuppliersTariff.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override public void onItemSelected(AdapterView<?> arg0,View view,int position,long id)
					{
						switch(position)
						{
						case 0:		// - Flat tariff -
							findViewById(R.id.linearLayoutSupplierFlatTariff).setVisibility(View.VISIBLE);
							findViewById(R.id.linearLayoutSupplierEconomy7).setVisibility(View.GONE);
							findViewById(R.id.linearLayoutSupplierEconomy10).setVisibility(View.GONE);
							break;
							
						case 1:		// - Economy7 tariff -
							findViewById(R.id.linearLayoutSupplierFlatTariff).setVisibility(View.GONE);
							findViewById(R.id.linearLayoutSupplierEconomy7).setVisibility(View.VISIBLE);
							findViewById(R.id.linearLayoutSupplierEconomy10).setVisibility(View.GONE);
							break;
							
						case 2:		// - Economy10 tariff -
							findViewById(R.id.linearLayoutSupplierFlatTariff).setVisibility(View.GONE);
							findViewById(R.id.linearLayoutSupplierEconomy7).setVisibility(View.VISIBLE);
							findViewById(R.id.linearLayoutSupplierEconomy10).setVisibility(View.VISIBLE);
							break;
						}
					}
					
					@Override public void onNothingSelected(AdapterView<?> arg0) { }
				});
		
		// Guards the picker writes below; the spinner listener does not check this flag.
		mIgnoreEvent=true;
		// Any stored type other than 1 is shown as flat tariff; type 1 is written for both economy
		// choices but is restored here as Economy7 only.
		if(SipEdit.conf.getWithdrawnTariffType() != 1)
		{
			spinnerSuppliersTariff.setSelection(0);
		} else {
			// - Economy7: load time slot from configuration, with defaults if none -
			TimeSlot[] timeSlots=TimeSlot.createFromTimeSlots(SipEdit.conf.getTimeSlots1(), SipEdit.conf.getTimeSlots2(), SipEdit.conf.getTimeSlots3(), SipEdit.conf.getTimeSlots4(), 1);
			spinnerSuppliersTariff.setSelection(1);
			// With no stored slots the first pair falls back to 20:30 to 12:30.
			if(timeSlots.length==0) timeSlots=new TimeSlot[] { new TimeSlot(20,30,12,30) };
			
			tpFrom1.setCurrentHour(timeSlots[0].getStartHour());
			tpFrom1.setCurrentMinute(timeSlots[0].getStartMinute());
			tpTo1.setCurrentHour(timeSlots[0].getEndHour());
			tpTo1.setCurrentMinute(timeSlots[0].getEndMinute());
		}
		mIgnoreEvent=false;
		
		// - Inits generation capacity -
		pvPowerEnabled=DeviceManager.getConfigurableDevice().getConfiguration().getParameter("ECP").getValue().equals("");
		editTextPowerProduction=(EditText)findViewById(R.id.editTextPowerProduction);
		editTextPowerProduction.setText(String.valueOf(SipEdit.conf.getGenerationCapacity()));
		editTextPowerProduction.setEnabled(pvPowerEnabled);
		
		// - Inits exchange power -
		editTextPowerExchange=(EditText)findViewById(R.id.editTextPowerExchange);
		editTextPowerExchange.setText(String.valueOf(SipEdit.conf.getExchangePower()));
		
		// - Inits withdrawn tariffs -
		editTextConsumptionFlatTariff=(EditText)findViewById(R.id.editConsumptionFlatTariff);
		editTextConsumptionFlatTariff.setText(String.valueOf(SipEdit.conf.getWithdrawnTariffF1()));
		// The peak field starts from the same F1 value as the flat field, since one stored price
		// serves both.
		editTextConsumptionPeakTariff=(EditText)findViewById(R.id.editConsumptionPeakTariff);
		editTextConsumptionPeakTariff.setText(String.valueOf(SipEdit.conf.getWithdrawnTariffF1()));
		editTextConsumptionOffPeakTariff=(EditText)findViewById(R.id.editConsumptionOffPeakTariff);
		editTextConsumptionOffPeakTariff.setText(String.valueOf(SipEdit.conf.getWithdrawnTariffF23()));
		
		// - Inits production tariff -
		editTextProductionTariff=(EditText)findViewById(R.id.editTextProductionTariff);
		editTextProductionTariff.setText(String.valueOf(SipEdit.conf.getProductionBillingFirstTariff()));
		
		// - Inits sold tariff -
		editTextSoldTariff=(EditText)findViewById(R.id.editTextSoldTariff);
		editTextSoldTariff.setText(String.valueOf(SipEdit.conf.getProductionBillingSecondTariff()));
	
		// Written into the shared configuration as soon as the screen opens, before and
		// independent of any save.
		SipEdit.conf.setTimeZoneOffset(DateUtiltities.getTimeZoneOffset("Europe/London"));
	}
	
	/**
	 * Type 1 sets only the first pair to 20:30 to 12:30; type 2 sets 20:30 to 24:00 and 0:00 to
	 * 12:30; any other type changes nothing. mIgnoreEvent is set true and not reset here, so the
	 * caller must clear it afterwards.
	 */
	private void setTimePickerDefaults(int defaultType)
	{
		mIgnoreEvent=true;
		switch(defaultType)
		{
		case 1:
		{
			// - Set defaults for economy 7 -
			TimeSlot[] timeSlots={	new TimeSlot(20,30,12,30)	};
			tpFrom1.setCurrentHour(timeSlots[0].getStartHour());
			tpFrom1.setCurrentMinute(timeSlots[0].getStartMinute());
			tpTo1.setCurrentHour(timeSlots[0].getEndHour());
			tpTo1.setCurrentMinute(timeSlots[0].getEndMinute());
			}
			break;
			
		case 2:
		{
			// - Set defaults for economy 10 -
			TimeSlot[] timeSlots={	new TimeSlot(20,30,24,00),
									new TimeSlot(0,0,12,30)	};
			
			tpFrom1.setCurrentHour(timeSlots[0].getStartHour());
			tpFrom1.setCurrentMinute(timeSlots[0].getStartMinute());
			tpTo1.setCurrentHour(timeSlots[0].getEndHour());
			tpTo1.setCurrentMinute(timeSlots[0].getEndMinute());
			
			tpFrom2.setCurrentHour(timeSlots[1].getStartHour());
			tpFrom2.setCurrentMinute(timeSlots[1].getStartMinute());
			tpTo2.setCurrentHour(timeSlots[1].getEndHour());
			tpTo2.setCurrentMinute(timeSlots[1].getEndMinute());
			break;
		}
		}
	}
	
	/**
	 * Snaps a changed minute to a half-hour mark: a minute exactly one above a mark rounds up, any
	 * other rounds down. So 31 becomes 60 and wraps to 0 with the hour left as it is, 1 becomes
	 * 30, 59 becomes 30 and 29 becomes 0.
	 */
	private TimePicker.OnTimeChangedListener mTimePickerListener=new TimePicker.OnTimeChangedListener()
	{
		@Override public void onTimeChanged(TimePicker view,int hour,int minute)
		{
			if(mIgnoreEvent) return;
			
			int resto=minute%TIME_PICKER_INTERVAL;
			if(resto!=0)
			{
				int temp=minute-resto;
				if(minute==(temp+1)) temp+=TIME_PICKER_INTERVAL;		// Round
				if(temp==60) temp=0;			// If there is 60 minutes sets 0 minutes
				
				// Setting the corrected minute fires this listener again; the flag makes that call
				// return at once.
				mIgnoreEvent=true;
				view.setCurrentMinute(temp);
				mIgnoreEvent=false;
			}
		}
	};

	public void clickOk(View view)
	{
		// The save task starts only when validateForm accepts the fields under baseLayout, and it
		// reads the form as it stands at that moment.
		if(validateForm((ViewGroup)findViewById(R.id.baseLayout)))
		{
			new SaveDeviceConfiguration().execute();
		}
	}
	
	public void clickCancel(View view)
	{
		// Leaves without writing to the device, though SipEdit.conf already carries the time zone
		// offset set in onCreate.
		finish();
	}
	
	/* ******************************************************************************************************************
	 * 				DEVICE PRIVATE CLASSES
	 * *****************************************************************************************************************/
	private class SaveDeviceConfiguration extends AsyncTask<Void,Void,Boolean>
	{
		private ProgressDialog progressDialog;
		/**
		 * The loop runs attempts 0 through 4 inclusive, so the write is tried up to five times.
		 */
		private final static long MAX_ATTEMPS=4;
		
		/**
		 * Runs on the UI thread, so reading the widgets here is allowed; the texts go through
		 * Float.parseFloat, which throws NumberFormatException on text it cannot parse.
		 */
		@Override protected void onPreExecute()
		{
			super.onPreExecute();
			
			// - Configure UK variables -
			SipEdit.conf.setCountry(1);
			SipEdit.conf.setTimeZoneId("Europe/London");
			SipEdit.conf.setLanguageId(Elios4youConfiguration.getLanguageIdByAndroidLanguage());
			SipEdit.conf.setGenerationCapacity(Float.parseFloat(editTextPowerProduction.getText().toString()));
			SipEdit.conf.setExchangePower(Float.parseFloat(editTextPowerExchange.getText().toString()));
			SipEdit.conf.setProductionBillingType(Elios4youConfiguration.ProductionBillingType.SINGLE);
			SipEdit.conf.setProductionBillingFirstTariff(Float.parseFloat(editTextProductionTariff.getText().toString()));
			SipEdit.conf.setProductionBillingType(Elios4youConfiguration.ProductionBillingType.SINGLE);
			SipEdit.conf.setProductionBillingSecondTariff(Float.parseFloat(editTextSoldTariff.getText().toString()));
			
			switch(spinnerSuppliersTariff.getSelectedItemPosition())
			{
			case 0:		// - Flat tariff -
						// Flat tariff stores one price in both F1 and F23, then slot word 1 gets
						// 61488 and the other three are cleared.
						SipEdit.conf.setWithdrawnTariffType(0);			// - Flat tariff -
						SipEdit.conf.setWithdrawnTariffF1(Float.parseFloat(editTextConsumptionFlatTariff.getText().toString()));
						SipEdit.conf.setWithdrawnTariffF23(Float.parseFloat(editTextConsumptionFlatTariff.getText().toString()));
						SipEdit.conf.setTimeSlots1(61488);
						SipEdit.conf.setTimeSlots2(0);
						SipEdit.conf.setTimeSlots3(0);
						SipEdit.conf.setTimeSlots4(0);
						break;
						
			case 1:		// - Economy tariff -
			case 2:		// - Economy10: the Economy7 tariffs, and a second off-peak period -
			{
						// Both economy choices are stored as type 1, which is why onCreate can
						// only restore them as Economy7.
						SipEdit.conf.setWithdrawnTariffType(1);			// - Economy tariff -
						SipEdit.conf.setWithdrawnTariffF1( Float.parseFloat(editTextConsumptionPeakTariff.getText().toString()));
						SipEdit.conf.setWithdrawnTariffF23(Float.parseFloat(editTextConsumptionOffPeakTariff.getText().toString()));
						
						TimeSlot[] timeSlots={ new TimeSlot(tpFrom1.getCurrentHour(), tpFrom1.getCurrentMinute(), tpTo1.getCurrentHour(), tpTo1.getCurrentMinute())};
						// The strings returned by getPierazzoliForm are later parsed as integers
						// and stored as slot words; for Economy10 the second pair's strings are
						// appended after the first pair's.
						String[] pierazzoliForm=timeSlots[0].getPierazzoliForm(false);
						if(spinnerSuppliersTariff.getSelectedItemPosition()==2)
						{
							String[] secondForm=new TimeSlot(tpFrom2.getCurrentHour(), tpFrom2.getCurrentMinute(), tpTo2.getCurrentHour(), tpTo2.getCurrentMinute()).getPierazzoliForm(false);
							pierazzoliForm=Arrays.copyOf(pierazzoliForm, pierazzoliForm.length+secondForm.length);
							System.arraycopy(secondForm, 0, pierazzoliForm, pierazzoliForm.length-secondForm.length, secondForm.length);
						}
						
						// Slot words are numbered from 1: the form entries fill 1 to n, word n+1
						// gets 61488, and the rest up to 4 are zeroed. With a one-entry form, word
						// 1 holds it, word 2 gets 61488, and words 3 and 4 get 0.
						int index=1;
						for(int i=0;i<pierazzoliForm.length;i++)
							SipEdit.conf.setTimeSlots(index++, Integer.parseInt(pierazzoliForm[i]));
						SipEdit.conf.setTimeSlots(index++, 61488);
						for(int i=0;i<(4-pierazzoliForm.length-1);i++)
							SipEdit.conf.setTimeSlots(index++, 0);
			}
			break;							
			}
			
			// - Shows progress dialog -
			progressDialog=ProgressDialog.show(ActivitySIPUK.this,
					ActivitySIPUK.this.getText(R.string.activity_dialog_generic_title),
					ActivitySIPUK.this.getText(R.string.activity_dialog_message_wait),true);
		}
		
		/**
		 * Each ConfigurationException is followed by a 500 ms pause and another try; an interrupt
		 * during the pause ends the loop, and false is returned once the tries run out. The device
		 * manager's configuration is updated from SipEdit.conf only after write returns normally.
		 */
		@Override protected Boolean doInBackground(Void... args)
		{
			// - Sends configuration to the device -
			long attempt;
			for(attempt=0;attempt<=MAX_ATTEMPS;attempt++)
			{
				try
				{
					SipEdit.conf.write(true);
					DeviceManager.getConfigurableDevice().getConfiguration().copyFrom(SipEdit.conf);
					return true;
				} catch(ConfigurationException e) {
					try { Thread.sleep(500); } catch(InterruptedException ex) { break; }
				}
			}	
			return false;
		}
		
		/**
		 * On failure, Yes starts a fresh task that reads the form again, while No only closes the
		 * dialog and leaves the activity open for edits.
		 */
		@Override protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			progressDialog.dismiss();
			if(!success)
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(ActivitySIPUK.this);
				builder.setCancelable(false);
				builder.setMessage(ActivitySIPUK.this.getText(R.string.activity_writing_failed_retry));
				builder.setPositiveButton(ActivitySIPUK.this.getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
						// - Tries again to save -
						new SaveDeviceConfiguration().execute();
						return;
					}
				});
				builder.setNegativeButton(ActivitySIPUK.this.getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
						return;
					}
				});
				
				builder.show();
			} else { 
				// - Configuration saved, request the analysis view to update -
				ActivityAnalysis.updateViewRequest=true;
				
				// - Configuration saved, finishing -
				ActivitySIPUK.this.finish();
			}
		}
	}
}
