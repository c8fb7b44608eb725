/*
 * Meter element for a power reducer. It turns a device DataSet into a state, a load value on the
 * gauge, a boost progress wheel and a wireless signal image. update reads the data, sets max and
 * value through MeterElement, then calls the overridden updateValue, which picks the value label
 * from state and schedulerState. MeterElement.setValues and setValidValue also call updateValue,
 * so every value change re-renders through this state logic.
 */
package it.resis.elios4you.widgets.synoptic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.widget.ProgressWheel;

public class PowerReducerElement extends MeterElement {

	public static final String TAG = "PowerReducerElement";

	/**
	 * The STATE_* values are set by update or setState, and the SCHEDULER_STATE_* values are
	 * compared against power_reducer_ssv.
	 */
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_TIMER = 1;
	public static final int STATE_MANUAL_OFF = 2;
	public static final int STATE_MANUAL_BOOST = 3;
	public static final int STATE_LOAD_WARNING = 4;

	public static final int SCHEDULER_STATE_OFF = 0;
	public static final int SCHEDULER_STATE_BOOST = 1;
	public static final int SCHEDULER_STATE_AUTO = 2;

	private ImageView imageViewIcon;
	private int iconSvgResourceId;
	private ProgressWheel progressBoostTime;
	private ImageView imageSignal;
	private ImageView imageViewTimer;
	private int timerIconTint = Color.WHITE;
	private int state = STATE_UNKNOWN;

	private int schedulerState = SCHEDULER_STATE_OFF;

	public PowerReducerElement(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_synoptic_power_reducer_item, this, true);
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.PowerReducerElement));
	}

	private void parseAttributes(final TypedArray a) {
		// Index 0 is the icon SVG and gives -1 when absent; index 2 is the timer tint, which keeps
		// white when absent.
		iconSvgResourceId = a.getResourceId(0, -1);
		timerIconTint = a.getColor(2, timerIconTint);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) {
			return;
		}
		imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
		SystemUtilities.setImageViewLayerType(imageViewIcon);
		if (iconSvgResourceId != -1) {
			// Without an icon attribute, the icon stays empty until setIcon or setIconSvgResource
			// is called.
			setIcon(SvgCache.getSvgPictureDrawable(getResources(), iconSvgResourceId));
		}
		imageViewTimer = (ImageView) findViewById(R.id.imageViewTimer);
		if (imageViewTimer != null) {
			SystemUtilities.setImageViewLayerType(imageViewTimer);
			imageViewTimer.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
					R.raw.clock, Color.BLACK, timerIconTint));
		}
		progressBoostTime = (ProgressWheel) findViewById(R.id.progressBoostTime);
		imageSignal = (ImageView) findViewById(R.id.imageSignal);
		imageSignal = (ImageView) findViewById(R.id.imageSignal);

		// A zero range and a zero value give a first render of "--", because validValue starts
		// false.
		setMin(0.0f);
		setMax(0.0f);
		setValue(0.0f);
		updateValue();
	}

	@Override
	public void updateValue() {
		String value = null;
		// STATE_UNKNOWN leaves the label null unless the invalid-value branch below replaces it.
		switch (state) {
		case STATE_UNKNOWN:
			break;
		case STATE_MANUAL_OFF:
			value = getContext().getString(R.string.power_reducer_state_off).toUpperCase();
			break;
		case STATE_TIMER:
		case STATE_MANUAL_BOOST:
			// The gauge container is shown again for the states that display a number.
			if (gaugeContainer.getVisibility() != View.VISIBLE) {
				gaugeContainer.setVisibility(View.VISIBLE);
			}
			value = getFormattedValue();
			break;
		case STATE_LOAD_WARNING:
			value = "--";
			if (gaugeContainer.getVisibility() != View.VISIBLE) {
				gaugeContainer.setVisibility(View.VISIBLE);
			}
			break;
		}
		if (state == STATE_TIMER) {
			imageViewTimer.setVisibility(View.VISIBLE);
			// In the timer state the scheduler state overrides the label. OFF shows the off string
			// without upper-casing, BOOST appends the boost string in brackets after the formatted
			// value, and AUTO shows the formatted value.
			switch (schedulerState) {
			
			case SCHEDULER_STATE_OFF:
				value = getContext().getString(R.string.power_reducer_state_off);
				break;
			case SCHEDULER_STATE_BOOST:
				value += " (" + getContext().getString(R.string.power_reducer_state_boost) + ")";
				break;
			case SCHEDULER_STATE_AUTO:
				value = getFormattedValue();
				break;
			}
		} else {
			imageViewTimer.setVisibility(View.INVISIBLE);
		}
		energyGauge.setValues(values);
		// An invalid value overrides every state: the label becomes "--" and the gauge is reset to
		// zero after receiving the values.
		if (!validValue) {
			value = "--";
			energyGauge.setValues(0, 0);
		}
		if (!textViewValue.getText().equals(value)) {
			textViewValue.setText(value);
		}
	}

	@Override
	public void update(final DataSet data) {
		try {
			schedulerState = data.getInt("power_reducer_ssv");
			final float currentPower = data.getInt("power_reducer_current_power");
			// Example: a max load of 3000 becomes a gauge max of 3.0.
			setMax(data.getInt("power_reducer_max_load") / 1000.0f);
			// The first matching rule sets the state: a boost remaining of 65535 with zero power,
			// then the boost flag, then the timer. The load-warning check below comes after the
			// progress wheel choice, so a boosting reducer in load warning still shows the wheel.
			if (data.getInt("power_reducer_boost_remaining") == 65535 && currentPower == 0.0f) {
				state = STATE_MANUAL_OFF;
			} else if (data.getBoolean("power_reducer_boost_active")) {
				state = STATE_MANUAL_BOOST;
			} else {
				state = STATE_TIMER;
			}
			if (state == STATE_MANUAL_BOOST) {
				progressBoostTime.setVisibility(View.VISIBLE);
				imageViewIcon.setVisibility(View.INVISIBLE);
				progressBoostTime.setProgress(data.getInt("power_reducer_boost_remaining"),
						data.getInt("power_reducer_boost_delay"));
			} else {
				progressBoostTime.setVisibility(View.INVISIBLE);
				imageViewIcon.setVisibility(View.VISIBLE);
			}
			if (data.getBoolean("power_reducer_load_warning")) {
				state = STATE_LOAD_WARNING;
				setValue(0);
			} else {
				// Example: with a max of 3.0 and a current power of 5000, the value is 3.0 × 5000
				// / 10000 = 1.5, and a current power of 10000 fills the gauge.
				setValue(getMax() * currentPower / (100.0f * 100.0f));
			}
			// The explicit call is needed because setValue skips changes within 0.01, while the
			// state may still have changed.
			updateValue();
			if (data.getBoolean("power_reducer_is_wireless")) {
				if (imageSignal.getVisibility() != View.VISIBLE) {
					imageSignal.setVisibility(View.VISIBLE);
				}
				final boolean online = data.getBoolean("power_reducer_online");
				final int rssi = data.getInt("power_reducer_rssi");
				// getSignalQuality combines the online flag and the rssi; the default case keeps
				// the previous image.
				switch (RedCap.getSignalQuality(online, rssi)) {
				case HIGH:
					setSignalImage(R.raw.signal_high);
					break;
				case MEDIUM:
					setSignalImage(R.raw.signal_medium);
					break;
				case LOW:
					setSignalImage(R.raw.signal_low);
					break;
				case NOT_CONNECTED:
					setSignalImage(R.raw.signal_not_connected);
					break;
				default:
					// Don't set any image
					break;
				}
			} else {
				// GONE removes the signal image's space for a reducer that is not wireless.
				if (imageSignal.getVisibility() != View.GONE) {
					imageSignal.setVisibility(View.GONE);
				}
			}
		} catch (final Exception e) {
		}
	}

	public void setIcon(final PictureDrawable drawable) {
		imageViewIcon.setImageDrawable(drawable);
	}

	public void setIconSvgResource(final int svgResourceid) {
		iconSvgResourceId = svgResourceid;
		imageViewIcon.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
				iconSvgResourceId, Color.BLACK, Color.WHITE));
	}

	public void setSignalImage(final int drawableResId) {
		// Unlike EnergyMeterElement's version, this does not change visibility; update handles
		// visibility before calling it.
		imageSignal.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), drawableResId));
	}

	public int getState() {
		return state;
	}

	public void setState(final int state) {
		// This only stores the state; the label changes on the next updateValue call.
		this.state = state;
	}

}
