/*
 * Shows a list of tracks chosen by the intent: a playlist id or "recentlyadded", an album id, an
 * artist id, or a search query. createBrowserCursor picks one query from those fields in a fixed
 * order and hands the cursor to the adapter. updateViews reruns it after a menu action, a dialog
 * result, a scan or a recovery. The activity is the SongScanner given to SongScanListener and
 * forwards its lifecycle calls to it. The static sHasSynchronized flag decides whether
 * SortDatabaseHelper's sorted copy is first reloaded from the media database.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.SongScanListener;
import com.dradalia.android.phone.helper.SortDatabaseHelper;
import com.dradalia.android.phone.model.BrowserSource;
import com.dradalia.android.phone.model.TrackBrowserAdapter;
import com.dradalia.android.phone.model.TrackBrowserHelper;
import com.dradalia.android.phone.provider.PlayerStore;

/**
 * A list of tracks: all songs (the pinyin-sorted copy of SortDatabaseHelper), an album's or an
 * artist's, the recently added, a playlist's (favourites and folders too) or a search's. A tap
 * plays from the row; a long press opens TrackBrowserHelper's menu.
 */
public class TrackBrowserActivity extends Activity implements BrowserSource, MusicUtils.OnDialogCallback,
        SongScanListener.SongScanner {
    /**
     * Static, so every instance in the process shares one flag; scan and refreshAfterRecovery
     * clear it to force a reload on the next all-songs query.
     */
    private static boolean sHasSynchronized = false;

    private ListView mList;
    private TrackBrowserAdapter mAdapter;
    private TrackBrowserHelper mHelper;
    private SongScanListener mScanListener;
    /**
     * Holds only what setCurrentBrowserCursor stores; it is separate from the cursor the adapter
     * shows.
     */
    private Cursor mCursor;
    private String mPlaylist;
    private String mAlbumId;
    private String mArtistId;
    private String mQuery;
    /**
     * True only when the playlist id names a row with list_type=1; such lists skip key handling in
     * dispatchKeyEvent.
     */
    private boolean mIsFolder;
    private boolean mPaused;

    /** Whether the sorted copy already holds what the media database had; false makes it read again. */
    public static void setHasSynchronized(boolean synchronize) {
        sHasSynchronized = synchronize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_media_picker_activity);
        Intent intent = getIntent();
        mPlaylist = intent.getStringExtra("playlist");
        mAlbumId = intent.getStringExtra("album");
        mArtistId = intent.getStringExtra("artist");
        String action = intent.getAction();
        // startsWith accepts these actions and any longer action beginning with them. A search
        // with no query gets "", so the filter branch still runs and "%%" matches the rows.
        if (action != null && (action.startsWith(Intent.ACTION_SEARCH)
                || action.startsWith(MediaStore.INTENT_ACTION_MEDIA_SEARCH))) {
            mQuery = intent.getStringExtra(SearchManager.QUERY);
            if (mQuery == null) mQuery = "";
        }
        // "recentlyadded" is a pseudo-playlist; any other value is treated as a numeric id, and
        // Long.parseLong throws if it is not one.
        if (mPlaylist != null && !"recentlyadded".equals(mPlaylist)) {
            Cursor c = MusicUtils.query(this, PlayerStore.MiuiPlaylists.EXTERNAL_URI, new String[] { "_id" },
                    "_id=? AND list_type=1", new String[] { mPlaylist }, null);
            mIsFolder = c != null && c.getCount() > 0;
            if (c != null) c.close();
        }
        mList = (ListView) findViewById(android.R.id.list);
        mHelper = new TrackBrowserHelper(this, this, -1, mIsFolder);
        mList.setOnCreateContextMenuListener(mHelper);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mHelper.playTrackInPosition(MusicUtils.sService, position);
            }
        });
        // The adapter starts without a cursor; the call at the end of onCreate fills it.
        mAdapter = new TrackBrowserAdapter(this, null, R.layout.media_player_track_list_item, null,
                new String[] {}, new int[] {}, false, false, null, mAlbumId, mPlaylist);
        mList.setAdapter(mAdapter);
        mScanListener = new SongScanListener(this, this, this);
        mScanListener.onCreate();
        // This method does not use the handler; it queries on the calling thread, and init true
        // passes the result straight to the adapter.
        createBrowserCursor(mAdapter.getQueryHandler(), mQuery, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        mScanListener.onResume();
    }

    @Override
    protected void onPause() {
        mPaused = true;
        mScanListener.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mScanListener.onDestroy();
        // Giving the adapter a null cursor makes it close the one it held.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public Cursor createBrowserCursor(AsyncQueryHandler handler, String filter, boolean init) {
        Cursor c;
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        // Only the first matching branch runs: playlist id, then "recentlyadded", then
        // album/artist/search, else all songs. A playlist extra therefore makes the album, artist
        // and query extras ignored.
        if (mPlaylist != null && !"recentlyadded".equals(mPlaylist)) {
            // Playlist members come in play_order, without the IS_MUSIC filter or the blacklist
            // used by the other branches.
            c = MusicUtils.query(this, PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.parseLong(mPlaylist)),
                    new String[] { "_id", "audio_id", "title", "artist", "album", "duration", "play_order" }, null, null,
                    "play_order");
        } else if (mPlaylist != null) {
            where += " AND " + MediaStore.Audio.Media.DATE_ADDED + ">"
                    + (System.currentTimeMillis() / 1000 - 14 * 24 * 3600);
            // DATE_ADDED is in seconds, so the cutoff is now minus 1,209,600 s (14 days); e.g. at
            // 1,700,000,000 the cutoff is 1,698,790,400.
            c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TrackBrowserAdapter.CURSOR_COLS,
                    MusicUtils.wrapWithBlacklist(this, where), null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        } else if (mAlbumId != null || mArtistId != null || filter != null) {
            String[] args = null;
            // parseLong makes the ids numbers before they are spliced into the SQL; the search
            // text goes in as bound arguments instead.
            if (mAlbumId != null) where += " AND album_id=" + Long.parseLong(mAlbumId);
            if (mArtistId != null) where += " AND artist_id=" + Long.parseLong(mArtistId);
            if (filter != null) {
                where += " AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)";
                // E.g. "love" becomes "%love%" for all three columns; a % or _ typed by the user
                // acts as a wildcard.
                String like = "%" + filter + "%";
                args = new String[] { like, like, like };
            }
            // An album list is ordered by track number; artist and search lists are ordered by
            // title key.
            c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TrackBrowserAdapter.CURSOR_COLS,
                    MusicUtils.wrapWithBlacklist(this, where), args,
                    mAlbumId != null ? MediaStore.Audio.Media.TRACK : MediaStore.Audio.Media.TITLE_KEY);
        } else {
            // The first all-songs query after the flag is cleared copies the existing tracks into
            // the sorted copy.
            if (!sHasSynchronized) {
                SortDatabaseHelper.initExistTracks(this);
                sHasSynchronized = true;
            }
            Cursor media = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { "_id", "title", "_data", "_size", "album", "artist", "duration", "date_modified",
                            "album_key" }, MusicUtils.wrapWithBlacklist(this, where), null, null);
            // The list shows the cursor insertTracks returns; the media cursor is closed once that
            // call is done.
            c = SortDatabaseHelper.insertTracks(this, media);
            if (media != null) media.close();
        }
        // With init false the cursor is only returned and the adapter keeps its old one.
        if (init && c != null) {
            initializeByCursor(c, false);
        }
        return c;
    }

    @Override
    public void initializeByCursor(Cursor cursor, boolean refresh) {
        // The refresh flag has no effect; the new cursor always replaces the adapter's.
        mAdapter.changeCursor(cursor);
    }

    @Override
    public View getBrowserView() {
        return mList;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Cursor getCurrentBrowserCursor() {
        return mCursor;
    }

    @Override
    public void setCurrentBrowserCursor(Cursor cursor) {
        mCursor = cursor;
    }

    @Override
    public boolean isCurrentBrowserCursor(Cursor cursor) {
        return mCursor == cursor;
    }

    @Override
    public int getListStyle() {
        return 0;
    }

    @Override
    public String getPlayList() {
        return mPlaylist;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    /** The list is read again, since a change through the menu may have changed its rows. */
    @Override
    public void updateViews() {
        createBrowserCursor(mAdapter.getQueryHandler(), mQuery, true);
    }

    /** In a user playlist or the favourites, the selected row moves or goes by key (TrackBrowserHelper). */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only real playlists get key handling: not "recentlyadded" and not folder lists.
        // Otherwise keys reach the normal handling.
        if (mPlaylist != null && !"recentlyadded".equals(mPlaylist) && !mIsFolder
                && mHelper.dispatchKeyEvent(event, mPlaylist)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The helper gets the item first; the superclass sees it only when the helper declines.
        return mHelper.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    @Override
    public void onDialogResult(int requestCode, boolean success, Intent data) {
        // For code 4 the returned Uri's last segment is the playlist id, e.g. a Uri ending in 7
        // adds the selected track to playlist 7. Code 10 only reloads the list.
        if (requestCode == 4 && success && data != null && data.getData() != null) {
            Uri uri = data.getData();
            MusicUtils.addToPlaylist(this, new long[] { mHelper.getSelectedId() },
                    Long.parseLong(uri.getLastPathSegment()), true);
        } else if (requestCode == 10) {
            updateViews();
        }
    }

    @Override
    public boolean isEnableScanReceiver() {
        return true;
    }

    @Override
    public boolean isRecoveryCompleteReceiver() {
        return true;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    /** The media database changed: the card's state decides between the list and its message. */
    @Override
    public void scan() {
        Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                null, null, null);
        // The list counts as ready only when the media query returned a cursor and external
        // storage is mounted.
        boolean ready = c != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (c != null) c.close();
        // When enableDatabaseError returns true the method stops here, with no resync or reload.
        if (mScanListener.enableDatabaseError(!ready, false)) return;
        // Clearing the flag before updateViews makes an all-songs list rebuild the sorted copy.
        setHasSynchronized(false);
        updateViews();
    }

    @Override
    public void onScanReceive(Context context, Intent intent) {
    }

    @Override
    public void refreshAfterRecovery() {
        // Same resync as after a scan, so recovered rows reach the sorted copy.
        setHasSynchronized(false);
        updateViews();
    }

    @Override
    public void refreshBeforeRecovery() {
    }
}
