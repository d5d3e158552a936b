/*
 * Ties the lifecycle of an activity to a SongScanner. onCreate registers up to two receivers,
 * chosen by the scanner's two flags, and onDestroy unregisters them under the same flags, so those
 * flags must answer the same way at both calls. Media-scanner and unmount broadcasts go to the
 * scanner and then trigger scan. A recovery broadcast refreshes the list at once or, if the
 * scanner reports paused, sets a flag that the next onResume uses once.
 */
package com.dradalia.android.phone.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dradalia.android.phone.MusicUtils;

public class SongScanListener {

    private SongScanner mScanner;
    private boolean mRecoveryCompleteUpdate = false;
    private MusicUtils.OnDialogCallback mOnDialogCallback;
    private Activity mActivity;


    public SongScanListener(Activity activity, SongScanner scanner,
                            MusicUtils.OnDialogCallback onDialogCallback) {
        mActivity = activity;
        mOnDialogCallback = onDialogCallback;
        mScanner = scanner;

    }

    /**
     * Shows or hides the database error through MusicUtils and returns the argument unchanged, so
     * a caller can use the call as its own condition.
     */
    public boolean enableDatabaseError(boolean show, boolean removedOnly) {
        if (show) {
            MusicUtils.displayDatabaseError(mActivity, mOnDialogCallback);
            mActivity.closeContextMenu();
        } else {
            MusicUtils.hideDatabaseError(mActivity, removedOnly);
        }
        return show;
    }

    private BroadcastReceiver mScanListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            mScanner.onScanReceive(context, intent);
            mScanner.scan();
        }
    };

    public void onCreate() {
        if (mScanner.isRecoveryCompleteReceiver()) {
            IntentFilter serviceIntentFilter = new IntentFilter();
            serviceIntentFilter.addAction("com.dradalia.android.phone.RECOVERY_COMPLETE");
            mActivity.registerReceiver(mRecoveryCompleteReceiver, serviceIntentFilter);
        }

        if(mScanner.isEnableScanReceiver()) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // These media broadcasts carry file: data, and a filter that lists only actions does
            // not match intents that have data, so without this scheme none of them would arrive.
            filter.addDataScheme("file");
            mActivity.registerReceiver(mScanListener, filter);
        }
    }

    public void onResume() {
        // Uses the pending recovery at most once; any other resume takes the ordinary refresh.
        if (mRecoveryCompleteUpdate) {
            mScanner.refreshAfterRecovery();
            mRecoveryCompleteUpdate = false;
        } else
            mScanner.refreshBeforeRecovery();
    }

    public void onDestroy() {
        if (mScanner.isRecoveryCompleteReceiver()) {
            mActivity.unregisterReceiver(mRecoveryCompleteReceiver);
        }

        if (mScanner.isEnableScanReceiver()) {
            MusicUtils.unregisterReceiverSafe(mActivity, mScanListener);
        }
    }

    public void onPause() {
        //do nothing
    }

    final private BroadcastReceiver mRecoveryCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradalia.android.phone.RECOVERY_COMPLETE".equals(action)) {
                // While paused, the refresh waits for onResume, so it does not run in the
                // background.
                if (mScanner.isPaused())
                    mRecoveryCompleteUpdate = true;
                else {
                    mScanner.refreshAfterRecovery();
                    mRecoveryCompleteUpdate = false;
                }
            }
        }
    };


    /**
     * Callbacks used by the SongScanListener
     */
    public interface SongScanner {
        /**
         * This flag and the next are read both when receivers are registered and when they are
         * removed.
         */
        boolean isEnableScanReceiver();
        boolean isRecoveryCompleteReceiver();
        boolean isPaused();
        void scan();
        void onScanReceive(Context context, Intent intent);
        void refreshAfterRecovery();

        void refreshBeforeRecovery();
    }
}
