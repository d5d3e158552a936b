/*
 * Holds the music folders stored in the player provider and an SQL selection on _data that matches
 * files directly inside those folders, in one static instance. instance creates it with the first
 * context it gets. refresh rereads the folders and rebuilds the selection, which is null when the
 * filter_music_folder preference is off or no folders exist.
 */
package com.dradalia.android.phone.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.android.phone.ui.PreferencesActivity;

import java.util.HashSet;

public class FolderPathProvider {
    
    private static FolderPathProvider sInstance;
    
    private HashSet<String> mPathList;
    
    private String mPathSet;
    
    private FolderPathProvider(Context ctx) {
        refresh(ctx);
    }
    
    /**
     * For a folder whose filtered form is /sdcard/Music, the clause is LIKE "%/sdcard/Music%" AND
     * NOT LIKE "%/sdcard/Music/%/%". So /sdcard/Music/a.mp3 matches but /sdcard/Music/x/a.mp3 does
     * not; clauses are joined by OR and the trailing OR is cut off.
     */
    private String concatStringsAsSet(Context ctx) {
        String res = null;
        if (!PreferencesActivity.getPrefAsBoolean(ctx, "filter_music_folder")) {
            res = null;
        } else if (mPathList != null && !mPathList.isEmpty()) {
            StringBuilder b = new StringBuilder("(");
            for (final String path : mPathList) {
                if (path != null) {
                    String likeStr = String.format("%s LIKE \"%%%s%%\"", "_data", MusicUtils.filterSQL(path));
                    String notLikeStr = String.format("%s NOT LIKE \"%%%s/%%/%%\"", "_data",
                            MusicUtils.filterSQL(path));
                    b.append("(").append(likeStr).append(" ESCAPE '\\'").append(" AND ").append(notLikeStr)
                        .append(" ESCAPE '\\'").append(")").append(" OR ");
                }
            }
            res = b.substring(0, b.length() - " OR ".length()) + ")";
        }
        return res;
    }
    
    private void getSelectFolder(Context ctx) {
        final String[] cols = new String[] { "folder_path" };
        final ContentResolver cr = ctx.getContentResolver();
        final Cursor csr = cr.query(PlayerStore.MiuiAudioFolder.EXTERNAL_URI, cols, null, null, null);
        mPathList = new HashSet<>();
        if (csr != null) {
            if (csr.getCount() > 0) {
                csr.moveToFirst();
                do {
                    String path = csr.getString(0);
                    final String filter = "/mnt";
                    // Paths under /mnt are kept without that prefix, e.g. /mnt/sdcard/Music
                    // becomes /sdcard/Music.
                    if (path.startsWith(filter)) path = path.substring(filter.length());
                    mPathList.add(path);
                } while(csr.moveToNext());
            }
            csr.close();
        }
    }
    
    /**
     * Only the first caller's context is used; later contexts are ignored unless passed to
     * refresh.
     */
    public static FolderPathProvider instance(Context ctx) {
        if (sInstance == null) {
            synchronized (FolderPathProvider.class) {
                if (sInstance == null) sInstance = new FolderPathProvider(ctx);
            }
        }
        return sInstance;
    }
    
    /**
     * Returns a copy, so callers cannot change the provider's own set.
     */
    public HashSet<String> getPathList() {
        HashSet<String> res = new HashSet<>();
        for (final String path : mPathList) {
            res.add(path);
        }
        return res;
    }
    
    public String getPathSet() {
        return mPathSet;
    }
    
    public void refresh(Context ctx) {
        getSelectFolder(ctx);
        mPathSet = concatStringsAsSet(ctx);
    }
    
}
