package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.resis.elios4you.R;

/**
 * Square view that draws a full rim circle, then a bar arc from 12 o'clock whose sweep is the
 * progress in degrees (0..360).
 */
public class ProgressWheel extends View{
	
    //Sizes (with defaults)
    private int barWidth      = 20;
    private int rimWidth      = 20;

    //Padding (with defaults)
    private int paddingTop    = 0;
    private int paddingBottom = 0;
    private int paddingLeft   = 0;
    private int paddingRight  = 0;
    
    //Colors (with defaults)
    private int barColor      = 0xAA000000;


    private int rimColor = 0xAADDDDDD;
    //Paints
    private Paint barPaint   = new Paint();
    private Paint rimPaint   = new Paint();
    //Rectangles
    private RectF circleBounds = new RectF();
	private RectF paintRect = new RectF();
	
    //Other
    private int progress = 0;
    
    public ProgressWheel(Context context, AttributeSet attrs){
        super(context, attrs);
        
        // Load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        parseAttributes(attributes);
    }

    /*
     * When this is called, we can use getWidth() and getHeight() to figure out the bounds of this view.
     */
    @Override                   
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Padding and circle bounds are recomputed only when the layout actually changed.
        if(!changed){
        	return;
        }
        paddingTop = this.getPaddingTop();
        paddingBottom = this.getPaddingBottom();
        paddingLeft = this.getPaddingLeft();
        paddingRight = this.getPaddingRight();

        // Insets by half the rim width so the stroke, centred on the bounds, stays inside the
        // view. For 100 px, rim 20 and no padding, the bounds are 10..90.
        int minValue = Math.min(right - left, bottom - top);
		circleBounds.set(paddingLeft + (rimWidth / 2.0f),
				paddingTop + (rimWidth / 2.0f), minValue - paddingRight
						- (rimWidth / 2.0f), minValue - paddingBottom
						- (rimWidth / 2.0f));
    }
    
    //Sets the properties of the custom components
    private void setupPaints(){
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        
        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
    }
    
	// Parse the attributes passed to this view
	private void parseAttributes(TypedArray a) {
		// Bar width
		barWidth = (int) a.getDimension(1, barWidth);
		
        // Bar color
        barColor = a.getColor(0, barColor);
        
		// Rim width
		rimWidth = (int) a.getDimension(7, rimWidth);
		
        // Rim color
        rimColor = a.getColor(6, rimColor);

        // Paints are set up only after every width and colour has been read.
        a.recycle();
        setupPaints();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// Draw the rim
		paintRect.set(circleBounds);
		// Centres the circle horizontally. With width 200, height 100, rim 20 and no padding, the
		// bounds are 10..90 (width 80), the offset is 100 - 40 - 10 = 50, and the result is
		// 60..140.
		paintRect.offset(this.getWidth() / 2.0f
					- paintRect.width() / 2.0f - rimWidth / 2.0f, 0);
		canvas.drawArc(paintRect, 0, 360, false, rimPaint);
		// Draw the bar
		canvas.drawArc(paintRect, -90, progress, false, barPaint);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Work out a width,height as best we can for the item size given the measure specs passed in.
    	final int  chosenWidth  = chooseDimension(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
        final int  chosenHeight = chooseDimension(MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        final int  chosenDimension  = Math.min(chosenWidth, chosenHeight);
		// MUST CALL THIS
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

	/**
	 * Reset the count
	 */
	public void resetCount() {
		progress = 0;
		invalidate();
	}

	/* set the degree remaining from the given value
	 * 	progressPerc = current value
	 *	maxValue = maximum value
	 */
	public void setProgress(int progressPerc, int maxValue) {
		// Gives degrees remaining. For example, 25 of 100 gives 360 - 90 = 270. Multiplying before
		// the integer division keeps precision, and a maxValue of zero throws ArithmeticException.
		int degree = (360 - (360 * progressPerc / maxValue));
		setDegree(degree);
	}

    /**
     * Clamps to 0..360.
     */
    public void setDegree(int progress){
    	if(progress<0){
    		progress=0;
    	}
    	this.progress = progress > 360 ? 360 : progress;
    	this.invalidate();
    }

	/**
	 * Used only for UNSPECIFIED measure specs.
	 */
	private int getPreferredSize() {
		return 100;
	}
    
}
