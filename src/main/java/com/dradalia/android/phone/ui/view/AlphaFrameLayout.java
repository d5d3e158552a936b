package com.dradalia.android.phone.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/**
 * This an extension of FrameLayout in which the transparency of one child,
 * selected by its id, can be modified.
 * 
 */
public class AlphaFrameLayout extends FrameLayout {

	/**
	 * Id of the one child whose drawing uses mAlpha; all other children draw unchanged.
	 */
	private int mAlphaChild = 0;
	private float mAlpha = 1.0f;

	public AlphaFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this the framework never calls getChildStaticTransformation, so mAlpha would
		// have no effect.
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child,
			Transformation t) {
		// Returning true makes the framework apply t when drawing this child.
		if (mAlphaChild == child.getId()) {
			t.setAlpha(mAlpha);
			return true;
		} else {
			return super.getChildStaticTransformation(child, t);
		}
	}

	/**
	 * Stores the alpha for the selected child only; the layout itself keeps its own alpha.
	 */
	@Override
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public void setAlphaChild(int id){
		mAlphaChild = id;
	}

}
