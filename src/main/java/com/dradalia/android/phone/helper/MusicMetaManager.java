/*
 * Keeps a file cache of lyrics, album covers and MP3s, one subdirectory per meta type under the
 * root path from Global, and fills it from a server. META_TYPE_MAP links each type to its
 * subdirectory and extension; the path builders and lookups go through it, and the static
 * initializer creates the directories at class load. Cache names join artist and track (or album)
 * and are URL-encoded, and lookups can fall back to a sidecar file beside the media file. Covers
 * come from a JSON search whose first image is decoded and saved; lyrics come from an asynchronous
 * HTTP get streamed to disk.
 */
package com.dradalia.android.phone.helper;

import java.io.InputStream;

import com.dradalia.android.phone.common.Settings;

import android.graphics.BitmapFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.ui.PreferencesActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicMetaManager {
    /**
     * Artist comes first: concatFileName("Song", "My Band", ".lrc") formats "My Band_Song.lrc",
     * which URL encoding turns into "My+Band_Song.lrc".
     */
    private static final String META_FILE_FORMAT = "%s_%s%s";
    private static final String META_FULL_PATH_FORMAT = "%s" + File.separator + "%s";
    public static final String MUSIC_DIR = "android/music";
    public static final String META_TYPE_LYRIC = "lyric";
    public static final String META_TYPE_ALBUM = "album";
    public static final String META_TYPE_MP3 = "mp3";
    /**
     * Has to be declared and filled before initializeEnvironment runs in the static block, because
     * that method iterates this map.
     */
    private static final HashMap<String, MetaInfo> META_TYPE_MAP = new HashMap<String, MetaInfo>(3);
    static {
        META_TYPE_MAP.put(META_TYPE_LYRIC, new MetaInfo(META_TYPE_LYRIC, ".lrc"));
        META_TYPE_MAP.put(META_TYPE_ALBUM, new MetaInfo(META_TYPE_ALBUM, ".jpg"));
        META_TYPE_MAP.put(META_TYPE_MP3, new MetaInfo(META_TYPE_MP3, ".mp3"));
        initializeEnvironment();
    }

    /**
     * Null fields become empty strings so they can be URL-encoded without null checks; isValid
     * asks only that one of the three be non-empty.
     */
    public static class MetaDownloadInfo {
        public final String mTrackName;
        public final String mAlbumName;
        public final String mArtistName;

        public MetaDownloadInfo(String name, String album, String artist) {
            mAlbumName = album == null ? "" : album;
            mTrackName = name == null ? "" : name;
            mArtistName = artist == null ? "" : artist;
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(mArtistName) || !TextUtils.isEmpty(mTrackName)
                    || !TextUtils.isEmpty(mAlbumName);
        }
    }

    /**
     * mRelateDir is the subdirectory name passed to getDir; mExtendName is the file suffix
     * including its dot.
     */
    private static class MetaInfo {
        public final String mRelateDir;
        public final String mExtendName;

        public MetaInfo(String relateDir, String extendName) {
            mRelateDir = relateDir;
            mExtendName = extendName;
        }
    }

    /** Creates the directory of every meta type (lyric, album, mp3) if it is missing. */
    public static void initializeEnvironment() {
        Iterator<Map.Entry<String, MetaInfo>> it = META_TYPE_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MetaInfo> entry = it.next();
            MetaInfo info = entry.getValue();
            String dir = getDir(info.mRelateDir);

            File file = new File(dir);
            if (!file.exists()) {
                // The mkdirs result is not checked here; makeDirIfNotExists returns it for callers
                // that need to know.
                file.mkdirs();
            }
        }
    }
    
    /**
     * Creates an empty ".nomedia" file, which tells the Android media scanner to skip the
     * directory; a failure to create it is ignored.
     */
    private static void addNoMediaFile(String dir) {
        File file = new File(dir, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * type must be a key of META_TYPE_MAP; any other value finds no entry and fails on the field
     * read.
     */
    public static String getMetaDirName(String type) {
        return getDir(META_TYPE_MAP.get(type).mRelateDir);
    }

    /**
     * Returns the dotted suffix, such as ".lrc" for lyrics; the same key rule as getMetaDirName
     * applies.
     */
    public static String getExtendName(String type) {
        return META_TYPE_MAP.get(type).mExtendName;
    }

    /** When it is a temporary file, dir is the same, but name has an extended name '.temp' */
    public static String getDir(String relateDir) {
        return Global.getPathRelateToRoot(relateDir);
    }

    /**
     * Null name or artist become empty, so ("Song", null, ".jpg") gives "_Song.jpg".
     */
    public static String concatFileName(String name, String artist, String extendName) {
        return regularFileName(String.format(META_FILE_FORMAT, artist == null ? "" : artist,
                name == null ? "" : name, extendName));
    }

    /**
     * Puts the track before the artist, the reverse of concatFileName, and does not URL-encode:
     * ("Song", "Band") gives "Song_Band.mp3". Returns null only when both are empty.
     */
    public static String getMP3AppointName(String track, String artist) {
        if (TextUtils.isEmpty(track) && TextUtils.isEmpty(artist)) {
            return null;
        }
        return track + '_' + artist + ".mp3";
    }

    /** URL-encodes the name so it can be used as a file name. */
    private static String regularFileName(String name) {
        return URLEncoder.encode(name);
    }

    /**
     * Returns false for an unknown type, the mkdirs result when the path is missing, and false
     * when a plain file occupies the path.
     */
    public static boolean makeDirIfNotExists(String type) {
        MetaInfo info = META_TYPE_MAP.get(type);
        if (info == null) {
            return false;
        }
        String dir = getDir(info.mRelateDir);
        File file = new File(dir);
        if (!file.exists()) {
            return file.mkdirs();
        } else {
            return file.isDirectory();
        }
    }

    /**
     * Null when the path is missing or is not a directory.
     */
    public static File getMetaDir(String type) {
        File dir = new File(getMetaDirName(type));
        return dir.isDirectory() ? dir : null;
    }

    /**
     * Builds the full cache path without checking that the file exists: for lyric type, "Song" and
     * "Band" give the lyric directory, a separator and "Band_Song.lrc". Throws
     * IllegalArgumentException for an unknown type or when name and artist are both empty.
     */
    public static String getFileName(String name, String artist, String type) {
        final MetaInfo mi = META_TYPE_MAP.get(type);
        if (mi == null) {
            throw new IllegalArgumentException("getFileName bad arg " + type);
        }
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(artist)) {
            throw new IllegalArgumentException("name and artist are both empty");
        }
        return String.format(META_FULL_PATH_FORMAT, getDir(mi.mRelateDir), concatFileName(name,
                artist, mi.mExtendName));
    }

    /**
     * Keeps the real name and appends ".temp", for example "Band_Song.lrc.temp", in the same
     * directory.
     */
    public static String getTempFileName(String name, String artist, String type) {
        return getFileName(name, artist, type) + ".temp";
    }

    /**
     * Unlike the three-argument form, name is used as given, with no artist prefix, URL encoding
     * or extension added; an empty name gives null.
     */
    public static String getFileName(String name, String type) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        final MetaInfo mi = META_TYPE_MAP.get(type);
        return Global.getPathRelateToRoot(mi.mRelateDir + File.separator + name);
    }

    public static File getFile(String name, String artist, String type) {
        return getFile(name, artist, type, false);
    }

    /**
     * The early return for two empty keys keeps getFileName from throwing; otherwise the result is
     * null unless the file already exists.
     */
    public static File getFile(String name, String artist, String type, boolean temp) {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(artist)) {
            return null;
        }
        File result = new File(temp ? getTempFileName(name, artist, type) : getFileName(name,
                artist, type));
        return result.exists() ? result : null;
    }

    public static File getFile(String name, String type) {
        String fileName = getFileName(name, type);
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File result = new File(fileName);
        return result.exists() ? result : null;
    }

    /**
     * Searches the pattern URL, whose two %s slots take the encoded album and then the encoded
     * artist, and returns the strings in the response's "data" array. The result is null when
     * album and artist are both empty, on any network or JSON error, when an entry cannot be read
     * as a string, and also when the array is empty.
     */
    public static class AlbumUrlListGetTask extends AsyncTask<Void, Void, ArrayList<String>> {
        protected final String mUrlPattern;
        protected final MetaDownloadInfo mMetaInfo;
        protected final MetaDownloadInfo mSearchInfo;

        public AlbumUrlListGetTask(String urlPattern, MetaDownloadInfo metaInfo,
                MetaDownloadInfo searchInfo) {
            mUrlPattern = urlPattern;
            mMetaInfo = metaInfo;
            mSearchInfo = searchInfo;
        }

        @Override
        protected ArrayList<String> doInBackground(Void[] params) {
            if (TextUtils.isEmpty(mSearchInfo.mAlbumName)
                    && TextUtils.isEmpty(mSearchInfo.mArtistName)) {
                return null;
            }
            final String url = String.format(mUrlPattern,
                    URLEncoder.encode(mSearchInfo.mAlbumName), URLEncoder
                            .encode(mSearchInfo.mArtistName));
            JSONArray urls;
            try {
                JSONObject object = NetworkUtils.getJSONObjectFromURL(url);
                urls = object.getJSONArray("data");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            final int count = urls.length();
            ArrayList<String> urlList = null;
            if (count > 0) {
                urlList = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    try {
                        urlList.add(urls.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            return urlList;
        };
    }

    /**
     * Uses the same info both to search and to name the cached cover.
     */
    public static Bitmap downloadAlbum(String urlPattern, MetaDownloadInfo info) {
        return downloadAlbum(urlPattern, info, info, true);
    }

    /**
     * Only the first entry of "data" is fetched, so an empty array throws JSONException and gives
     * null. The decoded bitmap is written as JPEG at quality 90 to the cache path named by
     * metaInfo's album and artist, replacing any earlier cover, and then returned. metaInfo must
     * name an album or an artist, since getFileName otherwise throws IllegalArgumentException,
     * which is not among the caught types.
     */
    public static Bitmap downloadAlbum(String urlPattern, MetaDownloadInfo metaInfo,
            MetaDownloadInfo searchInfo, boolean retry) {
        if (searchInfo == null || !searchInfo.isValid()) {
            return null;
        }
        final String url = String.format(urlPattern, URLEncoder.encode(searchInfo.mAlbumName),
                URLEncoder.encode(searchInfo.mArtistName));
        try {
            // The first cover found is saved as the album's cover in the cache and returned.
            JSONObject object = NetworkUtils.getJSONObjectFromURL(url);
            InputStream in = NetworkUtils.doHttpGetSync(object.getJSONArray("data").getString(0));
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(getFileName(metaInfo.mAlbumName,
                        metaInfo.mArtistName, META_TYPE_ALBUM));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            return bitmap;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (java.net.URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks in the cache first. Otherwise otherDir is taken as a media file path whose extension
     * is replaced, so "/music/a/song.mp3" becomes "/music/a/song.jpg". When that image exists and
     * a name or artist is given, it is copied into the cache and the cache file is returned, so
     * the next call finds it in the cache.
     */
    public static File getAlbumFile(String name, String artist, String otherDir) {
        File result = getFile(name, artist, META_TYPE_ALBUM);
        if (result != null)
            return result;
        if (otherDir != null) {
            int dotIndex = otherDir.lastIndexOf(".");
            if (dotIndex < 0) {
                return null;
            }
            MetaInfo mi = META_TYPE_MAP.get(META_TYPE_ALBUM);
            String img_path = otherDir.substring(0, dotIndex) + mi.mExtendName;
            result = new File(img_path);
            if (result.exists()) {
                // with no name and artist there is no cache name, so the image beside the file serves
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(artist))
                    return result;
                String album_file_path = getFileName(name, artist, META_TYPE_ALBUM);
                Global.copyFile(img_path, album_file_path);
                return new File(album_file_path);
            }
        }
        return null;
    }

    /**
     * Checks in the reverse order from getAlbumFile: a ".lrc" beside the media file wins over the
     * cache, and it is not copied into the cache.
     */
    public static File getLyricFile(String name, String artist, String otherDir) {
        File result = null;
        if (otherDir != null && otherDir.lastIndexOf(".") >= 0) {
            MetaInfo mi = META_TYPE_MAP.get(META_TYPE_LYRIC);
            String lrc_path = otherDir.substring(0, otherDir.lastIndexOf(".")) + mi.mExtendName;
            result = new File(lrc_path);
            if (result.exists()) {
                return result;
            }
        }
        return getFile(name, artist, META_TYPE_LYRIC);
    }

    /**
     * The lyric is keyed by track name and artist, the cover by album and artist; files that do
     * not exist are skipped.
     */
    public static void deleteRelateFiles(String name, String album, String artist) {
        File lyric = getFile(name, artist, META_TYPE_LYRIC);
        if (lyric != null)
            lyric.delete();
        File albumImage = getFile(album, artist, META_TYPE_ALBUM);
        if (albumImage != null)
            albumImage.delete();
    }

    /**
     * Downloads the lyric of the given artist and track to filePath.
     * Returns 2 for bad arguments, 4 when there is no connectivity and 5 when the
     * download is not allowed.
     * 
     * @param context
     * @param artist
     * @param track
     */
    public static int downloadLyricFile(Context context, String artist, String track,
            String filePath, Handler caller, NetworkUtils.HttpGetSyncRunnable stopGetRecord) {
        if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(track)) {
            return 2;
        }
        // Checks run in order: keys, then connectivity, then the path and network policy. Without
        // WIFI the "other_connect_lyric" preference must be on, and a null filePath also gives 5,
        // so this overload never reaches the other overload's default cache name.
        if (!NetworkUtils.isConnectivityActive(context)) {
            return 4;
        }
        if (filePath == null
                || !(NetworkUtils.isWIFIConnected(context) || PreferencesActivity
                        .getPrefAsBoolean(context, "other_connect_lyric"))) {
            return 5;
        }
        // The pattern takes the encoded artist and then the track; nulls become empty first
        // because URLEncoder.encode rejects null.
        String urlPattern = Settings.serverUrl + context.getString(R.string.url_default_lyric);
        if (artist == null)
            artist = "";
        if (track == null)
            track = "";
        String url = String.format(urlPattern, URLEncoder.encode(artist), URLEncoder.encode(track));
        return downloadLyricFile(url, artist, track, filePath, caller, stopGetRecord);
    }

    /**
     * Streams the inputStream supplied by the HTTP helper into mLyricPath; when that stream is
     * null, nothing is written.
     */
    public static class LyricDownloadRunnable extends NetworkUtils.HttpGetAsyncRunnable {
        private final String mLyricPath;

        public LyricDownloadRunnable(String lyricPath) {
            mLyricPath = lyricPath;
        }

        @Override
        public void run() {
            if (inputStream != null) {
                // Without the lyric directory there is nowhere to write, so the stream is closed
                // and nothing is saved.
                if (!makeDirIfNotExists(META_TYPE_LYRIC)) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                FileOutputStream fileOut = null;
                try {
                    fileOut = new FileOutputStream(mLyricPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (fileOut != null) {
                    try {
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[1024];
                        int nread;
                        while ((nread = inputStream.read(buffer)) != -1) {
                            fileOut.write(buffer, 0, nread);
                        }
                        fileOut.flush();

                        fileOut.close();
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a lyric cut short is no lyric: the cache must not hold it
                        new File(mLyricPath).delete();
                    }
                }
            }
        }
    }

    /**
     * A null filePath falls back to the cache path built from name and album as a lyric. The
     * return value is whatever doHttpGetAsync returns, and the file itself is written by the
     * LyricDownloadRunnable.
     */
    public static int downloadLyricFile(String url, String name, String album, String filePath,
            Handler caller, NetworkUtils.HttpGetSyncRunnable stopGetRecord) {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(album)) {
            return 2;
        }
        filePath = (filePath == null ? getFileName(name, album, META_TYPE_LYRIC) : filePath);
        return NetworkUtils.doHttpGetAsync(url, new LyricDownloadRunnable(filePath), caller,
                stopGetRecord);
    }
}
