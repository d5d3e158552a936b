/*
 * Keeps a private SQLite copy of the device's audio tracks, albums and artists with pinyin-based
 * sort keys, so lists can be ordered by those keys with localized collation; the tracks table also
 * holds a lyric per file path. Three static maps record which MediaStore ids are already stored:
 * the init methods load them from the database, and the insert methods and
 * synchronizedWithAndroidLib skip known ids, insert the rest and add them to the maps. The insert
 * methods then return a local cursor limited to the ids of the cursor passed in. One helper
 * instance is shared and is created lazily by whichever Context-taking method runs first; GetFiles
 * has no Context and relies on it already existing. GetFiles and reScanOtherMedias walk external
 * storage and register certain audio files with the system MediaStore, using existOthers so each
 * path is handled once per scan.
 */
package com.dradalia.android.phone.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.text.TextUtils;
import android.util.Log;

import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.model.AlbumBrowserAdapter;

import java.io.File;
import java.util.HashMap;

public class SortDatabaseHelper {
    private static final String TAG = "SortDatabaseHelper";
    /**
     * Track ids already in the local tracks table, keyed by the MediaStore _ID read with getString
     * (decimal text such as "42") and mapped to the title. Filled by initExistTracks, insertTracks
     * and synchronizedWithAndroidLib, and trimmed by deleteTrackById.
     */
    private static HashMap<String, String> existTracks = new HashMap<String, String>();
    private static HashMap<String, String> existAlbums = new HashMap<String, String>();
    private static HashMap<String, String> existArtists = new HashMap<String, String>();
    /**
     * Absolute paths handled by the current GetFiles walk, mapped to the file name without its
     * extension; reScanOtherMedias empties it before each walk.
     */
    private static HashMap<String, String> existOthers = new HashMap<String, String>();
    /**
     * getOthersDir selects only local tracks whose _ID is at least this value.
     */
    public static final int OTHERS_AUDIO_ID_BASE = 1000000000;
    /*
     * Track database
     */
    private static final String DATABASE_NAME = "audio.db";
    /**
     * Any change to this number runs onUpgrade, which drops every table, so stored lyrics and sort
     * keys are lost and must be rebuilt by the next sync.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String ALBUMS_TABLE_NAME = "albums";
    private static final String TRACKS_TABLE_NAME = "tracks";
    private static final String ARTISTS_TABLE_NAME = "artist";

    /**
     * Shared by every method below and created on first use from the Context of that call.
     */
    private static DatabaseHelper mOpenHelper = null;

    /**
     * Creates the three local tables and, on a version change, rebuilds them empty.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tracks table has its own INTEGER PRIMARY KEY id, and the MediaStore _ID is a
            // plain column, so the schema does not stop the same _ID from being stored twice;
            // duplicates are kept out only by the existTracks checks. title_sort_key holds a
            // single character from titleSortKey, and lyric is written only by setLrc.
            db.execSQL("CREATE TABLE if not exists " + TRACKS_TABLE_NAME + " (id INTEGER PRIMARY KEY,"
                    + MediaStore.Audio.Media._ID
                    + " INTEGER," + MediaStore.Audio.Media.TITLE + " TEXT,"
                    + MediaStore.Audio.Media.DATA + " TEXT," + MediaStore.Audio.Media.SIZE + " INTEGER,"
                    + MediaStore.Audio.Media.ALBUM + " TEXT," + MediaStore.Audio.Media.ARTIST + " TEXT, "
                    + MediaStore.Audio.Media.DURATION + " INTEGER, "
                    + "lyric TEXT,"
                    + MediaStore.Audio.Media.DATE_MODIFIED + " INTEGER," + MediaStore.Audio.Media.ALBUM_KEY
                    + " TEXT," + "title_sort_key TEXT"
                    + ");");
            // Here the MediaStore album _ID is the primary key, so an insert of an id already
            // present is rejected by SQLite and db.insert returns -1 rather than throwing.
            db.execSQL("CREATE TABLE if not exists " + ALBUMS_TABLE_NAME + " (" + MediaStore.Audio.Albums._ID
                    + " INTEGER PRIMARY KEY," + MediaStore.Audio.Albums.ARTIST + " TEXT,"
                    + MediaStore.Audio.Albums.ALBUM + " TEXT," + MediaStore.Audio.Albums.ALBUM_ART + " TEXT,"
                    + "album_sort_key TEXT"
                    + ");");
            // As with albums, the MediaStore artist _ID is the primary key of this table.
            db.execSQL("CREATE TABLE if not exists " + ARTISTS_TABLE_NAME + " (" + MediaStore.Audio.Artists._ID
                    + " INTEGER PRIMARY KEY," + MediaStore.Audio.Artists.ARTIST + " TEXT,"
                    + "artist_sort_key TEXT"
                    + ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing is migrated: all three tables are dropped and recreated empty, whatever the
            // old and new versions are.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ALBUMS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ARTISTS_TABLE_NAME);
            onCreate(db);
        }

    }

    /**
     * Loads every stored artist id into existArtists so that insertArtists and
     * synchronizedWithAndroidLib insert only artists not yet stored; run it before them on a fresh
     * process, since the map starts empty.
     */
    public static void initExistArtists(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Column 0 is _ID read as text, which gives the same decimal string the insert paths use
        // as a key.
        Cursor ArtistCursor = db.query(true, ARTISTS_TABLE_NAME, new String[] {
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST
        },
                null, null, null, null, null, null);
        // The do/while reads a row before testing moveToNext, so it has to be skipped when the
        // cursor has no rows.
        if (ArtistCursor != null && ArtistCursor.getCount() > 0) {
            ArtistCursor.moveToFirst();
            do {
                existArtists.put(ArtistCursor.getString(0), ArtistCursor.getString(1));

            } while (ArtistCursor.moveToNext());

        }
        ArtistCursor.close();
        // Closes the shared database; later calls reopen it through getReadableDatabase on the
        // same helper.
        db.close();
    }

    /**
     * Takes a cursor of MediaStore artists that must have _ID and ARTIST columns
     * (getColumnIndexOrThrow throws otherwise). It stores each unseen artist with a pinyin sort
     * key, then returns a local cursor of every id in the input, sorted by that key. Returns null
     * for a null or empty cursor; the caller owns and closes the returned cursor.
     */
    public static Cursor insertArtists(Context context, Cursor Artistcursor) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        if (Artistcursor == null || Artistcursor.getCount() < 1)
            return null;

        // Builds an SQL id list: ids 3 and 7 give "(3,7," here, the trailing comma is cut below
        // and ")" is appended, giving "(3,7)".
        StringBuilder selection = new StringBuilder("(");
        String middle = null;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        if (Artistcursor != null && Artistcursor.getCount() > 0) {
            Artistcursor.moveToFirst();
            do {
                // Artists already stored are not rewritten, so a name changed in MediaStore keeps
                // its old row and sort key.
                if (!existArtists
                        .containsKey(Artistcursor.getString(Artistcursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)))) {
                    cv.clear();
                    cv.put(MediaStore.Audio.Artists._ID,
                            Artistcursor.getInt(Artistcursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)));
                    cv.put(MediaStore.Audio.Artists.ARTIST,
                            Artistcursor.getString(Artistcursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
                    // The artist sort key is the full pinyin string of the name, unlike tracks,
                    // which keep only one character.
                    cv.put("artist_sort_key", Pinyin4jUtil
                            .getPinYin(Artistcursor.getString(Artistcursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST))));
                    db.insert(ARTISTS_TABLE_NAME, MediaStore.Audio.Artists.ARTIST, cv);
                    existArtists
                            .put(Artistcursor.getString(Artistcursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)),
                                    Artistcursor.getString(Artistcursor
                                            .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
                }

                // Every input id is added to the list whether or not it was just inserted, so the
                // result covers the whole input cursor.
                selection.append(Artistcursor.getInt(Artistcursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID))
                        + ",");
            } while (Artistcursor.moveToNext());

            middle = selection.toString();
            // Removes the comma left after the last id.
            middle = middle.substring(0, middle.length() - 1);
            // Rewinds the input cursor so the caller can read it again from its first row.
            Artistcursor.moveToFirst();
            // Clears the app-wide flag, recording that artists have been synced.
            MusicApp.NEED_SYNC_ARTIST = false;
        }
        middle = middle + ")";

        // COLLATE LOCALIZED orders by the device locale's collator; ids in the list that have no
        // local row are simply missing from the result.
        return db.query(
                ARTISTS_TABLE_NAME,
                new String[] {
                        MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST
                },
                MediaStore.Audio.Artists._ID + " in " + middle, null, null, null,
                "artist_sort_key COLLATE LOCALIZED ASC");
    }

    /**
     * Same as initExistArtists, but for the albums table and existAlbums, keyed by album id and
     * mapped to the album name.
     */
    public static void initExistAlbums(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor AllAlbums = db.query(true, ALBUMS_TABLE_NAME, new String[] {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM
        },
                null, null, null, null, null, null);
        if (AllAlbums != null && AllAlbums.getCount() > 0) {
            AllAlbums.moveToFirst();
            do {
                existAlbums.put(AllAlbums.getString(0), AllAlbums.getString(1));

            } while (AllAlbums.moveToNext());

        }
        AllAlbums.close();
        db.close();
    }

    /**
     * Same flow as insertArtists for albums; the input must have _ID, ARTIST, ALBUM and ALBUM_ART
     * columns. Unlike insertArtists, the input cursor is not rewound and is left past its last
     * row. Returns null for a null or empty cursor.
     */
    public static Cursor insertAlbums(Context context, Cursor Allcursor) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        if (Allcursor == null || Allcursor.getCount() < 1)
            return null;

        StringBuilder selection = new StringBuilder("(");
        String middle = null;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();

        if (Allcursor != null && Allcursor.getCount() > 0) {
            Allcursor.moveToFirst();
            do {
                if (!existAlbums
                        .containsKey(Allcursor.getString(Allcursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)))) {
                    cv.clear();
                    cv.put(MediaStore.Audio.Albums._ID,
                            Allcursor.getInt(Allcursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)));
                    cv.put(MediaStore.Audio.Albums.ARTIST,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)));
                    cv.put(MediaStore.Audio.Albums.ALBUM,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
                    cv.put(MediaStore.Audio.Albums.ALBUM_ART,
                            Allcursor.getString(Allcursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART)));
                    // The album sort key is the full pinyin of the album title.
                    cv.put("album_sort_key", Pinyin4jUtil
                            .getPinYin(Allcursor.getString(Allcursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM))));
                    db.insert(ALBUMS_TABLE_NAME, MediaStore.Audio.Albums.ALBUM, cv);
                    existAlbums
                            .put(Allcursor.getString(Allcursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)),
                                    Allcursor.getString(Allcursor
                                            .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));

                }
                // Every input id goes into the IN list, whether new or already stored.
                selection.append(Allcursor.getInt(Allcursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID))
                        + ",");
            } while (Allcursor.moveToNext());
            middle = selection.toString();
            middle = middle.substring(0, middle.length() - 1);
            // Clears the app-wide flag, recording that albums have been synced.
            MusicApp.NEED_SYNC_ALBUM = false;
        }
        middle = middle + ")";
        // Returns _ID, ARTIST, ALBUM and ALBUM_ART for the listed ids, ordered by the pinyin key;
        // the caller closes it.
        return db.query(ALBUMS_TABLE_NAME, new String[] {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART
        },
                Audio.Albums._ID
                        + " in " + middle, null, null, null, "album_sort_key COLLATE LOCALIZED ASC");

    }

    /**
     * Same as initExistArtists, for the tracks table and existTracks, keyed by MediaStore _ID and
     * mapped to the title.
     */
    public static void initExistTracks(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor AllTracks = db.query(true, TRACKS_TABLE_NAME, new String[] {
                Audio.Media._ID, Audio.Media.TITLE
        },
                null, null, null, null, null, null);
        if (AllTracks != null && AllTracks.getCount() > 0) {
            AllTracks.moveToFirst();
            do {
                existTracks.put(AllTracks.getString(0), AllTracks.getString(1));
            } while (AllTracks.moveToNext());
        }
        AllTracks.close();
        db.close();
    }

    /**
     * Same flow as insertArtists for tracks. The input must have _ID, TITLE, DATA, SIZE, ALBUM,
     * ARTIST, DURATION, DATE_MODIFIED and ALBUM_KEY, or getColumnIndexOrThrow throws. Returns _ID,
     * TITLE, DATA, ALBUM, ARTIST and DURATION for every input id, ordered by the one-letter title
     * key, or null for a null or empty cursor.
     */
    public static Cursor insertTracks(Context context, Cursor Allcursor) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        if (Allcursor == null || Allcursor.getCount() < 1) {
            return null;
        }
        StringBuilder selection = new StringBuilder("(");
        String middle = null;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        if (Allcursor != null && Allcursor.getCount() > 0) {
            Allcursor.moveToFirst();
            do {
                if (!existTracks
                        .containsKey(Allcursor.getString(Allcursor
                                .getColumnIndexOrThrow(Audio.Media._ID)))) {
                    cv.clear();
                    cv.put(Audio.Media._ID,
                            Allcursor.getInt(Allcursor.getColumnIndexOrThrow(Audio.Media._ID)));
                    cv.put(Audio.Media.TITLE,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media.TITLE)));
                    cv.put(Audio.Media.DATA,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow((Audio.Media.DATA))));
                    // SIZE is read as text but lands in an INTEGER column, where SQLite's type
                    // affinity stores numeric text as an integer.
                    cv.put(Audio.Media.SIZE,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media.SIZE)));
                    cv.put(Audio.Media.ALBUM,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media.ALBUM)));
                    cv.put(Audio.Media.ARTIST,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media.ARTIST)));
                    cv.put(Audio.Media.DURATION,
                            Allcursor.getInt(Allcursor.getColumnIndexOrThrow(Audio.Media.DURATION)));
                    cv.put(Audio.Media.DATE_MODIFIED,
                            Allcursor.getInt(Allcursor.getColumnIndexOrThrow(Audio.Media.DATE_MODIFIED)));
                    cv.put(Audio.Media.ALBUM_KEY,
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media.ALBUM_KEY)));
                    // Only the first pinyin letter is kept, so tracks whose keys share a letter
                    // have no set order among themselves in the result.
                    cv.put("title_sort_key",
                            titleSortKey(Allcursor.getString(Allcursor
                                    .getColumnIndexOrThrow(Audio.Media.TITLE))));
                    db.insert(TRACKS_TABLE_NAME, Audio.Media.TITLE, cv);
                    existTracks.put(Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media._ID)),
                            Allcursor.getString(Allcursor.getColumnIndexOrThrow(Audio.Media.TITLE)));
                }
                // Every input id is listed, including tracks that were already stored.
                selection.append(Allcursor.getInt(Allcursor.getColumnIndexOrThrow(Audio.Media._ID)) + ",");
            } while (Allcursor.moveToNext());

            middle = selection.toString();
            middle = middle.substring(0, middle.length() - 1);
        }
        middle = middle + ")";
        // Clears the app-wide flag, recording that tracks have been synced.
        MusicApp.NEED_SYNC_TRACKS = false;
        if (middle != null) {
            return db.query(TRACKS_TABLE_NAME,
                    new String[] {
                            Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.ALBUM, Audio.Media.ARTIST, Audio.Media.DURATION
                    },
                    Audio.Media._ID + " in " + middle, null, null, null,
                    "title_sort_key COLLATE LOCALIZED ASC");
        }
        else
        {
            return null;
        }
    }

    /** The first character of the title's pinyin; an empty title has an empty key. */
    private static String titleSortKey(String title) {
        // If getPinYin returns "wo", the key is "w"; an empty result is returned as it is, since
        // substring(0, 1) would throw on it.
        String pinyin = Pinyin4jUtil.getPinYin(title);
        return pinyin.isEmpty() ? pinyin : pinyin.substring(0, 1);
    }

    /**
     * Copies into the local tables every MediaStore audio track, artist and album whose id is not
     * yet known, in three passes: tracks, then artists, then albums. Artists and albums are
     * limited to non-empty names whose ids are in the sets from MusicUtils. Returns nothing and
     * leaves the NEED_SYNC flags alone. If MediaStore returns no tracks, it stops before the
     * artist and album passes.
     */
    public static void synchronizedWithAndroidLib(Context context) {
        ContentResolver cr = context.getContentResolver();
        // The projection holds exactly the columns the insert below reads by name.
        Cursor cursor = cr.query(Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        Audio.Media._ID, Audio.Media.TITLE, Audio.Media.DATA, Audio.Media.SIZE, Audio.Media.DATE_MODIFIED,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_KEY, MediaStore.Audio.Media.ARTIST, Audio.Media.DURATION
                },
                null, null, null);
        if (cursor == null || cursor.getCount() < 1) {
            // Closes the cursor on the early return when it exists but has no rows.
            if (cursor != null) cursor.close();
            return;
        }
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        // cv is not cleared between rows, but each row puts the same keys, so every value from the
        // previous row is overwritten.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                if (!existTracks.containsKey(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media._ID)))) {
                    cv.put(MediaStore.Audio.Media._ID,
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                    cv.put(MediaStore.Audio.Media.TITLE,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                    cv.put(MediaStore.Audio.Media.DATA,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                    cv.put(MediaStore.Audio.Media.SIZE,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                    cv.put(MediaStore.Audio.Media.ALBUM,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                    cv.put(MediaStore.Audio.Media.ARTIST,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    cv.put(MediaStore.Audio.Media.DURATION,
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                    cv.put(MediaStore.Audio.Media.DATE_MODIFIED,
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)));
                    cv.put(MediaStore.Audio.Media.ALBUM_KEY,
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_KEY)));
                    // Same one-letter key that insertTracks stores.
                    cv.put("title_sort_key", titleSortKey(cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))));
                    db.insert(TRACKS_TABLE_NAME, MediaStore.Audio.Media.TITLE, cv);
                    existTracks.put(cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID)), cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                }

            } while (cursor.moveToNext());
            cursor.close();
        }

        String artistIdSet = null;
        // artists
        artistIdSet = MusicUtils.getValidArtistIdSetAsStr(context);
        String where = new StringBuilder()
                .append(MediaStore.Audio.Artists.ARTIST)
                .append(" != ''")
                .append(" AND " + MediaStore.Audio.Artists._ID)
                .append(" IN ").append(artistIdSet).append(" ").toString();
        String[] projection = new String[] {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
        };

        cursor = MusicUtils.query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                where,
                null, MediaStore.Audio.Artists.ARTIST + " COLLATE LOCALIZED ASC ");
        // A fresh ContentValues is needed because the one above still holds track columns, which
        // do not exist in the artist table.
        cv = new ContentValues();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                if (!existArtists.containsKey(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)))) {
                    cv.put(MediaStore.Audio.Artists._ID,
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)));
                    cv.put(MediaStore.Audio.Artists.ARTIST,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
                    // Full pinyin of the name, matching insertArtists.
                    cv.put("artist_sort_key", Pinyin4jUtil
                            .getPinYin(cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST))));
                    db.insert(ARTISTS_TABLE_NAME, MediaStore.Audio.Artists.ARTIST, cv);
                    existArtists.put(cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
                }

            } while (cursor.moveToNext());
            cursor.close();
        }

        String albumIdSet = null;

        // albums
        albumIdSet = MusicUtils.getValidAlbumIdSetAsStr(context);
        where = new StringBuilder().append(MediaStore.Audio.Albums.ALBUM)
                .append(" != ''").append(" AND " + MediaStore.Audio.Albums._ID).append(" IN ")
                .append(albumIdSet).append(" ").toString();

        // AlbumBrowserAdapter.COLS must include _ID, ARTIST, ALBUM and ALBUM_ART, because the loop
        // below reads each of them by name.
        cursor = MusicUtils.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                AlbumBrowserAdapter.COLS,
                where, null,
                MediaStore.Audio.Albums.ALBUM + " COLLATE LOCALIZED ASC");
        // Starts fresh so no artist keys carry over into the album insert.
        cv = new ContentValues();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                if (!existAlbums.containsKey(cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)))) {
                    cv.put(MediaStore.Audio.Albums._ID,
                            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)));
                    cv.put(MediaStore.Audio.Albums.ARTIST,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)));
                    cv.put(MediaStore.Audio.Albums.ALBUM,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
                    cv.put(MediaStore.Audio.Albums.ALBUM_ART,
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART)));
                    cv.put("album_sort_key", Pinyin4jUtil
                            .getPinYin(cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM))));
                    db.insert(ALBUMS_TABLE_NAME, MediaStore.Audio.Albums.ALBUM, cv);
                    existAlbums.put(cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)), cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));

                }

            } while (cursor.moveToNext());
            cursor.close();

        }
    }

    /**
     * Returns the lyric of the first local track row whose MediaStore _ID equals badgeId. It is
     * null when no row matches or the row has no lyric; the cursor is closed on both branches.
     */
    public static String getLrcById(Context context, int badgeId) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String lyric = null;
        Cursor mCursor = db.query(TRACKS_TABLE_NAME, new String[] {
                Audio.Media._ID, "lyric"
        },
                Audio.Media._ID + " =" + badgeId, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            lyric = mCursor.getString(mCursor.getColumnIndexOrThrow("lyric"));
            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }
        return lyric;
    }

    /**
     * Returns the lyric stored for an exact DATA path, bound as an argument. A null or empty path
     * returns null without opening the database, as does a path with no row.
     */
    public static String getLrcByPath(Context context, String path) {
        String lyric = null;
        if (!TextUtils.isEmpty(path)) {
            Log.d("TAG", "---------getLrcByPath---------------------:" + path);
            if (mOpenHelper == null) {
                mOpenHelper = new DatabaseHelper(context);
            }
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            Cursor mCursor = db.query(TRACKS_TABLE_NAME, new String[] {
                    Audio.Media.DATA, "lyric"
            },
                    MediaStore.Audio.Media.DATA + "=?", new String[] {
                        path
                    }, null, null, null);
            if (mCursor != null && mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                lyric = mCursor.getString(mCursor.getColumnIndexOrThrow("lyric"));
                mCursor.close();
            } else if (mCursor != null) {
                mCursor.close();
            }
        }
        return lyric;

    }

    /**
     * Sets the lyric on every row whose DATA equals path. If none matched, it inserts a row
     * holding only that path and lyric, with no MediaStore _ID or title; such rows never enter
     * existTracks and are found later through getLrcByPath.
     */
    public static void setLrc(Context context, String path, String lrcStr) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();

        cv.clear();
        cv.put("lyric", lrcStr);
        int result = db.update(TRACKS_TABLE_NAME, cv, MediaStore.Audio.Media.DATA + "=?",
                new String[] {
                    path
                });
        // update returns the number of rows changed, so 0 means no row had this path yet.
        if (result < 1) {
            cv.put(MediaStore.Audio.Media.DATA, path);
            db.insert(TRACKS_TABLE_NAME, null, cv);
        }
    }

    /**
     * Walks filePath recursively. Each file whose lower-cased name ends in one of the five listed
     * extensions is registered in the system MediaStore: an existing row for that path is marked
     * as music with its modification time, and otherwise a new row is inserted. Needs mOpenHelper
     * to exist already, since it has no Context with which to create one. A null listFiles result,
     * such as for an unreadable directory, is skipped.
     */
    public static void GetFiles(File filePath) {
        File[] files = filePath.listFiles();
        mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Depth first: a subdirectory is fully walked before the next entry of this
                    // one.
                    GetFiles(files[i]);
                } else {
                    if (files[i].getName().toLowerCase().endsWith(".ape")
                            || files[i].getName().toLowerCase().endsWith(".flac")
                            || files[i].getName().toLowerCase().endsWith(".pur")
                            || files[i].getName().toLowerCase().endsWith(".dts")
                            || files[i].getName().toLowerCase().endsWith(".wma")) {
                        String pathname = files[i].getAbsolutePath();
                        // Strips the extension: "Song.FLAC" gives "Song". A dot is always present
                        // here, because the name passed the extension test.
                        String name = files[i].getName().substring(0,
                                files[i].getName().lastIndexOf('.'));
                        Log.d(TAG, "--------files[i].getName():" + files[i].getName() +
                                "----name:" + name);
                        cv.clear();
                        // A path already handled in this walk is not sent to MediaStore again.
                        if (!existOthers.containsKey(pathname)) {
                            cv.clear();
                            // File.lastModified is in milliseconds and MediaStore DATE_MODIFIED in
                            // seconds, so 5000 ms becomes 5.
                            cv.put(MediaStore.Audio.Media.DATE_MODIFIED, files[i].lastModified() / 1000);
                            cv.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                            int result = MusicApp.getApplication().getContentResolver()
                                    .update(Audio.Media.EXTERNAL_CONTENT_URI, cv,
                                            MediaStore.Audio.Media.DATA + "=?", new String[] {
                                                pathname
                                            });
                            // No MediaStore row has this path, so a full row is inserted, using
                            // the file name as title and placeholder album and artist; cv still
                            // holds the two values set for the update.
                            if (result < 1) {
                                cv.put(MediaStore.Audio.Media.TITLE, name);
                                cv.put(MediaStore.Audio.Media.DATA, pathname);
                                cv.put(MediaStore.Audio.Media.SIZE, files[i].length());
                                cv.put(MediaStore.Audio.Media.ALBUM, MediaStore.UNKNOWN_STRING);
                                cv.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
                                cv.put(MediaStore.Audio.Media.DATE_MODIFIED, files[i].lastModified() / 1000);
                                cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                                cv.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                                MusicApp.getApplication().getContentResolver()
                                        .insert(Audio.Media.EXTERNAL_CONTENT_URI, cv);
                            }
                            // Recorded whether the path was updated or inserted.
                            existOthers.put(pathname, name);
                        }
                    }
                }
            }
    }

    /**
     * Returns the DATA paths of local tracks with a non-empty title and an _ID at or above
     * OTHERS_AUDIO_ID_BASE, with the selection passed through MusicUtils.wrapWithBlacklist and the
     * rows ordered by ALBUM_KEY. The caller closes the cursor.
     */
    public static Cursor getOthersDir(Context context) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db
                .query(TRACKS_TABLE_NAME,
                        new String[] {
                                Audio.Media.DATA
                        },
                        MusicUtils.wrapWithBlacklist(context,
                                Audio.Media.TITLE + " != ''" + " AND " + Audio.Media._ID
                                        + ">=" + SortDatabaseHelper.OTHERS_AUDIO_ID_BASE, true), null,
                        null, null,
                        Audio.Media.ALBUM_KEY);

        return cursor;

    }

    /**
     * Queries the local tracks table directly with the caller's projection, selection, arguments
     * and order; the caller closes the cursor.
     */
    public static Cursor getTracks(Context context, String[] projections, String selection,
            String[] selectionArgs,
            String orderBy) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        return db.query(TRACKS_TABLE_NAME, projections, selection, selectionArgs, null, null,
                orderBy);
    }

    /**
     * Deletes every local row with this MediaStore _ID and drops it from existTracks, so the next
     * sync inserts it again if MediaStore still lists it. id must be decimal text to match the map
     * keys.
     */
    public static void deleteTrackById(Context context, String id) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        db.delete(TRACKS_TABLE_NAME, MediaStore.Audio.Media._ID + "=?", new String[] {
                id
        });
        existTracks.remove(id);
    }

    /**
     * Rewrites title, artist and album on every row with this exact path; title_sort_key is not
     * recomputed and keeps the letter from the old title.
     */
    public static void updateId3byPath(Context context, String selectPath, String title,
            String artist, String album) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.Audio.Media.ARTIST, artist);
        cv.put(MediaStore.Audio.Media.ALBUM, album);

        db.update(TRACKS_TABLE_NAME, cv, MediaStore.Audio.Media.DATA + "=?", new String[] {
                selectPath
        });
    }

    /**
     * Returns the DATA path of the first local row with this MediaStore _ID, or null when none
     * matches.
     */
    public static String getPathById(Context context, long mId) {
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(context);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String path = null;
        Cursor c = db.query(TRACKS_TABLE_NAME, new String[] {
                Audio.Media.DATA
        }, Audio.Media._ID + "=?", new String[] {
                mId + ""
        }, null, null,
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                path = c.getString(0);
            }
            c.close();
        }
        return path;
    }

    /**
     * Empties existOthers so every matching file is offered to MediaStore again, then walks
     * external storage from its root; mOpenHelper must already exist, as GetFiles requires.
     */
    public static void reScanOtherMedias() {
        existOthers.clear();
        GetFiles(Environment.getExternalStorageDirectory());

    }
}
