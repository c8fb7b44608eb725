/*
 * Base Android view for time-series charts that renders into two cached bitmaps. One holds the
 * chart frame (canvas, axes, area, grids and unit label) and the other holds the series drawn by
 * the subclass. Each bitmap's canvas is scaled by the view width on both axes, so every component
 * draws in coordinates where 1.0 is the view width. updateChartSeries derives the Y range from the
 * visible series, updateChart rebuilds both bitmaps, and onDraw only copies them to the screen.
 * updateProgress reuses the frame bitmap to show a progress indicator until the series bitmap is
 * regenerated.
 */
package it.resis.elios4you.framework.widget.charting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public abstract class XYChart extends View {

	protected String textWaitingData = "";
	protected String textNoData = "";
	protected String textIntervalTooLong = "";
	protected String currentText = "";
	protected long expectedSampleCount=1;
	
	protected ArrayList<Series> series;
	protected ChartCanvas chartCanvas;
	protected ChartArea chartArea;
	protected YAxis yAxis;
	protected XAxis xAxis;
	protected HorizontalGrid horizontalGrid;
	protected VerticalGrid verticalGrid;
	protected Unit unit;

	protected ProgressIndicator progressIndicator;

	/**
	 * bitmapBackground holds the frame or the progress view; seriesBackground holds the series and
	 * is null until data exists or after reset.
	 */
	private Bitmap bitmapBackground , seriesBackground;
	
	protected boolean invalidatedBySeries = false;
	private Paint controlBackgroundPaint;
	private Paint seriesBackgroundPaint;

	Canvas progressBackgroundCanvas=null;




	public String getCurrentText() {
		return currentText;
	}

	public void setCurrentText(String currentText) {
		this.currentText = currentText;

	}
	
	public long getExpectedSampleCount() {
		return expectedSampleCount;
	}

	public void setExpectedSampleCount(long expectedSampleCount) {
		this.expectedSampleCount = expectedSampleCount;
	}
	public void addSeries(Series series) 
	{
		this.series.add(series);
	}
	
	public Series[] getAllSeries() 
	{
		return series.toArray(new Series[0]);
	}
	
    public void removeSeries(int index) 
    {
        series.remove(index);
    }
    
    public Series getSeries(int index) 
    {
        return series.get(index);
    }

	public String getTextWaitingData() {
		return textWaitingData;
	}

	public void setTextWaitingData(String textWaitingData) {
		this.textWaitingData = textWaitingData;
	}
	
	public String getTextNoData() {
		return textNoData;
	}

	public void setTextNoData(String textNoData) {
		this.textNoData = textNoData;
	}
	
	public String getTextIntervalTooLong() {
		return textIntervalTooLong;
	}

	public void setTextIntervalTooLong(String textNoData) {
		this.textIntervalTooLong = textNoData;
	}

	public void reset()
	{
		setCurrentText(textWaitingData);

		if(series == null)
			return;
		
		for (int i = 0; i < series.size(); i++) 
		{
			series.get(i).getPoints().clear();
		}
		
		// With the points cleared, hasData is false, so updateChart will not rebuild this bitmap
		// and only the frame is shown.
		seriesBackground = null;
		
		updateChart();
	}

	public float getScaleMultiplier() {
		// Equals 1/600: components multiply their reference sizes by it, so a size of 50 becomes
		// about 0.083 of the view width on the width-scaled canvases.
		return 0.0016666667F;
	}

	public void initializeProgressIndicator(){
		recycleBitmap(bitmapBackground);

		try {
			bitmapBackground.recycle();
		} catch (Exception exception) {
		}

		bitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		progressBackgroundCanvas = new Canvas(bitmapBackground);

		// Uses the same width-based scaling as the regular bitmaps, so chartCanvas and the
		// indicator draw in the same coordinates.
		progressBackgroundCanvas.scale(getWidth(), getWidth());

	}
	public void updateProgress(float percent) {
		// The progress canvas is created lazily and set to null whenever
		// regenerateSeriesBackground runs, so the next progress update starts from a fresh bitmap.
		if(progressBackgroundCanvas==null)
			initializeProgressIndicator();
		progressBackgroundCanvas.drawColor(0,PorterDuff.Mode.CLEAR); //reset
		chartCanvas.draw(progressBackgroundCanvas);

		progressIndicator.setPercentage(percent);
		progressIndicator.draw(progressBackgroundCanvas);

		invalidate();
		
	}
	public boolean hasData()
	{
		if(series != null && series.size() > 0)
		{
            // Only the first series is checked; the other series play no part in this test.
            boolean hasData = series.get(0).points.size() > 0;
            return hasData;
		}
		else
			return false;
		
	}

	public boolean getDebugMode() {
		return false;
	}
	
	public ChartCanvas getChartCanvas() {
		return chartCanvas;
	}

	public void setChartCanvas(ChartCanvas chartCanvas) {
		this.chartCanvas = chartCanvas;
	}

	public Unit getUnit() {
		return unit;
	}
	
	public ChartArea getChartArea() {
		return chartArea;
	}

	public YAxis getYAxis() {
		return yAxis;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public HorizontalGrid gethorizontalGrid() {
		return horizontalGrid;
	}
	
	public VerticalGrid getVerticalGrid() {
		return verticalGrid;
	}
	
	public void setChartArea(ChartArea chartArea) {
		this.chartArea = chartArea;
	}
	
	public XYChart(Context context) {
        super(context);
    }

	public XYChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		// All components except xAxis are created only here, so the chart works only after
		// inflation; updateChart and regenerateChartBackground dereference xAxis, so it has to be
		// set before they run.
		initialize();
	}

	private void initialize()
	{
		series = new ArrayList<Series>();
		chartCanvas = new ChartCanvas(this);
		chartArea = new ChartArea(this);
		yAxis = new YAxis(this);
		horizontalGrid = new HorizontalGrid(this);
		verticalGrid = new VerticalGrid(this);
		progressIndicator = new ProgressIndicator(this);
		progressIndicator.initialize();
		unit = new Unit(this);



		// In the layout editor the components exist, but chartCanvas is left uninitialized.
		if(isInEditMode())
			return;
		
		chartCanvas.initialize();
		initializeDrawingTools();
	}

	private void initializeDrawingTools()
    {
    }
    
    protected abstract void drawSeries(Canvas canvas);

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		regenerateChartBackground();
		updateChart();
	}

	private void regenerateSeriesBackground()
	{
		if(isInEditMode())
			return;
		progressBackgroundCanvas=null;

		// No bitmap is made without data or before layout gives the view a size, because
		// createBitmap needs positive dimensions.
		if(!hasData() || getWidth() == 0 || getHeight() == 0)
			return;
		
		try {
			seriesBackground.recycle();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		seriesBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(seriesBackground);
		canvas.scale(getWidth(), getWidth());
		drawSeries(canvas);
	}

    private void  regenerateChartBackground()
    {
    	if(isInEditMode() || getWidth() == 0 || getHeight() == 0)
			return;
    	try {
			bitmapBackground.recycle();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

    	bitmapBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapBackground);
		canvas.scale(getWidth(), getWidth());
		chartCanvas.draw(canvas);

		// The drawing order sets the stacking: later components paint over earlier ones, so the
		// grids and unit label appear above the axes and chart area.
		xAxis.draw(canvas);
		yAxis.draw(canvas);
		chartArea.draw(canvas);

		horizontalGrid.draw(canvas);
		verticalGrid.draw(canvas);
		unit.draw(canvas);
	}
    
    protected void drawBackground(Canvas canvas)
    {
    	if(bitmapBackground!=null)
    		canvas.drawBitmap(bitmapBackground, 0, 0, controlBackgroundPaint);
    }
    
    protected void drawSeriesBackground(Canvas canvas) 
	{
		if(seriesBackground != null)
			canvas.drawBitmap(seriesBackground, 0, 0, seriesBackgroundPaint);
	}

    @Override
    protected void onDraw(Canvas canvas) 
    {
    	if(isInEditMode())
			return;

    	drawBackground(canvas);

		// Series are drawn after the frame so the curves sit on top of it.
		drawSeriesBackground(canvas);
		
    }
    
    public void updateChartSeries()
	{
		if(isInEditMode())
			return;
		
		float seriesMin = 0;
        float seriesMax = 0;
        
        
        for (Series series : this.series) 
		{	
            if(series.isVisible()) {
            	 // Starting both bounds at 0 keeps zero in the range: series spanning -2.3 to 7.6
            	 // give a Y axis from -3 to 8.
            	 seriesMin = Math.min(series.getMin(), seriesMin);
                 seriesMax= Math.max(series.getMax(), seriesMax);
            }
		}
        
        float max = seriesMax;
        float min = seriesMin;
        
        // An all-zero or all-negative maximum is replaced by 10 so the axis still has height above
        // zero.
        if(Math.ceil(max) == 0)
            max = 10;
        
        if(min > 0)
            min = 0;
        
        getYAxis().setValueMax(Math.ceil(max));
        getYAxis().setValueMin(Math.floor(min));
        
        getYAxis().setScaleLabelsAuto(true);
		
        regenerateChartBackground();
		
		regenerateSeriesBackground();

		updateChart();
		
		invalidate();
	}
	
	public void updateChart()
	{
		if(isInEditMode())
			return;

		xAxis.recalcScale();
		regenerateChartBackground();
		regenerateSeriesBackground();

		invalidate();
	}

	public static void recycleBitmap(Bitmap bmp){
		try {
			bmp.recycle();
		}
		catch (Exception exception){}
	}
	

}
