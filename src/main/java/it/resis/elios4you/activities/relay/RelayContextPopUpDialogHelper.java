/*
 * Shows a dialog without a title and with a transparent background that lists relay commands, and
 * passes each tap to one registered listener as a SELECTION constant. show sizes the window to 90%
 * of the visible display width, and the device's hardware marking decides whether the timer button
 * appears. A caller builds it with an activity, sets a listener, calls show and later dismiss.
 */
package it.resis.elios4you.activities.relay;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;

public class RelayContextPopUpDialogHelper {

	/**
	 * Values 0 to 6 are the only values passed to OnDialogClick; each value matches one button.
	 */
	public static final int SELECTION_ALWAYS_OFF = 0;
	public static final int SELECTION_ALWAYS_ON = 1;
	public static final int SELECTION_AUTO = 2;
	public static final int SELECTION_TIMER = 3;
	public static final int SELECTION_AUTO_SETTINGS = 4;
	public static final int SELECTION_TIMER_SETTINGS = 5;
	public static final int SELECTION_CHANGE_ICON = 6;
	
	private Dialog dialog;
	private Activity activity;
	/**
	 * While this is null, button taps have no effect.
	 */
	private OnDialogClickListener onDialogClickListener = null;

	public RelayContextPopUpDialogHelper(Activity activity) {
		this.activity = activity;
	}
	
	private void onNavigationAction(int selection) {
		if (onDialogClickListener != null)
			onDialogClickListener.OnDialogClick(selection);
	}

	public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
		this.onDialogClickListener = onDialogClickListener;
	}

	/**
	 * When hasNoRelay is true the hardware check is skipped and the timer button stays visible.
	 */
	public void show(boolean hasNoRelay) {

		// Device params
		boolean showTimerButton = true;
		
		// Get screen size
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		// The visible frame of the activity window gives the width base; for example, a width of
		// 1080 px gives a dialog width of 972 px.
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		dialog = new Dialog(activity);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Copying the dialog's current attributes first means only width and height differ from
		// the defaults.
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = (int) (displayRectangle.width() * 0.9f);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_relay_context);

		// Check device params: the timer is hidden unless the hardware type is 1
		if(!hasNoRelay){
			// The timer button is hidden when the MC type is not 1 or when reading the
			// configuration throws for any reason.
			try{
				if(HardwareInfo.getMCType(DeviceManager.getRemoteDevice().getStaticConfiguration()
						.getParameter("hardware_marking").getValue()) != 1){
					showTimerButton = false;
				}
			}catch(Exception e){
				showTimerButton = false;
			}
		}
		
		// Buttons
		((TextView)dialog.findViewById(R.id.buttonAlwaysOn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_ALWAYS_ON);
			}
		});
		((TextView)dialog.findViewById(R.id.buttonAlwaysOff)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_ALWAYS_OFF);
			}
		});
		((TextView)dialog.findViewById(R.id.buttonAuto)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_AUTO);
			}
		});
		((TextView)dialog.findViewById(R.id.textViewAutoSettings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_AUTO_SETTINGS);
			}
		});
		TextView buttonTimer = ((TextView)dialog.findViewById(R.id.buttonTimer));
		buttonTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_TIMER);
			}
		});
		buttonTimer.setVisibility(showTimerButton ? View.VISIBLE : View.GONE);
		((TextView)dialog.findViewById(R.id.textViewTimerSettings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_TIMER_SETTINGS);
			}
		});
		((TextView)dialog.findViewById(R.id.buttonChangeIcon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_CHANGE_ICON);
			}
		});
		
		// The attributes are applied after the content is set and before show, so the dialog opens
		// at the computed width.
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
	}

	public void dismiss() {
		// Any exception is swallowed, for example when dismiss is called before show has created
		// the dialog.
		try{
			dialog.dismiss();
		}catch(Exception e){
			
		}
		
	}

	/**
	 * Receives one of the SELECTION constants per tap.
	 */
	public interface OnDialogClickListener {
		public void OnDialogClick(int selection);
	}
}
