package com.dradalia.android.phone.ui.view;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.AbsListView;

/**
 * Provides a custom view for scrolling list (GridView or ListView). 
 * Scroll events of the list are passed to it through onScroll.
 * 
 */
public interface FastScroller {
	public boolean isVisible();
	public void setOverlayDrawable(int thumb, int bar, float marginR);
	public void setScrollOffset(int offset);
	public void drawThumb(String alpha);
	public void hideThumb();
	/**
	 * Same arguments as AbsListView.OnScrollListener.onScroll, so a list's scroll listener can
	 * forward them unchanged.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	public void onSizeChanged (int w, int h, int oldw, int oldh);
	public void scrollTo(float p);
	/**
	 * Returning true takes over the following touch events of the gesture.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev);
	public boolean onTouchEvent(MotionEvent me);
	public void draw(Canvas canvas);
	public void stop();	
}
