/*
 * Scans the media database for music, groups song ids by parent folder, and mirrors each folder as
 * a playlist of list type 1. syncRefreshDir rebuilds mFolders and notifies listeners only when the
 * grouping changed. syncFolderList writes mFolders out as playlists and deletes list-type-1
 * playlists that no folder backs. syncRefreshDir must run first: while mFolders is empty, no
 * playlist is kept and every list-type-1 playlist is deleted.
 */
package com.dradalia.android.phone.helper;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.provider.PlayerStore;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The folders that hold music, each kept as a folder playlist (list type 1, named by its path)
 * whose members are the folder's songs.
 */
public class FolderProvider {

    /** Told when the folders, and so the folder playlists, change. */
    public interface RefreshFolderAsPlaylist {
        void refreshPlaylistId();
    }

    private static FolderProvider sInstance;
    private final Context mContext;
    private final ArrayList<RefreshFolderAsPlaylist> mListeners = new ArrayList<RefreshFolderAsPlaylist>();
    /**
     * Maps each folder path to its song ids, sorted by path; each scan replaces the whole map
     * rather than editing it.
     */
    private TreeMap<String, ArrayList<Long>> mFolders = new TreeMap<String, ArrayList<Long>>();
    private boolean mFolderFilter;

    private FolderProvider(Context context) {
        mContext = context;
    }

    public static synchronized FolderProvider instance(Context context) {
        // Holding the application context keeps the singleton from holding an Activity alive.
        if (sInstance == null) sInstance = new FolderProvider(context.getApplicationContext());
        return sInstance;
    }

    public synchronized void addRefreshFolderListener(RefreshFolderAsPlaylist listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public synchronized void removeRefreshFolder(RefreshFolderAsPlaylist listener) {
        mListeners.remove(listener);
    }

    /** Whether the folders follow the user's filters (size and chosen folders). */
    public void setFolderFilter(boolean filter) {
        mFolderFilter = filter;
    }

    /** Reads the folders of the songs again; the listeners hear of a change. */
    public void syncRefreshDir() {
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        // The blacklist is applied only when the filter flag is on; otherwise every row with
        // IS_MUSIC=1 counts.
        if (mFolderFilter) where = MusicUtils.wrapWithBlacklist(mContext, where);
        TreeMap<String, ArrayList<Long>> folders = new TreeMap<String, ArrayList<Long>>();
        Cursor c = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "_data" }, where, null, MediaStore.Audio.Media.TITLE_KEY);
        if (c != null) {
            while (c.moveToNext()) {
                // Songs are grouped by the parent of their file path, so /sdcard/Music/a.mp3 goes
                // under /sdcard/Music; rows come in title-key order, so each folder's list is
                // sorted by title.
                String dir = new File(c.getString(1)).getParent();
                if (!folders.containsKey(dir)) folders.put(dir, new ArrayList<Long>());
                folders.get(dir).add(c.getLong(0));
            }
            c.close();
        }
        // TreeMap equality compares every folder and its list in order, so adding, removing or
        // reordering a song within a folder counts as a change.
        boolean changed = !folders.equals(mFolders);
        mFolders = folders;
        if (changed) notifyListeners();
    }

    public int getFolderCount() {
        return mFolders.size();
    }

    /** Makes the folder playlists match the folders: one per folder, with its songs. */
    public void syncFolderList() {
        ArrayList<Long> keep = new ArrayList<Long>();
        for (String dir : mFolders.keySet()) {
            // The last path segment of the returned Uri is parsed as the playlist id.
            long id = Long.parseLong(MusicUtils.createPlaylist(mContext, dir, true).getLastPathSegment());
            keep.add(id);
            // Members are cleared first, so the playlist ends up holding exactly the folder's
            // current songs.
            mContext.getContentResolver().delete(PlayerStore.MiuiPlaylists.Members.getMembersUri(id), null, null);
            ArrayList<Long> songs = mFolders.get(dir);
            long[] list = new long[songs.size()];
            for (int i = 0; i < list.length; i++) list[i] = songs.get(i);
            MusicUtils.addToPlaylist(mContext, list, id, false);
        }
        Cursor c = MusicUtils.query(mContext, PlayerStore.MiuiPlaylists.EXTERNAL_URI, new String[] { "_id" },
                "list_type=1", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // keep holds the ids of the playlists just written; any other list-type-1 playlist
                // has no folder left and is deleted.
                if (!keep.contains(c.getLong(0))) {
                    mContext.getContentResolver().delete(PlayerStore.MiuiPlaylists.EXTERNAL_URI,
                            "_id=" + c.getLong(0), null);
                }
            }
            c.close();
        }
        notifyListeners();
    }

    private void notifyListeners() {
        ArrayList<RefreshFolderAsPlaylist> listeners;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a callback may add or
            // remove listeners without breaking the loop.
            listeners = new ArrayList<RefreshFolderAsPlaylist>(mListeners);
        }
        for (RefreshFolderAsPlaylist l : listeners) l.refreshPlaylistId();
    }
}
