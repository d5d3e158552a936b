/*
 * Starts a drag when a touch goes down on a row within mGrabWidth of the left edge, then takes
 * over the gesture. On release it reports the source and target rows to the DropListener, both
 * counted without header rows. No row moves on screen during the drag; only the final pair is
 * reported.
 */
package com.dradalia.android.phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging them by their left edge: where the finger lifts,
 * the DropListener hears from which row to which.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private int mDragPos = INVALID_POSITION;
    private final int mGrabWidth;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp in pixels, e.g. 96 px at density 2.0.
        mGrabWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < mGrabWidth) {
            mDragPos = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Returning true intercepts, so the rest of the gesture goes to onTouchEvent.
            if (mDragPos != INVALID_POSITION) return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos == INVALID_POSITION) return super.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (action == MotionEvent.ACTION_UP && to == INVALID_POSITION) {
                // A lift off every row goes to position 0 when above the list, otherwise to the
                // last position, header and footer rows counted.
                to = ev.getY() < 0 ? 0 : getCount() - 1;
            }
            // E.g. with one header, a drag from position 3 reports from = 2.
            int from = mDragPos - getHeaderViewsCount();
            // Reset before reporting, so the next gesture starts as a normal touch.
            mDragPos = INVALID_POSITION;
            // A cancel, or a lift on the starting row, reports nothing.
            if (action == MotionEvent.ACTION_UP && to - getHeaderViewsCount() != from) {
                mDropListener.drop(from, to - getHeaderViewsCount());
            }
        }
        // Every event of a drag is consumed, so the list neither scrolls nor clicks.
        return true;
    }
}
