/*
 * Keeps the favorites playlist's members in two static in-memory sets, local track ids and online
 * track ids, loaded lazily from the player content provider. The lookup and update methods call
 * initialize first, which reads the playlist only while sFavoritePlaylistId is null.
 * readFavoritePlaylist creates or finds the playlist, then sorts each member into a set by
 * PlayerProvider.isOnlineAudio on its audio_id. add and remove update the in-memory sets, and
 * recreate reloads them when the provider's row count differs. reset clears everything so the next
 * call reloads.
 */
package com.dradalia.android.phone.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.provider.PlayerProviderUtils;
import com.dradalia.android.phone.provider.PlayerStore;

import java.util.HashSet;

public class FavoritePlaylist {

    public static final String PLAYLIST_NAME = "$$miui";

    /**
     * Null means not loaded yet, and initialize uses it as the load flag; it stays null if
     * creating the playlist fails, so the next call retries.
     */
    private static String sFavoritePlaylistId = null;

    // 本地收藏歌曲
    private static HashSet<Long> sFavoriteLocalTracks = null;

    // 在线收藏歌曲
    private static HashSet<String> sFavoriteOnlineTracks = null;

    public static void add(Context context, long id) {
        long[] trackIds = { id };
        add(context, trackIds);
    }

    public static void add(Context context, String id) {
        String[] trackIds = { id };
        add(context, trackIds);
    }

    /**
     * Online ids are added as given, without any online check.
     */
    public static void add(Context context, String[] ids) {
        initialize(context);
        if (sFavoritePlaylistId == null || sFavoriteLocalTracks == null || sFavoriteOnlineTracks == null) return;
        for (int i = 0, count = ids.length; i < count; i++) {
            sFavoriteOnlineTracks.add(ids[i]);
        }
    }

    /**
     * Only ids that are not online audio go into the local set; an online id is skipped and makes
     * the result false, e.g. a local 5 plus one online id adds 5 and returns false.
     */
    public static boolean add(Context context, long[] ids) {
        initialize(context);
        if (sFavoritePlaylistId == null || sFavoriteLocalTracks == null || sFavoriteOnlineTracks == null) return true;
        boolean res = true;
        for (int i = 0, count = ids.length; i < count; ++i) {
            if (!PlayerProvider.isOnlineAudio(ids[i]))
                sFavoriteLocalTracks.add(ids[i]);
            else
                res = false;
        }
        return res;
    }

    /**
     * Local ids are checked in the local set. For online audio the given onlineId is used, or,
     * when it is empty, the id of the track MediaPlaybackService currently holds.
     */
    public static boolean contains(Context context, long id, String onlineId) {
        initialize(context);
        boolean res = false;
        if (!PlayerProvider.isOnlineAudio(id))
            res = localContains(context, id);
        else if (!TextUtils.isEmpty(onlineId))
            res = onlineContains(context, onlineId);
        else if(MediaPlaybackService.curTrack != null)
            res = onlineContains(context, MediaPlaybackService.curTrack.getId());
        else res =  onlineContains(context, "");
        return res;
    }

    public static HashSet<String> getFavoriteOnlineTracks(Context context) {
        initialize(context);
        return sFavoriteOnlineTracks;
    }

    /**
     * Builds a selection that excludes the favorites playlist by name: filter("a = 1", false)
     * gives "a = 1  AND  name != '" followed by PLAYLIST_NAME and a closing quote, while isFirst
     * true inserts no AND.
     */
    public static String filter(String selection, boolean isFirst) {
        return String.format("%s %s %s != '%s'", selection, isFirst ? "" : " AND ",
                "name", FavoritePlaylist.PLAYLIST_NAME);
    }

    public static int getFavoriteCount(Context context) {
        initialize(context);
        return sFavoriteLocalTracks == null || sFavoriteOnlineTracks == null ? 0 :
            sFavoriteLocalTracks.size() + sFavoriteOnlineTracks.size();
    }

    public static int getOnlineFavoriteCount(Context context) {
        initialize(context);
        return sFavoriteOnlineTracks == null ? 0 : sFavoriteOnlineTracks.size();
    }

    public static String getFavoritePlaylistId(Context context) {
        initialize(context);
        return sFavoritePlaylistId;
    }

    private static void initialize(Context context) {
        if (sFavoritePlaylistId == null) {
            readFavoritePlaylist(context);
        }
    }

    /**
     * Does not call initialize, so it returns false until the playlist has been loaded; the boxed
     * Long is unboxed, so the comparison is numeric.
     */
    public static boolean isFavoritePlaylistId(long id) {
        return sFavoritePlaylistId != null && Long.valueOf(sFavoritePlaylistId) == id;
    }

    public static boolean isFavoritePlaylistId(String id) {
        return sFavoritePlaylistId != null && sFavoritePlaylistId.equals(id);
    }

    public static boolean localContains(Context context, long id) {
        initialize(context);
        return sFavoriteLocalTracks == null ? false : sFavoriteLocalTracks.contains(id);
    }

    public static boolean onlineContains(Context context, String id) {
        initialize(context);
        return sFavoriteOnlineTracks == null ? false : sFavoriteOnlineTracks.contains(id);
    }

    /**
     * A maximum audio_id below MAX_LOCAL - 1, or no rows, gives MAX_LOCAL + 1; otherwise the
     * result is the maximum plus one, e.g. MAX_LOCAL + 9 gives MAX_LOCAL + 10.
     */
    public static int queryNextOnlineMemberId(Context context) {
        String[] colums = new String[] { "max(audio_id)" };
        Cursor csr = context.getContentResolver().query(PlayerStore.MiuiPlaylistsAudioMap.EXTERNAL_URI, colums,
                null, null, null);
        int id = 0, MAX_LOCAL = 0x20000000;
        if (csr != null) {
            if (csr.getCount() > 0) {
                csr.moveToFirst();
                id = csr.getInt(0);
            }
            csr.close();
        }
        if (id < MAX_LOCAL - 1) id = MAX_LOCAL;
        return id + 1;
    }

    /**
     * Returns the current maximum play_order plus one, or 0 when the query returns no cursor or no
     * rows.
     */
    public static int getNextPlayorder(Context context) {
        initialize(context);
        String[] cols = new String[] { "max(play_order)" };
        Uri csrUri = PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.valueOf(sFavoritePlaylistId));
        Cursor csr = context.getContentResolver().query(csrUri, cols, null, null, null);
        int index = 0;
        if (csr != null) {
            if (csr.getCount() > 0) {
                csr.moveToFirst();
                index = csr.getInt(0);
                index++;
            }
        }
        if (csr != null) csr.close();
        return index;
    }

    /**
     * If the playlist cannot be created, the method returns before touching any state. Otherwise
     * both sets are replaced, so a reload drops stale entries; online members are keyed by their
     * online_id string and local ones by audio_id.
     */
    public static void readFavoritePlaylist(Context context) {
        Uri result = MusicUtils.createPlaylist(context, PLAYLIST_NAME, false);
        if (result == null) return;
        long id = MusicUtils.idForplaylist(context, PLAYLIST_NAME, 3);
        sFavoritePlaylistId = String.valueOf(id);
        sFavoriteLocalTracks = new HashSet<>();
        sFavoriteOnlineTracks = new HashSet<>();
        final String[] cols =  {
                "audio_id",
                "online_id"
            };
        final Uri uri = PlayerStore.MiuiPlaylists.Members.getMembersUri(id);
        Cursor csr = context.getContentResolver().query(uri, cols,
                "playlist_id = " + sFavoritePlaylistId, null, null);
        if (csr != null) {
            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    final long audioId = csr.getLong(0);
                    if (PlayerProvider.isOnlineAudio(audioId))
                        sFavoriteOnlineTracks.add(csr.getString(1));
                    else
                        sFavoriteLocalTracks.add(audioId);
                    csr.moveToNext();
                }
            }
            csr.close();
        }
    }

    public static void recreate(Context context) {
        // The playlist id is looked up directly rather than through the cached id, and
        // getFavoriteCount may itself load the sets first.
        Uri csrUri = PlayerStore.MiuiPlaylists.Members.getMembersUri(MusicUtils.idForplaylist(context, PLAYLIST_NAME, 3));
        int realCount = PlayerProviderUtils.getRecordCount(context, csrUri);
        int favoriteCount = getFavoriteCount(context);
        // The playlist is reloaded when the provider's row count differs from the cached count.
        if (realCount != favoriteCount) readFavoritePlaylist(context);
    }

    /**
     * An online audio id is mapped to its online id string through the provider for this playlist,
     * since the online set holds strings, not audio ids.
     */
    public static void remove(Context context, long id) {
        initialize(context);
        if (sFavoriteLocalTracks == null || sFavoriteOnlineTracks == null) return;
        if (!PlayerProvider.isOnlineAudio(id))
            sFavoriteLocalTracks.remove(id);
        else {
            String onlineId = PlayerProviderUtils.getProviderId(context, id
                    , Long.valueOf(sFavoritePlaylistId));
            sFavoriteOnlineTracks.remove(onlineId);
        }
    }

    public static void remove(Context context, String id) {
        initialize(context);
        if (sFavoriteLocalTracks == null || sFavoriteOnlineTracks == null) return;
        sFavoriteOnlineTracks.remove(id);
    }

    /**
     * Clears only the sets and keeps the id, so initialize will not reload them; reset also nulls
     * the id, which forces a reload on the next call.
     */
    public static void removeAll() {
        if (sFavoriteLocalTracks != null) sFavoriteLocalTracks.clear();
        if (sFavoriteOnlineTracks != null) sFavoriteOnlineTracks.clear();
    }

    public static void reset() {
        removeAll();
        sFavoritePlaylistId = null;
    }

}
