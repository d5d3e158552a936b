/*
 * Turns a long press into repeated listener calls. performLongClick records the start time and
 * posts mRepeater, which reports the elapsed time and a rising count and reposts itself while the
 * button stays pressed. Release or cancel removes the runnable and makes one final report with
 * count -1.
 */
package com.dradalia.android.phone.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * A button that, held down, tells its listener again and again at the interval how long it has
 * been held; the last call, on release, has the repeat count -1.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        void onRepeat(View v, long duration, int repeatCount);
    }

    private RepeatListener mListener;
    /**
     * Used until setRepeatListener replaces it.
     */
    private long mInterval = 500;
    private long mStartTime;
    private int mRepeatCount;

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            // E.g. with 500 ms held for 1.3 s: counts 0, 1, 2 at about 0, 500 and 1000 ms, then -1
            // on release.
            if (isPressed()) postDelayed(this, mInterval);
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener, long interval) {
        mListener = listener;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mRepeater);
            // mStartTime is nonzero only after a long press, so a short tap falls through to the
            // normal click handling.
            if (mStartTime != 0) {
                doRepeat(true);
                mStartTime = 0;
                setPressed(false);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void doRepeat(boolean last) {
        if (mListener != null) {
            // The count is read, then incremented, so the first report is 0.
            mListener.onRepeat(this, SystemClock.elapsedRealtime() - mStartTime, last ? -1 : mRepeatCount++);
        }
    }
}
