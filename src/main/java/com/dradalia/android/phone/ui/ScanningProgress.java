/*
 * Shows a cancelable "scanning" progress dialog and polls, through a main-thread Handler, until
 * the external audio albums content can be queried, then reports the outcome to the callback.
 * show() creates the dialog and schedules the first check one second later. Each check cancels the
 * dialog if external storage is not mounted, dismisses it once a query returns a cursor, or checks
 * again three seconds later. Cancel and dismiss both drop pending checks. The dismiss listener,
 * which also runs after a cancel, passes the request code and whether the wait ended without a
 * cancel.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;

public class ScanningProgress {

    private ProgressDialog mProgressDialog;

    private static final int CHECK = 0;

    private final Activity mActivity;

    private final MusicUtils.OnDialogCallback mListener;

    private final int mRequestCode;

    /**
     * Set only by the cancel listener and read in the dismiss listener, so the callback gets false
     * after a cancel and true after a plain dismiss.
     */
    private boolean mIsCanceled = false;

    public ScanningProgress(Activity activity, MusicUtils.OnDialogCallback cb, int requestCode) {
        mActivity = activity;
        mListener = cb;
        mRequestCode = requestCode;
    }

    public void show() {

        mProgressDialog = android.app.ProgressDialog.show(mActivity, null,
                mActivity.getString(R.string.scanning));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Drops any queued check so it cannot touch the dialog after the user backs out.
                mHandler.removeMessages(CHECK);
                mIsCanceled = true;
            }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                mHandler.removeMessages(CHECK);
                if (mListener != null) {
                    mListener.onDialogResult(mRequestCode, !mIsCanceled, null);
                }
            }
        });

        // Clearing first keeps repeated show() calls from stacking several polling loops on the
        // one handler.
        mHandler.removeMessages(CHECK);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(CHECK), 1000);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Once the activity is finishing the check does nothing and sends nothing, which also
            // ends the polling.
            if (!mActivity.isFinishing()) {
                switch (msg.what) {

                    case CHECK:
                        String status = Environment.getExternalStorageState();
                        if (!status.equals(Environment.MEDIA_MOUNTED)) {
                            // Going through cancel() rather than dismiss() makes the callback
                            // report false.
                            mProgressDialog.cancel();
                        } else {
                            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                            // A non-null cursor is taken as the media store being ready; its rows
                            // are never read, only closed.
                            Cursor cursor = MusicUtils.query(mActivity, uri, null, null, null, null);
                            if (cursor != null) {
                                cursor.close();
                                mProgressDialog.dismiss();
                            } else {
                                // A null result keeps polling every three seconds until a cursor
                                // comes back, the dialog is canceled or the activity finishes.
                                sendMessageDelayed(obtainMessage(CHECK), 3000);
                            }
                        }
                        break;
                }
            }
        }
    };
}
