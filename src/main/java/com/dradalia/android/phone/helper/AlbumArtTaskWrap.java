/*
 * Runs a background batch that finds albums in external storage that still lack artwork and
 * fetches art for each one through MusicMetaManager with the given URL pattern. execute() starts a
 * BatchAlbumArtTask. The task queries MediaStore audio rows, drops albums that already have a meta
 * file or provider artwork, downloads the rest and reports each success to the
 * AlbumArtTaskListener on the UI thread. mBatchTask is the shared state: execute() sets it, and it
 * is cleared by batchCancel() or when the task finishes.
 */
package com.dradalia.android.phone.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dradalia.android.phone.MusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * download album art
 */
public class AlbumArtTaskWrap {
    private final Context mContext;
    private AlbumArtTaskListener mAlbumArtTaskListener;
    /**
     * Holds the batch in progress; null means execute() may start a new one.
     */
    private BatchAlbumArtTask mBatchTask;
    /**
     * URL template, passed unchanged to MusicMetaManager.downloadAlbum for each album.
     */
    private final String mURLPattern;

    public static final int ALBUM_ART_DOWNLOAD_START=0x01;
    public static final int ALBUM_ART_DOWNLOAD_FINISH=0x02;

    public interface AlbumArtTaskListener{
        public boolean downloadUpdate(AlbumSongInfoWrapper albuminfo);
    }

    public AlbumArtTaskWrap(final Context context,AlbumArtTaskListener albumArtTaskListener,final String URLPattern) {
        mContext=context;
        mURLPattern=URLPattern;
        mAlbumArtTaskListener=albumArtTaskListener;
    }

    /**
     * Cancels with interruption only when a batch exists and has not finished, then forgets it so
     * a later execute() can start afresh.
     */
    public void batchCancel() {
        if (mBatchTask!=null&&mBatchTask.getStatus()!=AsyncTask.Status.FINISHED) {
            mBatchTask.cancel(true);
            mBatchTask=null;
        }
    }

    /**
     * Starts a batch only when none is held; because onPostExecute and batchCancel null the field,
     * a completed batch does not block a new one.
     */
    public void execute() {
        if (mBatchTask==null||mBatchTask.getStatus()==AsyncTask.Status.FINISHED) {
            if (mBatchTask==null) {
                mBatchTask=new BatchAlbumArtTask();
                mBatchTask.execute();
            }
        }
    }

    /**
     * True only while the task status is RUNNING; a pending task, a finished task or no task gives
     * false.
     */
    public boolean isBatchDownLoad() {
        return mBatchTask!=null&&mBatchTask.getStatus()==AsyncTask.Status.RUNNING;
    }

    /**
     * Describes one album to fetch; prepareDownload stores the artist id in songid and leaves
     * trackName null.
     */
    public static class AlbumSongInfoWrapper{
        public long albumid;
        public long songid;
        public String albumName;
        public String artistName;
        public String trackName;

        public AlbumSongInfoWrapper(long album_id,long song_id,String albumname,String artistname,String trackname) {
            albumid=album_id;
            songid=song_id;
            albumName=albumname;
            artistName=artistname;
            trackName=trackname;
        }

        private boolean isEqual(String l,String r) {
            boolean bRet=l!=null?l.equals(r):r==null;
            return bRet;
        }

        /**
         * Equal when album id, song id, album name and artist name all match, with two nulls
         * counted as equal by isEqual; trackName is not compared.
         */
        @Override
        public boolean equals(Object obj) {
            boolean bRet=false;
            AlbumSongInfoWrapper that;
            if (obj!=null&&obj instanceof AlbumSongInfoWrapper) {
                that=(AlbumSongInfoWrapper)obj;
                if (albumid==that.albumid&&songid==that.songid&&isEqual(albumName,that.albumName)
                        &&isEqual(artistName,that.artistName)) {
                    bRet=true;
                }
            }
            return bRet;
        }

    }

    private class BatchAlbumArtTask extends AsyncTask<Void, AlbumSongInfoWrapper, Boolean> {

        /**
         * Collects the absolute paths of files already in the album meta directory, so
         * prepareDownload can skip albums whose meta file exists; with no directory the set is
         * empty.
         */
        private HashSet<String> getExistAlbumSet() {
            HashSet<String> albumPathList=new HashSet<String>();
            File albumMetaDir=MusicMetaManager.getMetaDir("album");
            if (albumMetaDir!=null) {
                File[] albumList=albumMetaDir.listFiles();
                for (File album : albumList) {
                    albumPathList.add(album.getAbsolutePath());
                }
            }
            return albumPathList;
        }

        /**
         * Returns null when the query gives no cursor or no rows; otherwise returns the list of
         * albums still lacking art, which may be empty.
         */
        private ArrayList<AlbumSongInfoWrapper> prepareDownload(Context ctx) {
            ArrayList<AlbumSongInfoWrapper> albumIDList=null;
            String[] projection=new String[] { MediaStore.Audio.Media.ALBUM_ID
                    ,MediaStore.Audio.Media.ARTIST_ID,MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST};
            String orderBy=MediaStore.Audio.Media.ALBUM;
            // Excludes rows with an empty album name, on top of MusicUtils' blacklist filter.
            String selection=MusicUtils.wrapWithBlacklist(ctx,MediaStore.Audio.Media.ALBUM+" != ''");
            Cursor albumTrackCursor=MusicUtils.query(ctx,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection,
                    selection,null,orderBy);
            if (albumTrackCursor!=null&&albumTrackCursor.getCount()>0) {
                HashSet<String> albumPathSet=getExistAlbumSet();
                albumIDList=new ArrayList<AlbumArtTaskWrap.AlbumSongInfoWrapper>();
                albumTrackCursor.moveToFirst();
                long lastAlbumID=-1;
                do {
                    long albumID=albumTrackCursor.getLong(0);
                    // Only a change from the previous row's album id starts a new album, so the
                    // ids 5, 5, 7 give two checks; this relies on the sort by album name keeping
                    // each album's rows together.
                    if (albumID!=lastAlbumID) {
                        int artistID=albumTrackCursor.getInt(albumTrackCursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                        String album=albumTrackCursor.getString(albumTrackCursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        String artist=albumTrackCursor.getString(albumTrackCursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String fileName=MusicMetaManager.getFileName(album, artist, "album");
                        // Queued only when the album has a usable name, no meta file at the
                        // expected path and no artwork readable from the MediaStore provider.
                        if (needDownload(album, artist)&&!albumPathSet.contains(fileName)&&
                                !AlbumManager.isArtworkQuickExist(mContext, albumID)) {
                            AlbumSongInfoWrapper albumInfo=new AlbumSongInfoWrapper(albumID,
                                        artistID,album,artist,null);
                            albumIDList.add(albumInfo);
                        }
                        lastAlbumID=albumID;
                    }
                } while (albumTrackCursor.moveToNext());
            }
            if (albumTrackCursor!=null) {
                albumTrackCursor.close();
            }
            return albumIDList;
        }

        /**
         * Rejects an album only when both names are empty or both are unknown. Mixed cases, such
         * as an empty album with an unknown artist, pass both tests and return true.
         */
        private boolean needDownload(String album,String artist) {
            // albumName or artistName may be MediaStore.UNKNOWN_STRING
            boolean bRet=true;
            if (TextUtils.isEmpty(album)&&TextUtils.isEmpty(artist)) {
                bRet=false;
            } else if (MediaInfo.isUnknownName(album)&&MediaInfo.isUnknownName(artist)) {
                bRet=false;
            }
            return bRet;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null list, meaning no matching rows, ends the batch with true, just like a
            // completed loop.
            ArrayList<AlbumSongInfoWrapper> all=prepareDownload(mContext);
            if (all!=null) {
                for (AlbumSongInfoWrapper item : all) {
                    // Cancellation is checked only between albums and returns false at the next
                    // one.
                    if (isCancelled()) {
                        return false;
                    } else {
                        MusicMetaManager.MetaDownloadInfo tempInfo=new MusicMetaManager.MetaDownloadInfo(item.trackName,item.albumName, item.artistName);
                        Bitmap bitmap=MusicMetaManager.downloadAlbum(mURLPattern,tempInfo);
                        // The bitmap is recycled at once; only the fact that it is non-null is
                        // used, as the signal to call publishProgress.
                        if (bitmap!=null) {
                            bitmap.recycle();
                            publishProgress(item);
                        }
                    }
                }
                return true;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing the field lets execute() start another batch. After a cancel, AsyncTask
            // calls onCancelled instead of this method, and batchCancel has already cleared the
            // field.
            mBatchTask=null;
        }

        @Override
        protected void onProgressUpdate(AlbumSongInfoWrapper... values) {
            // publishProgress is always called with exactly one item, so only values[0] is read.
            AlbumSongInfoWrapper albuminfo=values[0];
            if (mAlbumArtTaskListener!=null) {
                mAlbumArtTaskListener.downloadUpdate(albuminfo);
            }
        }
    }
}
