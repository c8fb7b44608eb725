/*
 * Shows a title and a row of status icons whose visibility follows flags read from the global data
 * set. The constructor inflates the layout and loads the three icon drawables, and onFinishInflate
 * wires up the views. A two-second CountDownTimer then restarts itself on each finish to refresh
 * the icons. Attaching to a window or setActive(true) refreshes at once and starts the timer.
 * Detaching or setActive(false) cancels it, and the detached flag makes a refresh that arrives
 * while off the window do nothing.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;

// *********************************************************************************************************************
public class StatusBar 					extends				RelativeLayout {
	// attributes
	private String							title;
	private TextView						textViewTitle;
	private SvgImageView					ivWifi;
	private ImageView						imageViewIconAlarm;
	private ImageView						imageViewIconUpdate;
	private ImageView						imageViewIconSynchronization;
	private boolean							active = false;
	private int								color = 0xFFFFFFFF;
	private int								fadedColor = 0xFFEEEEEE;
	private boolean							detached=false;
	/**
	 * The drawables are static, so all status bars share them; each new instance reloads them from
	 * the SVG cache with Color.BLACK and Color.WHITE as the color pair.
	 */
	private static PictureDrawable			pdAlarm;
	private static PictureDrawable			pdSynchronization;
	private static PictureDrawable			pdUpdate;
	private CountDownTimer					timerRefresh;

	// constructor(s)
	// ---------------------------------------------------------------------------------------------------------------------
	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_status_bar, this, true);
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.StatusBar));
		pdAlarm = SvgCache.getSvgPictureDrawable(getResources(), R.raw.status_bar_alarm, Color.BLACK, Color.WHITE);
		pdSynchronization = SvgCache.getSvgPictureDrawable(getResources(), R.raw.status_bar_sync, Color.BLACK, Color.WHITE);
		pdUpdate = SvgCache.getSvgPictureDrawable(getResources(), R.raw.status_bar_icon_update, Color.BLACK, Color.WHITE);
	}

	// private methods
	// ---------------------------------------------------------------------------------------------------------------------
	private void parseAttributes(TypedArray styledAttributes) {
		// Index 2 holds the title, which stays null when absent; indices 0 and 1 override the two
		// color defaults.
		this.title = styledAttributes.getString(2);
		this.color = styledAttributes.getColor(0, this.color);
		this.fadedColor = styledAttributes.getColor(1, this.fadedColor);
		styledAttributes.recycle();
	}

	// overriden methods
	// ---------------------------------------------------------------------------------------------------------------------
	@Override public void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor the child views and the timer stay null, which is why
		// onAttachedToWindow also returns early there.
		if (this.isInEditMode()) return;
		// retrieve controls
		this.textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);
		this.ivWifi = (SvgImageView) this.findViewById(R.id.imageViewIconWifi);
		this.imageViewIconAlarm = (ImageView) this.findViewById(R.id.imageViewIconAlarm);
        SystemUtilities.setImageViewLayerType(this.imageViewIconAlarm);
		this.imageViewIconAlarm.setImageDrawable(pdAlarm);
		// Each icon starts hidden and becomes visible only when update reads its flag as true.
		this.imageViewIconAlarm.setVisibility(View.GONE);
		this.imageViewIconUpdate = (ImageView) this.findViewById(R.id.imageViewIconUpdate);
        SystemUtilities.setImageViewLayerType(this.imageViewIconUpdate);
		this.imageViewIconUpdate.setImageDrawable(pdUpdate);
		this.imageViewIconUpdate.setVisibility(View.GONE);
		this.imageViewIconSynchronization = (ImageView) this.findViewById(R.id.imageViewIconSynchronization);
        SystemUtilities.setImageViewLayerType(this.imageViewIconSynchronization);
		this.imageViewIconSynchronization.setImageDrawable(pdSynchronization);
		this.imageViewIconSynchronization.setVisibility(View.GONE);
		
		// create timer
		timerRefresh = new CountDownTimer(2000, 2000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// nothing to do here
			}
			
			@Override
			public void onFinish() {
				update(GlobalDataSet.getInstance().getDataSet());
				timerRefresh.start();
			}
		};
		// set title
		this.textViewTitle.setText(this.title);
	}

	private void update(DataSet dataSet) {
		// detached is true while this view is off the window, so it stops updating until it is
		// attached again.
		if (detached==true) return;
		// set general alarm active
		try {
			// Each flag has its own try block, so an exception while reading one key leaves only
			// that icon unchanged and the remaining icons still update.
			imageViewIconAlarm.setVisibility(dataSet.getBoolean("alarm_active") ? View.VISIBLE : View.GONE);
		} catch (Exception e) { }
		// set update available
		try {
			imageViewIconUpdate.setVisibility(dataSet.getBoolean("update_available") ? View.VISIBLE : View.GONE);
		} catch (Exception e) { }
		// set synchronization status
		try {
			imageViewIconSynchronization.setVisibility(dataSet.getBoolean("sync_active") ? View.VISIBLE : View.GONE);
		} catch (Exception e) { }
		// set connection type
		try {
			int connectionType = dataSet.getInt("connection_type");
			// shows the wifi bar
			ivWifi.setVisibility(View.VISIBLE);
			// The connectivity icon is drawn at half opacity while a communication failure is
			// flagged and fully opaque otherwise; an exception from getInt leaves the icon exactly
			// as it was.
			ivWifi.setAlpha(dataSet.getBoolean("communication_failure") ? 0.5f : 1f);
			
			// Types 1 to 4 each select one connectivity SVG; any other value, such as 0, hides the
			// icon again right after it was made visible.
			switch (connectionType) {
				case 1:
					ivWifi.setSvgResource(R.raw.status_bar_connectivity_virtual);
					break;
				case 2:
					ivWifi.setSvgResource(R.raw.status_bar_connectivity_direct);
					break;
				case 3:
					ivWifi.setSvgResource(R.raw.status_bar_connectivity_wifi);
					break;
				case 4:
					ivWifi.setSvgResource(R.raw.status_bar_connectivity_cloud);
					break;
				default:
					ivWifi.setVisibility(View.GONE);
					break;
			}
			
		} catch (Exception e) { }
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling stops the refresh loop; the flag also makes update return early if it is
		// reached while detached, for example through setActive(true).
		detached=true;
		try {
			timerRefresh.cancel();
		} catch (Exception e) { }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached=false;
		if (this.isInEditMode()) return;
		// Refreshing immediately keeps the icons from showing stale state for the first two
		// seconds after attach.
		update(GlobalDataSet.getInstance().getDataSet());
		timerRefresh.start();
	}


	// public methods
	// ---------------------------------------------------------------------------------------------------------------------
	public void setActive(boolean active) {
		this.active = active;
			if(this.active==true){
				update(GlobalDataSet.getInstance().getDataSet());
				timerRefresh.start();
			}
			else timerRefresh.cancel();
	}

	/**
	 * Both setTitle overloads rely on onFinishInflate having assigned textViewTitle.
	 */
	public void setTitle(CharSequence newTitle) {
		this.textViewTitle.setText(newTitle);
	}
	
	public void setTitle(String newTitle) {
		this.textViewTitle.setText(newTitle);		
	}
}
// *********************************************************************************************************************
