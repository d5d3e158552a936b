/*
 * Rebuilds saved playlists after the minimum-size music filter preference or the folder selection
 * changes. The constructor records the filter size in a static field. doRecovery compares the
 * current preference against it and against the static folder-change flag, and only on a
 * difference does it re-sync folders in the background and rebuild each matching playlist from the
 * songs MediaStore still returns. Afterwards it reloads favorites, calls the RecoveryRefresh
 * callback, stops playback, clears the flag and broadcasts completion. needRecovery applies the
 * same test without doing any work.
 */
package com.dradalia.android.phone.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.provider.PlayerProviderUtils;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.android.phone.ui.PreferencesActivity;

public class PlaylistRecovery {
    /**
     * This is static, so a change flagged through setFolderChange is seen by every instance until
     * a recovery's onPostExecute resets it.
     */
    private static boolean mIsFolderChange = false;
    /**
     * This is also static: every constructor overwrites it with the current preference, and
     * doRecovery compares against the latest value stored.
     */
    private static int mFilterSize;
    private Activity mActivity;
    private RecoveryRefresh mRecoveryRefresh;

    public PlaylistRecovery(Activity activity, RecoveryRefresh recoveryRefresh) {
        mActivity = activity;
        mFilterSize = PreferencesActivity.getPrefAsInteger(mActivity, "min_music_filter_size");
        mRecoveryRefresh = recoveryRefresh;
    }

    public static void setFolderChange(boolean isFolderChange) {
        mIsFolderChange = isFolderChange;
    }

    public void doRecovery() {
        int filterSize = PreferencesActivity.getPrefAsInteger(mActivity, "min_music_filter_size");
        // Returns with no dialog or broadcast when nothing changed; e.g. a stored 100 with a
        // preference of 100 and no folder change skips.
        if (filterSize == mFilterSize && !mIsFolderChange)
            return;
        // The new size is stored before the task starts, so another call made while it runs sees
        // no size difference.
        mFilterSize = filterSize;
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog mProgressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                FolderProvider folderProvider = FolderProvider.instance(mActivity.getApplicationContext());
                // The folder filter is enabled and the directory and folder lists are synced
                // before the playlist loop, all on the background thread.
                folderProvider.setFolderFilter(true);
                folderProvider.syncRefreshDir();
                folderProvider.syncFolderList();

                /*********************** 恢复列表 **********************/
                Cursor cursor = MusicUtils.query(mActivity, PlayerStore.MiuiPlaylists.EXTERNAL_URI,
                        new String[] {
                            "_id"
                        }, "name != ''  AND list_type IN (2,3,0)", null, "name");

                // Only playlists with a non-empty name and list_type 2, 3 or 0 are selected,
                // sorted by name, and they are rebuilt one at a time.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int playlistId = cursor.getInt(0);
                        recoveryPlaylist(mActivity, playlistId);
                    }
                    cursor.close();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The dialog is null here when the activity was finishing at onPreExecute.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // The favorites are reloaded before refresh, which counts them; the folder flag
                // is cleared last, after stopping playback.
                FavoritePlaylist.readFavoritePlaylist(mActivity);
                if (mRecoveryRefresh != null)
                    mRecoveryRefresh.refresh();
                MusicUtils.stopPlayBeforeRecovery(mActivity);
                mIsFolderChange = false;
                // Sent after every other step, so listeners hear of completion only once
                // favorites, refresh and the playback stop are done.
                mActivity.sendBroadcast(new Intent("com.dradalia.android.phone.RECOVERY_COMPLETE"));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // No dialog is shown for a finishing activity. The dialog is made non-cancelable,
                // so it stays up until onPostExecute dismisses it.
                if (!mActivity.isFinishing()) {
                    mProgressDialog = ProgressDialog.show(mActivity,
                            mActivity.getString(R.string.muisic_filter),
                            mActivity.getString(R.string.sync_now));
                    mProgressDialog.setCancelable(false);
                }
            }
        }.execute();
    }

    /**
     * Uses the same test as doRecovery, but does not update mFilterSize or start any work.
     */
    public boolean needRecovery() {
        int filterSize = PreferencesActivity.getPrefAsInteger(mActivity, "min_music_filter_size");
        return filterSize != mFilterSize || mIsFolderChange;
    }

    /**
     * Called on the UI thread from onPostExecute, after favorites are reloaded.
     */
    public interface RecoveryRefresh {
        void refresh();
    }

    /**
     * The song ids are read before the playlist is cleared. Only ids that MediaStore still returns
     * under the blacklist filter are added back, in title-key order. E.g. ids {5, 9, 12}, where 9
     * is no longer returned, comes back as 5 and 12 sorted by title.
     */
    public void recoveryPlaylist(Activity activity, int playlistId) {
        long result[] = MusicUtils.getLocalSongListForPlaylist(activity, playlistId);
        MusicUtils.clearPlaylistLocalLib(activity, playlistId);
        final String[] cols = new String[] {
            "_id"
        };

        String whereclause = "_id IN " + PlayerProviderUtils.concatIdsAsSet(result);

        whereclause = MusicUtils.wrapWithBlacklist(activity, whereclause);
        Cursor localList = MusicUtils.query(activity,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                whereclause, null, MediaStore.Audio.Media.TITLE_KEY);

        if (localList != null) {
            if (localList.moveToFirst()) {
                // The array is sized from getCount, so every returned row fits.
                long[] recoveryResult = new long[localList.getCount()];
                int i = 0;
                do {
                    recoveryResult[i++] = localList.getLong(0);
                } while (localList.moveToNext());
                MusicUtils.addToPlaylist(activity, recoveryResult, playlistId, false);
            }
            // If no row comes back, the playlist is left cleared.
            localList.close();
        }

    }
}
