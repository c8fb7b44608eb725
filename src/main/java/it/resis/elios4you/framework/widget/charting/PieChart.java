package it.resis.elios4you.framework.widget.charting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.Utilities;
import it.resis.elios4you.framework.widget.MultilineText;

/**
 * Square view that paints the pie once into a cached bitmap. All drawing coordinates are fractions
 * of the view width, because the bitmap canvas is scaled by the width.
 */
public class PieChart extends View 
{
	//TAG
	private static final String TAG = "PieChart";
	
	//constants
	private final static float aspectRatioCorrection = 0.96f;
	
	//drawing data
	private PieChartItemExtended[] items;
	private int backgroundColor = Color.argb(85, 0, 0, 0);
	
	//graphic objects
	private Paint backgroundPaint;
	private Bitmap bitmapBackground;
	private Paint canvasPaint;
	 
	//appearance
	float pieRotation = 15;
	
	/**
	 * These sizes and distances are in the same width-relative units; 0.3 is 30% of the view
	 * width.
	 */
	float sliceStrokeWidth = 0.0055f;
	int sliceStrokeColor = Color.argb(255, 22, 22, 22);
	private boolean drawSliceStroke = false;
	
	float labelPercentageFontSize = 0.056f;
	float labelPercentageDistance = 0.3f;
	int labelPercentageColor = Color.argb(255, 33, 33, 33);
	
	float labelTextFontSize = 0.052f;
	float labelTextDistance = 0.46f;
	int labelTextColor = Color.argb(255, 226, 226, 226);
	
	Paint textProgressPaint;
	
	//strings
	protected String textWaitingData = "";
	protected String textNoData = "";
	protected String textIntervalTooLong = "";	
	
	//constructors
	public PieChart(Context context) 
	{
	    // The one-argument constructor initialises at once and keeps the empty texts. The XML
	    // constructor defers initialisation to onFinishInflate.
	    super(context);
	    
	    //initialize variables
	    initialize();
	 }	

	public PieChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		//parses the view attributes
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.PieChart));
	}	
	
	private void parseAttributes(TypedArray styledAttrs)
	{
		//get string from XML
		textWaitingData = styledAttrs.getString(R.styleable.PieChart_pie_chart_text_waiting_data);
		textNoData = styledAttrs.getString(R.styleable.PieChart_pie_chart_text_no_data);
		textIntervalTooLong = styledAttrs.getString(R.styleable.PieChart_pie_chart_text_interval_too_long);		
		styledAttrs.recycle(); 
	}
	
	@Override
	protected void onFinishInflate()
	{
		//call super method
		super.onFinishInflate();
		
	    // initialize graph components
	    initialize();
	}
	
	private void initialize()
	{
		//in edit mode exit
		if(isInEditMode()) 
			return;
	    
	    //creates background paint
	    backgroundPaint = new Paint();
	    backgroundPaint.setFilterBitmap(true);
	    
	    //progress text
	    textProgressPaint = new Paint();
	    textProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    textProgressPaint.setColor(Color.argb(255, 238, 238, 238));
	    textProgressPaint.setAntiAlias(true);
	    textProgressPaint.setTextAlign(Paint.Align.CENTER);
	    textProgressPaint.setStyle(Paint.Style.FILL);
	    textProgressPaint.setTextSize(labelPercentageFontSize);
	    textProgressPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    textProgressPaint.setLinearText(true);
	    
	    //canvas paint
	    canvasPaint = new Paint();
	    canvasPaint.setAntiAlias(true);
	    canvasPaint.setStyle(Paint.Style.FILL);
	    canvasPaint.setColor(backgroundColor);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{	
		//local variables
		int width;
		int height;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    //get width
	    width = chooseDimension(widthMode, widthSize);
	    height = chooseDimension(heightMode, heightSize);

	    // The view is always square, sized by the smaller of the two dimensions.
	    int length = Math.min(width, height);

	    setMeasuredDimension(length, length);
	}
		
	/**
	 * Determines the dimension of the view.
	 * 
	 * @param mode
	 * @param size
	 * @return the height and width to be used by the view
	 */
	private int chooseDimension(int mode, int size) 
	{
	    // AT_MOST is treated like EXACTLY, so the view takes all available space.
	    if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
	        return size;
	    else
	        // (mode == MeasureSpec.UNSPECIFIED)
	        return getPreferredSize();
	}
	
	/**
	 * Draws the cached background bitmap on the canvas.
	 */
    private void drawBackground(Canvas canvas) 
    {
    	// The bitmap stays null until onSizeChanged or displayProgress first creates it.
    	if(bitmapBackground == null)
    	{
    		LogBridge.d(TAG, "Background not created");
    	}
    	else
    	{
    	    // Draw the background
    	    canvas.drawBitmap(bitmapBackground, 0, 0, backgroundPaint);		
    	}  
    }    
	
	@Override
	protected void onDraw(Canvas canvas) 
	{	
		//draw background
		drawBackground(canvas);

	}
    
    /**
     * Rebuilding the bitmap on every size change lets onDraw do nothing but copy the bitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    { 
    	//create background according to the new size
    	this.regenerateBackground();
    }
    
    /*
     * Rebuild the background canvas from scratch, useful when the viewport changes its size
     */
    private void regenerateBackground()
    {
		//in edit mode exit
		if(isInEditMode()) 
			return;

    	//release the old bitmap
    	try
    	{
    		// On the first call the bitmap is null; the resulting exception is swallowed on
    		// purpose.
    		bitmapBackground.recycle();
    	}
    	catch(Exception e)
    	{
    	}
    	
    	//create background bitmap
    	bitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);   
        Canvas canvas = new Canvas(bitmapBackground);
        // Both axes are scaled by the width, so the unit square covers width by width pixels. On
        // low-profile screens the vertical scale is reduced to 0.96 of that.
        canvas.scale(this.getWidth(), this.isLowProfileGraphic(this.getContext()) ? this.getWidth() * aspectRatioCorrection : this.getWidth()); 
    	
    	//draws pie
    	if(items != null)
    	{
    		//delegates to the pie drawing method 
    		drawPie(canvas);
    		
    		//draws labels
    		drawLabels(canvas);
    	}    	
    }
    
	/**
	 * Only stores the data; call updatePie to redraw. Slice angles are relative to the sum, so
	 * values 1, 1, 2 give 90, 90 and 180 degrees. Negative values still count toward the sum.
	 */
	public void setData(PieChartItem[] dataItems)
	{
		//handles null inputs
		if(dataItems == null)
		{
			items = null;
			return;
		}

		//creates new items
		items = new PieChartItemExtended[dataItems.length];
		
		float sum = 0;
		//calculates item sum
		for(int i = 0; i < dataItems.length; i++)
			sum += dataItems[i].getValue();
		
		//wraps data in extended items
		for(int i = 0; i < dataItems.length; i++)
			items[i] = new PieChartItemExtended(dataItems[i], sum);
	}
	
    /**
     * Draws the pie chart on a canvas.
     * 
     * @param canvas where the pie should be rendered
     */
    private void drawPie(Canvas canvas)
    {
    	// Any drawing exception is swallowed, which can leave a partly drawn pie.
    	try
    	{
	        //construct the paint and set its attributes for filling
	        Paint paintFill = new Paint();
			paintFill.setFlags(Paint.ANTI_ALIAS_FLAG);
			paintFill.setColor(Color.CYAN);
			paintFill.setAntiAlias(true);	        
	        paintFill.setStyle(Paint.Style.FILL);
	        
	        //construct the paint and set its attributes for drawing outline
	        Paint paintStroke = new Paint();
	        paintStroke.setAntiAlias(true);
	        paintStroke.setStyle(Paint.Style.STROKE);
	        paintStroke.setColor(sliceStrokeColor);
	        paintStroke.setStrokeWidth(sliceStrokeWidth);
	        paintStroke.setStrokeJoin(Paint.Join.BEVEL);

	        RectF outerRect = new RectF(0, 0, 1, 1);
	        RectF innerRect = new RectF();
	        innerRect.set(outerRect.left+0.04f, outerRect.top+0.04f, outerRect.right-0.04f, outerRect.bottom-0.04f);

	        //for the circumference I apply the same rect to get the ovoid shape
	        RectF widgetDrawingRect = new RectF(0, 0, 1, 1);
	    	RectF pieRect = new RectF();
			// The pie is inset 0.04 on every side of the unit square.
			pieRect.set(widgetDrawingRect.left+0.04f, widgetDrawingRect.top+0.04f, widgetDrawingRect.right-0.04f, widgetDrawingRect.bottom-0.04f);
	        
			if(this.isLowProfileGraphic(this.getContext()))
				pieRect.offset(0, 0.02000001f);
			
	        // The backdrop disc is 0.02 wider in radius than the pie. It is drawn before the items
	        // check, so it also appears without data.
	        canvas.drawCircle(pieRect.centerX(), pieRect.centerY(), pieRect.width()/2+0.02f, canvasPaint);
	        
	        //sanity check because sometimes onDraw is called before items initialization
	        if(items == null)
	        	return;
	        
			//draws pie slices                  
	        // Keep track of the last pie slice's angle
	        float lastSliceAngle = 0;
	        
	        float rotation = this.pieRotation;
	        
	        // Draw the slices onto the canvas
	       for (int i = 0; i < items.length; i++)
	       {	    	  	    
	    	   //sets slice color
	    	   paintFill.setColor(items[i].getColor());
	    	   
	    	   //calculates slice angle
	    	   final float sliceAngle = items[i].getAngle(); 

	    	   //checks for NAN
	    	   if(sliceAngle > 0 && !Float.isNaN(sliceAngle))
	    	   {
	    		   //draws slice
	    	       canvas.drawArc(pieRect, lastSliceAngle+rotation, sliceAngle, true, paintFill);	
	    		   
	    	       //updates angle
	    	       lastSliceAngle += sliceAngle; 				    	       
	    	   }
	       }
	       
	       //draws outline
	       if(drawSliceStroke)
	       {
			   //keeps track of last pie slice's angle
			   float lastSliceAngleStroke = 0;
			   
			   // The outline pass walks the same angle sequence, so outlines line up with the
			   // fills. drawSliceStroke starts false and nothing here sets it.
			   rotation = this.pieRotation;
			   
		       for (int i = 0; i < items.length; i++)
		       {	  		    	  
		    	   //calculates slice angle
		    	   final float sliceAngle = items[i].getAngle(); 
		    	   
		    	   //skips empty slices
		    	   if(!(sliceAngle > 0))
		    		   continue;
		    	   
		    	   //draws slice outline
		    	   canvas.drawArc(pieRect, lastSliceAngleStroke+rotation, sliceAngle, true, paintStroke);

		    	   //updates angle
		    	   lastSliceAngleStroke += sliceAngle; 				    	       
		       }        
	       }	       
    	}
    	catch(Exception e)
    	{
    	}
    }

    private void drawLabels(Canvas canvas)
    {
    	RectF labelsRectPercentage = new RectF();
    	RectF centralRect = getDrawingRect();    	
    	
    	// The inset is symmetric, so only the centre of this rect is used, at (0.5, 0.5) before
    	// any offset.
    	labelsRectPercentage.set(centralRect.left+labelPercentageDistance, centralRect.top+labelPercentageDistance, 
    			centralRect.right-labelPercentageDistance, centralRect.bottom-labelPercentageDistance);
    	
    	//starts at initial rotation
        float rotation = this.pieRotation;
        
        //for a low res graphic
        if(this.isLowProfileGraphic(this.getContext()))
        {
        	labelsRectPercentage.offset(0, 0.02000001f);
        }

    	//check if items is ready (could happen as onDraw is called before initialization, but it shouldn't happen here)
        if(items == null)
        	return;
        
        int validItems = 0;
        //checks how many items are valid for labels (angle is positive)
        for (int i = 0; i < items.length; i++)
        {
           // Counts exactly the slices drawPie draws, so that a lone slice gets its label at the
           // centre.
           if(items[i].getAngle() > 0 && !Float.isNaN(items[i].getAngle()))
               validItems++;        	
        }
            
    	//draws pie slices labels                  
        //cycle needed to put on canvas labels
        for (int i = 0; i < items.length; i++)
        {	    	  
        	float angle = items[i].getAngle();
			
			if(angle <= 0 || Float.isNaN(angle))
				continue;
			
			float xPoint = 0, yPoint = 0;
			
			// With a single slice its bisector would put the label at an arbitrary edge, so the
			// label goes to the centre instead.
			if(validItems == 1 || validItems == 0)
			{
				//cyclic diagram center
				xPoint = labelsRectPercentage.centerX();
				yPoint = labelsRectPercentage.centerY();
			}
			else
			{
		    	//places the label along the slice bisector
				xPoint = (float)(labelsRectPercentage.centerX() + labelPercentageDistance*Math.cos(Math.toRadians(items[i].getAngle()/2 + rotation)));
				yPoint = (float)(labelsRectPercentage.centerY() + labelPercentageDistance*Math.sin(Math.toRadians(items[i].getAngle()/2 + rotation)));
			}	   	    	   
			
			//get string
			String text = items[i].getLabel();	
			
			//draws text using multi line support
			MultilineText shadowTxt = new MultilineText(text);
			shadowTxt.setXScale(this.getWidth());
			shadowTxt.setYScale(this.getWidth());
			shadowTxt.setAnchorPoint(new PointF(xPoint, yPoint));
			shadowTxt.draw(canvas);
			
			// The angle advances only for drawn slices, matching lastSliceAngle in drawPie.
			rotation = rotation + items[i].getAngle(); 				    	       
        }
        
        //if no slices are shown, writes no data
        if(validItems == 0)
        {
        	float xPoint = labelsRectPercentage.centerX();
        	float yPoint = labelsRectPercentage.centerY();
				
        	// May be null when the layout does not define the attribute.
        	String text = this.textNoData;
        	
			//draws text using multi line support
			MultilineText shadowTxt = new MultilineText(text);
			shadowTxt.setXScale(this.getWidth());
			shadowTxt.setYScale(this.getWidth());
			shadowTxt.setAnchorPoint(new PointF(xPoint, yPoint));
			shadowTxt.draw(canvas);        	
        }
    }
    
    /**
     * Updates the pie with the current data.
     */
	public void updatePie()
	{
		//in edit mode exit
		if(isInEditMode()) 
			return;

		//wrap it all in a try-catch block
		try
		{
			//generates background
			regenerateBackground();

			//calls invalidate to update the graphic
			invalidate();			
		}
		catch(Exception e)
		{
		}

	}
    
	/*
     * Replaces the background with a progress percentage text
     */
    public void displayProgress(float value)
    {
    	//release the old bitmap
    	try
    	{
    		// Replaces the cached pie with progress text until the next regenerateBackground; the
    		// bitmap may still be null here.
    		bitmapBackground.recycle();
    		bitmapBackground = null;
    	}
    	catch(Exception e)
    	{
    	}
    	
    	//not laid out yet, nothing to draw on
    	if(getWidth() <= 0 || getHeight() <= 0)
    	{
    		invalidate();
    		return;
    	}
    	
    	//create background bitmap
    	bitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);   
        Canvas canvas = new Canvas(bitmapBackground);
        // Unlike regenerateBackground, there is no low-profile correction here.
        canvas.scale(this.getWidth(), this.getWidth()); 
        
        //writes text to canvas       
        String text = String.format("%.0f", value)+" %";      
        Utilities.drawTextOnCanvasWithMagnifier(canvas, text, 0.5f, 0.3f, textProgressPaint);
        //calls invalidate to update the graphic
		invalidate();
    }
    
	/**
	 * Central region spanning 0.15 to 0.85 of the unit square.
	 */
	public RectF getDrawingRect()
	{
		//creates rect and sets
		return new RectF(0.15f, 0.15f, 0.85f, 0.85f);
	}
	
    /**
     * True only for screens exactly 480 wide, at most 800 high and with density below 1.5.
     */
    public static boolean isLowProfileGraphic(Context context)
    {
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		
		int height = display.getHeight();
		int width = display.getWidth();  
		
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		if(width == 480 && height <= 800 && metrics.density < 1.5f)
				return true;   
		return false;
    }
    
	/**
	 * Default preferred size of the graphic.
	 * 
	 * @return the default size which this view can achieve
	 */
	private int getPreferredSize() 
	{
		// Used only when the parent leaves the size unspecified.
		return 300;
	}	

}
