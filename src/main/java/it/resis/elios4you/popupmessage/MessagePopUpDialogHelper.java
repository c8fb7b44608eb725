package it.resis.elios4you.popupmessage;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import it.resis.elios4you.R;

/**
 * Shows one uncancellable message dialog. It reports the pressed button and the checkbox state to
 * a single listener.
 */
public class MessagePopUpDialogHelper {

	// Constants
	public static final int CLICK_OK = 0;
	public static final int CLICK_CLOSE = 1;
	public static final int BUTTONS_OK = 0;
	public static final int BUTTONS_CLOSE = 1;
	public static final int BUTTONS_OKCLOSE = 2;

	// Controls
	Activity activity;
	Dialog dialog;
	TextView tvMessage;
	CheckBox cbDoNotDiaplsyAgain;
	Button btOk;
	Button btClose;
	// Listener
	private OnDialogClickListener onDialogClickListener = null;

	/**
	 * Click listener interface.
	 */
	public interface OnDialogClickListener {
		/**
		 * button is CLICK_OK or CLICK_CLOSE. The dialog stays open after a click, so the receiver
		 * decides when to call dismiss.
		 */
		void OnDialogClick(int button, boolean doNotDisplayAgain);
	}

	/**
	 * Class constructor.
	 * 
	 * @param activity
	 *            Activity.
	 */
	public MessagePopUpDialogHelper(Activity activity) {

		this.activity = activity;
	}

	/**
	 * Notify the listener of a button click.
	 */
	private void onNavigationAction(int button, boolean doNotDisplayAgain) {

		// Call listener
		if (onDialogClickListener != null)
			onDialogClickListener.OnDialogClick(button, doNotDisplayAgain);
	}

	/**
	 * Set onDialogClickListener.
	 */
	public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {

		this.onDialogClickListener = onDialogClickListener;
	}

	/**
	 * Show popup.
	 * 
	 * @param message
	 *            Message text.
	 * @param buttons
	 *            Buttons configuration.
	 * @param okText
	 *            Text for button OK.
	 * @param closeText
	 *            Text for button Close.
	 */
	public void show(String message, int buttons, CharSequence okText, CharSequence closeText) {

		// Get part of screen where to display dialog
		Rect rect = new Rect();
		// The visible frame excludes system bars, so the width below is taken from the area the
		// user actually sees.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		// create a new dialog
		dialog = new Dialog(activity);

		// set dialog uncancellable
		dialog.setCancelable(false);

		// set dialog display params
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		// copy over the params that were already set up.
		// this ensures the dialog keeps the same gravity and
		// other settings that were read in from the theme
		lp.copyFrom(dialog.getWindow().getAttributes());

		// The width is 90% of the visible frame. For example, a 1080 px wide frame gives 972 px.
		lp.width = (int) (rect.width() * 0.9f);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// remove title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set layout
		dialog.setContentView(R.layout.dialog_message_popup);

		// set controls
		tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		cbDoNotDiaplsyAgain = (CheckBox) dialog.findViewById(R.id.cbDoNotDiaplsyAgain);
		btOk = (Button) dialog.findViewById(R.id.btOk);
		btOk.setText(okText);
		btOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onNavigationAction(CLICK_OK, cbDoNotDiaplsyAgain.isChecked());
			}
		});
		btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setText(closeText);
		btClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onNavigationAction(CLICK_CLOSE, cbDoNotDiaplsyAgain.isChecked());
			}
		});
		btOk.setVisibility(buttons == BUTTONS_CLOSE ? View.GONE : View.VISIBLE);
		btClose.setVisibility(buttons == BUTTONS_OK ? View.GONE : View.VISIBLE);

		// set dialog width
		dialog.getWindow().setAttributes(lp);
		// show dialog
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Each call builds a new dialog and overwrites the field, so dismiss reaches only the most
		// recent one.
		dialog.show();
	}

	/**
	 * Dismiss dialog.
	 */
	public void dismiss() {

		// Exceptions are swallowed, so calling this before show leaves nothing to dismiss and does
		// nothing.
		try {

			dialog.dismiss();
		}
		catch (Exception e) {
		}
	}
}
