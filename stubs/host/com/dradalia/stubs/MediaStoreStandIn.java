package com.dradalia.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * STAND-IN for the device's media database (MediaStore's provider, authority "media"): the audio,
 * album and artist tables of external storage, built by scanning the sample music folder and
 * reading each file's tags with entagged. It answers queries with any selection, and inserts,
 * updates and deletes rows; MEDIA_SCANNER_SCAN_FILE rescans one file, MEDIA_MOUNTED the folder. An album's art is a picture
 * named after the album beside its songs.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // The card is (re)mounted: the whole music folder is scanned, as the scanner does.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, data));
                File[] files = Host.musicDir().listFiles();
                java.util.Arrays.sort(files);
                for (File f : files) scan(f);
                getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, data));
            } else if (data != null && data.getPath() != null) {
                scan(new File(data.getPath()));
                getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
            }
        }
    };

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT,"
                + " album_id INTEGER, album_key TEXT, duration INTEGER, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, is_music INTEGER, mime_type TEXT, track INTEGER, year INTEGER)");
        // album_art is always NULL here, while on a device it names the album's cached art file.
        mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id,"
                + " count(*) AS numsongs, NULL AS album_art, min(year) AS minyear, max(year) AS maxyear"
                + " FROM audio GROUP BY album_id");
        mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        File[] files = Host.musicDir().listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) scan(f);
        }
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addAction(Intent.ACTION_MEDIA_MOUNTED);
        scan.addDataScheme("file");
        getContext().registerReceiver(mScanReceiver, scan);
        return true;
    }

    /** The file's length in ms as its decoder reports it. */
    static int durationMs(File file) {
        try {
            return Math.round(AudioFileIO.read(file).getPreciseLength() * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Reads the file's tags into its row, adding the row when the file is new. */
    void scan(File file) {
        AudioFile af;
        try {
            af = AudioFileIO.read(file);
        } catch (Exception e) {
            return;
        }
        Tag tag = af.getTag();
        String name = file.getName();
        String title = tag.getFirstTitle().isEmpty() ? name.substring(0, name.lastIndexOf('.')) : tag.getFirstTitle();
        String artist = tag.getFirstArtist().isEmpty() ? MediaStore.UNKNOWN_STRING : tag.getFirstArtist();
        String album = tag.getFirstAlbum().isEmpty() ? MediaStore.UNKNOWN_STRING : tag.getFirstAlbum();
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        v.put("title", title);
        v.put("title_key", MediaStore.Audio.keyFor(title));
        v.put("artist", artist);
        v.put("artist_id", idFor("artist", artist));
        v.put("artist_key", MediaStore.Audio.keyFor(artist));
        v.put("album", album);
        v.put("album_id", idFor("album", album));
        v.put("album_key", MediaStore.Audio.keyFor(album));
        v.put("duration", Math.round(af.getPreciseLength() * 1000));
        v.put("_size", file.length());
        // date_added is the file's modification time here, while the device's scanner sets the
        // time the row is added.
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("is_music", 1);
        // Every row is audio/mpeg and music whatever the file, whereas the device's scanner takes
        // the type from the file.
        v.put("mime_type", "audio/mpeg");
        try {
            v.put("track", Integer.parseInt(tag.getFirstTrack()));
        } catch (NumberFormatException e) {
            v.put("track", 0);
        }
        if (mDb.update("audio", v, "_data=?", new String[] { file.getPath() }) == 0) {
            mDb.insert("audio", null, v);
        }
    }

    /** The id of an artist or album name: the one it has, else one past the largest. */
    private long idFor(String column, String name) {
        Cursor c = mDb.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + "=?"
                + " UNION ALL SELECT ifnull(max(" + column + "_id), 0) + 1 FROM audio", new String[] { name });
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** The table and the row condition of a media uri. */
    private String[] target(Uri uri) {
        List<String> p = uri.getPathSegments();
        if (p.size() < 3 || !"audio".equals(p.get(1))) throw new IllegalArgumentException("Unknown URI " + uri);
        // The volume segment is not checked, so internal and external uris reach the same table,
        // unlike the device's provider.
        String table = p.get(2).equals("media") ? "audio" : p.get(2);
        if (!table.equals("audio") && !table.equals("albums") && !table.equals("artists")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (p.size() == 5 && table.equals("artists") && p.get(4).equals("albums")) {
            return new String[] { "albums", "_id IN (SELECT album_id FROM audio WHERE artist_id=" + Long.parseLong(p.get(3)) + ")" };
        }
        return new String[] { table, p.size() > 3 ? "_id=" + Long.parseLong(p.get(3)) : null };
    }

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
        Cursor c = qb.query(mDb, projection, and(t[1], selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(target(uri)[0], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = mDb.update(t[0], values, and(t[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = mDb.delete(t[0], and(t[1], selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /** albumart/#: the album's cover, a picture named after the album beside its songs. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> p = uri.getPathSegments();
        if (p.size() == 4 && "albumart".equals(p.get(2))) {
            Cursor c = mDb.rawQuery("SELECT album FROM audio WHERE album_id=?", new String[] { p.get(3) });
            String album = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            File cover = new File(Host.musicDir(), album + ".png");
            if (album != null && cover.isFile()) {
                return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Album and artist uris get the audio types here too, while the device's provider returns
        // types of their own.
        return target(uri)[1] == null ? "vnd.android.cursor.dir/audio" : "vnd.android.cursor.item/audio";
    }
}
