package com.dradalia.android.phone.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dradalia.android.phone.MusicUtils;

import java.util.Set;

/**
 * Helpers over PlayerProvider's tables.
 */
public class PlayerProviderUtils {

    /** "(1,2,3)", for an "_id in" selection. */
    public static String concatIdsAsSet(Set<Long> ids) {
        StringBuilder b = new StringBuilder("(");
        for (Long id : ids) {
            if (b.length() > 1) b.append(',');
            b.append(id);
        }
        return b.append(')').toString();
    }

    public static String concatIdsAsSet(long[] ids) {
        StringBuilder b = new StringBuilder("(");
        for (long id : ids) {
            if (b.length() > 1) b.append(',');
            b.append(id);
        }
        return b.append(')').toString();
    }

    /**
     * The media id of a local copy of an online track, found by title and artist, above minId;
     * -1 when there is none.
     */
    public static long getDownloadedAudioId(Context context, String title, String artist, int minId) {
        long id = -1;
        Cursor c = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID }, "title=? AND artist=? AND _id>?",
                new String[] { String.valueOf(title), String.valueOf(artist), String.valueOf(minId) }, null);
        if (c != null) {
            if (c.moveToFirst()) id = c.getLong(0);
            c.close();
        }
        return id;
    }

    public static int getRecordCount(Context context, Uri uri) {
        int count = 0;
        Cursor c = MusicUtils.query(context, uri, new String[] { "_id" }, null, null, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /** The online id of the member with this audio id in the playlist, or null. */
    public static String getProviderId(Context context, long audioId, long playlistId) {
        String onlineId = null;
        Cursor c = MusicUtils.query(context, PlayerStore.MiuiPlaylists.Members.getMembersUri(playlistId),
                new String[] { PlayerStore.MiuiPlaylists.Members.ONLINE_ID }, "audio_id=?",
                new String[] { String.valueOf(audioId) }, null);
        if (c != null) {
            if (c.moveToFirst()) onlineId = c.getString(0);
            c.close();
        }
        return onlineId;
    }
}
