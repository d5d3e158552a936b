/*
 * Binds a seek bar to the stored integer preference "min_music_filter_size" and shows the chosen
 * size in kilobytes. onCreateView sets the labels and registers this object as the bar's listener.
 * onBindView reads the stored value, caps it at MAX_SIZE and shows it. onProgressChanged follows
 * each move, and onStopTrackingTouch saves the value and notifies change listeners. mMusicSizeText
 * is assigned in onCreateView, so onBindView and onProgressChanged rely on that having run first.
 */
package com.dradalia.android.phone.ui.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.ui.PreferencesActivity;

/**
 * Preference showing a seek bar to choose the minimum music file size filter
 * 
 */

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener 
{	
	private String mLeftText;
	private String mRightText;
	private int mMax;
	private int mProgress;
	private TextView mMusicSizeText;

	private static final int K_SIZE = 1024;
	/**
	 * Sizes are in bytes: MIN_SIZE is 102400 and MAX_SIZE is 2097152.
	 */
	private static final int MIN_SIZE = 100*K_SIZE;
	private static final int MAX_SIZE = 2048*K_SIZE;	

	public SeekBarPreference(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_seekbar);	
		String def_left = context.getString(R.string.filter_min);
		String def_right = context.getString(R.string.filter_max);
		setText(def_left,def_right);
	}

	private String getMusicSize(int size){
		if (size < MIN_SIZE){
			return "0K";
		}
		// Rounds to the nearest kilobyte by adding half a K before dividing. For example, 150000
		// becomes 150512 / 1024 = 146, giving "146K".
		return String.valueOf((size + K_SIZE/2)/K_SIZE) + "K";
	}
	
	@Override
	protected void onBindView(View view) 
	{
		super.onBindView(view);
		final Context ctx = view.getContext();
		SeekBar bar = (SeekBar)view.findViewById(R.id.seekbar);
		mProgress = PreferencesActivity.getPrefAsInteger(ctx, "min_music_filter_size");
		// This replaces any max set through setMax in onCreateView, so the bar always spans 0 to
		// MAX_SIZE bytes.
		bar.setMax(MAX_SIZE);
		if (mProgress > MAX_SIZE){
			mProgress = MAX_SIZE;
		}
		bar.setProgress(mProgress);
		mMusicSizeText.setText(getMusicSize(mProgress)); // display size
	}

	@Override
	protected View onCreateView(ViewGroup parent) 
	{
		View view = super.onCreateView(parent);

		TextView textView = (TextView) view.findViewById(R.id.left);
		TextView rightTextView = (TextView) view.findViewById(R.id.right);
		SeekBar bar = (SeekBar)view.findViewById(R.id.seekbar);
		mMusicSizeText = (TextView) view.findViewById(R.id.size);

		if(textView != null) 
		{
			textView.setText(mLeftText);
		}

		if(rightTextView != null) 
		{
			rightTextView.setText(mRightText);
		}	

		if(bar != null) 
		{
			bar.setMax(mMax);
			bar.setOnSeekBarChangeListener(this);
		}

		return view;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) 
	{
		Context ctx = getContext();
		// Saves the last value recorded by onProgressChanged, so the preference is written once
		// per drag rather than on every move.
		PreferencesActivity.setPrefAsInteger(ctx, "min_music_filter_size", mProgress);
		callChangeListener(mProgress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	public void setMax(int max)
	{
		mMax = max;
	}

	public void setProgress(int progress)
	{
		mProgress = progress;
	}

	public void setText(String left, String right)
	{
		mLeftText = left;
		mRightText = right;
	}		

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		mProgress = progress;
		// Only user drags refresh the label here. The programmatic setProgress in onBindView
		// updates the label itself on the next line.
		if (fromUser){
			mMusicSizeText.setText(getMusicSize(mProgress));
		}
	}
}
