/*
 * Draws a button whose flat background is rendered into an offscreen bitmap the size of the view
 * and painted under the normal button text. A touch down or a cancel redraws that bitmap in the
 * pressed or the normal color. A touch up instead disables the button, latches it pressed and
 * notifies the registered date filter listener. The two colors come from styled attributes and
 * become fill paints at construction, and the bitmap is rebuilt on each size change and on each
 * update() call.
 */
package it.resis.elios4you.framework.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import it.resis.elios4you.R;

// *********************************************************************************************************************
public class StateButton 				extends 	Button {
	// attributes
	private int     					color = Color.BLACK;
	private int     					pressedColor = Color.DKGRAY;
	private Paint						backgroundPaintNormal;
	private Paint						backgroundPaintPressed;
	private Bitmap 						controlBackground;
	private Paint 						controlBackgroundPaint;
	private Object						tag;
	/**
	 * touchState is true only between ACTION_DOWN and the following ACTION_UP or ACTION_CANCEL;
	 * pressed backs the overridden isPressed and is set on release.
	 */
	private boolean						touchState = false;
	private boolean						pressed = false;
	private OnDateFilterButtonClickListener	onDateFilterButtonClickListener = null;

	// constructor(s)
	// ---------------------------------------------------------------------------------------------------------------------
	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.StateButton));
		initialize();
	}

	// private methods
	// ---------------------------------------------------------------------------------------------------------------------
	private void onDateFilterButtonClick(StateButton button) {
		if (onDateFilterButtonClickListener != null) onDateFilterButtonClickListener.onDateFilterButtonClick(button);
	}

	// public methods
	// ---------------------------------------------------------------------------------------------------------------------
	public void setOnDateFilterButtonClick(OnDateFilterButtonClickListener onClickListener) {
		this.onDateFilterButtonClickListener = onClickListener;
	}
	private void parseAttributes(TypedArray styledAttributes) {
		// Index 0 is the normal color and index 1 the pressed color; each falls back to its field
		// default when unset, and the array is recycled once read.
		this.color = styledAttributes.getColor(0, color);
		this.pressedColor = styledAttributes.getColor(1, pressedColor);
		styledAttributes.recycle();
	}

	private void initialize() {
		// In the layout editor no paints are created, and regenerateControlBackground returns
		// early there too, so the paints are never needed.
		if (this.isInEditMode()) return;
		initializeDrawingTools();
	}

	private void initializeDrawingTools() {
		backgroundPaintPressed = new Paint();
		backgroundPaintPressed.setAntiAlias(true);
		backgroundPaintPressed.setStyle(Paint.Style.FILL);
		backgroundPaintPressed.setColor(this.pressedColor);

		backgroundPaintNormal = new Paint();
		backgroundPaintNormal.setAntiAlias(true);
		backgroundPaintNormal.setStyle(Paint.Style.FILL);
		backgroundPaintNormal.setColor(this.color);
	}

	@SuppressLint("DrawAllocation")
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		regenerateControlBackground();
	}

	private void drawBackground(Canvas canvas) {
		if (this.controlBackground != null) canvas.drawBitmap(this.controlBackground, 0, 0, this.controlBackgroundPaint);
	}

	public void update() {
		regenerateControlBackground();
		invalidate();
	}

	private void regenerateControlBackground() {
		if (this.isInEditMode()) return;

		// Before layout the size is zero and no bitmap can be created, so the old one is kept
		// until onSizeChanged reports a real size.
		if (this.getWidth() == 0 || this.getHeight() == 0) {
			return;
		}

		// The old bitmap is recycled before being replaced so its pixel memory is released at
		// once.
		if (this.controlBackground != null) this.controlBackground.recycle();
		this.controlBackground = null;
		this.controlBackground = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(this.controlBackground);
		// scale to unit width
		float scaleMax = this.getWidth();
		// Scaling both axes by the width makes one drawing unit equal the view width, which is the
		// unit space getContentRect works in.
		cv.scale(scaleMax, scaleMax);

		drawButtonBackground(cv);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		super.onDraw(canvas);
	}

	private void drawButtonBackground(Canvas canvas) {
        RectF contentRect = this.getContentRect();

		if (isPressed() || touchState) {
			canvas.drawRect(contentRect, backgroundPaintPressed);
		} else {
			canvas.drawRect(contentRect, backgroundPaintNormal);
		}
	}

	public RectF getContentRect() {
		RectF contentRect = new RectF();
		// The height is 1 divided by width/height, i.e. height/width: for a 200 by 50 view the
		// rect is 0,0 to 1,0.25, which the scale of 200 maps onto the whole 200 by 50 bitmap.
		contentRect.set(0.f, 0.f, 1.f, (1.f / ((float) this.getWidth() / (float) this.getHeight())));
		return contentRect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button, including one disabled by an earlier release, gets the default Button
		// handling.
		if (!this.isEnabled()) return (super.onTouchEvent(event));
		// process press
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchState = true;
			regenerateControlBackground();
			invalidate();
			return true;
		}
		// process release
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchState = false;
			// Release disables the button and latches pressed, so later touches skip this handling
			// until it is enabled again; the bitmap is not rebuilt here, so it keeps the pressed
			// color drawn at ACTION_DOWN.
			setEnabled(false);
			this.setPressed(true);
			invalidate();
			onDateFilterButtonClick(this);
			return true;
		}
		// process cancel
		else if (event.getAction() == MotionEvent.ACTION_CANCEL){
			touchState = false;
			regenerateControlBackground();
			invalidate();
			return true;
		}
        return (super.onTouchEvent(event));
	}

	@Override
	public boolean isPressed() {
		return this.pressed;
	}

	@Override
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	@Override
	public Object getTag() {
		return tag;
	}

	@Override
	public void setTag(Object tag) {
		this.tag = tag;
	}

}
// *********************************************************************************************************************
