package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child declared in XML is one page, as wide and as high as the SwipeView.
 * A horizontal swipe moves to the next or previous page; the pages are numbered from 0. The
 * PageControl set with setPageControl shows the page count and the page on display.
 */
public class SwipeView extends ViewGroup
{
	/** Fling speed (dp per second) that turns the page even if less than half of it was dragged */
	private static final int SNAP_VELOCITY_DIP = 400;
	/** Duration of the animation that settles on a page */
	private static final int SCROLL_DURATION = 300;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int snapVelocity;

	private float downX;
	private float downY;
	private float lastMotionX;
	private boolean dragging = false;

	private int currentPage = 0;
	private PageControl pageControl = null;
	private OnPageChangedListener onPageChangedListener = null;

	public SwipeView(Context context)
	{
		super(context);
		initialize(context);
	}

	public SwipeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context)
	{
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		snapVelocity = (int) (SNAP_VELOCITY_DIP * context.getResources().getDisplayMetrics().density);
	}

	// public methods
	// ---------------------------------------------------------------------------------------------------------------------
	public void setPageControl(PageControl pageControl)
	{
		this.pageControl = pageControl;
		if (pageControl != null)
		{
			pageControl.setPageCount(getPageCount());
			pageControl.setCurrentPage(currentPage);
		}
	}

	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener)
	{
		this.onPageChangedListener = onPageChangedListener;
	}

	/**
	 * Index (from 0) of the page on display, or of the page being scrolled to.
	 */
	public int getCurrentPage()
	{
		return currentPage;
	}

	private int getPageCount()
	{
		return getChildCount();
	}

	/**
	 * Scrolls to the given page (clamped to the existing pages) and tells the listener, even when the
	 * page does not change.
	 */
	public void scrollToPage(int page)
	{
		int oldPage = currentPage;
		snapToPage(page);
		notifyPageChanged(oldPage, currentPage);
	}

	// layout
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = heightMeasureSpec;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}

		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}

		// Keeps the page on display aligned after a size change
		if (scroller.isFinished()) scrollTo(currentPage * width, 0);

		if (pageControl != null) pageControl.setPageCount(getPageCount());
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	// touch
	// ---------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			lastMotionX = downX;
			// A touch while the pages are still settling takes the gesture at once
			dragging = !scroller.isFinished();
			break;

		case MotionEvent.ACTION_MOVE:
			if (!dragging) startDragIfHorizontal(event);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) scroller.abortAnimation();
			downX = event.getX();
			downY = event.getY();
			lastMotionX = downX;
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!dragging) startDragIfHorizontal(event);
			if (dragging)
			{
				float x = event.getX();
				int delta = (int) (lastMotionX - x);
				lastMotionX = x;
				int maxScroll = Math.max(0, (getPageCount() - 1) * getWidth());
				int newX = Math.max(0, Math.min(maxScroll, getScrollX() + delta));
				scrollTo(newX, 0);
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (dragging)
			{
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				int page;
				if (velocityX > snapVelocity && currentPage > 0)
					page = currentPage - 1;
				else if (velocityX < -snapVelocity && currentPage < getPageCount() - 1)
					page = currentPage + 1;
				else
					page = getWidth() > 0 ? Math.round((float) getScrollX() / getWidth()) : currentPage;
				settleOnPage(page);
			}
			endDrag();
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (dragging && getWidth() > 0) settleOnPage(Math.round((float) getScrollX() / getWidth()));
			endDrag();
			return true;
		}
		return true;
	}

	// private methods
	// ---------------------------------------------------------------------------------------------------------------------
	private void startDragIfHorizontal(MotionEvent event)
	{
		float dx = Math.abs(event.getX() - downX);
		float dy = Math.abs(event.getY() - downY);
		if (dx > touchSlop && dx > dy)
		{
			dragging = true;
			lastMotionX = event.getX();
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag()
	{
		dragging = false;
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Settles on a page after a swipe; the listener hears of it only when the page changed.
	 */
	private void settleOnPage(int page)
	{
		int oldPage = currentPage;
		snapToPage(page);
		if (oldPage != currentPage) notifyPageChanged(oldPage, currentPage);
	}

	private void snapToPage(int page)
	{
		int count = getPageCount();
		if (page > count - 1) page = count - 1;
		if (page < 0) page = 0;
		currentPage = page;

		int targetX = page * getWidth();
		if (!scroller.isFinished()) scroller.abortAnimation();
		if (isShown() && getWidth() > 0)
		{
			scroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0, SCROLL_DURATION);
			invalidate();
		}
		else
		{
			// Not on screen (or not laid out yet): no animation, onLayout aligns it later
			scrollTo(targetX, 0);
		}

		if (pageControl != null) pageControl.setCurrentPage(currentPage);
	}

	private void notifyPageChanged(int oldPage, int newPage)
	{
		if (onPageChangedListener != null) onPageChangedListener.onPageChanged(oldPage, newPage);
	}

	// listener
	// ---------------------------------------------------------------------------------------------------------------------
	public interface OnPageChangedListener
	{
		void onPageChanged(int oldPage, int newPage);
	}
}
