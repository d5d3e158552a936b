/*
 * Shows a confirmation dialog for deleting tracks, a track by path or a playlist, with every
 * target read from a Bundle in the constructor. show() builds and displays the dialog, and
 * confirming runs each deletion whose input is present before reporting to the optional callback.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;

public class DeleteItems {
    private final Activity mActivity;
    private final MusicUtils.OnDialogCallback mCallback;
    private final String mDescript;
    private final int mRequestCode;
    private final long[] mItemList;
    private final String mPath;
    private final String mOnlineId;
    private final int mPlaylistId;

    private DialogInterface.OnClickListener mButtonClicked;
    
    public DeleteItems(Activity activity, Bundle bundle, MusicUtils.OnDialogCallback cb, int requestCode){
        // The listener is built before the final fields are assigned, but it reads them only when
        // a button is pressed, by which time the constructor has finished.
        mButtonClicked = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean result = false;
                    // Each target is checked separately, so a bundle carrying items, a path and a
                    // playlist id deletes all three, in this order.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        result = true;
                        if (mItemList != null) {
                            MusicUtils.deleteTracks(mActivity, mItemList);
                        }
                        if (mPath != null) {
                            MusicUtils.deleteTrackByName(mActivity, mPath, mOnlineId);
                        }
                        // Bundle.getInt returns 0 when the key is absent, so 0 means there is no
                        // playlist to delete.
                        if (mPlaylistId != 0) {
                            MusicUtils.deletePlaylist(mActivity, mPlaylistId);
                        }
                    }
                    if (mCallback != null) {
                        mCallback.onDialogResult(mRequestCode, result, new Intent());
                    }
                }
            };
        
        mActivity = activity;
        mCallback = cb;
        mRequestCode = requestCode;
        // Bundle.getString and getLongArray return null for a missing key, which makes the click
        // handler skip that deletion.
        mDescript = bundle.getString("description");
        mItemList = bundle.getLongArray("items");
        mPath = bundle.getString("path");
        mOnlineId = bundle.getString("online_id");
        mPlaylistId = bundle.getInt("playlist_id");
        
    }
    
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
            .setCancelable(true)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.delete_item)
            .setPositiveButton(R.string.confirm, mButtonClicked)
            .setNegativeButton(R.string.cancel, null);
        builder.setMessage(mDescript);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
