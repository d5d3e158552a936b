package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.helper.MusicMetaManager;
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

/**
 * The player in the group's drawer. Its pages are the album page, the lyric page (a tap on one
 * shows the other) and the now-playing queue; the drawer bar's indexer switches between the queue
 * and the album or lyric page. The transport and the time indicator drive the service.
 */
public class MediaPlaybackActivity extends Activity implements MediaPlaybackController.AnimationStatus,
        DrawerActivityGroup.TogglableDrawer, MainActivityGroup.ServiceConnectionObserver,
        PlayerCommonController.RepeatClickCallback, TimeIndicatorController.OnProgressSeekListener {
    private static final String PREF_PAGE = "player_page";
    public static final int PAGE_ALBUM = 0;
    public static final int PAGE_LYRIC = 1;
    public static final int PAGE_PLAYLIST = 2;
    private static final long TICK = 500;

    private AlbumViewController mAlbumController;
    private LyricViewController mLyricController;
    private PlaylistViewController mPlaylistController;
    private PlayerCommonController mCommonController;
    private TimeIndicatorController mTimeController;
    private MediaPlaybackController[] mPages;

    private IMediaPlaybackService mService;
    private int mPage;
    private int mLastPlayerPage = PAGE_ALBUM;
    private boolean mPaused = true;
    private boolean mAnimationPlaying;
    private final Handler mHandler = new Handler();

    /** Remembers the page the player opens on; 0 is the album page. */
    public static void savePreferenceSelection(Context context, int page) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_PAGE, page).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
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
        for (MediaPlaybackController page : mPages) page.deactive();
        mPage = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_PAGE, PAGE_ALBUM);
        if (mPage < PAGE_ALBUM || mPage > PAGE_PLAYLIST) mPage = PAGE_ALBUM;
        MainActivityGroup.registerParentServiceConnection(this, this);
    }

    @Override
    public void notifyConnection(IMediaPlaybackService service) {
        mService = service;
        if (service == null) return;
        mPlaylistController.setNonConfigurationInstance(getLastNonConfigurationInstance());
        mPlaylistController.initPlayingList(service);
        onMetaChanged(MediaPlaybackController.USER_FORCED_FLAG);
        showPage(mPage);
    }

    private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradalia.android.phone.metachanged".equals(action)) {
                String other = intent.getStringExtra("other");
                int flag = "meta_changed_album".equals(other) ? MediaPlaybackController.ALBUM_CHANGED_FLAG
                        : "meta_changed_lyric".equals(other) ? MediaPlaybackController.LYRIC_CHANGED_FLAG
                        : "meta_changed_buffer".equals(other) ? MediaPlaybackController.NONE_CHANGED_FLAG
                        : MediaPlaybackController.TRACK_CHANGED_FLAG;
                onMetaChanged(flag);
            } else {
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
            File lyric = MusicMetaManager.getLyricFile(track, artist, path);
            MediaPlaybackController.ControllerInfo info = new MediaPlaybackController.ControllerInfo(
                    mService.getAudioId(), mService.getAlbumId(), track, mService.getAlbumName(), artist, path,
                    lyric == null ? -1 : 1, flag);
            for (MediaPlaybackController page : mPages) {
                page.touch(flag, info);
                if (page.isActive()) page.update();
            }
            if (flag != MediaPlaybackController.NONE_CHANGED_FLAG) {
                mLyricController.setLrc(lyric == null ? "" : readText(lyric));
            }
            mTimeController.setTotalTime(mService.duration());
        } catch (RemoteException e) {
            return;
        }
        mCommonController.refresh();
        mCommonController.refreshPlayMode();
        refreshNow();
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private final Runnable mTick = new Runnable() {
        public void run() {
            refreshNow();
            if (!mPaused) mHandler.postDelayed(this, TICK);
        }
    };

    /** The position on the time indicator and the lyric's current line. */
    private void refreshNow() {
        if (mService == null) return;
        try {
            long duration = mService.duration();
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
        registerReceiver(mStatusListener, f);
        mAlbumController.register();
        onMetaChanged(MediaPlaybackController.USER_FORCED_FLAG);
        mHandler.post(mTick);
    }

    @Override
    protected void onPause() {
        mPaused = true;
        mHandler.removeCallbacks(mTick);
        MusicUtils.unregisterReceiverSafe(this, mStatusListener);
        mAlbumController.unregister();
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
        return mPlaylistController.getNonConfigurationInstance();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return mPlaylistController.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    /** Shows one page and hides the others. */
    private void showPage(int page) {
        for (int i = 0; i < mPages.length; i++) {
            if (i != page && mPages[i].isActive()) mPages[i].deactive();
        }
        mPage = page;
        if (page != PAGE_PLAYLIST) mLastPlayerPage = page;
        mPages[page].active();
        mAlbumController.enableUpdate(page == PAGE_ALBUM && !mPaused);
        if (page == PAGE_PLAYLIST) mPlaylistController.adjustSelection();
    }

    public void setSliding(boolean sliding, boolean changeTouchFocus) {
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
    }

    /** What the drawer bar shows at the top: the queue's sign, or on the queue the album. */
    public Drawable getActiveIndexerDrawable() {
        if (mPage == PAGE_PLAYLIST) {
            Bitmap album = mAlbumController.getCurrentAlbum();
            return album != null ? new BitmapDrawable(getResources(), album)
                    : getResources().getDrawable(R.drawable.default_album_indexer);
        }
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
            mService.seek(mService.duration() * progress / max);
        } catch (RemoteException e) {
        }
        refreshNow();
    }

    /** A held prev or next button seeks; the time indicator shows where. */
    @Override
    public void update(MusicUtils.ScanInfo scanInfo) {
        if (mService == null) return;
        try {
            mTimeController.refresh(scanInfo.mPosOverride >= 0 ? scanInfo.mPosOverride : mService.position(),
                    mService.duration(), false, false);
        } catch (RemoteException e) {
        }
    }
}
