/*
 * Shows a dialog that names and creates a playlist, with a default name already filled in. The
 * default takes the playlist count plus one: with 3 playlists, the template is formatted with 4.
 * On confirm, an empty or blank name shows a toast and creates nothing. Otherwise
 * MusicUtils.createPlaylist runs, and the callback, if one was given, gets the request code,
 * whether a URI came back, and an intent carrying that URI as its data.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;

/**
 * The dialog that names and creates a playlist; on success the caller gets the playlist's uri as
 * the result's data.
 */
public class CreatePlaylist {
    private final Activity mActivity;
    private final MusicUtils.OnDialogCallback mCallback;
    private final int mRequestCode;

    public CreatePlaylist(Activity activity, MusicUtils.OnDialogCallback callback, int requestCode) {
        mActivity = activity;
        mCallback = callback;
        mRequestCode = requestCode;
    }

    public AlertDialog show() {
        View view = mActivity.getLayoutInflater().inflate(R.layout.media_player_create_playlist, null);
        final EditText name = (EditText) view.findViewById(R.id.input_name);
        name.setText(String.format(mActivity.getString(R.string.new_playlist_name_template),
                MusicUtils.getPlaylistCount(mActivity) + 1));
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.create_playlist_create_text_prompt)
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Leading and trailing spaces are dropped, so a name of only spaces counts
                        // as empty.
                        String text = name.getText().toString().trim();
                        if (text.length() == 0) {
                            Toast.makeText(mActivity, R.string.playlist_name_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Uri uri = MusicUtils.createPlaylist(mActivity, text, false);
                        if (mCallback != null) {
                            // Success is judged only by a non-null URI; on failure the intent's
                            // data is null.
                            mCallback.onDialogResult(mRequestCode, uri != null, new Intent().setData(uri));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
