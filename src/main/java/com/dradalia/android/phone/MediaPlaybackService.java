/*
 * Plays either a local queue of media-database ids or an online channel's list of track ids, one
 * track at a time, through a MediaEngine that is created anew for each opened track. Commands
 * arrive as start intents or broadcasts in handleCommand, and as binder calls through mBinder,
 * which hands them to the package-level methods. A local track goes setQueue, then openCurrent
 * (queryTrack, setTrack, openEngine), then play. A channel's track ids are fetched on a worker
 * thread, posted to mHandler, then played by playOnline. The engine's completion is also posted to
 * mHandler and lands in onTrackEnd. mOnline decides which of the two paths next, play and
 * onTrackEnd take, and every state change is broadcast by notifyChange from the fields that
 * setTrack last stored.
 */
package com.dradalia.android.phone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dradalia.android.phone.api.RadioBrief;
import com.dradalia.android.phone.api.RadioDetails;
import com.dradalia.android.phone.api.Radios;
import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.android.phone.api.util.RadiosCache;
import com.dradalia.android.phone.api.TrackPlayInfo;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.helper.SleepModeManager;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.android.phone.widget.MediaAppWidgetProvider_1x;
import com.quararex.AndroidAudio.AndroidAudioEngine.AndroidAudioException;
import com.quararex.AndroidAudio.AndroidAudioEngine.AndroidAudioFactory;
import com.quararex.AndroidAudio.AndroidAudioEngine.MediaEngine;
import com.quararex.AndroidAudio.Constant.Constant;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the queue of audio ids, or one file or stream, through the AndroidAudio engine with the
 * system decoder, and tells the screens and the widget of each change by broadcast.
 */
public class MediaPlaybackService extends Service {
    /**
     * Actions for enqueue: LAST inserts at the end and NEXT after the current row; NOW, and any
     * other value, inserts at the current row. Only NOW then moves playback to the first inserted
     * id.
     */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;
    /**
     * next treats every mode other than SHUFFLE_NONE as shuffle, so only these two values are told
     * apart.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    /**
     * onTrackEnd replays the track for REPEAT_CURRENT. next wraps round at the end for every mode
     * other than REPEAT_NONE, so REPEAT_ALL has no branch of its own.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    /**
     * Each is sent by notifyChange with the current track's extras, except GET_PLAYLIST_FAILED,
     * which goes out as a bare intent.
     */
    public static final String META_CHANGED = "com.dradalia.android.phone.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.dradalia.android.phone.playstatechanged";
    public static final String QUEUE_CHANGED = "com.dradalia.android.phone.queuechanged";
    public static final String PLAYBACK_COMPLETE = "com.dradalia.android.phone.playbackcomplete";
    public static final String SHUFFLE_PLAY_PREPARED = "com.dradalia.android.phone.SHUFFLE_PLAY_PREPARED";
    /**
     * The receiver's filter holds only QUIT and CHANNEL_SELECTED, so the togglepause, next,
     * previous, togglelocalmusic and toggleonlinemusic commands, and INIT_GADGET, reach
     * handleCommand only as start intents.
     */
    public static final String CMD_PREFIX = "com.dradalia.android.phone.musicservicecommand.";
    public static final String QUIT = "com.dradalia.android.phone.quit";
    public static final String INIT_GADGET = "com.dradalia.android.phone.init_gadget";
    public static final String CHANNEL_SELECTED = "com.dradalia.android.phone.channelselectedchanged";
    public static final String GET_PLAYLIST_FAILED = "com.dradalia.android.phone.get_playlist_failed";
    /** Online tracks play under audio ids above this, as PlayerProvider.isOnlineAudio tells. */
    private static final long ONLINE_ID_BASE = 0x20000000;

    /** The online track playing now, null when none. */
    public static TrackPlayInfo curTrack;
    /** The online channel playing now and its index; -1 when none. */
    public static RadioBrief curRadio;
    /**
     * playChannel also stores -1 here for the favourites channel, so -1 alone does not mean
     * nothing is playing; mOnline tells that.
     */
    public static int curRadioId = -1;

    /**
     * Set in onCreate; onDestroy clears it only while it still points at this instance.
     */
    private static MediaPlaybackService sInstance;

    /**
     * Null before the first open, after stop, and after a failed setDataSource. play reopens the
     * current track when it is null.
     */
    private MediaEngine mPlayer;
    /**
     * Media ids of the local queue. It is emptied while a channel or a single file plays, and
     * mPlayPos is then -1.
     */
    private long[] mPlayList = new long[0];
    private int mPlayPos = -1;
    /**
     * Queue positions left by shuffled next, popped by prev. It is cleared wherever positions may
     * shift, since old entries would then point at other tracks.
     */
    private final ArrayList<Integer> mHistory = new ArrayList<Integer>();
    private final Random mRandom = new Random();
    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;
    /**
     * The wanted state, reported in every broadcast and by isPlaying. play sets it; pause, stop
     * and a failed open clear it.
     */
    private boolean mIsSupposedToBePlaying;
    /**
     * Set only by openFile; when it is set, the end of the track stops playback instead of moving
     * on.
     */
    private boolean mOneShot;
    private String mPath;
    /**
     * -1 for a single file; for channel tracks it is ONLINE_ID_BASE + position + 1.
     */
    private long mAudioId = -1;
    private long mAlbumId = -1;
    private String mTrackName;
    private String mArtistName;
    private String mAlbumName;
    /**
     * Worker threads and the engine's completion callback post here, so that queue and track
     * changes run on this handler's thread.
     */
    private final Handler mHandler = new Handler();
    /** Playing a channel: its track ids, and the one playing. */
    private boolean mOnline;
    /**
     * Replaced as a whole by each successful playChannel; mOnlinePos indexes into it.
     */
    private ArrayList<String> mOnlineTracks = new ArrayList<String>();
    private int mOnlinePos;

    /**
     * QUIT and CHANNEL_SELECTED broadcasts take the same path as start intents.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent);
        }
    };

    /** A tag edit of the playing song reaches its name, artist and album once the media database has it. */
    private final ContentObserver mMediaObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Channel tracks and single files (id -1) have no media row to reread.
            if (mOnline || mAudioId < 0) return;
            Cursor c = queryTrack(mAudioId);
            if (c == null) return;
            // Columns 1 to 3 are title, artist and album in queryTrack's order. The row is stored
            // only when one of them differs, which avoids a META_CHANGED broadcast for every
            // unrelated change to the media database.
            if (c.moveToFirst() && !(TextUtils.equals(c.getString(1), mTrackName)
                    && TextUtils.equals(c.getString(2), mArtistName) && TextUtils.equals(c.getString(3), mAlbumName))) {
                setTrack(mAudioId, c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4));
                notifyChange(META_CHANGED, "meta_changed_track");
            }
            c.close();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        IntentFilter filter = new IntentFilter(QUIT);
        filter.addAction(CHANNEL_SELECTED);
        registerReceiver(mCommandReceiver, filter);
        // true also observes descendant URIs, so an edit of a single song's row is reported.
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mMediaObserver);
    }

    @Override
    public void onDestroy() {
        // Observer and receiver are removed before the engine is released, so no callback runs on
        // a torn-down service.
        getContentResolver().unregisterContentObserver(mMediaObserver);
        unregisterReceiver(mCommandReceiver);
        releaseEngine();
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service.
        if (intent != null) handleCommand(intent);
        // The service is restarted after being killed, with an empty queue.
        return START_STICKY;
    }

    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(CMD_PREFIX + "togglepause")) {
            // Decided by the wanted state, not by the engine, so a toggle after a failed open
            // calls play.
            if (mIsSupposedToBePlaying) pause(); else play();
        } else if (action.equals(CMD_PREFIX + "next")) {
            // true: a user's next wraps past the end even with REPEAT_NONE.
            next(true);
        } else if (action.equals(CMD_PREFIX + "previous")) {
            prev();
        } else if (action.equals(CMD_PREFIX + "togglelocalmusic")) {
            shuffleLocalSongs();
        } else if (action.equals(INIT_GADGET)) {
            // Resends the current track and play state so that a newly placed widget can draw
            // them.
            notifyChange(META_CHANGED, "meta_changed_track");
            notifyChange(PLAYSTATE_CHANGED, null);
        } else if (action.equals(CMD_PREFIX + "toggleonlinemusic")) {
            // Without a saved channel, index 0 of the radio list is used.
            playChannel(PreferenceManager.getDefaultSharedPreferences(this).getInt("LastTimeRadioId", 0), true);
        } else if (action.equals(CHANNEL_SELECTED)) {
            // A missing channelId extra gives -1, which plays the favourites.
            playChannel(intent.getIntExtra("channelId", -1), false);
        } else if (action.equals(QUIT)) {
            // stop only releases the engine; the service and its queue stay. The sleep timer is
            // then cleared so it does not fire again.
            stop();
            SleepModeManager.deleteTimer(this, QUIT);
            SleepModeManager.setSelectTime(this, 0);
        }
    }

    /** Queues every local song in random order; the group plays it when its drawer opens. */
    private void shuffleLocalSongs() {
        Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
        if (c == null) return;
        // The array is sized by getCount, and the loop fills one slot per row.
        long[] list = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) list[i] = c.getLong(0);
        c.close();
        // No local music: the current queue and modes stay as they are.
        if (list.length == 0) return;
        // Local shuffle always turns on shuffle and repeat-all, overwriting the user's modes.
        mShuffleMode = SHUFFLE_NORMAL;
        mRepeatMode = REPEAT_ALL;
        // Starts at a random row; next then picks random rows because shuffle is on.
        setQueue(list, mRandom.nextInt(list.length));
        // openCurrent only loads the track and does not call play.
        openCurrent();
        notifyChange(SHUFFLE_PLAY_PREPARED, null);
    }

    /**
     * Plays a channel: -1 the online favourites, else the channel's index in the radio list. Its
     * tracks come from the server off the main thread; with none, get_playlist_failed is sent.
     */
    private void playChannel(final int channelId, final boolean announce) {
        // Cache file, server lists and track info are read here, off the handler's thread; only
        // the result is posted back.
        new Thread() {
            public void run() {
                RadioBrief radio = null;
                ArrayList<String> tracks = new ArrayList<String>();
                if (channelId == -1) {
                    radio = new RadioBrief();
                    radio.name = getString(R.string.my_favorite);
                    tracks = favoriteOnlineTracks();
                } else {
                    // The cached radio list is used when it has recommendations; otherwise it is
                    // fetched from the server.
                    Radios radios = RadiosCache.getRadiosFromSDFile(MusicApp.RADIOS);
                    if (radios == null || radios.recommendationRadios == null) {
                        radios = MusicGet2API.getRecommandRadioList();
                    }
                    // An index past the end leaves radio null and tracks empty, which ends in
                    // GET_PLAYLIST_FAILED.
                    if (radios != null && radios.recommendationRadios != null
                            && channelId < radios.recommendationRadios.size()) {
                        radio = radios.recommendationRadios.get(channelId);
                        RadioDetails details = MusicGet2API.getRadioDetailsById(radio.id);
                        if (details != null && details.trackIds != null) tracks = details.trackIds;
                    }
                }
                final RadioBrief channel = radio;
                final ArrayList<String> list = tracks;
                // Only the first track's play info is fetched now; nextOnline fetches the others
                // one at a time.
                final TrackPlayInfo first = list.isEmpty() ? null : MusicGet2API.getTrackPlayInfoById(list.get(0));
                mHandler.post(new Runnable() {
                    public void run() {
                        // On failure nothing is changed, so whatever was playing goes on.
                        if (first == null || first.getUrl() == null) {
                            sendBroadcast(new Intent(GET_PLAYLIST_FAILED));
                            return;
                        }
                        curRadio = channel;
                        curRadioId = channelId;
                        mOnlineTracks = list;
                        // Starts at position 0 of the new list.
                        playOnline(0, first);
                        if (announce) notifyChange(SHUFFLE_PLAY_PREPARED, null);
                    }
                });
            }
        }.start();
    }

    /** The online ids of the favourites, in their order. */
    private ArrayList<String> favoriteOnlineTracks() {
        ArrayList<String> ids = new ArrayList<String>();
        String favorite = FavoritePlaylist.getFavoritePlaylistId(this);
        // Without a favourites playlist the list is empty and playChannel reports a failure.
        if (favorite == null) return ids;
        Cursor c = MusicUtils.query(this, PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.parseLong(favorite)),
                new String[] { "audio_id", "online_id" }, null, null, "play_order");
        if (c != null) {
            while (c.moveToNext()) {
                // Local members of the favourites are skipped; only rows with an online audio id
                // give a channel track.
                if (PlayerProvider.isOnlineAudio(c.getLong(0))) ids.add(c.getString(1));
            }
            c.close();
        }
        return ids;
    }

    private void playOnline(int position, TrackPlayInfo info) {
        // The local queue is emptied, so prev does nothing while a channel plays and play does not
        // reopen a local row.
        mPlayList = new long[0];
        mPlayPos = -1;
        mOneShot = false;
        mOnline = true;
        mOnlinePos = position;
        curTrack = info;
        // Position 0 gives id ONLINE_ID_BASE + 1. The album id -1 keeps album_uri out of the
        // broadcasts, and the stream URL doubles as mPath for play's reopen.
        setTrack(ONLINE_ID_BASE + position + 1, info.getUrl(), info.name,
                info.artistList == null || info.artistList.isEmpty() ? null : info.artistList.get(0).name,
                info.album == null ? null : info.album.name, -1);
        // play finds the engine just opened and starts it without reopening.
        if (openEngine(info.getUrl())) play();
    }

    /** The channel's next track, fetched off the main thread. */
    private void nextOnline() {
        // Wraps round: with 5 ids at position 4, (4 + 1) % 5 gives 0, the first track again.
        final int position = (mOnlinePos + 1) % mOnlineTracks.size();
        final String id = mOnlineTracks.get(position);
        new Thread() {
            public void run() {
                final TrackPlayInfo info = MusicGet2API.getTrackPlayInfoById(id);
                mHandler.post(new Runnable() {
                    public void run() {
                        // On failure mOnlinePos is unchanged, so the next call fetches the same
                        // position again.
                        if (info != null && info.getUrl() != null) playOnline(position, info);
                        else sendBroadcast(new Intent(GET_PLAYLIST_FAILED));
                    }
                });
            }
        }.start();
    }

    /** Local playback ends the channel. */
    private void leaveOnline() {
        // Clears the statics too, so getOnlineId and getAlbumImgId report nothing once local
        // playback starts.
        mOnline = false;
        curTrack = null;
        curRadio = null;
        curRadioId = -1;
    }

    private void setQueue(long[] list, int position) {
        leaveOnline();
        // A copy, so later changes to the caller's array do not reach the queue.
        mPlayList = list.clone();
        // Not range-checked here; openCurrent returns false for a position outside the queue.
        mPlayPos = position;
        // Old history positions referred to the previous queue.
        mHistory.clear();
        mOneShot = false;
        notifyChange(QUEUE_CHANGED, null);
    }

    /** Loads the track at the queue position without starting it. */
    private boolean openCurrent() {
        // An out-of-range position opens nothing and leaves the previous track's fields in place.
        if (mPlayPos < 0 || mPlayPos >= mPlayList.length) return false;
        long id = mPlayList[mPlayPos];
        Cursor c = queryTrack(id);
        // An id with no media row gives false, and the old engine keeps running.
        if (c == null || !c.moveToFirst()) {
            if (c != null) c.close();
            return false;
        }
        // Column order follows queryTrack: path, title, artist, album, album id.
        setTrack(id, c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4));
        c.close();
        // The file path from the DATA column is what the engine opens.
        return openEngine(mPath);
    }

    /** A song's path, title, artist, album and album id. */
    private Cursor queryTrack(long id) {
        return MusicUtils.query(this, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID }, null, null, null);
    }

    private void setTrack(long id, String path, String title, String artist, String album, long albumId) {
        mAudioId = id;
        mPath = path;
        mTrackName = title;
        mArtistName = artist;
        mAlbumName = album;
        mAlbumId = albumId;
    }

    private boolean openEngine(String path) {
        // The previous engine is released first, so at most one engine exists at a time.
        releaseEngine();
        mPlayer = AndroidAudioFactory.New();
        mPlayer.setOnCompletionListener(new MediaEngine.OnCompletionListener() {
            @Override
            public void OnCompletion() {
                // The callback only posts; onTrackEnd then runs on mHandler's thread like the
                // other queue changes.
                mHandler.post(new Runnable() {
                    public void run() {
                        onTrackEnd();
                    }
                });
            }
        });
        try {
            mPlayer.setDataSource(path, Constant.TMPPATH, Constant.DECODER_ANDROID);
        } catch (AndroidAudioException e) {
            // A failed open leaves no engine and broadcasts a stopped state, but no META_CHANGED.
            mPlayer = null;
            mIsSupposedToBePlaying = false;
            notifyChange(PLAYSTATE_CHANGED, null);
            return false;
        }
        // Sent on each successful open, with the fields setTrack stored just before.
        notifyChange(META_CHANGED, "meta_changed_track");
        return true;
    }

    private void releaseEngine() {
        if (mPlayer != null) {
            // Released before the reference is dropped, so the engine frees its resources.
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void onTrackEnd() {
        // Order matters: a channel always moves on, a one-shot file always stops, and only then do
        // the repeat modes apply.
        if (mOnline) {
            nextOnline();
        } else if (mOneShot) {
            stop();
            notifyChange(PLAYBACK_COMPLETE, null);
        } else if (mRepeatMode == REPEAT_CURRENT) {
            // Replays on the same engine without reopening it and without any broadcast.
            mPlayer.seekTo(0);
            mPlayer.play();
        } else {
            // false: at the end of the queue with REPEAT_NONE this stops and sends
            // PLAYBACK_COMPLETE.
            next(false);
        }
    }

    void open(long[] list, int position) {
        // A negative position becomes 0; one past the end is kept, openCurrent fails and nothing
        // plays.
        setQueue(list, position < 0 ? 0 : position);
        if (openCurrent()) play();
    }

    void openFile(String path, boolean oneShot) {
        leaveOnline();
        mPlayList = new long[0];
        mPlayPos = -1;
        // A single file has no id or names, only its path; mPlayPos -1 makes play reopen it by
        // path.
        setTrack(-1, path, null, null, null, -1);
        mOneShot = oneShot;
        if (openEngine(path)) play();
    }

    void enqueue(long[] list, int action) {
        // With an empty queue the list becomes the queue and plays from its start, whatever the
        // action.
        if (mPlayList.length == 0) {
            open(list, 0);
            return;
        }
        // For queue [a,b,c] with b current (position 1): LAST gives [a,b,c,x,y], NEXT gives
        // [a,b,x,y,c], and NOW gives [a,x,y,b,c] with position 1, so x plays.
        int at = action == LAST ? mPlayList.length : action == NEXT ? mPlayPos + 1 : mPlayPos;
        long[] queue = new long[mPlayList.length + list.length];
        // The head up to at, then the new ids, then the rest of the old queue shifted by
        // list.length.
        System.arraycopy(mPlayList, 0, queue, 0, at);
        System.arraycopy(list, 0, queue, at, list.length);
        System.arraycopy(mPlayList, at, queue, at + list.length, mPlayList.length - at);
        mPlayList = queue;
        notifyChange(QUEUE_CHANGED, null);
        if (action == NOW) {
            mPlayPos = at;
            if (openCurrent()) play();
        }
    }

    void moveQueueItem(int from, int to) {
        // Out-of-range indexes are ignored without any broadcast.
        if (from < 0 || to < 0 || from >= mPlayList.length || to >= mPlayList.length) return;
        long moved = mPlayList[from];
        // For [a,b,c,d,e] moving 1 to 3, c and d shift left and b lands at 3, giving [a,c,d,b,e].
        // A current position of 2 (c) falls in [1,3] and becomes 1, still c.
        if (from < to) {
            System.arraycopy(mPlayList, from + 1, mPlayList, from, to - from);
        } else {
            System.arraycopy(mPlayList, to, mPlayList, to + 1, from - to);
        }
        mPlayList[to] = moved;
        if (mPlayPos == from) {
            mPlayPos = to;
        } else if (mPlayPos >= Math.min(from, to) && mPlayPos <= Math.max(from, to)) {
            mPlayPos += from < to ? -1 : 1;
        }
        mHistory.clear();
        notifyChange(QUEUE_CHANGED, null);
    }

    int removeTracks(int first, int last) {
        if (last < first || first < 0 || first >= mPlayList.length) return 0;
        // last is clamped: removing 1..9 from a queue of 5 removes rows 1..4, a count of 4.
        last = Math.min(last, mPlayList.length - 1);
        int count = last - first + 1;
        long[] queue = new long[mPlayList.length - count];
        System.arraycopy(mPlayList, 0, queue, 0, first);
        System.arraycopy(mPlayList, last + 1, queue, first, mPlayList.length - last - 1);
        mPlayList = queue;
        mHistory.clear();
        boolean current = mPlayPos >= first && mPlayPos <= last;
        // Rows after the removed range shift left by count, so the same track stays current.
        if (mPlayPos > last) {
            mPlayPos -= count;
        } else if (current) {
            boolean wasPlaying = mIsSupposedToBePlaying;
            // Removing every row stops playback and clears the track fields, so the broadcast
            // carries no track.
            if (mPlayList.length == 0) {
                stop();
                mPlayPos = -1;
                setTrack(-1, null, null, null, null, -1);
            } else {
                // The row after the removed range slides into first; when the tail was removed it
                // wraps to 0. It plays only if playback was wanted before.
                mPlayPos = first >= mPlayList.length ? 0 : first;
                if (openCurrent() && wasPlaying) play();
            }
        }
        notifyChange(QUEUE_CHANGED, null);
        return count;
    }

    void play() {
        // A channel reopens its stream from mPath, since it has no queue row to open.
        if (mPlayer == null && mOnline) {
            if (!openEngine(mPath)) return;
        } else if (mPlayer == null) {
            // After stop the engine is gone: a queued track reopens from its row, a single file
            // from its path, each from the start.
            boolean opened = mPlayPos >= 0 ? openCurrent() : mPath != null && openEngine(mPath);
            if (!opened) return;
        }
        mPlayer.play();
        mIsSupposedToBePlaying = true;
        notifyChange(PLAYSTATE_CHANGED, null);
    }

    void pause() {
        // The engine is paused only while playing, but the paused state is always broadcast.
        if (mPlayer != null && mIsSupposedToBePlaying) {
            mPlayer.pause();
        }
        mIsSupposedToBePlaying = false;
        notifyChange(PLAYSTATE_CHANGED, null);
    }

    void stop() {
        // The engine is released, not paused, so the position is lost and play starts the track
        // over.
        releaseEngine();
        mIsSupposedToBePlaying = false;
        notifyChange(PLAYSTATE_CHANGED, null);
    }

    /** force: the user asked, so the end of the queue wraps round even without repeat. */
    void next(boolean force) {
        if (mOnline) {
            nextOnline();
            return;
        }
        if (mPlayList.length == 0) return;
        // With a single row shuffle falls to the sequential branch, where the do-while loop, which
        // needs a different row, could never end.
        if (mShuffleMode != SHUFFLE_NONE && mPlayList.length > 1) {
            mHistory.add(mPlayPos);
            int pos;
            do {
                pos = mRandom.nextInt(mPlayList.length);
            } while (pos == mPlayPos);
            mPlayPos = pos;
        } else if (mPlayPos >= mPlayList.length - 1) {
            if (mRepeatMode == REPEAT_NONE && !force) {
                stop();
                notifyChange(PLAYBACK_COMPLETE, null);
                return;
            }
            mPlayPos = 0;
        } else {
            mPlayPos++;
        }
        if (openCurrent()) play();
    }

    void prev() {
        // An empty queue, which includes channel playback, does nothing.
        if (mPlayList.length == 0) return;
        if (mShuffleMode != SHUFFLE_NONE && !mHistory.isEmpty()) {
            // Shuffle steps back through history first; otherwise it moves back one row, and from
            // row 0 goes to the last row.
            mPlayPos = mHistory.remove(mHistory.size() - 1);
        } else {
            mPlayPos = mPlayPos > 0 ? mPlayPos - 1 : mPlayList.length - 1;
        }
        if (openCurrent()) play();
    }

    long seek(long pos) {
        // -1 without an engine, the same value that duration and position give.
        if (mPlayer == null) return -1;
        long duration = mPlayer.getDuration();
        // Clamped to the track: 500000 on a 240000 ms track seeks to 240000, and -5 seeks to 0.
        pos = Math.max(0, Math.min(pos, duration));
        mPlayer.seekTo((int) pos);
        return pos;
    }

    /**
     * Tells the receivers what changed. other names the part of the track that changed
     * (meta_changed_track, meta_changed_album, meta_changed_lyric or meta_changed_buffer).
     */
    private void notifyChange(String what, String other) {
        Intent i = new Intent(what);
        i.putExtra("id", mAudioId);
        i.putExtra("track", mTrackName);
        i.putExtra("artist", mArtistName);
        i.putExtra("album", mAlbumName);
        i.putExtra("playing", mIsSupposedToBePlaying);
        if (other != null) i.putExtra("other", other);
        // Only local tracks have an album id of 0 or more, so only they carry an art URI.
        if (mAlbumId >= 0) {
            i.putExtra("album_uri", ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), mAlbumId));
        }
        sendBroadcast(i);
        // The home-screen widget, a manifest receiver, hears only what is sent to it by name.
        sendBroadcast(new Intent(i).setClass(this, MediaAppWidgetProvider_1x.class));
    }

    /** Adds the online track playing now to the favourites, as a member with an online audio id. */
    public static void addCurOnlineMusicToFavorite() {
        // The static is read once so the checks and the values come from the same track.
        TrackPlayInfo track = curTrack;
        Context context = MusicApp.getApplication();
        if (track == null || context == null) return;
        ContentValues values = new ContentValues();
        values.put("audio_id", FavoritePlaylist.queryNextOnlineMemberId(context));
        values.put("online_id", track.getId());
        values.put("play_order", FavoritePlaylist.getNextPlayorder(context));
        values.put("title", track.name);
        values.put("artist", track.artistList == null || track.artistList.isEmpty() ? null
                : track.artistList.get(0).name);
        values.put("album", track.album == null ? null : track.album.name);
        values.put("duration", track.duration * 1000L); // the server gives seconds, the column milliseconds
        // Stored in the favourites playlist's member table, then FavoritePlaylist.add keeps the
        // favourites' cache in step with it.
        context.getContentResolver().insert(PlayerStore.MiuiPlaylists.Members.getMembersUri(
                Long.parseLong(FavoritePlaylist.getFavoritePlaylistId(context))), values);
        FavoritePlaylist.add(context, track.getId());
    }

    public static String getAlbumImgId() {
        // An empty string rather than null when no channel track or album is known.
        return curTrack == null || curTrack.album == null ? "" : curTrack.album.id;
    }

    /**
     * Binder calls go to the same methods the commands use; next always forces wrap-round.
     */
    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
        public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
        public void openFile(String path, boolean oneShot) { MediaPlaybackService.this.openFile(path, oneShot); }
        public void enqueue(long[] list, int action) { MediaPlaybackService.this.enqueue(list, action); }
        // A copy, so callers cannot alter the queue through the returned array.
        public long[] getQueue() { return mPlayList.clone(); }
        public int getQueuePosition() { return mPlayPos; }
        public void setQueuePosition(int index) {
            // An out-of-range index is ignored. Otherwise history is cleared, since a jump breaks
            // the shuffle path back.
            if (index < 0 || index >= mPlayList.length) return;
            mHistory.clear();
            mPlayPos = index;
            if (openCurrent()) MediaPlaybackService.this.play();
        }
        public void moveQueueItem(int from, int to) { MediaPlaybackService.this.moveQueueItem(from, to); }
        public int removeTracks(int first, int last) { return MediaPlaybackService.this.removeTracks(first, last); }
        public boolean isPlaying() { return mIsSupposedToBePlaying; }
        public boolean isOneShot() { return mOneShot; }
        public boolean isOnlinePlaying() { return mOnline; }
        public void play() { MediaPlaybackService.this.play(); }
        public void pause() { MediaPlaybackService.this.pause(); }
        public void stop() { MediaPlaybackService.this.stop(); }
        public void next() { MediaPlaybackService.this.next(true); }
        public void prev() { MediaPlaybackService.this.prev(); }
        public long duration() { return mPlayer == null ? -1 : mPlayer.getDuration(); }
        public long position() { return mPlayer == null ? -1 : mPlayer.getCurrentPosition(); }
        public long seek(long pos) { return MediaPlaybackService.this.seek(pos); }
        public long getAudioId() { return mAudioId; }
        public long getAlbumId() { return mAlbumId; }
        public String getPath() { return mPath; }
        public String getTrackName() { return mTrackName; }
        public String getArtistName() { return mArtistName; }
        public String getAlbumName() { return mAlbumName; }
        public String getOnlineId() { return curTrack == null ? null : curTrack.getId(); }
        public int getRepeatMode() { return mRepeatMode; }
        // Any int is stored; next treats every value other than REPEAT_NONE as wrap-round.
        public void setRepeatMode(int mode) { mRepeatMode = mode; }
        public int getShuffleMode() { return mShuffleMode; }
        public void setShuffleMode(int mode) {
            mShuffleMode = mode;
            // History from the previous mode would make prev jump to unrelated rows.
            mHistory.clear();
        }
    };
}
