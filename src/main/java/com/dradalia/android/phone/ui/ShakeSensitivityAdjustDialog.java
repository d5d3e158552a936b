/*
 * Preference dialog whose seek bar, scaled 0 to 100, maps onto a shake sensitivity from 5 to 20
 * stored as the integer preference "shake_degree". Binding converts the stored value to a bar
 * position, each bar move converts the position back into mProgress, and the positive button
 * writes mProgress.
 */
package com.dradalia.android.phone.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.dradalia.android.phone.R;

public class ShakeSensitivityAdjustDialog extends DialogPreference {

    private int MAX_SENSITIVITY = 20;

    private int MIN_SENSITIVITY = 5;

    private int mProgress;

    private Context mContext;

    public ShakeSensitivityAdjustDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.shake_sensitivity_seek);
        setDialogTitle(R.string.shake_sensitivity_helper);
        mProgress = 0;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Kept for onClick, which writes the preference after the view is bound.
        mContext = v.getContext();
        SeekBar seek = (SeekBar)v.findViewById(R.id.seekbar);
        seek.setOnSeekBarChangeListener(mSeekBarChangeListener);
        seek.setMax(100);
        Integer preferenceSensitivity = PreferencesActivity.getPrefAsInteger(mContext,
                "shake_degree");
        // Stored value to bar position with integer division: a stored 11 gives (11 - 5) * 100 /
        // 15 = 40.
        mProgress = ((preferenceSensitivity - MIN_SENSITIVITY) * 100)
                / (MAX_SENSITIVITY - MIN_SENSITIVITY);
        seek.setProgress(mProgress);
        // Until the bar moves, OK keeps the stored sensitivity.
        mProgress = preferenceSensitivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button saves; any other button leaves the stored value as it was.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PreferencesActivity.setPrefAsInteger(mContext, "shake_degree",
                    mProgress);
        }
        super.onClick(dialog, which);
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int p = progress;
            if (p < 1) {
                p = 1;
            }
            // Bar position back to sensitivity: 40 gives 5 + 15 * 40 / 100 = 11 and 100 gives 20.
            // Position 0 is raised to 1, which still yields 5 because 15 / 100 truncates to 0.
            mProgress = MIN_SENSITIVITY + (((MAX_SENSITIVITY - MIN_SENSITIVITY) * p) / 100);
        }
    };
}
