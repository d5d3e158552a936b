/*
 * Serves three tables of a SQLite database (playlists, playlist members and folders) through
 * content URIs. Each call first maps its URI through target to a table, a row condition taken from
 * the path and, for a playlist's members, that playlist's id. The path condition is then ANDed
 * with the caller's selection. The helper is made in onCreate and opens the database on first use.
 * Writes notify observers of the URI, and query cursors watch it, so open lists read again after a
 * change. Deleting playlists deletes their members first.
 */
package com.dradalia.android.phone.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

/**
 * The app's own playlists on its database: playlists, their members (local and online tracks)
 * and the chosen music folders.
 */
public class PlayerProvider extends ContentProvider {
    /** Online tracks get audio ids above this; the "other" audio ids from 1000000000 are local. */
    private static final long MAX_LOCAL = 0x20000000;
    /**
     * Bounds isOnlineAudio's range from above, so ids from this value up count as local again.
     */
    private static final long OTHERS_AUDIO_ID_BASE = 1000000000;

    /**
     * Set in onCreate; every query, insert, update and delete goes through it.
     */
    private SQLiteOpenHelper mHelper;

    /**
     * True only strictly between the two bounds: 0x20000001 is online, while 0x20000000 and
     * 1000000000 are not.
     */
    public static boolean isOnlineAudio(long audioId) {
        return audioId > MAX_LOCAL && audioId < OTHERS_AUDIO_ID_BASE;
    }

    /**
     * Creates all three tables at version 1 when the file is first opened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "player.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // list_type separates playlists of different kinds in this one table: the browser
            // reads 0 for user playlists and 1 for folders.
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, list_type INTEGER)");
            // playlist_id links a member to a playlists row. The title, artist, album and duration
            // columns keep a track's details in the row itself.
            db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, online_id TEXT, play_order INTEGER, title TEXT, artist TEXT, album TEXT,"
                    + " duration INTEGER)");
            db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_path TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself opens on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table, the row condition and the playlist of a uri. */
    private static String[] target(Uri uri) {
        // Returns {table, where or null, playlist id or null}. For example, /playlists/5/members/7
        // gives {"members", "playlist_id=5 AND _id=7", "5"}, and /playlists/5 gives {"playlists",
        // "_id=5", null}. A non-numeric id segment throws NumberFormatException.
        List<String> p = uri.getPathSegments();
        String first = p.isEmpty() ? "" : p.get(0);
        if (first.equals("playlists")) {
            if (p.size() >= 3 && p.get(2).equals("members")) {
                String where = "playlist_id=" + Long.parseLong(p.get(1));
                if (p.size() == 4) where += " AND _id=" + Long.parseLong(p.get(3));
                // The third element is the raw path segment; insert parses it again to stamp
                // playlist_id.
                return new String[] { "members", where, p.get(1) };
            }
            return new String[] { "playlists", p.size() == 2 ? "_id=" + Long.parseLong(p.get(1)) : null, null };
        } else if (first.equals("audio_map")) {
            // audio_map reads the members table across every playlist, with no path condition.
            return new String[] { "members", null, null };
        } else if (first.equals("folders")) {
            return new String[] { "folders", null, null };
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Joins the path condition a with the caller's selection b. For example, ("_id=5", "name=?")
     * gives "(_id=5) AND (name=?)". A null a returns b unchanged, and an empty or null b returns a
     * alone.
     */
    private static String and(String a, String b) {
        if (a == null) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, and(t[1], selection), selectionArgs,
                null, null, sortOrder);
        // Registers the cursor on the URI, so the notifyChange calls in insert, update and delete
        // make it report a change.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        // Works on a copy, so the caller's ContentValues stay unchanged by the playlist_id added
        // below.
        ContentValues v = new ContentValues(values);
        // For /playlists/<id>/members the path's playlist id overrides any playlist_id the caller
        // passed.
        if (t[2] != null) v.put("playlist_id", Long.parseLong(t[2]));
        long id = mHelper.getWritableDatabase().insert(t[0], null, v);
        // SQLiteDatabase.insert returns -1 on failure; no change is notified then.
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's URI is the request URI plus its id, e.g. /playlists/5/members becomes
        // /playlists/5/members/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = mHelper.getWritableDatabase().update(t[0], values, and(t[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = and(t[1], selection);
        // Members go first: the subquery finds the doomed playlists by the same condition and
        // arguments, and it would match nothing once those rows are gone.
        if (t[0].equals("playlists")) {
            db.delete("members", "playlist_id IN (SELECT _id FROM playlists" + (where == null ? "" : " WHERE " + where)
                    + ")", selectionArgs);
        }
        int n = db.delete(t[0], where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
