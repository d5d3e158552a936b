/*
 * Draws sentences as centred lines one line height apart, with the row at mIndex in the vertical
 * middle and drawn with the current paint. updateIndex takes that row from mLyric's timings, while
 * the rows come from setSentencelist, so both should be set from the same lyric. A vertical drag
 * past a quarter of a line shifts every row by the drag distance until the finger lifts.
 */
package com.dradalia.android.phone.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a lyric's sentences with the current one centred in its own colour; dragging it scrolls
 * the lines by hand, and while dragged it is "moving" and the player leaves it alone.
 */
public class LyricView extends View {
    private Lyric mLyric;
    private List<Lyric.Sentence> mSentences = new ArrayList<Lyric.Sentence>();
    private final Paint mNotCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBackgroundColor;
    private int mIndex;
    private final float mLineHeight;
    private boolean mMoving;
    private float mDownY;
    private float mOffsetY;

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mNotCurrentPaint.setTextSize(16 * density);
        mNotCurrentPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint.setTextSize(18 * density);
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        // Lines are 30dp apart; at density 2 that is 60px, which puts the drag threshold at 15px.
        mLineHeight = 30 * density;
    }

    public void setmLyric(Lyric lyric) {
        mLyric = lyric;
    }

    public void setSentencelist(List<Lyric.Sentence> sentences) {
        mSentences = sentences;
        mIndex = 0;
        invalidate();
    }

    public List<Lyric.Sentence> getSentencelist() {
        return mSentences;
    }

    public void setNotCurrentPaintColor(int color) {
        mNotCurrentPaint.setColor(color);
    }

    public void setCurrentPaintColor(int color) {
        mCurrentPaint.setColor(color);
    }

    public void setTexttypeface(Typeface typeface) {
        mNotCurrentPaint.setTypeface(typeface);
        mCurrentPaint.setTypeface(typeface);
    }

    public void setBrackgroundcolor(int color) {
        mBackgroundColor = color;
    }

    /** Makes the sentence at this play position (ms) the current one. */
    public void updateIndex(long position) {
        // Only the index changes: nothing is redrawn until invalidate is called, and without a
        // lyric the index stays as it was.
        if (mLyric != null) mIndex = mLyric.getNowSentenceIndex(position);
    }

    public boolean isMoving() {
        return mMoving;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Recomputed on every move, so dragging back within the threshold ends the moving
                // state.
                mMoving = Math.abs(event.getY() - mDownY) > mLineHeight / 4;
                if (mMoving) {
                    mOffsetY = event.getY() - mDownY;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release that never passed the threshold counts as a click; a cancel never
                // does.
                if (!mMoving && event.getAction() == MotionEvent.ACTION_UP) performClick();
                mMoving = false;
                // The offset is dropped on release, so the lines snap back around the current
                // sentence.
                mOffsetY = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        float x = getWidth() / 2f;
        float centre = getHeight() / 2f + mOffsetY;
        for (int i = 0; i < mSentences.size(); i++) {
            // For example, with height 600, density 2 and index 3, sentence 5 is drawn at 300 + 2
            // × 60 = 420.
            float y = centre + (i - mIndex) * mLineHeight;
            // Rows more than one line beyond the top or bottom edge are skipped.
            if (y < -mLineHeight || y > getHeight() + mLineHeight) continue;
            canvas.drawText(mSentences.get(i).content, x, y, i == mIndex ? mCurrentPaint : mNotCurrentPaint);
        }
    }
}
