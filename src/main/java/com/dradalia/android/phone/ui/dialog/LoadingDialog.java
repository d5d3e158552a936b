package com.dradalia.android.phone.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dradalia.android.phone.api.WSError;

/**
 * Work on the network behind a progress dialog with the loading message: a WSError published on
 * the way is shown, the failed message shows when there is no result, and the result (null too)
 * goes to doStuffWithResult on the main thread.
 */
public abstract class LoadingDialog<Input, Result> extends AsyncTask<Input, WSError, Result> {
    protected Activity mActivity;
    private final int mLoadingMsg;
    private final int mFailedMsg;
    private ProgressDialog mProgressDialog;

    public LoadingDialog(Activity activity, int loadingMsg, int failedMsg) {
        mActivity = activity;
        mLoadingMsg = loadingMsg;
        mFailedMsg = failedMsg;
    }

    @Override
    protected void onPreExecute() {
        // A child of an activity group shows its dialogs through the group's window.
        Activity owner = mActivity.getParent() != null ? mActivity.getParent() : mActivity;
        mProgressDialog = ProgressDialog.show(owner, null, mActivity.getString(mLoadingMsg), true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
    }

    @Override
    public abstract Result doInBackground(Input... params);

    @Override
    protected void onProgressUpdate(WSError... errors) {
        Toast.makeText(mActivity, errors[0].getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (result == null) {
            Toast.makeText(mActivity, mFailedMsg, Toast.LENGTH_SHORT).show();
        }
        doStuffWithResult(result);
    }

    /** The result on the main thread; null when the work failed. */
    protected void doStuffWithResult(Result result) {
    }
}
