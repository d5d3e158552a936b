/*
 * Offers a sleep timer through one entry point, showSelectTimeDialog, which either stops a running
 * timer or asks for a length in minutes and starts one. The chosen minutes live in the mProgress
 * field, which the seek bar listener writes and the OK handler reads. OK stores the minutes under
 * "sleep_mode_time" and sets a repeating alarm that broadcasts Actions.ACTION_MUSIC_QUIT. Stopping
 * goes through setSelectTime(…, 0) and deleteTimer, which can cancel that alarm because it builds
 * a PendingIntent with the same action and request code 0.
 */
package com.dradalia.android.phone.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalia.android.phone.R;

/**
 * Toggles a sleep timer that broadcasts "com.dradalia.android.phone.quit". A stored time above
 * zero means the timer is running.
 */
public class SleepModeManager {
    private static final int DEFAULT_INTERVAL = 60000; // one minute
    private static final int DEFAULT_TIME = 30;       // default 30 minutes
    private int mProgress;
    /**
     * Keeps the chosen minutes in the outer mProgress and moves the label above the thumb as the
     * bar changes.
     */
    private class OnSeekBarSleepModeListener implements SeekBar.OnSeekBarChangeListener {
        private TextView mPopupTextView;
        private SeekBar mSeekBar;

        public OnSeekBarSleepModeListener(SeekBar seekbar, TextView view) {
            this.mPopupTextView = view;
            this.mSeekBar = seekbar;
        }

        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
            refreshPopUpTime();
        }

        public void onStartTrackingTouch(SeekBar seekbar) {
            refreshPopUpTime();
        }

        public void onStopTrackingTouch(SeekBar seekbar) {}

        public void refreshPopUpTime() {
            mProgress = mSeekBar.getProgress();
            // A bar at 0 is read as 1, so the shortest timer is one minute; the seek bar itself
            // still shows 0.
            if(mProgress == 0) {
                mProgress = 1;
            }

            // One minute uses its own string; any other value goes through the general format with
            // the number of minutes.
            if(mProgress == 1) {
                mPopupTextView.setText(String.format(
                        mSeekBar.getContext().getString(R.string.popup_time_one_minute), mProgress));
            } else {
                mPopupTextView.setText(String.format(
                        mSeekBar.getContext().getString(R.string.popup_time), mProgress));
            }
            FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams)mPopupTextView
                    .getLayoutParams();
            // The first product is integer arithmetic before the float offset is taken off; for
            // example, progress 30 on a 600 px bar with max 120 gives 30*600/120 = 150, minus
            // 30*50/90 ≈ 16.7, and the cast leaves 133.
            layoutparams.leftMargin = (int)(mProgress * mSeekBar.getWidth() / mSeekBar.getMax()
                    - (float)(mProgress * 50) / 90F);
            mPopupTextView.setLayoutParams(layoutparams);
        }
    }
    public static void deleteTimer(Context context, String action) {
        Intent intent = new Intent(action);
        // AlarmManager.cancel matches pending intents by their intent, so only an alarm set with
        // this same action is removed; the request code 0 matches the one used when the alarm is
        // set.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmmanager.cancel(pendingintent);
    }

    public static void setSelectTime(Context context, int time) {
        // commit writes synchronously, so the next read of the same key already sees the new
        // value.
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("sleep_mode_time", time);
        editor.commit();
    }

    public void showSelectTimeDialog(final Activity activity) {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as 0, the same as a timer that is not running.
        mProgress = sharedpreferences.getInt("sleep_mode_time", 0);
        if (mProgress > 0) {
            // A second call while the timer runs acts as a switch: it clears the stored time,
            // cancels the alarm, and shows no dialog.
            setSelectTime(activity, 0);
            deleteTimer(activity, Actions.ACTION_MUSIC_QUIT);
            Toast.makeText(activity, R.string.cancel_sleep_mode, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sets the starting value before the bar exists, so pressing OK without moving the bar
        // uses 30 minutes.
        mProgress = DEFAULT_TIME;
        View view = LayoutInflater.from(activity).inflate(R.layout
                .sleep_mode_select_quit_time, null, false);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        TextView textView = (TextView) view.findViewById(R.id.pop_up_time);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarSleepModeListener(seekBar, textView));
        // The dialog opens at the time that OK sets, its label placed once the bar has its width.
        seekBar.post(new Runnable() {
            public void run() {
                seekBar.setProgress(mProgress);
            }
        });
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                setSelectTime(activity,mProgress);
                Intent intent = new Intent(Actions.ACTION_MUSIC_QUIT);
                PendingIntent pendingintent = PendingIntent.getBroadcast(activity, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmmanager = (AlarmManager)activity.getSystemService(
                        Context.ALARM_SERVICE);
                // ELAPSED_REALTIME counts from boot and does not wake the device, and an inexact
                // alarm may be delivered late; with 30 minutes, the first broadcast is due
                // 30*60*1000 = 1,800,000 ms from now and then repeats about every 60,000 ms.
                alarmmanager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + mProgress * 60 * 1000,
                        DEFAULT_INTERVAL, pendingintent);

                Toast.makeText(activity, String.format(
                                activity.getString(R.string.quit_warining), mProgress),
                        Toast.LENGTH_SHORT).show();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setSelectTime(activity, 0);
                deleteTimer(activity, Actions.ACTION_MUSIC_QUIT);
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setSelectTime(activity, 0);
                deleteTimer(activity, Actions.ACTION_MUSIC_QUIT);
            }
        };
        AlertDialog.Builder mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.select_quit_time)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .setCancelable(true)
                .setOnCancelListener(onCancelListener)
                .setView(view);
        mDialog.create().show();
    }
}
