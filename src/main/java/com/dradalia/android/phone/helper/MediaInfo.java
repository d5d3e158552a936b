/*
 * Rewrites the title, artist and album tags of audio files through the entagged library and asks
 * the Android media scanner to re-read each touched file, either for one file on the calling
 * thread or for an array on an AsyncTask. doCorrect does the tag work for both paths, and
 * getMIMEType decides whether a scan broadcast is sent. It also turns null or "<unknown>" artist
 * and album names into localized labels, cached in static fields after the first lookup, and joins
 * them into a short description.
 */
package com.dradalia.android.phone.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dradalia.android.phone.R;

import entagged.audioformats.AudioFile;
import entagged.audioformats.AudioFileIO;
import entagged.audioformats.Tag;
import entagged.audioformats.exceptions.CannotReadException;
import entagged.audioformats.exceptions.CannotWriteException;

import java.io.File;

public class MediaInfo {
    public static final int EDIT_TYPE_ALBUM = 2, EDIT_TYPE_ARTIST = 1;

    /**
     * One pending tag edit for batchCorrectID3Async; a null mNewAlbum leaves the album tag as it
     * is.
     */
    public static class MediaEditInfo {
        public final String mPath;
        public final String mNewTitle;
        public final String mNewArtist;
        public final String mNewAlbum;

        public MediaEditInfo(String path, String newTitle, String newArtist, String newAlbum) {
            mPath = path;
            mNewTitle = newTitle;
            mNewArtist = newArtist;
            mNewAlbum = newAlbum;
        }
    }

    public interface ID3CorrectCompletedListener {
        void onCorrectCompleted();
    }

    /**
     * Returns false not only on error but also when every tag already matches, because doCorrect
     * reports true only after a commit; no scan is then requested, and none is for a file whose
     * extension has no known MIME type.
     */
    public static boolean correctID3(Context context, File file, String newTitle, String newArtist,
            String newAlbum) {
        boolean succeed = doCorrect(file, newTitle, newArtist, newAlbum);

        if (!succeed || getMIMEType(file) == null) {
            return false;
        }
        // Let the media scanner pick up the changed tags
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
        return true;
    }

    /**
     * A null context or array, or an empty array, starts no task.
     */
    public static void batchCorrectID3Async(Context context, MediaEditInfo[] array) {
        if (context == null || array == null || array.length == 0) {
            return;
        }

        new AsyncTask<Void, Uri[], Void>() {

            public Void doInBackground(Void... params) {
                // Unlike correctID3, a file is queued for scanning whenever its extension maps to
                // a MIME type, even when doCorrect changed nothing or failed.
                for (int i = 0; i < array.length; i++) {
                    MediaEditInfo info = array[i];
                    File file = new File(info.mPath);
                    doCorrect(file, info.mNewTitle, info.mNewArtist, info.mNewAlbum);
                    if (getMIMEType(file) != null) {
                        publishProgress(new Uri[] {
                            Uri.fromFile(file)
                        });
                    }
                }
                return null;
            }

            // Runs on the main thread once per publishProgress call, each carrying a one-element
            // array, so one scan broadcast goes out per file.
            protected void onProgressUpdate(Uri[]... values) {
                Uri[] array = values[0];
                if (array != null && array.length > 0) {
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, array[0]));
                }

            };

        }.execute();
    }

    /**
     * Title and artist are required and compared with the file's first values; a null album skips
     * the album tag. The file is written only if at least one tag differs. Example: same title and
     * a new artist give one setArtist, a commit and true.
     */
    public static boolean doCorrect(File file, String newTitle, String newArtist, String newAlbum) {
        boolean updated = false;
        if (TextUtils.isEmpty(newTitle) || TextUtils.isEmpty(newArtist) || file == null
                || !file.exists()) {
            return false;
        }

        try {
            AudioFile mp3file = AudioFileIO.read(file);
            Tag tag = mp3file.getTag();
            String old_title = tag.getFirstTitle();
            if (!newTitle.equals(old_title)) {
                tag.setTitle(newTitle);
                updated = true;
            }
            String old_artist = tag.getFirstArtist();
            if (!newArtist.equals(old_artist)) {
                tag.setArtist(newArtist);
                updated = true;
            }
            if (newAlbum != null) {
                String old_album = tag.getFirstAlbum();
                if (!newAlbum.equals(old_album)) {
                    tag.setAlbum(newAlbum);
                    updated = true;
                }
            }
            if (updated) {
                mp3file.commit();
            }

        } catch (OutOfMemoryError oome) {
            updated = false;
        } catch (CannotReadException e) {
            updated = false;
        } catch (CannotWriteException e) {
            updated = false;
        }

        return updated;
    }

    /**
     * Null, the empty string and SYS_UNKNOWN_STRING all count as unknown; getRawName maps each of
     * them to the empty string.
     */
    public static final String UNKNOWN_STRING = "";
    private static final String SYS_UNKNOWN_STRING = "<unknown>";

    public static boolean isUnknownName(CharSequence name) {
        return name == null || UNKNOWN_STRING.equals(name) || SYS_UNKNOWN_STRING.equals(name);
    }

    public static String getRawName(String name) {
        return isUnknownName(name) ? UNKNOWN_STRING : name;
    }

    private static CharSequence sUnknownAlbumName = null;

    /**
     * Null or "<unknown>" becomes the unknown_album_name text, read once and kept in
     * sUnknownAlbumName for all later calls whatever the context; an empty or real name is
     * returned unchanged.
     */
    public static CharSequence getLocaleAlbumName(Context context, CharSequence name) {
        if (isUnknownName(name) && !UNKNOWN_STRING.equals(name)) {
            if (sUnknownAlbumName != null) {
                name = sUnknownAlbumName;
            } else {
                sUnknownAlbumName = context.getText(R.string.unknown_album_name);
                name = sUnknownAlbumName;
            }
        }
        return name;
    }

    private static CharSequence sUnknownArtistName = null;

    /**
     * Same rule as getLocaleAlbumName, with unknown_artist_name cached in sUnknownArtistName.
     */
    public static CharSequence getLocaleArtistName(Context context, CharSequence name) {
        if (isUnknownName(name) && !UNKNOWN_STRING.equals(name)) {
            if (sUnknownArtistName != null) {
                name = sUnknownArtistName;
            } else {
                sUnknownArtistName = context.getText(R.string.unknown_artist_name);
                name = sUnknownArtistName;
            }
        }
        return name;
    }

    /**
     * Takes the text after the last dot of the file name, trimmed and lower-cased, so "Track.MP3 "
     * looks up "mp3"; a name with no dot gives null.
     */
    public static String getMIMEType(File f) {
        String type = null;
        String name = f.getName();
        int pos = name.lastIndexOf('.');
        if (pos != -1) {
            String extension = name.substring(pos + 1);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.trim().toLowerCase());
        }
        return type;
    }

    /**
     * Gives "artist-album" when both localized names are non-empty, else whichever is non-empty,
     * else null. Example: artist "A" with album "" gives "A", since an empty album is not replaced
     * by the localized label.
     */
    public static CharSequence getDescript(Context context, CharSequence artist,
            CharSequence album) {
        CharSequence artistName = getLocaleArtistName(context, artist);
        CharSequence albumName = getLocaleAlbumName(context, album);
        boolean isValidArtistName = !TextUtils.isEmpty(artistName);
        boolean isValidAlbumName = !TextUtils.isEmpty(albumName);
        CharSequence des = null;
        if (isValidArtistName && isValidAlbumName) {
            des = artistName + "-" + albumName;
        } else {
            if (isValidArtistName) {
                des = artistName;
            } else if (isValidAlbumName) {
                des = albumName;
            }
        }
        return des;
    }
}
