/*
 * Draws an animated spectrum as a row of dot-bar columns over a panel image. init reads the layout
 * attributes, copies the dot-bar bitmap into a pixel array and picks a symmetric or
 * bottom-anchored drawer. While updates are enabled, a runnable reposted every 50 ms pulls fresh
 * levels from the VisualizerDelegate into mPointData and invalidates the view. onDraw then has the
 * drawer copy a band of dot-bar pixels for each column, fading the edge columns with a cubic alpha
 * ramp. The display_spectrogram preference is checked on every enableUpdate call, and when it is
 * off the loop stops and every bar empties.
 */
package com.dradalia.android.phone.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.VisualizerDelegate;
import com.dradalia.android.phone.ui.PreferencesActivity;

public class SpectrumVisualizer extends ImageView {
	
	private static final int DEFAULT_HEIGHT_PER_CELL = 8;
	private static final int RES_DEFAULT_SLIDING_DOT_BAR_ID = R.drawable.sliding_panel_visualization_dot_bar;
	private static final int RES_DEFAULT_SLIDING_PANEL_ID = R.drawable.sliding_panel_visualization_bg;
	private static final int VISUALIZATION_ALPHA_WIDTH = 20;
	private static final int VISUALIZATION_HEIGHT = 12;
	private static final int VISUALIZATION_WIDTH = 60;
	
	private Paint mPaint = new Paint();
	private int mDotHeight;
	private int mDotWidth;
	/**
	 * Pixels of the dot-bar bitmap in row-major order with stride mDotWidth; each column is drawn
	 * by copying a band of rows from it.
	 */
	private int[] mPixels;
	/**
	 * Ratio of VISUALIZATION_HEIGHT to the visual_height attribute, applied to each bar's empty
	 * part; for example 12 / 6 = 2, which doubles the empty part, and it is 1 when visual_height
	 * is 0.
	 */
	private double mHeightScale;
	/**
	 * Levels from the last snoop, indexed by column; while null, every column draws empty.
	 */
	private int[] mPointData;
	private int mCellHeight;
	private int mVisualWidth;
	private int mAlphaWidth;
	private DotBarDrawer mDrawer;
	private VisualizerDelegate mVisualizer;
	private boolean mIsEnableUpdate;
	private OnActiveStreamChangedListener mOnActiveStreamChangedListener;
	
	public SpectrumVisualizer(Context context) {
		super(context);
		init(context, null);
	}
	
	public SpectrumVisualizer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public SpectrumVisualizer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		Drawable sliding_panel = null;
		Drawable sliding_dot_bar = null;
		boolean isSymmetry = false;
		int visualHeight = VISUALIZATION_HEIGHT;
		mAlphaWidth = VISUALIZATION_ALPHA_WIDTH;
		mVisualWidth = VISUALIZATION_WIDTH;
		mCellHeight = DEFAULT_HEIGHT_PER_CELL;
		if(null != attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] 
			      { R.attr.symmetry,
					R.attr.sliding_dot_bar,
					R.attr.sliding_panel,
					R.attr.alpha_width,
					R.attr.visual_width,
					R.attr.visual_height,
					R.attr.height_per_cell,
					R.attr.update_enable
				});
			// The indices below follow the order of the attribute array above, so reordering that
			// array changes which value each read gets.
			mCellHeight = a.getInt(6, mCellHeight);
			sliding_panel = a.getDrawable(2);
			sliding_dot_bar = a.getDrawable(1);
			isSymmetry = a.getBoolean(0, false);
			mAlphaWidth = a.getInt(3, mAlphaWidth);
			mVisualWidth = a.getInt(4, mVisualWidth);
			visualHeight = a.getInt(5, VISUALIZATION_HEIGHT);
			mIsEnableUpdate = a.getBoolean(7, false);
			a.recycle();
		}
		if(0 != visualHeight) {
			mHeightScale = VISUALIZATION_HEIGHT / (double)visualHeight;
		}else {
			mHeightScale = 1;
		}
		if(null == sliding_panel) {
			setImageResource(RES_DEFAULT_SLIDING_PANEL_ID);
		}else {
			setImageDrawable(sliding_panel);
		}
		if(null == sliding_dot_bar) {
			sliding_dot_bar = context.getResources().getDrawable(RES_DEFAULT_SLIDING_DOT_BAR_ID);
		}
		// The dot bar, custom or default, must be a BitmapDrawable or this cast throws.
		Bitmap bitmap = ((BitmapDrawable)sliding_dot_bar).getBitmap();
		mDotWidth = bitmap.getWidth();
		mDotHeight = bitmap.getHeight();
		mPixels = new int[mDotWidth * mDotHeight];
		bitmap.getPixels(mPixels, 0, mDotWidth, 0, 0, mDotWidth, mDotHeight);
		if(isSymmetry) {
			mDrawer = new SymmetryDotBar();
		}else {
			mDrawer = new AsymmetryDotBar();
		}
		// The delegate is created with the column count and with the same fixed height of 12 that
		// the drawers' scaling divides by.
		mVisualizer = VisualizerDelegate.newInstance(mVisualWidth, VISUALIZATION_HEIGHT);
		// updates asked for by the layout start here, where the visualizer can be enabled
		if(mIsEnableUpdate) {
			// The flag is cleared first because enableUpdate returns early when the flag already
			// equals the request.
			mIsEnableUpdate = false;
			enableUpdate(true);
		}
	}
	

	private Runnable mUpdateRunnable = new Runnable() {
		
		@Override
		public void run() {
			update();
		}
	};
	
	/**
	 * Posts the next run before doing any work, so the loop keeps going until postUpdate(false)
	 * removes it; each tick also forces the view visible and reports an active stream to the
	 * listener.
	 */
	private void update() {
		// reschedule, then snoop the latest spectrum data and redraw
		postUpdate(true);
		setVisibility(View.VISIBLE);
		if(null != mOnActiveStreamChangedListener) {
			mOnActiveStreamChangedListener.onChanged(true);
		}
		mPointData = mVisualizer.snoop();
		invalidate();
	}
	
	public void enableUpdate(boolean isEnable) {
		if(null == mVisualizer) {
			return;
		}
		if(!PreferencesActivity.getPrefAsBoolean(
				getContext(),
				"display_spectrogram")) {
			// With the preference off, updates stop and the data is cleared so every bar draws
			// empty; a later enable with the preference on starts them again.
			postUpdate(false);
			mIsEnableUpdate = false;
			mVisualizer.setEnable(false);
			mPointData = null;
			invalidate();
			return;
		}
		// Repeated requests for the current state do nothing, so the delegate is only toggled on a
		// real change.
		if(mIsEnableUpdate == isEnable) {
			return;
		}
		postUpdate(isEnable);
		mIsEnableUpdate = isEnable;
		mVisualizer.setEnable(isEnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAlpha(255);
		// Middle columns run from mAlphaWidth to mVisualWidth - mAlphaWidth - 1 at full opacity;
		// with the defaults 20 and 60 that is columns 20 to 39.
		for(int i = mAlphaWidth; i < mVisualWidth - mAlphaWidth;i ++) {
			mDrawer.drawDotBar(canvas, i);
		}
		int alpha = 0;
		// fade out the bars towards both edges
		for(int i = mAlphaWidth; i > 0; i -- ) {
			// With width 20: i = 20 gives 255 for columns 19 and 40, i = 10 gives 31 for columns 9
			// and 50, and i = 1 gives 0 for columns 0 and 59.
			alpha = (int) (255 * Math.pow((i / (float)mAlphaWidth), 3));
			mPaint.setAlpha(alpha);
			mDrawer.drawDotBar(canvas, i - 1);
			mDrawer.drawDotBar(canvas, mVisualWidth - i);
		}
	}
	
	public void postUpdate(boolean update) {
		// Removing first keeps at most one update pending, so repeated calls never stack extra
		// loops.
		removeCallbacks(mUpdateRunnable);
		if(update) {
			postDelayed(mUpdateRunnable, 50);
		}
	}

	private interface DotBarDrawer {
		void drawDotBar(Canvas canvas, int x);
	}
	
	private class AsymmetryDotBar implements DotBarDrawer {

		@Override
		public void drawDotBar(Canvas canvas, int x) {
			// The empty top part is 12 minus the level, scaled to pixels and rounded to whole
			// cells; null data gives length 12, so nothing is drawn.
			int length = 0;
			if(null != mPointData) {
				length = mPointData[x];
			}
			length = VISUALIZATION_HEIGHT - length;
			// The first division is integer math. With dot height 96, cell 8, scale 1 and level 9:
			// 3 * 96 / 12 = 24, then 24 / 8 + 0.5 truncates to 3, giving offsetY 24. Level 0 gives
			// 96.
			int offsetY = (int)(length * mDotHeight / VISUALIZATION_HEIGHT * mHeightScale / mCellHeight + 0.5) * mCellHeight;
			if(offsetY < mDotHeight) {
				// The source offset skips offsetY rows of the pixel array, and the column lands at
				// x * mDotWidth so columns sit side by side; in the example rows 24 to 95 draw at
				// y 24.
				canvas.drawBitmap(mPixels, offsetY * mDotWidth, mDotWidth, x * mDotWidth, offsetY, mDotWidth, mDotHeight - offsetY, true, mPaint);
			}
		}
		
		
	}
	
	private class SymmetryDotBar implements DotBarDrawer {
		@Override
		public void drawDotBar(Canvas canvas, int x) {
			int length = 0;
			if(null != mPointData) {
				length = mPointData[x];
			}
			length = VISUALIZATION_HEIGHT - length;
			int offsetY = (int)(length * mDotHeight / VISUALIZATION_HEIGHT * mHeightScale / mCellHeight + 0.5) * mCellHeight;
			// The symmetric bar trims offsetY from both the top and the bottom; with dot height 96
			// and offsetY 24, rows 24 to 71 draw, and any offsetY of 48 or more leaves nothing.
			int distance = mDotHeight - offsetY * 2;
			if(distance > 0) {
				canvas.drawBitmap(mPixels, offsetY * mDotWidth, mDotWidth, x * mDotWidth, offsetY, mDotWidth, distance, true, mPaint);
			}
		}
		
	}
	public void setOnActiveStreamChangedListener(OnActiveStreamChangedListener listener) {

		mOnActiveStreamChangedListener = listener;
	}
	
	public static interface OnActiveStreamChangedListener {
		void onChanged(boolean isActive);
	}

	/**
	 * Replaces only the panel image; the dot-bar pixels copied in init stay as they are.
	 */
	public void setPanelResource(int resId) {
		setImageResource(resId);
	}
}
