/*
 * Draws one filled circle per page in a single centred row, white for the current page and gray
 * for the others, sized in density-independent units. The owning pager pushes the count and the
 * current page through the setters; a count change asks for a new layout because the measured
 * width depends on it, while a page change only redraws.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of a SwipeView, with the page on display highlighted. The SwipeView it
 * is given to (SwipeView.setPageControl) sets the page count and the current page.
 */
public class PageControl extends View
{
	private static final float DOT_RADIUS_DIP = 4.0f;
	private static final float DOT_SPACING_DIP = 8.0f;

	private int pageCount = 0;
	private int currentPage = 0;

	private Paint activePaint;
	private Paint inactivePaint;
	private float dotRadius;
	private float dotSpacing;

	public PageControl(Context context)
	{
		super(context);
		initialize(context);
	}

	public PageControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;
		// Radius 4 dp and spacing 8 dp become pixels; at density 2 that is 8 px and 16 px.
		dotRadius = DOT_RADIUS_DIP * density;
		dotSpacing = DOT_SPACING_DIP * density;

		activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(Color.WHITE);

		inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		inactivePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(Color.GRAY);
	}

	public void setPageCount(int pageCount)
	{
		if (this.pageCount == pageCount) return;
		this.pageCount = pageCount;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage)
	{
		if (this.currentPage == currentPage) return;
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Width is one diameter per page plus one gap between neighbours: 3 pages at density 2
		// give 3*16 + 2*16 = 80 px before padding; zero pages give no width.
		int dotsWidth = pageCount > 0 ? (int) Math.ceil(pageCount * 2 * dotRadius + (pageCount - 1) * dotSpacing) : 0;
		int width = dotsWidth + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * dotRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (pageCount <= 0) return;

		// The dots are centred in the space left by the padding
		float dotsWidth = pageCount * 2 * dotRadius + (pageCount - 1) * dotSpacing;
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// x starts at the centre of the first dot, one radius in from the left edge of the centred
		// row.
		float x = getPaddingLeft() + (contentWidth - dotsWidth) / 2.0f + dotRadius;
		float y = getPaddingTop() + contentHeight / 2.0f;

		for (int i = 0; i < pageCount; i++)
		{
			canvas.drawCircle(x, y, dotRadius, i == currentPage ? activePaint : inactivePaint);
			// Steps one diameter plus one gap to the next centre.
			x += 2 * dotRadius + dotSpacing;
		}
	}
}
