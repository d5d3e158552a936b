/*
 * Handles touches on a drawer by moving a header view and a content view together through their
 * FrameLayout top margins. The margins are clamped between an open margin and a closed margin. On
 * release, a short drag toggles the drawer and a longer one snaps it open or closed with a 300 ms
 * HeaderSlideAnimation. mDrawBarMarginTop holds the resting margin where the last animation ended
 * and serves as the base for drag math. Touches are refused while an animation runs.
 * DrawerListener gets start and end callbacks, and MoveListener gets each position as an offset
 * from the open margin.
 */
package com.dradalia.android.phone.drawerActivityGroup;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class OnDrawerTouchListener implements View.OnTouchListener {
    /**
     * Pixel distance used by switchContentView to decide whether a released drag opens or closes
     * the drawer.
     */
    private static final int CONTENT_SWTICH_THRESHOLD = 200;
    private boolean mAnimationPlaying = false;

    private final ViewGroup mHeaderView;
    private final ViewGroup mContentView;
    private final int mDrawBarMarginTopOpen;
    private final int mDrawBarMarginTopClose;

    private final DrawerListener mDrawerListener;
    private final MoveListener mMoveListener;

    private int mDownY;
    /**
     * Starts at the closed margin and changes only in the slide animation's onAnimationEnd, not
     * during a drag.
     */
    private int mDrawBarMarginTop;

    public OnDrawerTouchListener(Context context,
            ViewGroup headerView, ViewGroup contentView,
            int drawBarMarginTopClose, int drawBarMarginTopOpen,
            DrawerListener drawerListener, MoveListener moveListener) {
        mHeaderView = headerView;
        mContentView = contentView;

        mDrawerListener = drawerListener;
        mMoveListener = moveListener;

        mDrawBarMarginTopOpen = drawBarMarginTopOpen;
        mDrawBarMarginTopClose = drawBarMarginTopClose;

        mDrawBarMarginTop = drawBarMarginTopClose;
    }

    /**
     * Keeps the gap between the content and header margins fixed while the header margin is
     * interpolated. For example, header 400 and content 460 give an offset of 60, and halfway from
     * 400 to 100 the header is at 250 and the content at 310.
     */
    private class HeaderSlideAnimation extends Animation {
        private int mOffsetToHeader;
        private int mHeaderStart, mHeaderEnd;

        public HeaderSlideAnimation(int headerStart, int headerEnd) {
            mHeaderStart = headerStart;
            mHeaderEnd = headerEnd;

            getMarginTop(mContentView);
            getMarginTop(mHeaderView);
            mOffsetToHeader = getMarginTop(mContentView) - getMarginTop(mHeaderView);
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            int marginTop = (int)(mHeaderStart + (mHeaderEnd - mHeaderStart) * interpolatedTime);

            setMarginTop(mHeaderView, marginTop);
            setMarginTop(mContentView, mOffsetToHeader + marginTop);
            if (mMoveListener != null) {
                mMoveListener.move(marginTop - mDrawBarMarginTopOpen,
                        mDrawBarMarginTopClose);
            }
        }
    };

    private void applySlideAnim(final int startTop, final int endTop) {

        HeaderSlideAnimation animation = new HeaderSlideAnimation(startTop, endTop);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                mDrawBarMarginTop = endTop;
                mHeaderView.clearAnimation();

                if (mDrawerListener != null) {
                    mDrawerListener.endSlide(isContentViewClose());
                }

                mAnimationPlaying = false;

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                mAnimationPlaying = true;
            }

        });
        mHeaderView.startAnimation(animation);
    }

    /**
     * Assumes the view's layout params are FrameLayout.LayoutParams, otherwise the cast throws
     * ClassCastException.
     */
    public static int getMarginTop(ViewGroup view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        int currentMarginTop = layoutParams.topMargin;
        return currentMarginTop;
    }

    public static void setMarginTop(ViewGroup view, int topMargin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.topMargin = topMargin;

        view.setLayoutParams(layoutParams);
    }

    public void closeContentView() {
        applySlideAnim(getMarginTop(mHeaderView), mDrawBarMarginTopClose);
    }

    public boolean isContentViewClose() {
        return getMarginTop(mHeaderView) == mDrawBarMarginTopClose;
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
	    // Returning false while a slide animates leaves the event to other handlers.
	    if (mAnimationPlaying) {
	        return false;
	    }

	    int currentY = (int)event.getRawY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
	             if(mDrawerListener != null){
	            	 mDrawerListener.startSlide(isContentViewClose());
	             }
	            mDownY = currentY;
	            break;
			case MotionEvent.ACTION_MOVE:
			     int headerTop = getMarginTop(mHeaderView);
	            // The drag is measured from the resting margin, not from the current one. For
	            // example, resting at 400 (closed) with an open margin of 100, a 150 px upward
	            // move gives 250, and dragging further up than 300 px clamps the margin to 100.
	            int headerMarginTop = mDrawBarMarginTop + currentY - mDownY;
	            if (headerMarginTop < mDrawBarMarginTopOpen) {
	                headerMarginTop = mDrawBarMarginTopOpen;
	            }
             
                if (headerMarginTop > mDrawBarMarginTopClose) {
                    headerMarginTop = mDrawBarMarginTopClose;
                }
               
                setMarginTop(mHeaderView, headerMarginTop);
                // The content moves by the same amount the header just moved, so their gap is
                // preserved.
                setMarginTop(mContentView, headerMarginTop - headerTop + getMarginTop(mContentView));
                if (mMoveListener != null) {
                    mMoveListener.move(headerMarginTop - mDrawBarMarginTopOpen, mDrawBarMarginTopClose);
                }
				break;
	        case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // a short drag acts as a tap and toggles the drawer
                if (Math.abs(currentY - mDownY) < 50) {
                    if (isContentViewClose()) {
                        openContentView(true);
                    } else {
                        closeContentView();
                    }
                } else {
                    // Longer drags snap according to how far the header travelled, via
                    // switchContentView.
                    switchContentView();
                }
                break;
		}
		return true;
	}
	
	public void openContentView(boolean animation) {
	    if(animation){
	        applySlideAnim(getMarginTop(mHeaderView), mDrawBarMarginTopOpen);
	    }else{
            // Sets both margins directly, then runs a zero-distance animation. Its listener still
            // updates mDrawBarMarginTop, calls endSlide and resets the playing flag.
            setMarginTop(mContentView, getMarginTop(mContentView) + mDrawBarMarginTopOpen - getMarginTop(mHeaderView));
            setMarginTop(mHeaderView, mDrawBarMarginTopOpen);
            applySlideAnim(mDrawBarMarginTopOpen, mDrawBarMarginTopOpen);
	    }
	}
	
	/**
	 * The decision depends on the resting state. From open, it closes once the header is within
	 * 200 of the closed margin; for example, with closed at 400, a header at 250 is above 200 and
	 * closes. From closed, it opens only when the header margin is below 200.
	 */
	public void switchContentView() {
        int headerViewTop = getMarginTop(mHeaderView);
        if (mDrawBarMarginTop != mDrawBarMarginTopClose) {
            if (headerViewTop > mDrawBarMarginTopClose - CONTENT_SWTICH_THRESHOLD) {
                closeContentView();
            } else {
                openContentView(true);
            }
        } else {
            if (headerViewTop < CONTENT_SWTICH_THRESHOLD) {
                openContentView(true);
            } else {
                closeContentView();
            }
        }
	}
	//monitoring the moving event
	public static interface DrawerListener{
		public void startSlide(boolean currentContentViewStatus);
		public void endSlide(boolean currentContentViewStatus);
	}
	
	public static interface MoveListener{
		/**
		 * offset is the header margin minus the open margin; length is the closed margin value.
		 */
		public void move(int offset, int length);
	}

}
