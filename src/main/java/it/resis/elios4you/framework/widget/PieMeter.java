/*
 * Draws a square pie gauge: a translucent dark disc with a white sector whose sweep is value/max
 * of a full turn. The picture is rendered into an off-screen bitmap by regenerateBackground, which
 * runs on every size change and, through update(), on every setValue or setMax call. onDraw only
 * copies that bitmap to the screen. Drawing happens in a unit square, because the bitmap canvas is
 * scaled by the view width on both axes and onMeasure keeps the view square.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.resis.elios4you.framework.utilities.LogBridge;

public class PieMeter extends View {

	private static final String TAG = "PieMeter";
	private Paint backgroundPaint;
	/**
	 * Translucent black fill of the backing disc, applied to canvasPaint in initialize().
	 */
	private int backgroundColor = 0x55000000;
    private Bitmap bitmapBackground;

	/**
	 * Start angle of the sector in degrees; Android arcs measure clockwise from the 3 o'clock
	 * direction, so 15 starts just below it.
	 */
	float pieRotation = 15;
	/**
	 * Given in unit-square coordinates, so the stroke scales with the view width.
	 */
	float sliceStrokeWidth = 0.0055f;
	int sliceStrokeColor = 0xff161616;
	private Paint canvasPaint;

	private boolean drawSliceStroke = false;
	
	
	private float max = 100;
	private float value = 0;
	
	
	public PieMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before initialize(), so an overriding subclass can set fields such as
        // backgroundColor that the paints read.
        retrieveControlAttributes(context, attrs);
        initialize();
    }
	
	public float getMax() {
		return max;
	}
	public void setMax(float max) {
		this.max = max;
		update();
	}
	public float getValue() {
		return value;
	}
	public void setValue(float value) {
		this.value = value;
		update();
	}

	/**
	 * Rebuilds the bitmap at once, then requests a redraw; before layout the width is zero and
	 * regeneration is skipped, leaving onSizeChanged to build it.
	 */
	public void update(){
		regenerateBackground();
		invalidate();
	}
	
    private void initialize(){
    	// In the layout editor no paints are created; regenerateBackground also returns early
    	// there, so onDraw only logs.
    	if(isInEditMode()){
    		return;
    	}
    	backgroundPaint = new Paint();
    	backgroundPaint.setFilterBitmap(true);

    	canvasPaint = new Paint();
    	canvasPaint.setAntiAlias(true);
    	canvasPaint.setStyle(Paint.Style.FILL);
    	canvasPaint.setColor(backgroundColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Work out a width,height as best we can for the item size given the measure specs passed in.
        final int  chosenWidth  = chooseDimension(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
        final int  chosenHeight = chooseDimension(MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        // Example: EXACTLY 400 wide and AT_MOST 250 high gives 250 by 250; an UNSPECIFIED axis
        // counts as 300.
        final int  chosenDimension  = Math.min(chosenWidth, chosenHeight);
        setMeasuredDimension(chosenDimension, chosenDimension);
    }

    private int chooseDimension(int mode, int size){
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY){
            return size;
        }
        else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    private void drawBackground(Canvas canvas){
    	if(bitmapBackground == null){
    		LogBridge.d(TAG, "Background not created");
    	}else{
    		canvas.drawBitmap(bitmapBackground, 0, 0, backgroundPaint);
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas){
    	drawBackground(canvas);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
    	regenerateBackground();
    }

	private void regenerateBackground() {
		if(this.isInEditMode() || getWidth() <= 0 || getHeight() <= 0){
			return;
		}
		// On the first call the bitmap is still null, so recycle throws and the exception is
		// swallowed; afterwards the old bitmap is released before it is replaced.
		try {
			bitmapBackground.recycle();
		} catch (Exception e) {
			// ignore
		}
		bitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(bitmapBackground);
		// Both axes use the width, so one unit equals the width in pixels; on a square view this
		// maps the unit square onto the whole bitmap.
		backgroundCanvas.scale(this.getWidth(), this.getWidth());
		drawPie(backgroundCanvas);
	}

	private void drawPie(Canvas backgroundCanvas) {
		try {
			Paint pie = new Paint();
			pie.setFlags(Paint.ANTI_ALIAS_FLAG);
			pie.setColor(Color.CYAN);
			pie.setAntiAlias(true);
			pie.setStyle(Paint.Style.FILL);

			Paint stroke = new Paint();
			stroke.setAntiAlias(true);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setColor(sliceStrokeColor);
			stroke.setStrokeWidth(sliceStrokeWidth);
			stroke.setStrokeJoin(Paint.Join.BEVEL);

			RectF pieDefaultSize = new RectF(0, 0, 1, 1);

			float pieMargin = 0.04f;
			RectF oval = new RectF();
			oval.set(pieDefaultSize.left + pieMargin, pieDefaultSize.top + pieMargin, pieDefaultSize.right - pieMargin, pieDefaultSize.bottom - pieMargin);

			RectF drawingRect = new RectF(0, 0, 1, 1);
			oval = new RectF();
			// With a 0.04 margin the oval spans 0.04 to 0.96, and the disc below uses radius 0.46
			// + 0.02 = 0.48, so it shows as a rim around the sector.
			oval.set(drawingRect.left + pieMargin, drawingRect.top + pieMargin, drawingRect.right - pieMargin, drawingRect.bottom - pieMargin);

			backgroundCanvas.drawCircle(
				oval.centerX(), 
				oval.centerY(), 
				oval.width() / 2 + 0.02f,
				canvasPaint);

			float start = pieRotation;
			pie.setColor(0xFFFFFFFF);
			// Example: value 25 and max 100 give 90 degrees, from 15 to 105. A zero or negative
			// sweep, or NaN as from 0/0, draws no sector.
			float slice = value / max * 360;
			if (slice > 0 && !Float.isNaN(slice)) {
				backgroundCanvas.drawArc(oval, start, slice, true, pie);

				// slice stroke
				start = start + slice;
				// Only when drawSliceStroke is set; start now holds the end angle of the sector.
				if(drawSliceStroke){
					backgroundCanvas.drawArc(oval, start, start, true, stroke);	
				}
			}
		} catch (Exception e) {
			// ignore
		}

	}

	/**
	 * Returns a new rectangle on each call, in the same unit coordinates, covering the central 70
	 * percent.
	 */
	public RectF getDrawingRect(){
		RectF ret = new RectF(0.15f, 0.15f, 0.85f, 0.85f);
		return ret;
	}
	
    private int getPreferredSize(){
        return 300;
    }

    /**
     * Empty hook called from the constructor; subclasses can override it to read styled
     * attributes.
     */
    protected void retrieveControlAttributes(Context context, AttributeSet attr){
	}
    
}
