/*
 * Shows the music library's home screen: tabs for songs, artists, albums, recently added,
 * favorites, playlists and folders, each with an item count, plus an options menu for rescan,
 * settings, sleep timer, recommendations, update check and quit. Counts are computed by
 * QueryNumTask on a background thread into the static sNumArr and then drawn by setNumText. A
 * media-store ContentObserver, a favorites broadcast and onResume all funnel into refresh() to
 * repeat that query. Tapping a tab pushes a PICK intent, carrying a MIME type and the tab's cached
 * count, into the DrawerActivityGroup. At creation the screen also handles a version change, or
 * otherwise starts clearing stale cover and lyric files once a week has passed.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.UpdateService;
import com.dradalia.android.phone.api.Liveupdate;
import com.dradalia.android.phone.api.WSError;
import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.helper.AsyncWorker;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.helper.FolderProvider;
import com.dradalia.android.phone.helper.MediaInfo;
import com.dradalia.android.phone.helper.MusicMetaManager;
import com.dradalia.android.phone.helper.PlaylistRecovery;
import com.dradalia.android.phone.helper.SleepModeManager;
import com.dradalia.android.phone.helper.VersionManager;
import com.quararex.recommend.api.RecommendAPI;

import java.io.File;
import java.util.HashSet;

public class MusicBrowserActivity extends Activity implements View.OnClickListener, MusicUtils.Defs,
        MainActivityGroup.ServiceConnectionObserver, DrawerActivityGroup.OptionsMenuProvider,
        PlaylistRecovery.RecoveryRefresh, FolderProvider.RefreshFolderAsPlaylist {

    /**
     * Preference key holding the time at which RecycleTrashTask last finished; a missing value
     * reads as 0, so the first check always finds the interval passed.
     */
    private static final String PREF_LAST_CLEAR_TRASH_TIME = "pref_last_clear_trash_time";

    // Milliseconds of a week
    private static final long TRASH_CLEAR_INTERVAL = 7 * 24 * 3600 * 1000;
    /**
     * Age a stray cover or lyric file must exceed before it is deleted: 7*24*3600*1000 =
     * 604,800,000 ms, which still fits in int arithmetic before widening to long.
     */
    private static final long TRASH_LIFE_CYCLE = 7 * 24 * 3600 * 1000;

    /**
     * Static, so it spans every instance: it becomes true once a rescan broadcast is sent and
     * blocks further broadcasts until setIsRefreshMediaProvider clears it.
     */
    private static boolean mIsRefreshMediaProvider = false;

    /**
     * Null between runs; onPostExecute nulls it, so the next updateItemNum creates a fresh task.
     */
    private QueryNumTask mQueryNumTask;

    private TextView mSongtabNum;

    private TextView mArtisttabNum;

    private TextView mAlbumtabNum;

    private TextView mFavoritetabNum;

    private TextView mPlaylisttabNum;

    private TextView mRecentlyaddtabNum;

    ProgressDialog mProgressDialog = null;
    
    /**
     * Counts shared by all instances, indexed 0 songs, 1 artists, 2 albums, 3 recently added, 4
     * favorites, 5 playlists, 6 folders; onClick uses the same indexes as numTabId.
     */
    private static int[] sNumArr;

    private AsyncWorker mSyncWorker;

    private MetaProviderObserver mObserver;

    /**
     * Set by onCreate and by the observer, cleared by refresh().
     */
    private boolean mNeedRefresh;

    private BroadcastReceiver mFavoriteChangedListener;

    /**
     * Kept in step with onResume and onPause so the observer recounts only while the screen is in
     * front.
     */
    private boolean mIsPaused;

    private PlaylistRecovery mPlaylistRecovery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Clearing the decor background leaves all drawing to the layout.
        getWindow().getDecorView().setBackgroundDrawable(null);
        setContentView(R.layout.media_player_navigation_main);
        MusicUtils.updateNavigationHeader(this,R.id.goto_online);
        mSyncWorker = new AsyncWorker("sync worker");

        findViewById(R.id.songtab).setOnClickListener(this);
        findViewById(R.id.artisttab).setOnClickListener(this);
        findViewById(R.id.albumtab).setOnClickListener(this);
        findViewById(R.id.playlisttab).setOnClickListener(this);
        findViewById(R.id.foldertab).setOnClickListener(this);
        findViewById(R.id.favoritetab).setOnClickListener(this);
        findViewById(R.id.searchtab).setOnClickListener(this);
        findViewById(R.id.refreshloadedtab).setOnClickListener(this);
        findViewById(R.id.recentlyaddtab).setOnClickListener(this);

        View decorView = findViewById(R.id.navigation_main);
        ((ViewGroup) decorView).setAlwaysDrawnWithCacheEnabled(true);
        decorView.setDrawingCacheEnabled(true);

        mSongtabNum = (TextView) findViewById(R.id.songtab_num);
        mArtisttabNum = (TextView) findViewById(R.id.arttisttab_num);
        mAlbumtabNum = (TextView) findViewById(R.id.albumtab_num);
        mFavoritetabNum = (TextView) findViewById(R.id.favoritetab_num);
        mPlaylisttabNum = (TextView) findViewById(R.id.playlisttab_num);
        mRecentlyaddtabNum = (TextView) findViewById(R.id.recentlyaddtab_num);

        mObserver = new MetaProviderObserver(new Handler());

        FolderProvider.instance(getApplicationContext()).addRefreshFolderListener(this);

        tryToUpdate();

        // A new process starts with zeroed counts; a later instance reuses the earlier counts and
        // shows them at once, before any fresh query finishes.
        if (sNumArr == null) {
            sNumArr = new int[7];
        } else {
            setNumText();
        }

        // Registers for notifyConnection, which closes this screen when the parent has no playback
        // service.
        MainActivityGroup.registerParentServiceConnection(this, this);

        mPlaylistRecovery = new PlaylistRecovery(this, this);

        TrackBrowserActivity.setHasSynchronized(false);
        // The true flag also delivers changes under descendant URIs; callbacks arrive through the
        // Handler created above.
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        mNeedRefresh = true;
        // Created here but registered only between onResume and onPause, so broadcasts sent while
        // paused are missed; the refresh in onResume covers them.
        mFavoriteChangedListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.dradalia.android.phone.FAVORITE_CHANGED".equals(action)) {
                    refresh();
                }
            }

        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        registerReceiver(mFavoriteChangedListener, new IntentFilter(
                "com.dradalia.android.phone.FAVORITE_CHANGED"));
        // Recounts on every return to the screen, whatever mNeedRefresh holds.
        refresh();
        if (mPlaylistRecovery.needRecovery()) {
            mPlaylistRecovery.doRecovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        // Must pair with the registerReceiver in onResume, because unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(mFavoriteChangedListener);
    }

    @Override
    protected void onDestroy() {
        // Undoes the onCreate setup: the worker thread, the content observer and the folder
        // listener.
        mSyncWorker.quit();
        getContentResolver().unregisterContentObserver(mObserver);
        FolderProvider.instance(getApplicationContext()).removeRefreshFolder(this);
        super.onDestroy();
    }

    private class MetaProviderObserver extends ContentObserver {

        public MetaProviderObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mNeedRefresh = true;
            // While paused, the change is left to the recount in onResume.
            if (!mIsPaused) {
                refresh();
            }
            // Marks the track list as stale even while this screen is paused.
            TrackBrowserActivity.setHasSynchronized(false);
        }

    }

    /**
     * Shared entry point for the observer, the favorites receiver and onResume: it marks the
     * counts current and starts a recount.
     */
    public void refresh() {
        mNeedRefresh = false;
        updateItemNum();
    }

    private void tryToUpdate() {
        final VersionManager versionmanager = new VersionManager(this);
        if (versionmanager.isUpdated()) {
            // When storage is not mounted, the new version is not recorded, so this branch runs
            // again on the next create.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	if (versionmanager.isFirstInstalled()) {
                    AirplayRadiosActivity.isFirstInstalled = true;
                    showHelperInfo();
                }
                versionmanager.updateVersionNum(this);
              
            }
        } else {
            long lastClearTrashTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(
                    PREF_LAST_CLEAR_TRASH_TIME, 0);
            // Example: a last clearing 8 days ago gives about 691,200,000 ms, above 604,800,000,
            // so a clearing starts; after 3 days nothing runs.
            if (System.currentTimeMillis() - lastClearTrashTime > TRASH_CLEAR_INTERVAL) {
                new RecycleTrashTask(getApplicationContext()).execute();
            }
        }
    }

    private void updateItemNum() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (mQueryNumTask == null) {
                mQueryNumTask = new QueryNumTask();
            }
            AsyncTask.Status queryTaskStatus = mQueryNumTask.getStatus();
            // A running task is left alone rather than queued, so a burst of change notifications
            // collapses into the query already in flight.
            if (queryTaskStatus != AsyncTask.Status.RUNNING) {
                mQueryNumTask.execute();
            }
        }
    }

    @Override
    public void notifyConnection(IMediaPlaybackService service) {
        connectService();
    }

    private void connectService() {
        IMediaPlaybackService service = MainActivityGroup.getServiceFromParent(this);
        // Without a service from the parent, this screen closes itself.
        if (service == null) {
            finish();
            return;
        }
    }

    public boolean onCreateOptionsMenuForParent(Menu menu) {
        // Menu ids are matched in onOptionsItemSelectedForParent: 7 sleep timer, 1 rescan, 6
        // settings, 29 recommendations, 30 update check, 3 quit.
        super.onCreateOptionsMenu(menu);
        menu.add(0, 7, 0, R.string.sleep_mode).setIcon(R.drawable.ic_menu_sleep_mode);
        menu.add(0, 1, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, 6, 0, R.string.media_player_settings).setIcon(
                R.drawable.ic_menu_preferences);
        menu.add(0,29,0, R.string.recommand).setIcon(R.drawable.ic_reconmmend);
        menu.add(0,30,0,R.string.check_update);
        menu.add(0, 3, 0, R.string.media_player_quit).setIcon(R.drawable.ic_menu_quit);
        return true;
    }

    public boolean onPrepareOptionsMenuForParent(Menu menu) {
        return false;
    }

    private void getRecommendationList() {
        // The recommendation screen opens only if init reports success; the setters below are
        // called either way.
        boolean result= RecommendAPI.init(this, "YOUR_APP_ID", "YOUR_CHANNEL_ID");
        RecommendAPI.setSdid("YOUR_SDID"); 
        RecommendAPI.setPhoneNum("5550100");
        RecommendAPI.setFromPos(this, 1);
        if (result) {
            RecommendAPI.openRecommendActivity(this);
        }
    }

    /**
     * Returns the server's version number, -1 when the server gives no info, and 0 when the call
     * throws WSError; both fallbacks make the caller's comparison false for any version code of 0
     * or more.
     */
    private long getLastModified() {
        long lastModified = 0;
        try {
            Liveupdate info = MusicGet2API.getUpdateInfo();
            lastModified = (info != null ? info.ver : -1);
        } catch (WSError e) {
        }
        return lastModified;
    }

    public boolean onOptionsItemSelectedForParent(MenuItem item) {

        switch (item.getItemId()) {
            case 31:
                onSearchRequested();
                return true;

            case 1:
                refreshMediaProvider();
                return true;

            case 6: {
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                return true;
            }
            case 3:
                MusicUtils.quitMediaPlay(this);
                DrawerActivityGroup.finishParent(this);
                return true;

            case 7:
                new SleepModeManager().showSelectTimeDialog(this);
                return true;
            // Cases 29 and 30 break instead of returning, so they reach the shared return true at
            // the end.
            case 29:
            	getRecommendationList();
            	break;
            case 30:
                // Without a network, only the error toast shows and no thread is started.
                if (!MusicUtils.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(getApplicationContext(), R.string.start_check_update, Toast.LENGTH_SHORT).show();
                try {
                    final PackageInfo info = this.getPackageManager()
                            .getPackageInfo(this.getPackageName(), 0);
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    // The current version code is saved under last_version before the server is
                    // asked.
                    pref.edit().putLong("last_version", info.versionCode).commit();
                    // The server is asked off the main thread; the answer is acted on back on it.
                    new Thread() {
                        public void run() {
                            final long lastModified = getLastModified();
                            runOnUiThread(new Runnable() {
                                public void run() {
                    // Example: installed code 12 and server version 15 start UpdateService; a
                    // server version of 12, -1 or 0 shows the no-update toast instead.
                    if (info.versionCode < lastModified)
                    {
                        Intent updateService = new Intent(MusicBrowserActivity.this, UpdateService.class);
                        startService(updateService);
                    }
                    //no need to update version,show a toast
                    else {
                        Toast.makeText(getApplicationContext(), R.string.no_need_update, Toast.LENGTH_SHORT).show();

                    }
                                }
                            });
                        }
                    }.start();
                } catch (PackageManager.NameNotFoundException e) {
                    // If this app's own package cannot be looked up, the stack trace is printed
                    // and no check runs.
                    e.printStackTrace();
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Deletes cover and lyric files that no track in the media store would use and that have not
     * changed for a week, then records when it finished.
     */
    private class RecycleTrashTask extends AsyncTask<Void, Void, Void> {

        final String NEW_ALBUM_DIR = "sdcard/android/music/album",
                NEW_LYRIC_DIR = "sdcard/android/music/lyric";

        private final Context mContext;

        public RecycleTrashTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... args) {

            // Title, album and artist are enough to rebuild the file names that a track's cover
            // and lyric would have.
            final String PROVIDER_QUERY_COLUMNS[] = {
                    MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ARTIST
            };
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROVIDER_QUERY_COLUMNS, null, null, null);
            if(cursor != null){
            	// The sets are sized to the row count; names are matched exactly, so a file is
            	// kept only if it equals concatFileName's output.
            	HashSet<String> albumFileSet = new HashSet<String>(cursor.getCount());
                HashSet<String> lrcFileSet = new HashSet<String>(cursor.getCount());

                String lyricExtendName = MusicMetaManager.getExtendName("lyric");
                String albumExtendName = MusicMetaManager.getExtendName("album");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // Cover names are built from album and artist, lyric names from title and
                    // artist, each with its own extension.
                    String album = MediaInfo.getRawName(cursor.getString(1));
                    String artist = MediaInfo.getRawName(cursor.getString(2));
                    String albumFileName = MusicMetaManager
                            .concatFileName(album, artist, albumExtendName);
                    // Empty names are skipped so they never mark a file as in use.
                    if (!TextUtils.isEmpty(albumFileName)) {
                        albumFileSet.add(albumFileName);
                    }
                    String lrcFileName = MusicMetaManager.concatFileName(name, artist,
                            lyricExtendName);
                    if (!TextUtils.isEmpty(lrcFileName)) {
                        lrcFileSet.add(lrcFileName);
                    }
                }
                cursor.close();

                // One timestamp serves the whole sweep, so the age test is the same for both
                // directories.
                long curTime = System.currentTimeMillis();

                File[] albumFileList = new File(NEW_ALBUM_DIR).listFiles();
                // listFiles returns null when the directory is missing or unreadable, and the
                // sweep is then skipped.
                if (albumFileList != null) {
                    for (File file : albumFileList) {
                        // Example: a cover file matching no track and last changed 8 days ago is
                        // deleted; one changed 3 days ago, or one matching a track, is kept.
                        if (!albumFileSet.contains(file.getName())
                                && curTime - file.lastModified() > TRASH_LIFE_CYCLE) {
                            file.delete();
                        }
                    }
                }

                File[] lrcFileList = new File(NEW_LYRIC_DIR).listFiles();
                if (lrcFileList != null) {
                    for (File file : lrcFileList) {
                        if (!lrcFileSet.contains(file.getName())
                                && curTime - file.lastModified() > TRASH_LIFE_CYCLE) {
                            file.delete();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            // The time is written even when the query returned no cursor, so the next attempt
            // waits another full week.
            editor.putLong(PREF_LAST_CLEAR_TRASH_TIME, System.currentTimeMillis());
            editor.commit();
        }
    }

    private void refreshMediaProvider() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only the first request sends the broadcast; later ones show a toast until the static
            // flag is cleared.
            if (!mIsRefreshMediaProvider) {
                triggerMediaMounted();
                mIsRefreshMediaProvider = true;
            } else {
                Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void triggerMediaMounted() {
        String sdDir = Environment.getExternalStorageDirectory().toString();
        Uri uri = Uri.parse("file://" + sdDir);
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
        // Addressed by explicit component to the media provider's scanner receiver, which gets a
        // mounted signal for the external storage root.
        intent.setClassName("com.android.providers.media", "com.android.providers.media.MediaScannerReceiver");
        sendBroadcast(intent);
    }

    public void onClick(View v) {
        Intent intent = new Intent("com.dradalia.android.phone.PICK");
        // Stays 0 for unmatched ids, so an unknown view pushes the plain PICK intent with the song
        // count.
        int numTabId = 0;
        switch (v.getId()) {
            case R.id.songtab:
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
                numTabId = 0;
                break;
            case R.id.artisttab:
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/artistalbum");
                numTabId = 1;
                break;
            case R.id.albumtab:
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/album");
                numTabId = 2;
                break;
            case R.id.recentlyaddtab:
                // A new intent with the same action as the one built above.
                intent = new Intent("com.dradalia.android.phone.PICK");
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
                intent.putExtra("playlist", "recentlyadded");
                numTabId = 3;
                break;
            case R.id.favoritetab:
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
                // The favorites tab is the track list filtered by the favorite playlist's id.
                intent.putExtra("playlist", FavoritePlaylist.getFavoritePlaylistId(this));
                numTabId = 4;
                break;
            case R.id.playlisttab:
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/playlist");
                numTabId = 5;
                break;
            case R.id.refreshloadedtab:
                refreshMediaProvider();
                // The rescan and search tabs act in place and push no activity.
                return;
            case R.id.searchtab:
                onSearchRequested();
                return;
            case R.id.foldertab:
                intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/folder");
                numTabId = 6;
                break;
            default:
                break;
        }
        // The cached count may be stale, or 0 while the first query is still running.
        intent.putExtra("num", sNumArr[numTabId]);
        DrawerActivityGroup.pushActivity(this, intent);
    }

    /**
     * Draws counts 0 to 5 into their tab labels; the folder count at index 6 only travels as the
     * folder tab's extra.
     */
    private void setNumText() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // With storage unmounted, the first six counts are zeroed before drawing and index 6
            // keeps its value.
            for (int i = 0; i < 6; i++) {
                sNumArr[i] = 0;
            }
        }
        mSongtabNum.setText(String.format(getString(R.string.item_count_in_header_songs),
                sNumArr[0]));
        // Artists and recently added use the generic item format; songs, favorites and playlists
        // use the songs format.
        mArtisttabNum.setText(String.format(getString(R.string.item_count_in_header_item),
                sNumArr[1]));
        mAlbumtabNum.setText(String.format(getString(R.string.item_count_in_header_album),
                sNumArr[2]));
        mRecentlyaddtabNum.setText(String.format(getString(R.string.item_count_in_header_item),
                sNumArr[3]));
        mFavoritetabNum.setText(String.format(getString(R.string.item_count_in_header_songs),
                sNumArr[4]));
        mPlaylisttabNum.setText(String.format(getString(R.string.item_count_in_header_songs),
                sNumArr[5]));
    }

    private void showHelperInfo() {
        // Shown only on first install when storage is mounted; the button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.music_filter_helper);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            }

        };
        builder.setPositiveButton(R.string.delete_confirm_button_text, confirmListener)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Fills sNumArr off the main thread, then draws it and frees the task slot on the main thread.
     */
    private class QueryNumTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
        	// The static array is written from the background thread and drawn only in
        	// onPostExecute.
        	sNumArr[0] = MusicUtils.getSongCount(MusicBrowserActivity.this, null);
            sNumArr[1] = MusicUtils.getArtistCount(MusicBrowserActivity.this);
            sNumArr[2] = MusicUtils.getAlbumCount(MusicBrowserActivity.this, null);
            sNumArr[3] = MusicUtils.getRecentSongCount(MusicBrowserActivity.this);
            sNumArr[4] = FavoritePlaylist.getFavoriteCount(MusicBrowserActivity.this);

            FolderProvider folderProvider = FolderProvider
                    .instance(getApplicationContext());
            // The folder list is synced before counting, so the count matches the current
            // directories.
            folderProvider.syncRefreshDir();
            sNumArr[6] = folderProvider.getFolderCount();

            sNumArr[5] = MusicUtils.getPlaylistCount(MusicBrowserActivity.this);
            
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            setNumText();
            // Clearing the field lets updateItemNum start a new task on the next refresh.
            mQueryNumTask = null;
        }
    }

    /**
     * Updates only the cached folder count; nothing is redrawn here.
     */
    public void refreshPlaylistId() {
        FolderProvider folderProvider = FolderProvider.instance(getApplicationContext());
        sNumArr[6] = folderProvider.getFolderCount();
    }

    /**
     * Static access for other screens to the rescan-pending flag.
     */
    public static boolean getIsRefreshMediaProvider() {
        return mIsRefreshMediaProvider;
    }

    public static void setIsRefreshMediaProvider(boolean isRefreshMediaProvider) {
        MusicBrowserActivity.mIsRefreshMediaProvider = isRefreshMediaProvider;
    }
}
