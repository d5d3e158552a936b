package com.dradalia.android.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalia.android.phone.common.Network;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.helper.FolderPathProvider;
import com.dradalia.android.phone.helper.MusicMetaManager;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.provider.PlayerProviderUtils;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.android.phone.ui.PreferencesActivity;
import com.dradalia.android.phone.ui.ScanningProgress;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * The screens' shared helpers: the bound playback service, playback calls that swallow the
 * service's errors, queries, and small file helpers.
 */
public class MusicUtils {

    /** Menu item ids shared by the screens that offer playlists. */
    public interface Defs {
        public final static int PLAYLIST_SELECTED = 21;
        public final static int NEW_PLAYLIST = 22;
        public final static int QUEUE = 25;
    }

    /** The result of a dialog that a screen opened with a request code. */
    public interface OnDialogCallback {
        void onDialogResult(int requestCode, boolean success, Intent data);
    }

    public static IMediaPlaybackService sService = null;
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Starts and binds the playback service. sService is set before the caller's
     * onServiceConnected runs, so the caller may read it there.
     */
    public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
        Activity realActivity = context.getParent();
        if (realActivity == null) {
            realActivity = context;
        }
        ContextWrapper cw = new ContextWrapper(realActivity);
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent().setClass(cw, MediaPlaybackService.class), sb, 0)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null) {
            return;
        }
        cw.unbindService(sb);
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    public static boolean isPlaying() {
        try {
            return sService != null && sService.isPlaying();
        } catch (RemoteException ex) {
            return false;
        }
    }

    public static boolean isOneShot() {
        try {
            return sService != null && sService.isOneShot();
        } catch (RemoteException ex) {
            return false;
        }
    }

    /** A track, file or stream is loaded in the service. */
    public static boolean isMusicLoaded() {
        try {
            return sService != null && (sService.getAudioId() >= 0 || sService.getPath() != null);
        } catch (RemoteException ex) {
            return false;
        }
    }

    /** The playing track's id, or -1 when none. */
    public static long getCurrentAudioId() {
        try {
            return sService == null ? -1 : sService.getAudioId();
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /** The column of the audio id: audio_id in playlist cursors, else _id. */
    public static int getAudioIdColumnIndex(Cursor cursor) {
        int index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        return index >= 0 ? index : cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
    }

    /** Plays the cursor's tracks as the queue, from position. */
    public static void playAll(Context context, Cursor cursor, int position) {
        if (cursor == null || cursor.getCount() == 0 || sService == null) {
            return;
        }
        long[] list = new long[cursor.getCount()];
        int column = getAudioIdColumnIndex(cursor);
        cursor.moveToFirst();
        for (int i = 0; i < list.length; i++, cursor.moveToNext()) {
            list[i] = cursor.getLong(column);
        }
        try {
            sService.open(list, position);
        } catch (RemoteException ex) {
        }
    }

    public static void addToCurrentPlaylist(Context context, long[] list) {
        if (sService == null) {
            return;
        }
        try {
            sService.enqueue(list, MediaPlaybackService.LAST);
        } catch (RemoteException ex) {
        }
    }

    /** Stops playback and the service: the quit of the menu. */
    public static void quitMediaPlay(Activity context) {
        stopPlayBeforeRecovery(context);
        context.stopService(new Intent(context, MediaPlaybackService.class));
    }

    /** Stops playback before the playlists are rebuilt, since the queue may no longer hold. */
    public static void stopPlayBeforeRecovery(Activity context) {
        try {
            if (sService != null) {
                sService.stop();
            }
        } catch (RemoteException ex) {
        }
    }

    /** Where a held seek button started and the position it shows now (-1: the real one). */
    public static class ScanInfo {
        public long mStartSeekPos = 0;
        public long mLastSeekEventTime = 0;
        public long mPosOverride = -1;
    }

    /**
     * One repeat of a held "next" button: the seek speeds up the longer it is held and goes on
     * into the next track. repcnt 0 starts, a negative repcnt ends the hold.
     */
    public static void scanForward(int repcnt, long delta, ScanInfo info) {
        if (sService == null) return;
        try {
            if (repcnt == 0) {
                info.mStartSeekPos = sService.position();
                info.mLastSeekEventTime = 0;
            } else {
                delta = delta < 5000 ? delta * 10 : 50000 + (delta - 5000) * 40;
                long newpos = info.mStartSeekPos + delta;
                long duration = sService.duration();
                if (newpos >= duration) {
                    sService.next();
                    info.mStartSeekPos -= duration;
                    newpos -= duration;
                }
                if ((delta - info.mLastSeekEventTime) > 250 || repcnt < 0) {
                    sService.seek(newpos);
                    info.mLastSeekEventTime = delta;
                }
                info.mPosOverride = repcnt >= 0 ? newpos : -1;
            }
        } catch (RemoteException ex) {
        }
    }

    /** As scanForward, backwards into the previous track. */
    public static void scanBackward(int repcnt, long delta, ScanInfo info) {
        if (sService == null) return;
        try {
            if (repcnt == 0) {
                info.mStartSeekPos = sService.position();
                info.mLastSeekEventTime = 0;
            } else {
                delta = delta < 5000 ? delta * 10 : 50000 + (delta - 5000) * 40;
                long newpos = info.mStartSeekPos - delta;
                if (newpos < 0) {
                    sService.prev();
                    long duration = sService.duration();
                    info.mStartSeekPos += duration;
                    newpos += duration;
                }
                if ((delta - info.mLastSeekEventTime) > 250 || repcnt < 0) {
                    sService.seek(newpos);
                    info.mLastSeekEventTime = delta;
                }
                info.mPosOverride = repcnt >= 0 ? newpos : -1;
            }
        } catch (RemoteException ex) {
        }
    }

    private static final Uri PLAYLISTS_URI = PlayerStore.MiuiPlaylists.EXTERNAL_URI;

    /**
     * The playlist of that name, created when it does not exist: a folder playlist (list type 1)
     * when isFolder, else the favourites (3) for its reserved name or a user playlist (0).
     */
    public static Uri createPlaylist(Context context, String name, boolean isFolder) {
        int listType = isFolder ? 1 : FavoritePlaylist.PLAYLIST_NAME.equals(name) ? 3 : 0;
        long id = idForplaylist(context, name, listType);
        if (id >= 0) {
            return ContentUris.withAppendedId(PLAYLISTS_URI, id);
        }
        ContentValues values = new ContentValues();
        values.put(PlayerStore.MiuiPlaylists.NAME, name);
        values.put(PlayerStore.MiuiPlaylists.LIST_TYPE, listType);
        try {
            return context.getContentResolver().insert(PLAYLISTS_URI, values);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** The id of the named playlist of that list type, or -1. */
    public static long idForplaylist(Context context, String name, int listType) {
        long id = -1;
        Cursor c = query(context, PLAYLISTS_URI, new String[] { "_id" }, "name=? AND list_type=?",
                new String[] { name, String.valueOf(listType) }, null);
        if (c != null) {
            if (c.moveToFirst()) id = c.getLong(0);
            c.close();
        }
        return id;
    }

    public static void addToPlaylist(Context context, long audioId, long playlistId) {
        addToPlaylist(context, new long[] { audioId }, playlistId, false);
    }

    /**
     * Appends the tracks that are not in the playlist yet, in order; notify shows how many were
     * added. The favourites' cache follows.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistId, boolean notify) {
        Uri uri = PlayerStore.MiuiPlaylists.Members.getMembersUri(playlistId);
        int order = 0;
        ArrayList<Long> present = new ArrayList<Long>();
        Cursor c = query(context, uri, new String[] { "audio_id", "play_order" }, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                present.add(c.getLong(0));
                order = Math.max(order, c.getInt(1) + 1);
            }
            c.close();
        }
        ArrayList<Long> added = new ArrayList<Long>();
        for (long id : ids) {
            if (present.contains(id) || added.contains(id)) continue;
            ContentValues values = new ContentValues();
            values.put("audio_id", id);
            values.put("play_order", order++);
            Cursor t = query(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                    new String[] { "title", "artist", "album", "duration" }, null, null, null);
            if (t != null) {
                if (t.moveToFirst()) {
                    values.put("title", t.getString(0));
                    values.put("artist", t.getString(1));
                    values.put("album", t.getString(2));
                    values.put("duration", t.getLong(3));
                }
                t.close();
            }
            context.getContentResolver().insert(uri, values);
            added.add(id);
        }
        boolean favorite = FavoritePlaylist.isFavoritePlaylistId(playlistId);
        if (favorite) {
            long[] list = new long[added.size()];
            for (int i = 0; i < list.length; i++) list[i] = added.get(i);
            FavoritePlaylist.add(context, list);
        }
        if (notify) {
            String message = added.isEmpty() ? context.getString(R.string.track_already_added_into_playlist)
                    : context.getResources().getQuantityString(favorite ? R.plurals.NNNtrackstofavoriteplaylist
                            : R.plurals.NNNtrackstoplaylist, added.size(), added.size());
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Removes one member row of a playlist; the favourites' cache follows. */
    public static void removeFromPlaylist(Context context, String playlistId, long memberId, long audioId) {
        if (FavoritePlaylist.isFavoritePlaylistId(playlistId)) {
            FavoritePlaylist.remove(context, audioId);
        }
        context.getContentResolver().delete(ContentUris.withAppendedId(
                PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.parseLong(playlistId)), memberId), null, null);
    }

    public static void removeFromPlaylist(Context context, String playlistId, long memberId, String onlineId) {
        if (FavoritePlaylist.isFavoritePlaylistId(playlistId)) {
            FavoritePlaylist.remove(context, onlineId);
        }
        context.getContentResolver().delete(ContentUris.withAppendedId(
                PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.parseLong(playlistId)), memberId), null, null);
    }

    public static void deletePlaylist(Activity activity, int playlistId) {
        activity.getContentResolver().delete(ContentUris.withAppendedId(PLAYLISTS_URI, playlistId), null, null);
        Toast.makeText(activity, R.string.playlist_deleted_message, Toast.LENGTH_SHORT).show();
    }

    /** The user's playlists: neither folders nor the favourites. */
    public static int getPlaylistCount(Context context) {
        Cursor c = query(context, PLAYLISTS_URI, new String[] { "_id" },
                FavoritePlaylist.filter("list_type=0", false), null, null);
        int count = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return count;
    }

    /** The queue, a new playlist, then each user playlist with its id in the "playlist" extra. */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        sub.clear();
        sub.add(1, Defs.QUEUE, 0, R.string.queue);
        sub.add(1, Defs.NEW_PLAYLIST, 0, R.string.new_playlist);
        Cursor c = query(context, PLAYLISTS_URI, new String[] { "_id", "name" },
                FavoritePlaylist.filter("list_type=0", false), null, "name");
        if (c != null) {
            while (c.moveToNext()) {
                Intent intent = new Intent();
                intent.putExtra("playlist", c.getLong(0));
                sub.add(1, Defs.PLAYLIST_SELECTED, 0, c.getString(1)).setIntent(intent);
            }
            c.close();
        }
    }

    /** The context menu's header: the track, "artist-album" and whether a local copy exists. */
    public static View makeContextMenuTitle(Context context, String title, String artist, String album,
            boolean isLocal) {
        View v = LayoutInflater.from(context).inflate(R.layout.track_context_memu_title, null);
        ((TextView) v.findViewById(R.id.track_name)).setText(title);
        ((TextView) v.findViewById(R.id.descript)).setText(
                com.dradalia.android.phone.helper.MediaInfo.getDescript(context, artist, album));
        ((TextView) v.findViewById(R.id.track_status)).setText(isLocal ? R.string.context_menu_status_local
                : R.string.context_menu_status_online);
        return v;
    }

    /** The local tracks of a playlist, in play order. */
    public static long[] getLocalSongListForPlaylist(Context context, int playlistId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = query(context, PlayerStore.MiuiPlaylists.Members.getMembersUri(playlistId),
                new String[] { "audio_id" }, null, null, "play_order");
        if (c != null) {
            while (c.moveToNext()) {
                if (!PlayerProvider.isOnlineAudio(c.getLong(0))) ids.add(c.getLong(0));
            }
            c.close();
        }
        long[] list = new long[ids.size()];
        for (int i = 0; i < list.length; i++) list[i] = ids.get(i);
        return list;
    }

    /** Removes a playlist's local tracks; its online ones stay. */
    public static void clearPlaylistLocalLib(Context context, int playlistId) {
        context.getContentResolver().delete(PlayerStore.MiuiPlaylists.Members.getMembersUri(playlistId),
                "audio_id <= ? OR audio_id >= ?", new String[] { "536870912", "1000000000" });
    }

    /** The songs that the filters let through, within the extra selection when one is given. */
    public static int getSongCount(Context context, String selection) {
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        if (selection != null) where += " AND (" + selection + ")";
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                wrapWithBlacklist(context, where), null, null);
        int count = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return count;
    }

    public static int getArtistCount(Context context) {
        return idSet(context, "artist_id", null).size();
    }

    public static int getAlbumCount(Context context, String selection) {
        return idSet(context, "album_id", selection).size();
    }

    /** Songs added in the last two weeks. */
    public static int getRecentSongCount(Context context) {
        long since = System.currentTimeMillis() / 1000 - 14 * 24 * 3600;
        return getSongCount(context, MediaStore.Audio.Media.DATE_ADDED + ">" + since);
    }

    /** The distinct values of an id column over the songs that the filters let through. */
    private static ArrayList<Long> idSet(Context context, String column, String selection) {
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        if (selection != null) where += " AND (" + selection + ")";
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { column },
                wrapWithBlacklist(context, where), null, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (!ids.contains(c.getLong(0))) ids.add(c.getLong(0));
            }
            c.close();
        }
        return ids;
    }

    /** "(1,2)": the artists that have songs the filters let through. */
    public static String getValidArtistIdSetAsStr(Context context) {
        return PlayerProviderUtils.concatIdsAsSet(new java.util.HashSet<Long>(idSet(context, "artist_id", null)));
    }

    public static String getValidAlbumIdSetAsStr(Context context) {
        return PlayerProviderUtils.concatIdsAsSet(new java.util.HashSet<Long>(idSet(context, "album_id", null)));
    }

    public static String wrapWithBlacklist(Context context, String selection) {
        return wrapWithBlacklist(context, selection, true);
    }

    /**
     * The selection with the user's filters: files at least the minimum size and, with
     * folderFilter and the folder filter on, only the chosen folders.
     */
    public static String wrapWithBlacklist(Context context, String selection, boolean folderFilter) {
        StringBuilder where = new StringBuilder();
        if (selection != null && selection.length() > 0) {
            where.append('(').append(selection).append(") AND ");
        }
        where.append(MediaStore.Audio.Media.SIZE).append(">=")
                .append(PreferencesActivity.getPrefAsInteger(context, "min_music_filter_size"));
        if (folderFilter) {
            FolderPathProvider folderPaths = FolderPathProvider.instance(context);
            folderPaths.refresh(context);
            String folders = folderPaths.getPathSet();
            if (folders != null) where.append(" AND ").append(folders);
        }
        return where.toString();
    }

    /** Escapes a path for a LIKE pattern with ESCAPE '\\'. */
    public static String filterSQL(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("\"", "\"\"");
    }

    /** Deletes the tracks: queue entries, playlist members, media rows, files and their lyric and cover. */
    public static void deleteTracks(Activity activity, long[] ids) {
        String where = "_id IN " + PlayerProviderUtils.concatIdsAsSet(ids);
        Cursor c = query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "_data", "title", "album", "artist" }, where, null, null);
        if (c == null) return;
        removeFromQueue(ids);
        while (c.moveToNext()) {
            FavoritePlaylist.remove(activity, c.getLong(0));
            new File(c.getString(1)).delete();
            MusicMetaManager.deleteRelateFiles(c.getString(2), c.getString(3), c.getString(4));
        }
        c.close();
        activity.getContentResolver().delete(PlayerStore.MiuiPlaylistsAudioMap.EXTERNAL_URI,
                "audio_id IN " + PlayerProviderUtils.concatIdsAsSet(ids), null);
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, null);
        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.NNNtracksdeleted,
                ids.length, ids.length), Toast.LENGTH_SHORT).show();
    }

    private static void removeFromQueue(long[] ids) {
        if (sService == null) return;
        try {
            long[] queue = sService.getQueue();
            for (int i = queue.length - 1; i >= 0; i--) {
                for (long id : ids) {
                    if (queue[i] == id) {
                        sService.removeTracks(i, i);
                        break;
                    }
                }
            }
        } catch (RemoteException ex) {
        }
    }

    /** Deletes a file by its path, with its media row: the local copy of an online track. */
    public static void deleteTrackByName(Activity activity, String path, String onlineId) {
        new File(path).delete();
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
                new String[] { path });
    }

    public static void setRingtone(Context context, long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(context, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
    }

    public static void sendByChooser(Context context, long id) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/*");
        send.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        context.startActivity(Intent.createChooser(send, context.getString(R.string.send_to))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The album's art from the media database, or null. */
    public static Bitmap getArtwork(Context context, long trackId, long albumId) {
        if (albumId < 0) return null;
        try {
            InputStream in = context.getContentResolver().openInputStream(ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), albumId));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The media database is not readable: with the card in place it is being scanned, so the
     * scanning progress shows; otherwise the list's card message says why.
     */
    public static void displayDatabaseError(Activity a, OnDialogCallback callback) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            new ScanningProgress(a, callback, 0).show();
            return;
        }
        int message = Environment.MEDIA_SHARED.equals(status) ? R.string.sdcard_busy_message
                : R.string.sdcard_missing_message;
        TextView text = (TextView) a.findViewById(R.id.sd_message);
        if (text != null) {
            text.setText(message);
            text.setVisibility(View.VISIBLE);
        }
        View icon = a.findViewById(R.id.sd_icon);
        if (icon != null) icon.setVisibility(View.VISIBLE);
        View list = a.findViewById(android.R.id.list);
        if (list != null) list.setVisibility(View.GONE);
    }

    /** Hides the card message; removedOnly keeps the list hidden while the card is still out. */
    public static void hideDatabaseError(Activity a, boolean removedOnly) {
        View text = a.findViewById(R.id.sd_message);
        if (text != null) text.setVisibility(View.GONE);
        View icon = a.findViewById(R.id.sd_icon);
        if (icon != null) icon.setVisibility(View.GONE);
        View list = a.findViewById(android.R.id.list);
        if (list != null && !removedOnly) list.setVisibility(View.VISIBLE);
    }

    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * secs in the given format, whose arguments are hours, minutes, minutes of the hour, seconds
     * and seconds of the minute.
     */
    public static String makeTimeString(Context context, long secs, int formatResId) {
        String durationformat = context.getString(formatResId);
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;
        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /** A query that gives null instead of throwing when the provider is not there. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Wires the header's switch between the local and the online side: targetButtonId is the
     * button that leads to the other side (goto_online on the local home, goto_local on the radio
     * screen). The side shown is recorded in MusicApp.isOnlineActivity.
     */
    public static void updateNavigationHeader(final Activity activity, final int targetButtonId) {
        MusicApp.isOnlineActivity = targetButtonId == R.id.goto_local;
        activity.findViewById(targetButtonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (targetButtonId == R.id.goto_online) {
                    MusicApp.isOnlineActivity = true;
                    com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup.pushActivity(activity,
                            new Intent("com.dradalia.android.phone.AIRPLAY_RADIOS"));
                } else {
                    MusicApp.isOnlineActivity = false;
                    activity.finish();
                }
            }
        });
    }

    public static boolean isNetworkAvailable() {
        return Network.isNetworkAvailable();
    }

    public static boolean createSDDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static boolean delFile(String path) {
        return new File(path).delete();
    }

    public static void unregisterReceiverSafe(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // it was not registered
        }
    }
}
