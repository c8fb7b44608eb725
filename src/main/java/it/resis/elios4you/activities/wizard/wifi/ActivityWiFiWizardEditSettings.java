/*
 * Wizard page where the user reviews or enters the Wi-Fi network the device should join, with
 * optional static addressing. onCreate loads the stored ConnectionConfiguration, sets the next
 * page to ActivityWiFiWizardIndirectSendAndVerify and wires three checkboxes that show or hide
 * their panels. It also presets the security radio from the static
 * ConnectionConfiguration.remoteScanResult. On Confirm, saveSettingsAndCheck builds a
 * RemoteWiFiConfiguration from the fields and shows a dialog at the first failed check. On success
 * it stores the result in the static ConnectionConfiguration.remoteWiFiConfiguration. The IPv4
 * input filter blocks malformed addresses while they are typed, so the save step checks only for
 * empty fields.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteScanResult;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteWiFiConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;

import java.io.UnsupportedEncodingException;

public class ActivityWiFiWizardEditSettings extends WizardActivity
{
	/**
	 * Stored connection settings. They supply the SSID shown in the name field and the SSID used
	 * when network settings are not edited.
	 */
	private ConnectionConfiguration configuration;
	private TextView editTextWiFiName;
	private EditText editTextPassword;
	private EditText editTextDeviceIp;
	private EditText editTextGatewayIp;
	private EditText editTextNetworkMask;
	private EditText editTextDNS;
	
	private CheckBox checkBoxAdvancedSettings;
	private CheckBox checkBoxNetworkSettings;
	private CheckBox checkBoxNoDHCP;
	private RadioButton radioSecurityNone;
	private RadioButton radioSecurityWep;
	private RadioButton radioSecurityWpa;
	
	private LinearLayout linearLayoutAdvancedSettings;
	private LinearLayout linearLayoutNetworkSettings;
	private LinearLayout linearLayoutNoDHCP;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_settings);
		//nasconde la soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		//carichiamo la configurazione
		configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(getApplicationContext());
		wizardConfiguration.setNextActivityClass(ActivityWiFiWizardIndirectSendAndVerify.class);
		linearLayoutAdvancedSettings = (LinearLayout)findViewById(R.id.linearLayoutAdvancedSettings);
		linearLayoutNetworkSettings = (LinearLayout)findViewById(R.id.linearLayoutNetworkSettings);
		linearLayoutNoDHCP = (LinearLayout)findViewById(R.id.linearLayoutNoDHCP);
		radioSecurityNone = (RadioButton)findViewById(R.id.radioSecurityNone);
		radioSecurityWep = (RadioButton)findViewById(R.id.radioSecurityWep);
		radioSecurityWpa = (RadioButton)findViewById(R.id.radioSecurityWpa);
		editTextWiFiName = (EditText)findViewById(R.id.editTextWiFiName);
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		// A configuration stored by an earlier successful Confirm is still held in the static
		// field and refills the password.
		if (ConnectionConfiguration.remoteWiFiConfiguration != null)
			editTextPassword.setText(ConnectionConfiguration.remoteWiFiConfiguration.password);
		editTextDeviceIp = (EditText)findViewById(R.id.editTextDeviceIp);
		setIPv4Filter(editTextDeviceIp);
		setKeyboardAction(editTextDeviceIp);
		editTextGatewayIp = (EditText)findViewById(R.id.editTextGatewayIp);
		setIPv4Filter(editTextGatewayIp);
		setKeyboardAction(editTextGatewayIp);
		editTextNetworkMask = (EditText)findViewById(R.id.editTextNetworkMask);
		setIPv4Filter(editTextNetworkMask);
		setKeyboardAction(editTextNetworkMask);
		editTextDNS = (EditText)findViewById(R.id.editTextDNS);
		setIPv4Filter(editTextDNS);
		setKeyboardAction(editTextDNS);
		checkBoxAdvancedSettings = (CheckBox)findViewById(R.id.checkBoxAdvancedSettings);
		// Unchecking this box also unchecks the other two, whose own listeners then hide their
		// panels. Those two boxes are assigned later in onCreate, and only the unchecked branch
		// uses them; onCreate itself only ever checks this box.
		checkBoxAdvancedSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					linearLayoutAdvancedSettings.setVisibility(View.VISIBLE);
				else
				{
					linearLayoutAdvancedSettings.setVisibility(View.GONE);
					checkBoxNoDHCP.setChecked(false);
					checkBoxNetworkSettings.setChecked(false);
				}
			}
		});
		checkBoxNetworkSettings = (CheckBox)findViewById(R.id.checkBoxNetworkSettings);
		checkBoxNetworkSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					linearLayoutNetworkSettings.setVisibility(View.VISIBLE);
				else
					linearLayoutNetworkSettings.setVisibility(View.GONE);
			}
		});
		checkBoxNoDHCP = (CheckBox)findViewById(R.id.checkBoxNoDHCP);
		checkBoxNoDHCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					linearLayoutNoDHCP.setVisibility(View.VISIBLE);
				else
					linearLayoutNoDHCP.setVisibility(View.GONE);
			}
		});
		//chiamato al click sulla voce "Conferma" del wizard(valida e salva le impostazioni)
		setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{
				// The result is inverted: a failed check returns true and a successful save
				// returns false.
				return !saveSettingsAndCheck();
			}
		});
		editTextWiFiName.setText(configuration.getWifiSSID());
		if (ConnectionConfiguration.remoteScanResult != null)
		{
			// The security string is lowercased and tested for wpa before wep, so a string
			// containing both selects WPA. Anything else selects none.
			if (ConnectionConfiguration.remoteScanResult.getSecurity().toLowerCase().contains("wpa"))
				radioSecurityWpa.setChecked(true);
			else if (ConnectionConfiguration.remoteScanResult.getSecurity().toLowerCase().contains("wep"))
				radioSecurityWep.setChecked(true);
			else
				radioSecurityNone.setChecked(true);
		}
		else
		{
			// With no scan result both panels are forced open and locked. saveSettingsAndCheck
			// therefore always takes its network-settings branch and never reads the missing scan
			// result.
			checkBoxAdvancedSettings.setChecked(true);
			checkBoxAdvancedSettings.setEnabled(false);
			linearLayoutAdvancedSettings.setVisibility(View.VISIBLE);
			
			checkBoxNetworkSettings.setChecked(true);
			checkBoxNetworkSettings.setEnabled(false);
			linearLayoutNetworkSettings.setVisibility(View.VISIBLE);
		}
	}
	/*
	 * valida le configurazioni introdotte dall'utente
	 */
	public boolean saveSettingsAndCheck()
	{
		// Fields are taken as typed. Their shape is already limited by setIPv4Filter, so the
		// checks below test only for empty values.
		RemoteWiFiConfiguration result = new RemoteWiFiConfiguration();
		result.SSID = editTextWiFiName.getText().toString();
		result.password = editTextPassword.getText().toString();
		result.useDHCP = !checkBoxNoDHCP.isChecked();
		result.ip = editTextDeviceIp.getText().toString();
		result.gateway = editTextGatewayIp.getText().toString();
		result.networkMask = editTextNetworkMask.getText().toString();
		result.dns1 = editTextDNS.getText().toString();
		//esegue alcuni test
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWiFiWizardEditSettings.this);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.activity_dialog_ok), null);
		// The four static addresses are required only when No DHCP is checked, tested in the order
		// ip, gateway, mask, DNS. Whitespace-only input counts as empty, and the failing field
		// gets focus.
		if (!result.useDHCP)
		{
			if (result.ip.trim().length() == 0)
			{
				editTextDeviceIp.requestFocus();
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_provide_valid_ip_address));
				builder.show();
				return false;
			}
			if (result.gateway.trim().length() == 0)
			{
				editTextGatewayIp.requestFocus();
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_provide_valid_gateway_ip));
				builder.show();
				return false;
			}
			if (result.networkMask.trim().length() == 0)
			{
				editTextNetworkMask.requestFocus();
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_provide_valid_netmask));
				builder.show();
				return false;
			}
			if (result.dns1.trim().length() == 0)
			{
				editTextDNS.requestFocus();
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_provide_valid_dns));
				builder.show();
				return false;
			}
		}
		if (checkBoxNetworkSettings.isChecked())
		{
			//raccogliamo i dati sull'interfaccia
			result.SSID = editTextWiFiName.getText().toString();
			// Security codes are 0 for none, 1 for WEP and 2 for WPA. -1 remains only if no radio
			// is checked, which fails the check below.
			result.securityType = -1;
			if (radioSecurityNone.isChecked())
				result.securityType = 0;
			if (radioSecurityWep.isChecked())
				result.securityType = 1;
			if (radioSecurityWpa.isChecked())
				result.securityType = 2;
			if (result.securityType == -1)
			{
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_select_wifi_security_type));
				builder.show();
				return false;
			}
		}
		else
		{
			//raccogliamo i dati sull'interfaccia
			result.SSID = configuration.getWifiSSID();
			RemoteScanResult remoteScanResult = ConnectionConfiguration.remoteScanResult;
			if (remoteScanResult.getSecurity().toLowerCase().contains("wpa"))
				result.securityType = 2;
			else if (remoteScanResult.getSecurity().toLowerCase().contains("wep"))
				result.securityType = 1;
			else
				result.securityType = 0;
		}
		// A WEP password of 5 or 13 characters is taken as ASCII and converted, so "abcde" becomes
		// "6162636465", which is 10 hex digits. The result must then be 10 or 26 hex digits. A
		// 10-digit hex key passes unchanged, while a 5-digit entry such as "12345" is always
		// converted, to "3132333435".
		if (result.securityType == 1)
		{
			String psw = result.password;
			if ((psw.length() == 5) || (psw.length() == 13))
				psw = convertToHex(psw);
			if ((psw.length() != 10) && (psw.length() != 26))
			{
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_provide_wrong_wep_password));
				builder.show();
				return false;
			}
			else if (!psw.matches("[0-9A-Fa-f]+"))
			{
				builder.setMessage(getResources().getString(R.string.wifi_wizard_indirect_provide_wrong_wep_password_chars));
				builder.show();
				return false;
			}
			// The stored WEP password is the hex form, not the text that was typed.
			result.password = psw;
		}
		//si salva il risultato
		ConnectionConfiguration.remoteWiFiConfiguration = result;
		return true;
	}
	/*
	 * converte la stringa nei codici esadecimali dei suoi caratteri ASCII
	 */
	private String convertToHex(String original)
	{
		// US-ASCII is a standard Java charset, so the catch does not run in practice; the empty
		// array is only a fallback.
		byte[] bytes = new byte[0];
		try
		{
			bytes = original.getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException ex){}
		String result = "";
		for (int i = 0; i < bytes.length; i++)
			result += Integer.toHexString(bytes[i]);
		return result;
	}
	/*
	 * azioni da eseguire al premere di tasti da parte dell'utente (nel caso specifico il tasto ENTER)
	 */
	private void setKeyboardAction(final EditText editText)
	{
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only an ENTER key-down event is consumed, and it hides the soft keyboard. IME
				// actions with a null event return false and get the default handling.
				if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					((InputMethodManager)getBaseContext().getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
	}
	/*
	 * filtro per il controllo della validità dell'indirizzo IP
	 */
	private void setIPv4Filter(EditText editText)
	{
		editText.setFilters(new InputFilter[]{new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// end > start means text is being inserted. Deletions have an empty source and
				// pass through unchecked.
				if (end > start)
				{
					String destTxt = dest.toString();
					// Builds the text as it would read after the edit. For example, "192.168.1"
					// plus "." gives "192.168.1.", which the pattern accepts as a partial address
					// of at most four groups of 1 to 3 digits.
					String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
					if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?"))
						return "";
					else
					{
						// split drops the trailing empty piece, so "192.168.1." yields three
						// numbers. Any number above 255, such as 256, rejects the edit because the
						// filter returns the empty string.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++)
							if (Integer.valueOf(splits[i]) > 255)
								return "";
					}
				}
				// Returning null keeps the proposed text unchanged.
				return null;
			}
		}});
	}
}
