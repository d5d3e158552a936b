/*
 * Flips a view with a two-stage 3D rotation. The first stage turns the view edge-on, the callback
 * swaps its content, and the second stage turns it back face-on. startAnimation picks the
 * clockwise or anticlockwise angle table and runs stage 0. When stage 0 ends, its listener calls
 * onSwitch and starts stage 1, and the end of stage 1 calls onLastAnimationEnd. Both stages pivot
 * on the view's centre and use the configured duration and depth.
 */
package com.dradalia.android.phone.helper;

import android.view.View;
import android.view.animation.Animation;

public class RotateSwitchAnimationChain {

    /**
     * Each row is a {from, to} pair of degrees for one stage: clockwise goes 0→90 then 270→360,
     * and anticlockwise goes 0→-90 then 90→0. The static block fills the rows.
     */
    private final static float[][] ROTATE_CLOCKWISE = new float[2][2];
    private final static float[][] ROTATE_ANTICLOCKWISE = new float[2][];

    private final SwitchCallback mCallback;
    private final long mDuration;
    private final float mDepth;

    public interface SwitchCallback {
        public void onSwitch(View view);

        public void onFirstAnimationStart(View view);

        public void onLastAnimationEnd(View view);

    }

    public RotateSwitchAnimationChain(SwitchCallback callback, long duration, float depth) {
        mCallback = callback;
        mDuration = duration;
        mDepth = depth;
    }

    private void applyRotate(View view, float[][] rotate, int times) {
        // The times argument selects the table row. The pivot is the view's centre, e.g. (100, 50)
        // for a 200×100 view.
        final Rotate3dAnimation rotateAnim = new Rotate3dAnimation(rotate[times][0], rotate[times][1], view.getWidth() / 2f,
                view.getHeight() / 2f, mDepth, times == 0);
        rotateAnim.setDuration(mDuration);
        // Only stage 0 keeps its end transform, so the view stays edge-on while onSwitch runs
        // until stage 1 starts.
        if (times == 0) {
            rotateAnim.setFillAfter(true);
        }
        rotateAnim.setAnimationListener(new OnSwitchListener(view, rotate, times));
        view.startAnimation(rotateAnim);
    }

    private class OnSwitchListener implements Animation.AnimationListener {

        private final float[][] mRotate;
        private final View mView;
        private final int mTimes;

        public OnSwitchListener(View view, float[][] rotate, int times) {
            mView = view;
            mRotate = rotate;
            mTimes = times;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Stage 1 ends the chain; no further stage is started.
            if (mTimes == 0) {
                if (mCallback != null) {
                    mCallback.onSwitch(mView);
                }
                applyRotate(mView, mRotate, mTimes + 1);
            } else {
                if (mCallback != null) {
                    mCallback.onLastAnimationEnd(mView);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    public void startAnimation(final View from, boolean clockwise) {
        // A null view does nothing, and onFirstAnimationStart is not called.
        if (from != null) {
            if(mCallback != null){
                mCallback.onFirstAnimationStart(from);
            }

            applyRotate(from, clockwise ? ROTATE_CLOCKWISE : ROTATE_ANTICLOCKWISE, 0);
        }
    }

    static {
        ROTATE_CLOCKWISE[0] = new float[] {
                0, 90
        };
        ROTATE_CLOCKWISE[1] = new float[] {
                270, 360
        };
        ROTATE_ANTICLOCKWISE[0] = new float[] {
                0, -90
        };
        ROTATE_ANTICLOCKWISE[1] = new float[] {
                90, 0
        };
    }
}
