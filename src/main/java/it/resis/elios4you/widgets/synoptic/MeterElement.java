/*
 * Base gauge widget for synoptic meters: it holds a min, a max and up to two values, and renders
 * them as formatted labels and as an EnergyLevelGauge. Subclasses inflate a layout with the
 * expected child ids in their constructor. onFinishInflate binds those children, onSizeChanged
 * scales and reveals the texts, and the setters then push changes into the labels and the gauge.
 * setMin, setMax and setValues ignore changes smaller than 0.01, while the min, max and value
 * "Set" flags make the first call of each apply. Taps become increment or decrement actions for
 * the listener only while the increase icon is visible.
 */
package it.resis.elios4you.widgets.synoptic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.widgets.energy.EnergyLevelGauge;
import it.resis.elios4you.widgets.energy.EnergyLevelGauge.GaugeType;

public abstract class MeterElement extends SynopticElement {

	public static final String TAG = "MeterElement";

	/**
	 * These action codes are passed to the listener: a tap on the left half sends 0 and a tap on
	 * the right half sends 1.
	 */
	public final static int ACTION_DECREMENT = 0;
	public final static int ACTION_INCREMENT = 1;

	/** Text displayed as unit of measure of values */
	protected final static String W = "W";
	/**
	 * getFormattedValue uses kW for sums of 1 and above, and W below that.
	 */
	protected final static String kW = "kW";

	/** If true, the gauge shows two values */
	protected boolean doubleValue = false;

	/** Format pattern for scale values */
	protected String smallValuesNoDecimals = "%.0f";
	protected String smallValuesFormat = "%.1f";
	protected String valueFormat = "%.2f";

	protected boolean useScaledText = true;
	/** Height percentage used for value text */
	protected float tevtViewValueSizePerc = 0.13f;
	/** Height percentage used for scale values */
	protected float tevtViewScaleSizePerc = 0.08f;

	/**
	 * While false, the value label shows "--" and the gauge is zeroed, whatever the values array
	 * holds.
	 */
	protected boolean validValue = false;

	/**
	 * There are two slots so a DOUBLE gauge can show two parts, and the label shows their sum;
	 * single-value callers leave the second slot at 0.
	 */
	protected float[] values = { 0.0f, 0.0f };
	/** Min value of gauge range */
	protected float min = 0.0f;
	/**
	 * minSet and maxSet stay false until the first setMin or setMax. This forces that first call
	 * to apply even when it equals the 0 default, and it keeps the middle label empty until both
	 * are known.
	 */
	protected boolean minSet = false;
	/** Max value of gauge range */
	protected float max = 0.0f;
	protected boolean maxSet = false;

	/** View displaying the synoptic item title */
	protected TextView textViewTitle;
	/** View displaying the energy gauge */
	protected ViewGroup gaugeContainer;
	/** Energy gauge showing the current value */
	protected EnergyLevelGauge energyGauge;
	/** View displaying the current value */
	protected TextView textViewValue;
	/** View displaying the minimum possible value */
	protected TextView textViewMin;
	/** View displaying the maximum possible value */
	protected TextView textViewMax;
	/**
	 * View displaying the middle value between minimum and maximum possible
	 * value
	 */
	protected TextView textViewMid;
	/** Icon to increase the value */
	protected ImageView imageViewIncrease;
	/** Icon to decrease the value */
	protected ImageView imageViewDecrease;

	/** True once values have been set at least once */
	protected boolean valueSet = false;

	/** Listener called when user acts on the element (increment/decrement) */
	private OnElementActionListener onSynopticItemActionListener = null;

	public MeterElement(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The attributes are read in the constructor, before onFinishInflate uses doubleValue to
		// choose the gauge type.
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.MeterElement));
	}

	private void parseAttributes(final TypedArray a) {
		// This reads index 0 of the MeterElement styleable, which defaults to a single value.
		// After recycle the TypedArray must not be read again.
		doubleValue = a.getBoolean(0, false);
		a.recycle();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The text sizes follow the view's height on every size change.
		adjustTextHeight(h);
	}

	@Override
	public void adjustTextHeight(final float measuredHeight) {
		if (isInEditMode()) {
		    return;
		}
		// Example: a height of 400 px gives 52 px value text and 32 px scale texts.
		textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredHeight * tevtViewValueSizePerc);
		textViewMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredHeight * tevtViewScaleSizePerc);
		textViewMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredHeight * tevtViewScaleSizePerc);
		textViewMid.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredHeight * tevtViewScaleSizePerc);

		// The texts start INVISIBLE in onFinishInflate and are shown only here, so they first
		// appear already sized.
		textViewValue.setVisibility(View.VISIBLE);
		textViewMin.setVisibility(View.VISIBLE);
		textViewMax.setVisibility(View.VISIBLE);
		textViewMid.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor no child is bound, which leaves every view field null.
		if (isInEditMode()) {
			return;
		}

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		// The title starts from the element's text, and setText keeps it in step after that.
		textViewTitle.setText(getText());

		gaugeContainer = (ViewGroup) findViewById(R.id.gaugeContainer);
		energyGauge = (EnergyLevelGauge) findViewById(R.id.gaugeEnergy);
		if (doubleValue) {
			energyGauge.setType(GaugeType.DOUBLE);
		} else {
			energyGauge.setType(GaugeType.SINGLE);
		}

		textViewValue = (TextView) findViewById(R.id.textViewValue);
		textViewMin = (TextView) findViewById(R.id.textViewMinValue);
		textViewMax = (TextView) findViewById(R.id.textViewMaxValue);
		textViewMid = (TextView) findViewById(R.id.textViewMiddleValue);

		textViewValue.setVisibility(View.INVISIBLE);
		textViewMin.setVisibility(View.INVISIBLE);
		textViewMax.setVisibility(View.INVISIBLE);
		textViewMid.setVisibility(View.INVISIBLE);

		imageViewIncrease = (ImageView) findViewById(R.id.imageViewIncrease);
		// Both adjust icons are optional in the inflated layout, hence the null checks.
		if (imageViewIncrease != null) {
			SystemUtilities.setImageViewLayerType(imageViewIncrease);
			imageViewIncrease.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
					R.raw.icon_plus, Color.BLACK, Color.GRAY));
		}
		imageViewDecrease = (ImageView) findViewById(R.id.imageViewDecrease);
		if (imageViewDecrease != null) {
			SystemUtilities.setImageViewLayerType(imageViewDecrease);
			imageViewDecrease.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),
					R.raw.icon_minus, Color.BLACK, Color.GRAY));
		}
	}

	protected void updateValue() {
		String value;
		if (validValue) {
			value = getFormattedValue();
			// The gauge gets the raw array, while the text shows only the sum.
			energyGauge.setValues(values);

		} else {
			value = "--";
			energyGauge.setValues(0, 0);
		}
		// The text is set only when the rendered string differs, which avoids resetting an
		// unchanged label.
		if (!textViewValue.getText().equals(value)) {
			textViewValue.setText(value);
		}
	}

	private void updateMiddleValue() {
		if (minSet && maxSet) {
			// Shows the midpoint between min and max. E.g. min 0 and max 3 gives
			// "1.5" and max 4 gives "2".
			double f = (min + max) / 2.0f;
			if (Math.ceil(f) == f) {
				textViewMid.setText(String.format(smallValuesNoDecimals, (min + max) / 2.0f));
			} else {
				textViewMid.setText(String.format(smallValuesFormat, (min + max) / 2.0f));
			}
		} else {
			textViewMid.setText("");
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (isValueSettable()) {
            // Consuming ACTION_DOWN is what makes Android deliver the later UP or CANCEL of the
            // same gesture here. Those are consumed too, so the gesture never reaches super.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	// Left half decrements, right half increments
        		final float halfWidth = getWidth() / 2.0f;
        		final float x = event.getX();
                // A tap exactly on the midpoint counts as a decrement because this check runs
                // first. Example: with a width of 200, x=100 decrements and x=101 increments.
                if (x <= halfWidth) {
                	onSynopticItemAction(ACTION_DECREMENT);
                	return true;
                }
                if (x >= halfWidth) {
                	onSynopticItemAction(ACTION_INCREMENT);
                	return true;
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            	return true;
            }

        }

		// When the element is not settable, the default view handling applies.
		return super.onTouchEvent(event);
	}

	public void setOnSynopticItemActionListener(final OnElementActionListener listener) {
		onSynopticItemActionListener = listener;
	}

	/**
	 * Without a listener, taps are consumed but have no effect.
	 */
	private void onSynopticItemAction(final int action) {
		if (onSynopticItemActionListener != null) {
			onSynopticItemActionListener.onSynopticItemAction(this, action);
		}
	}

	@Override
	public void setText(final String text) {
		super.setText(text);
		// The title view is null before onFinishInflate, so the text is then only stored by super.
		if (textViewTitle != null) {
			if (! textViewTitle.getText().equals(text)) {
				textViewTitle.setText(text);
			}
		}
	}

	public float getMin() {
		return min;
	}

	public void setMin(final float min) {
		// Changes within 0.01 are ignored once a min is set; the first call always goes through.
		if (floatEqual(this.min, min) && minSet) {

			return;
		}
		this.min = min;
		minSet = true;
		// The min label never shows decimals, so 0.0 gives "0".
		textViewMin.setText(String.format(smallValuesNoDecimals, this.min));
		updateMiddleValue();
		energyGauge.setMin(min);
	}

	public float getMax() {
		return max;
	}

	public void setMax(final float max) {
		if (floatEqual(this.max, max) && maxSet) {
			return;
		}
		this.max = max;
		maxSet = true;

		double t = max;
		// A whole max drops the decimals: 3.0 gives "3" and 2.5 gives "2.5".
		if (Math.ceil(t) == t) {
			textViewMax.setText(String.format(smallValuesNoDecimals, this.max));
		} else {
			textViewMax.setText(String.format(smallValuesFormat, this.max));
		}
		updateMiddleValue();
		energyGauge.setMax(max);
	}

	public float getValue() {
		return values[0] + values[1];
	}

	public void setValue(final float value) {
		// The single-value form clears the second slot.
		setValues(value, 0);
	}

	public void setValues(final float value1, final float value2) {
		// Example: with values (1.0, 0) already set, setValues(1.005, 0) does nothing.
		if (floatEqual(values[0], value1) && floatEqual(values[1], value2) && valueSet) {
			return;
		}
		this.values[0] = value1;
		this.values[1] = value2;
		updateValue();
		valueSet = true;
	}

	@SuppressLint("DefaultLocale")
	public String getFormattedValue() {
		// Example: a sum of 120.4 gives "120 kW", 1.5 gives "1.5 kW" and 0.25 gives "250 W". The
		// formats use the default locale, so the decimal separator follows the device.
		float sum = 0;
		for (final float value : values) {
			sum += value;
		}
		if (sum >= 99) {
			return String.format(smallValuesNoDecimals, sum) + " " + kW;
		} else if (sum >= 1) {
			return String.format(smallValuesFormat, sum) + " " + kW;
		}
		return String.format("%.0f", sum * 1000) + " " + W;
	}

	public EnergyLevelGauge getGauge() {
		return energyGauge;
	}

	public void setValidValue(final boolean validValue) {
		// The element re-renders only when the flag actually changes.
		if (this.validValue != validValue) {
			this.validValue = validValue;
			updateValue();
		}
	}

	public boolean isValueSettable() {
		// Whether the value can be set is not kept in a field: it is read from the increase icon's
		// visibility, which setValueSettable toggles together with the decrease icon.
		return (imageViewIncrease.getVisibility() == View.VISIBLE);
	}

	public void setValueSettable(final boolean set) {
		imageViewIncrease.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
		imageViewDecrease.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
	}

	public TextView getTextViewTitle() {
		return textViewTitle;
	}
	public TextView getTextViewValue() {
		return textViewValue;
	}
	public TextView getTextViewMin() {
		return textViewMin;
	}
	public TextView getTextViewMax() {
		return textViewMax;
	}
	public TextView getTextViewMid() {
		return textViewMid;
	}

	private static boolean floatEqual(final float f1, final float f2) {
		// The tolerance is absolute: 2.004 equals 2.0, but 2.02 does not.
		return (Math.abs(f1 - f2) < 0.01f);
	}

}
