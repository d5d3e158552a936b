/*
 * Runs the player page inside the drawer group and keeps its three pages in step with the playback
 * service. Nothing is shown until the group reports the service in notifyConnection. That call
 * plays any VIEW intent, pushes the current track to the pages and opens the saved page. After
 * that, the service's broadcasts and a 500 ms tick refresh the pages and the time indicator while
 * the activity is resumed. The options menu starts lyric and cover downloads, file picks and tag
 * edits. Each job comes back through onActivityResult under the menu id it was started with, and
 * each ends in an onMetaChanged call with the flag for what changed.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.common.Settings;
import com.dradalia.android.phone.helper.AlbumArtTaskWrap;
import com.dradalia.android.phone.helper.Global;
import com.dradalia.android.phone.helper.MediaInfo;
import com.dradalia.android.phone.helper.SortDatabaseHelper;
import com.dradalia.android.phone.helper.MusicMetaManager;
import com.dradalia.android.phone.helper.NetworkUtils;
import com.dradalia.android.phone.helper.controller.AlbumViewController;
import com.dradalia.android.phone.helper.controller.LyricViewController;
import com.dradalia.android.phone.helper.controller.MediaPlaybackController;
import com.dradalia.android.phone.helper.controller.PlayerCommonController;
import com.dradalia.android.phone.helper.controller.PlaylistViewController;
import com.dradalia.android.phone.helper.controller.TimeIndicatorController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The player in the group's drawer. Its pages are the album page, the lyric page (a tap on one
 * shows the other) and the now-playing queue; the drawer bar's indexer switches between the queue
 * and the album or lyric page. The transport and the time indicator drive the service.
 */
public class MediaPlaybackActivity extends Activity implements MediaPlaybackController.AnimationStatus,
        DrawerActivityGroup.TogglableDrawer, DrawerActivityGroup.OptionsMenuProvider,
        MainActivityGroup.ServiceConnectionObserver,
        PlayerCommonController.RepeatClickCallback, TimeIndicatorController.OnProgressSeekListener {
    /**
     * Preference key for the page the player opens on.
     */
    private static final String PREF_PAGE = "player_page";
    /**
     * The page numbers are indexes into mPages, so their order must match the array built in
     * onCreate.
     */
    public static final int PAGE_ALBUM = 0;
    public static final int PAGE_LYRIC = 1;
    public static final int PAGE_PLAYLIST = 2;
    /**
     * Milliseconds between refreshes of the position and lyric line.
     */
    private static final long TICK = 500;
    /**
     * Menu ids 40 to 45 are contiguous because onPrepareOptionsMenuForParent walks that range.
     * They double as request codes for onActivityResult.
     */
    private static final int MENU_LYRIC_DOWNLOAD = 40;
    private static final int MENU_LOCAL_LYRIC = 41;
    private static final int MENU_ALBUM_DOWNLOAD = 42;
    private static final int MENU_LOCAL_ALBUM = 43;
    private static final int MENU_DOWNLOAD_ALL_ALBUM = 44;
    private static final int MENU_ID3_EDIT = 45;

    private AlbumViewController mAlbumController;
    private LyricViewController mLyricController;
    private PlaylistViewController mPlaylistController;
    private PlayerCommonController mCommonController;
    private TimeIndicatorController mTimeController;
    /**
     * Holds the album, lyric and queue controllers, indexed by the PAGE_ constants.
     */
    private MediaPlaybackController[] mPages;

    private IMediaPlaybackService mService;
    private int mPage;
    /**
     * The last page shown other than the queue, so the indexer can return to it.
     */
    private int mLastPlayerPage = PAGE_ALBUM;
    /**
     * Starts true, so nothing ticks or updates album art before the first onResume.
     */
    private boolean mPaused = true;
    private boolean mAnimationPlaying;
    private final Handler mHandler = new Handler();

    /** Remembers the page the player opens on; 0 is the album page. */
    public static void savePreferenceSelection(Context context, int page) {
        // commit writes synchronously, so the choice is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_PAGE, page).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
        // A tap on the album page shows the lyric page, and a tap on the lyric page shows the
        // album page.
        mAlbumController = new AlbumViewController(this, this, new View.OnClickListener() {
            public void onClick(View v) {
                showPage(PAGE_LYRIC);
            }
        });
        mLyricController = new LyricViewController(this, this, mAlbumController, new View.OnClickListener() {
            public void onClick(View v) {
                showPage(PAGE_ALBUM);
            }
        });
        mPlaylistController = new PlaylistViewController(this);
        mCommonController = new PlayerCommonController(this, this);
        mTimeController = new TimeIndicatorController(this, this);
        mPages = new MediaPlaybackController[] { mAlbumController, mLyricController, mPlaylistController };
        // All pages start inactive; showPage activates one only once the service is connected.
        for (MediaPlaybackController page : mPages) page.deactive();
        mPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_PAGE, PAGE_ALBUM);
        // A stored value outside 0 to 2 falls back to the album page, because it is used as an
        // array index.
        if (mPage < PAGE_ALBUM || mPage > PAGE_PLAYLIST) mPage = PAGE_ALBUM;
        // The service arrives later through notifyConnection, not here.
        MainActivityGroup.registerParentServiceConnection(this, this);
    }

    @Override
    public void notifyConnection(IMediaPlaybackService service) {
        mService = service;
        // A null service clears mService, which makes the refresh methods return early.
        if (service == null) return;
        // State kept over a configuration change is handed back before the queue loads from the
        // service.
        mPlaylistController.setNonConfigurationInstance(getLastNonConfigurationInstance());
        mPlaylistController.initPlayingList(service);
        playView(getIntent());
        onMetaChanged(MediaPlaybackController.USER_FORCED_FLAG);
        showPage(mPage);
    }

    /**
     * A file, a media item or a stream opened from outside (a VIEW intent) plays once: a file by
     * its path, a media item by its file, a stream by its url.
     */
    private void playView(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Only intents with a data URI and an action starting with ACTION_VIEW are played; other
        // starts just show the player.
        if (uri == null || intent.getAction() == null || !intent.getAction().startsWith(Intent.ACTION_VIEW)) return;
        String path = uri.toString();
        // A file URI plays its path; a content URI plays the DATA column of its row; any other
        // scheme, such as a stream, plays the whole URI string.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            Cursor c = MusicUtils.query(this, uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
            if (c == null) return;
            // A content URI with no rows leaves path null, so nothing is opened.
            path = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        }
        try {
            if (path != null && mService != null) mService.openFile(path, true);
        } catch (RemoteException e) {
        }
    }

    private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradalia.android.phone.metachanged".equals(action)) {
                String other = intent.getStringExtra("other");
                // The "other" extra narrows the change: album, lyric, or "meta_changed_buffer",
                // which maps to the none flag and skips the lyric reload. A missing or unknown
                // value counts as a track change.
                int flag = "meta_changed_album".equals(other) ? MediaPlaybackController.ALBUM_CHANGED_FLAG
                        : "meta_changed_lyric".equals(other) ? MediaPlaybackController.LYRIC_CHANGED_FLAG
                        : "meta_changed_buffer".equals(other) ? MediaPlaybackController.NONE_CHANGED_FLAG
                        : MediaPlaybackController.TRACK_CHANGED_FLAG;
                onMetaChanged(flag);
            } else {
                // playstatechanged and playbackcomplete only refresh the transport controls.
                mCommonController.refresh();
            }
        }
    };

    /** Tells each page what changed in the playing track, and loads its lyric. */
    private void onMetaChanged(int flag) {
        if (mService == null) return;
        try {
            String path = mService.getPath();
            String track = mService.getTrackName();
            String artist = mService.getArtistName();
            // The lyric file is located from track, artist and path; its presence alone decides
            // the 1 or -1 passed in the info.
            File lyric = MusicMetaManager.getLyricFile(track, artist, path);
            MediaPlaybackController.ControllerInfo info = new MediaPlaybackController.ControllerInfo(
                    mService.getAudioId(), mService.getAlbumId(), track, mService.getAlbumName(), artist, path,
                    lyric == null ? -1 : 1, flag);
            for (MediaPlaybackController page : mPages) {
                // Every page is touched with the flag, but only the active one redraws now.
                page.touch(flag, info);
                if (page.isActive()) page.update();
            }
            if (flag != MediaPlaybackController.NONE_CHANGED_FLAG) {
                // A track without a lyric file gets an empty lyric rather than keeping the last
                // one.
                mLyricController.setLrc(lyric == null ? "" : readText(lyric));
            }
            mTimeController.setTotalTime(mService.duration());
        } catch (RemoteException e) {
            // On a failed call the transport and position are left unrefreshed.
            return;
        }
        mCommonController.refresh();
        mCommonController.refreshPlayMode();
        refreshNow();
    }

    private static String readText(File file) {
        try {
            // The whole file is read as UTF-8; a read error gives an empty lyric.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private final Runnable mTick = new Runnable() {
        public void run() {
            refreshNow();
            // The tick reposts itself every TICK ms until pause; onPause also removes any pending
            // post.
            if (!mPaused) mHandler.postDelayed(this, TICK);
        }
    };

    /** The position on the time indicator and the lyric's current line. */
    private void refreshNow() {
        if (mService == null) return;
        try {
            long duration = mService.duration();
            // Position and lyric line are refreshed together, so the highlighted line follows the
            // time shown.
            mTimeController.refresh(mService.position(), duration, false, false);
            mLyricController.refreshLyric(mService.position());
        } catch (RemoteException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        IntentFilter f = new IntentFilter();
        f.addAction("com.dradalia.android.phone.metachanged");
        f.addAction("com.dradalia.android.phone.playstatechanged");
        f.addAction("com.dradalia.android.phone.playbackcomplete");
        // The receiver is registered only while resumed; onPause unregisters it.
        registerReceiver(mStatusListener, f);
        mAlbumController.register();
        // A forced refresh catches up on broadcasts missed while paused.
        onMetaChanged(MediaPlaybackController.USER_FORCED_FLAG);
        // Starts the tick loop; mPaused is already false, so it keeps reposting.
        mHandler.post(mTick);
    }

    @Override
    protected void onPause() {
        mPaused = true;
        // The tick is stopped before the receiver goes, so no refresh runs on a paused player.
        mHandler.removeCallbacks(mTick);
        MusicUtils.unregisterReceiverSafe(this, mStatusListener);
        mAlbumController.unregister();
        // Album art stops updating while the player is hidden; showPage turns it back on.
        mAlbumController.enableUpdate(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPlaylistController.release(false);
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the queue state that notifyConnection hands back after a configuration change.
        return mPlaylistController.getNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The queue's context menu gets the item first; unhandled items fall to the default.
        return mPlaylistController.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    /** Shows one page and hides the others. */
    private void showPage(int page) {
        for (int i = 0; i < mPages.length; i++) {
            // Only pages still active are deactivated, so deactive is not called twice on a page.
            if (i != page && mPages[i].isActive()) mPages[i].deactive();
        }
        mPage = page;
        // Opening the queue keeps the earlier album or lyric page as the way back.
        if (page != PAGE_PLAYLIST) mLastPlayerPage = page;
        mPages[page].active();
        // Album art updates only while the album page is shown and the activity is resumed.
        mAlbumController.enableUpdate(page == PAGE_ALBUM && !mPaused);
        // On the queue, the selection is moved to the list's current position.
        if (page == PAGE_PLAYLIST) mPlaylistController.adjustSelection();
    }

    public void setSliding(boolean sliding, boolean changeTouchFocus) {
        // While the drawer slides, the current page draws from its cache and album updates stop;
        // they resume when sliding ends on the album page.
        mPages[mPage].setDrawingCacheEnabled(sliding);
        mAlbumController.enableUpdate(!sliding && mPage == PAGE_ALBUM && !mPaused);
    }

    /** The drawer starts to slide: a batch selection in the queue is dropped. */
    @Override
    public void toggleFromParent() {
        mPlaylistController.reset();
    }

    /** A new request while the player is shown. */
    public void playNew(Intent intent) {
        setIntent(intent);
        playView(intent);
    }

    /** What the drawer bar shows at the top: the queue's sign, or on the queue the album. */
    public Drawable getActiveIndexerDrawable() {
        // On the queue the indexer shows the playing album's cover, or a default image when there
        // is none.
        if (mPage == PAGE_PLAYLIST) {
            Bitmap album = mAlbumController.getCurrentAlbum();
            return album != null ? new BitmapDrawable(getResources(), album)
                    : getResources().getDrawable(R.drawable.default_album_indexer);
        }
        // On the album or lyric page the indexer shows the queue sign.
        return getResources().getDrawable(R.drawable.indexer_playlist);
    }

    public boolean isClockwise() {
        return mPage != PAGE_PLAYLIST;
    }

    public boolean isActiveIndexerMask() {
        return mPage == PAGE_PLAYLIST && mAlbumController.getCurrentAlbum() != null;
    }

    /** The drawer bar's indexer was tapped: the queue, or back to the page before it. */
    public void clickExternalIndexer() {
        // From the queue this returns to mLastPlayerPage; from any other page it opens the queue.
        // The result is saved as the next opening page.
        showPage(mPage == PAGE_PLAYLIST ? mLastPlayerPage : PAGE_PLAYLIST);
        savePreferenceSelection(this, mPage);
    }

    @Override
    public boolean isActivityPaused() {
        return mPaused;
    }

    @Override
    public void setAnimationPlaying(boolean isPlaying) {
        mAnimationPlaying = isPlaying;
    }

    @Override
    public boolean isAnimationPlaying() {
        return mAnimationPlaying;
    }

    /** The seek bar was let go: the service goes to that share of the track. */
    @Override
    public void seek(int progress, int max) {
        if (mService == null) return;
        try {
            // The target is the same share of the duration as progress of max: progress 500 of
            // 1000 on a 200000 ms track seeks to 100000.
            mService.seek(mService.duration() * progress / max);
        } catch (RemoteException e) {
        }
        // Refreshes at once, so the indicator shows the new position before the next tick.
        refreshNow();
    }

    /** The playing track's meta data, for the menu's jobs: the local track only. */
    private boolean isLocalTrack() {
        try {
            // Local means a non-negative audio id and no online playback; a failed service call
            // counts as not local.
            return mService != null && mService.getAudioId() >= 0 && !mService.isOnlinePlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenuForParent(Menu menu) {
        menu.add(0, MENU_LYRIC_DOWNLOAD, 0, R.string.lyric_download);
        menu.add(0, MENU_LOCAL_LYRIC, 0, R.string.use_local_lyric);
        menu.add(0, MENU_ALBUM_DOWNLOAD, 0, R.string.album_download);
        menu.add(0, MENU_LOCAL_ALBUM, 0, R.string.use_local_album);
        menu.add(0, MENU_DOWNLOAD_ALL_ALBUM, 0, R.string.download_all_album);
        menu.add(0, MENU_ID3_EDIT, 0, R.string.id3_edit);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenuForParent(Menu menu) {
        boolean local = isLocalTrack();
        // Every item from 40 to 45 is shown only for a local track, except the download-all item,
        // which stays visible.
        for (int id = MENU_LYRIC_DOWNLOAD; id <= MENU_ID3_EDIT; id++) {
            if (id != MENU_DOWNLOAD_ALL_ALBUM) menu.findItem(id).setVisible(local);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelectedForParent(MenuItem item) {
        if (item.getItemId() == MENU_DOWNLOAD_ALL_ALBUM) {
            // Downloads covers for every album; each downloaded cover refreshes the album page.
            new AlbumArtTaskWrap(this, new AlbumArtTaskWrap.AlbumArtTaskListener() {
                public boolean downloadUpdate(AlbumArtTaskWrap.AlbumSongInfoWrapper album) {
                    onMetaChanged(MediaPlaybackController.ALBUM_CHANGED_FLAG);
                    return true;
                }
            }, Settings.serverUrl + getString(R.string.url_album)).execute();
            return true;
        }
        // All other items need a local track; the same check also hides them in the menu.
        if (!isLocalTrack()) return false;
        try {
            String track = mService.getTrackName();
            String artist = mService.getArtistName();
            String album = mService.getAlbumName();
            String path = mService.getPath();
            switch (item.getItemId()) {
                case MENU_LYRIC_DOWNLOAD:
                    int result = MusicMetaManager.downloadLyricFile(this, artist, track,
                            MusicMetaManager.getFileName(track, artist, MusicMetaManager.META_TYPE_LYRIC), mHandler,
                            new NetworkUtils.HttpGetSyncRunnable() {
                                public void run() {
                                    onMetaChanged(MediaPlaybackController.LYRIC_CHANGED_FLAG);
                                }
                            });
                    // A result of 0 means the search started; the lyric page refreshes from the
                    // callback when the file arrives.
                    Toast.makeText(this, result == 0 ? R.string.lrc_searching : R.string.lrc_search_failed,
                            Toast.LENGTH_SHORT).show();
                    return true;
                case MENU_LOCAL_LYRIC:
                case MENU_LOCAL_ALBUM:
                    Intent pick = new Intent(this, FileExplorer.class);
                    // The picker opens in the folder of the playing file.
                    pick.putExtra("path", new File(path).getParent());
                    // The picker takes its allowed extensions as a bracketed list: lrc for lyrics,
                    // common image types for covers.
                    pick.putExtra("type", item.getItemId() == MENU_LOCAL_LYRIC ? "[\"lrc\"]"
                            : "[\"jpg\",\"jpeg\",\"png\",\"bmp\"]");
                    // The menu id is the request code, so onActivityResult's cases match these
                    // same constants.
                    startActivityForResult(pick, item.getItemId());
                    return true;
                case MENU_ALBUM_DOWNLOAD:
                case MENU_ID3_EDIT:
                    // Cover download and tag edit share one form; only its title differs.
                    Intent form = new Intent(this, DownloadSearchActivity.class);
                    form.putExtra(DownloadSearchActivity.SEARCH_TITLE, getString(item.getItemId() == MENU_ID3_EDIT
                            ? R.string.id3_edit : R.string.album_download));
                    form.putExtra(DownloadSearchActivity.RAW_TRACK_NAME, track);
                    form.putExtra(DownloadSearchActivity.RAW_ARTIST_NAME, artist);
                    form.putExtra(DownloadSearchActivity.RAW_ALBUM_NAME, album);
                    form.putExtra(DownloadSearchActivity.RAW_FILE_PATH, path);
                    startActivityForResult(form, item.getItemId());
                    return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, results without data and results with no service connection are
        // ignored.
        if (resultCode != RESULT_OK || data == null || mService == null) return;
        try {
            String track = mService.getTrackName();
            String artist = mService.getArtistName();
            String album = mService.getAlbumName();
            switch (requestCode) {
                case MENU_LOCAL_LYRIC:
                    // The picked file is copied to the lyric name for this track and artist, and
                    // is found again by that name.
                    Global.copyFile(data.getStringExtra("path"),
                            MusicMetaManager.getFileName(track, artist, MusicMetaManager.META_TYPE_LYRIC));
                    onMetaChanged(MediaPlaybackController.LYRIC_CHANGED_FLAG);
                    break;
                case MENU_LOCAL_ALBUM:
                    // Covers are named by album and artist, not by track, so every track of the
                    // album shares the cover.
                    Global.copyFile(data.getStringExtra("path"),
                            MusicMetaManager.getFileName(album, artist, MusicMetaManager.META_TYPE_ALBUM));
                    onMetaChanged(MediaPlaybackController.ALBUM_CHANGED_FLAG);
                    break;
                case MENU_ALBUM_DOWNLOAD:
                    // With "Modify ID3" ticked the song takes the form's names, and so does its cover.
                    if (data.getBooleanExtra(DownloadSearchActivity.MODIFY_ID3, false) && editTags(data)) {
                        artist = data.getStringExtra(DownloadSearchActivity.SEARCH_ARTIST_NAME);
                        album = data.getStringExtra(DownloadSearchActivity.SEARCH_ALBUM_NAME);
                    }
                    // The cover is searched and saved under the names the song now has, whether or
                    // not the edit above was done.
                    searchAlbum(album, artist, data);
                    break;
                case MENU_ID3_EDIT:
                    editTags(data);
                    break;
                case MENU_ALBUM_SEARCH_RESULT:
                    // The cover chosen from the search results is stored by that activity; here
                    // the album page only reloads it.
                    onMetaChanged(MediaPlaybackController.ALBUM_CHANGED_FLAG);
                    break;
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Request code for the cover chooser; it lies outside the 40 to 45 menu range.
     */
    private static final int MENU_ALBUM_SEARCH_RESULT = 46;

    /** Writes the form's title, artist and album to the file's tags and the song list; true when saved. */
    private boolean editTags(Intent form) {
        String path = form.getStringExtra(DownloadSearchActivity.RAW_FILE_PATH);
        String title = form.getStringExtra(DownloadSearchActivity.SEARCH_TRACK_NAME);
        String artist = form.getStringExtra(DownloadSearchActivity.SEARCH_ARTIST_NAME);
        String album = form.getStringExtra(DownloadSearchActivity.SEARCH_ALBUM_NAME);
        // The file's tags are written first; the song list is updated only if that write succeeds.
        boolean saved = MediaInfo.correctID3(this, new File(path), title, artist, album);
        if (saved) SortDatabaseHelper.updateId3byPath(this, path, title, artist, album);
        Toast.makeText(this, saved ? R.string.id3_edit_success : R.string.id3_edit_failed, Toast.LENGTH_SHORT).show();
        return saved;
    }

    /** Searches the covers the form names, then lets the user choose one for the playing album. */
    private void searchAlbum(final String album, final String artist, Intent form) {
        // The search uses the form's names, while the save path below uses the album and artist
        // passed in.
        MusicMetaManager.MetaDownloadInfo search = new MusicMetaManager.MetaDownloadInfo(null,
                form.getStringExtra(DownloadSearchActivity.SEARCH_ALBUM_NAME),
                form.getStringExtra(DownloadSearchActivity.SEARCH_ARTIST_NAME));
        new MusicMetaManager.AlbumUrlListGetTask(Settings.serverUrl + getString(R.string.url_album),
                new MusicMetaManager.MetaDownloadInfo(null, album, artist), search) {
            @Override
            protected void onPostExecute(ArrayList<String> urls) {
                // A null list means the search failed; the user sees a toast and no chooser.
                if (urls == null) {
                    Toast.makeText(MediaPlaybackActivity.this, R.string.album_search_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent choose = new Intent(MediaPlaybackActivity.this, AlbumSearchResultActivity.class);
                choose.putStringArrayListExtra(AlbumSearchResultActivity.SEARCH_RESULT, urls);
                // The chosen cover is saved under the cover name for the given album and artist,
                // so onMetaChanged finds it.
                choose.putExtra(AlbumSearchResultActivity.SAVE_PATH,
                        MusicMetaManager.getFileName(album, artist, MusicMetaManager.META_TYPE_ALBUM));
                choose.putExtra(AlbumSearchResultActivity.ALBUM_NAME, album);
                choose.putExtra(AlbumSearchResultActivity.ARTIST_NAME, artist);
                startActivityForResult(choose, MENU_ALBUM_SEARCH_RESULT);
            }
        }.execute();
    }

    /** A held prev or next button seeks; the time indicator shows where. */
    @Override
    public void update(MusicUtils.ScanInfo scanInfo) {
        if (mService == null) return;
        try {
            // A position override of 0 or more comes from the held button and is shown instead of
            // the service's position.
            mTimeController.refresh(scanInfo.mPosOverride >= 0 ? scanInfo.mPosOverride : mService.position(),
                    mService.duration(), false, false);
        } catch (RemoteException e) {
        }
    }
}
