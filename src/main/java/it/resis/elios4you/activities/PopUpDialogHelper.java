package it.resis.elios4you.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the pop-up menus (scheduler, power reducer, plug and battery pop-ups). show builds a
 * dialog without title from the given layout, as RelayContextPopUpDialogHelper does, and lets the
 * subclass wire its views in setupViews; each view reports its code through onNavigationAction.
 */
public abstract class PopUpDialogHelper {

	protected Dialog dialog;
	private OnDialogClickListener onDialogClickListener = null;

	public PopUpDialogHelper() {
	}

	/**
	 * Called by show once the layout is set: the subclass finds its views in dialog and wires them.
	 */
	public abstract void setupViews();

	/**
	 * The dialog closes and the listener, if any, gets the selection. The scheduler screens rely on
	 * this to close their menu.
	 */
	protected void onNavigationAction(int selection) {
		dismiss();
		if (onDialogClickListener != null)
			onDialogClickListener.OnDialogClick(selection);
	}

	public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
		this.onDialogClickListener = onDialogClickListener;
	}

	public void show(Activity activity, int layoutId) {

		// Get screen size
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		dialog = new Dialog(activity);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		// 90% of the visible frame width, as the relay pop-up
		layoutParams.width = (int) (displayRectangle.width() * 0.9f);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// requestWindowFeature must be called before setContentView
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);

		setupViews();

		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();
	}

	/**
	 * Dismissing before show (dialog still null) or twice is silently ignored.
	 */
	public void dismiss() {
		try {
			dialog.dismiss();
		} catch (Exception e) {

		}
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public interface OnDialogClickListener {
		public void OnDialogClick(int selection);
	}
}
