/*
 * Renders one day as a horizontal strip of equal time slots, each coloured by indexing colors with
 * the matching entry of values. Tick marks and time labels sit above the strip, and a centred
 * title sits at the top. Everything is painted into an off-screen bitmap that onDraw builds when
 * it is missing or resized and that update() rebuilds, so new data from setValues, setColors or
 * setText shows only after update(). The bitmap canvas is scaled by width and height separately;
 * vertical lengths are multiplied by getHWRatio() and text is squeezed horizontally by its inverse
 * to keep proportions.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.scheduling.Time;
import it.resis.elios4you.framework.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SchedulerDay extends View {
    public static final String TAG = "SchedulerItem";
	private Paint barBackgroundPaint;
	private int barBackgroundColor = 0xFF000000;
	private Paint squarePaint;
	private Paint scaleLabelPaint;
	private Paint scaleNickPaint;
	private int scaleNickColor = 0xFF808080;

	/**
	 * Length of one slot; getItemCount divides the minutes of a day by it.
	 */
	private int barItemSizeInMinutes = 30; //30 minutes
	/**
	 * A tick every second slot, that is, every hour with 30-minute slots.
	 */
	private int scaleNickStep = 2;
	private boolean omitFirstNick = true;

	private String scaleLabelFormat = "H.mm";
	/**
	 * A label every sixth slot, that is, every three hours with 30-minute slots.
	 */
	private int scaleLabelStep = 6;
	private boolean omitFirstLabel = true;

	private float barBottomMarginPerc = 0.01f;
	private float barLeftMargiPerc = 0.02f;
	private float barRightMargiPerc = 0.02f;

	/**
	 * Gap between slots as a fraction of the slot width.
	 */
	private float barSpaceSizePerc = 0.5f;

	private float scaleNickHeightPerc = 0.015f;
	private float scaleNickWidthPerc = 0.003f;
	private float scaleVerticalMarginPerc = 0.0075f;

	/**
	 * Text size in unit coordinates, so it is a fraction of the view height; text width is
	 * corrected through setTextScaleX.
	 */
	private float scaleLabelSizePerc = 0.15f;
	private int scaleLabelColor = 0xFFA0A0A0;
	private Bitmap backgroundBitmap;
	private Paint controlBackgroundPaint;

	private float textLabelMarginPerc = 0.02f;
	private float textLabelMarginTop = 0.02f;
	private float textLabelSize = 0.25f;
	private Paint textLabelPaint;
	private int textLabelColor = 0xFFE0E0E0;
	private String text;
	/**
	 * One entry per slot, each an index into colors.
	 */
	private int[] values;
	private int[] colors;
	private RectF squareRect = new RectF();
	/**
	 * Backs the overridden getTag and setTag.
	 */
	public Object tag;


	public SchedulerDay(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SchedulerDay);
        parseAttributes(attributes);

        this.setClickable(true);
        
		// All slots start at index 0, the single default colour.
		values = new int[getItemCount()];
		for(int i=0; i<values.length; i++){
			values[i] = 0;
		}
		colors = new int[1];
		colors[0] = 0xFF303030;
	}

	// Parse the attributes passed to this view
	private void parseAttributes(TypedArray a) {
		text = a.getString(0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Work out a width,height as best we can for the item size given the measure specs passed in.
    	final int  modeW = MeasureSpec.getMode(widthMeasureSpec);
    	final int  sizeW = MeasureSpec.getSize(widthMeasureSpec);

    	final int  modeH = MeasureSpec.getMode(heightMeasureSpec);
    	final int  sizeH = MeasureSpec.getSize(heightMeasureSpec);

    	// Example: AT_MOST 80 gives 80, AT_MOST 500 caps at 100, UNSPECIFIED gives 100 and EXACTLY
    	// uses the given size; height follows the same rule.
    	int settledWidth = 100;
		if (modeW != MeasureSpec.EXACTLY) {
			if (modeW == MeasureSpec.AT_MOST) {
				settledWidth = Math.min(settledWidth, sizeW);
			} else {
				settledWidth = 100;
			}
		} else {
			settledWidth = sizeW;
		}

    	int settledHeight = 100;
		if (modeH != MeasureSpec.EXACTLY) {
			if (modeH == MeasureSpec.AT_MOST) {
				settledHeight = Math.min(settledHeight, sizeH);
			} else {
				settledHeight = 100;
			}
		} else {
			settledHeight = sizeH;
		}

		setMeasuredDimension(settledWidth, settledHeight);
    }
    
	// Sets the properties of the custom components
	private void setupPaints() {
		barBackgroundPaint = new Paint();
		barBackgroundPaint.setColor(barBackgroundColor);
		barBackgroundPaint.setAntiAlias(true);
		barBackgroundPaint.setStyle(Paint.Style.FILL);

		scaleNickPaint = new Paint();
		scaleNickPaint.setColor(scaleNickColor);
		scaleNickPaint.setAntiAlias(true);
		scaleNickPaint.setStyle(Paint.Style.STROKE);
		scaleNickPaint.setStrokeWidth(scaleNickWidthPerc);
		
		squarePaint = new Paint();
		squarePaint.setAntiAlias(true);
		squarePaint.setColor(0xFFFFFF00);
		squarePaint.setStyle(Paint.Style.FILL);
		
		scaleLabelPaint = new Paint();
		scaleLabelPaint.setColor(scaleLabelColor);
		scaleLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		scaleLabelPaint.setStyle(Paint.Style.FILL);
		scaleLabelPaint.setTextAlign(Paint.Align.CENTER);
		scaleLabelPaint.setAntiAlias(true);
		scaleLabelPaint.setTextSize(scaleLabelSizePerc);

		textLabelPaint = new Paint();
		textLabelPaint.setColor(textLabelColor);
		textLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textLabelPaint.setStyle(Paint.Style.FILL);
		textLabelPaint.setTextAlign(Paint.Align.CENTER);
		textLabelPaint.setAntiAlias(true);
		textLabelPaint.setTextSize(textLabelSize);
	}

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // The paints exist only from this point on, so bitmap generation has to happen after the
        // view is attached.
        setupPaints();
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
		// The bitmap is built lazily on draw and rebuilt when the view size changes. update() rebuilds it after data changes.
		if (backgroundBitmap == null || backgroundBitmap.getWidth() != getWidth() || backgroundBitmap.getHeight() != getHeight()) {
			generateWidgetBitmap();
		}
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, 0, 0, controlBackgroundPaint);
		}
	}
    
    private void generateWidgetBitmap() {
    	// The old bitmap is freed first, so a zero-sized view ends with no bitmap and onDraw draws
    	// nothing.
    	if(backgroundBitmap != null){
    		backgroundBitmap.recycle();
    		backgroundBitmap = null;
    	}
    	if(getWidth()==0 || getHeight()==0){
    		return;
    	}
		backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(backgroundBitmap);
		// Maps the bitmap to a 1 by 1 unit space. Example: 400 by 100 pixels give getHWRatio() 4,
		// so a vertical length written as 0.01*4 covers 4 pixels, the same as 0.01 horizontally.
		backgroundCanvas.scale(this.getWidth(), this.getHeight());
		
		drawBar(backgroundCanvas);
		
		drawScale(backgroundCanvas);

		drawTitleLabel(backgroundCanvas);
		
		return;
	}

	private void drawBar(Canvas backgroundCanvas) {
		RectF barRect = getBarRect();
		float barSquareW = getBarItemWidth();
		float barSpaceSize = getBarSpaceSize();
		
		// The first slot starts one gap in from the bar edge.
		float sx = barRect.left + barSpaceSize;
		
		backgroundCanvas.drawRect(barRect, barBackgroundPaint);
		
		// The vertical insets use the same gap converted to height units, leaving an equal pixel
		// border above and below the squares.
		squareRect.top = barRect.top + barSpaceSize*getHWRatio();
		squareRect.bottom = barRect.bottom - barSpaceSize*getHWRatio();

		for(int i=0, s=getItemCount(); i<s; i++){
			// Requires values to hold at least getItemCount() entries, each a valid index into
			// colors; otherwise the array access throws.
			squarePaint.setColor(colors[values[i]]);
			squareRect.left = sx;
			squareRect.right = sx+barSquareW;
			backgroundCanvas.drawRect(squareRect, squarePaint);
			
			sx += barSquareW;
			sx += barSpaceSize;
		}
	}
	
	private void drawTitleLabel(Canvas backgroundCanvas) {
		RectF titleLabelRect = getTitleLabelRect();

		// Cancels the horizontal stretch of the scaled canvas so glyphs keep their shape.
		textLabelPaint.setTextScaleX(1/getHWRatio());
		// The baseline sits one text height below the top margin, so the ascent fits under the
		// margin.
		float ly = textLabelMarginTop*getHWRatio() + getTextHeight(textLabelPaint);

		Utilities.drawTextOnCanvasWithMagnifier(backgroundCanvas, text, titleLabelRect.centerX(), ly, textLabelPaint);
		
	}
	
	private void drawScale(Canvas backgroundCanvas) {
		RectF barRect = getScaleNickRect();
		float barSquareW = getBarItemWidth();
		float barSpaceSize = getBarSpaceSize();

		// Ticks sit in the middle of the gap before each slot, marking that slot's start time.
		float sx = barRect.left + (barSpaceSize/2);

		for(int i=0, s=getItemCount(); i<s; i++){
			// With step 2 and omitFirstNick, ticks appear at slots 2, 4, 6 and so on.
			if(i%scaleNickStep == 0){
				if(omitFirstNick && i==0){
					//nothing
				}else{
					backgroundCanvas.drawLine(sx, barRect.top, sx, barRect.bottom, scaleNickPaint);
				}
			}
			sx += barSquareW;
			sx += barSpaceSize;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(scaleLabelFormat);
		Calendar sdfC = Calendar.getInstance();
		// Only hour and minute change per label, so seconds and milliseconds are cleared once.
		sdfC.set(Calendar.SECOND, 0);
		sdfC.set(Calendar.MILLISECOND, 0);

		scaleLabelPaint.setTextScaleX(1/getHWRatio());
		// The label baseline is half a text height above the tick area.
		float ly = barRect.top - getTextHeight(scaleLabelPaint)/2f;
		float lx = barRect.left + (barSpaceSize / 2);
		for(int i=0, s=getItemCount(); i<s; i++){
			if(i%scaleLabelStep == 0){
				if(omitFirstLabel && i==0){
					//nothing
				}else{
				    // Example: slot 12 is 360 minutes, hour 6 minute 0, formatted with H.mm as
				    // 6.00.
				    int timeInMinutes = i*barItemSizeInMinutes;
					sdfC.set(Calendar.HOUR_OF_DAY, timeInMinutes / 60);
					sdfC.set(Calendar.MINUTE, timeInMinutes % 60);
					String timeX = sdf.format(sdfC.getTime());
					Utilities.drawTextOnCanvasWithMagnifier(backgroundCanvas, timeX, lx, ly, scaleLabelPaint);
				}
			}
			lx += barSquareW;
			lx += barSpaceSize;
		}
	}

	public static float getTextHeight(Paint p){
		float ret;
		Paint.FontMetrics fontMetrics = p.getFontMetrics();
		// Ascent is negative, so this is the ascent size minus the descent; for example, ascent
		// -0.2 and descent 0.05 give 0.15.
		ret = Math.abs(fontMetrics.descent + fontMetrics.ascent);
		return ret;
	}

	public static float getTextHeightByBounds(String text, Paint p, float hwRatio){
		float ret;
        Rect rect = new Rect();
		float textSize = p.getTextSize();
		// Measures at a size enlarged by the ratio, then divides the measured height back down;
		// the original text size is restored before returning.
		p.setTextSize(p.getTextSize() * hwRatio);
		p.getTextBounds(text, 0, text.length(), rect);
		int textHeight = rect.bottom - rect.top;
        ret = textHeight/hwRatio;
        p.setTextSize(textSize);
        return ret;
	}

	/**
	 * Needed after setValues, setColors or setText, which only store the new data.
	 */
	public void update() {
		this.generateWidgetBitmap();
		this.invalidate();
	}

	
	/*
	 * helpers and utilities
	 */
	public int getItemCount(){
		// Integer division; a slot length that does not divide the day evenly drops the remainder.
		return Time.MINUTES_PER_DAY / barItemSizeInMinutes;
	}

	public Rect getRect(){
		Rect ret = new Rect(0, 0, getWidth(), getHeight());
		return ret;
	}
	
	/**
	 * Width over height; multiplying a width-based length by it gives the same pixel length on the
	 * y axis.
	 */
	public float getHWRatio(){
		return (float) this.getWidth() / (float) this.getHeight();
	}
	
	public float getBarWidth(){
		// With 0.02 side margins this is 0.96.
		float ret = 1f - barLeftMargiPerc - barRightMargiPerc;
		return ret;
	}
	
	public float getBarHeight(){
		// One square's height plus a gap above and below it, all in height units.
		float ret = getBarItemHeight() + getBarSpaceSize() * 2 * getHWRatio();
		return ret;
	}
	
	public RectF getBarRect(){
		// The bar is anchored to the bottom margin and grows upward by getBarHeight().
		RectF ret = new RectF(barLeftMargiPerc, 
				1f - barBottomMarginPerc*getHWRatio() - getBarHeight(), 
				barLeftMargiPerc + getBarWidth(), 
				1f - barBottomMarginPerc*getHWRatio());
		
		return ret;
	}
	
	public RectF getTitleLabelRect(){
		RectF ret = new RectF(textLabelMarginPerc, 
				textLabelMarginTop*getHWRatio(), 
				1f - textLabelMarginPerc, 
				textLabelMarginTop*getHWRatio() + (getTextHeight(textLabelPaint)));
		
		return ret;
	}

	public float getBarItemWidth(){
		// N slots and N+1 gaps of half a slot fill the bar, so each slot is bar width / (1.5N +
		// 0.5).
		float ret = getBarWidth() / (getItemCount()*barSpaceSizePerc + getItemCount() + barSpaceSizePerc);
		return ret;
	}
	
	public float getBarItemHeight(){
		// 1.5 times the slot width in pixels, converted to height units.
		float ret = getBarItemWidth() * 1.5f * getHWRatio();
		return ret;
	}
	
	public float getBarSpaceSize(){
		float ret = getBarItemWidth() * barSpaceSizePerc;
		return ret;
	}

	public RectF getScaleNickRect(){
		RectF barRect = getBarRect();
		RectF ret = new RectF(barRect);
		// The tick area ends a small margin above the bar and is scaleNickHeightPerc tall, both
		// converted to height units.
		ret.bottom = barRect.top - scaleVerticalMarginPerc*getHWRatio();
		ret.top = barRect.top - scaleNickHeightPerc*getHWRatio() - scaleVerticalMarginPerc*getHWRatio();
		return ret;
	}

	public int[] getValues() {
		return values;
	}

	public void setValues(int[] values) {
		// Stores the array itself; drawing reads it on the next bitmap build.
		this.values = values;
	}

	public int[] getColors() {
		return colors;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Keeps the tag in the public field instead of calling the View implementation.
	 */
	@Override
	public Object getTag() {
		return tag;
	}

	@Override
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
}
