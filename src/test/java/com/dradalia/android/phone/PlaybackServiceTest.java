/*
 * Drives the playback service through the binder that MusicUtils.bindToService hands back to a
 * plain activity. The tests cover playing and stepping through a queue, seeking, what happens at a
 * track's end under each repeat mode, shuffle history, queue edits, started-service commands and
 * the sleep-timer quit broadcast. Each test fills the queue with the library's songs sorted by
 * title. A receiver records the service's broadcasts so that last() can read the newest one of a
 * given kind. Effects that arrive as posted messages or broadcasts are only visible after the main
 * looper has been idled.
 */
package com.dradalia.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class PlaybackServiceTest {
    private Activity activity;
    private IMediaPlaybackService service;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void bind() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MusicUtils.bindToService(activity, null);
        // The bind callback runs on the main looper, so it is idled before sService is read;
        // without that the field could still be unset.
        ShadowLooper.idleMainLooper();
        service = MusicUtils.sService;
        IntentFilter f = new IntentFilter();
        // Only the suffixes are listed here; the full action is the package prefix added below,
        // which is why last() can match on the suffix alone.
        for (String a : new String[] { "metachanged", "playstatechanged", "queuechanged", "playbackcomplete",
                "SHUFFLE_PLAY_PREPARED" }) {
            f.addAction("com.dradalia.android.phone." + a);
        }
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are kept in arrival order, so searching from the end finds the newest
                // one.
                broadcasts.add(intent);
            }
        }, f);
    }

    /** Plays the sample songs in title order: Amber, Blue Hour, City Rain, Drift, 草原. */
    private void playAllFrom(int position) {
        // The position passed in is an index into this title-sorted cursor: 0 starts Amber, 2
        // starts City Rain and 4 starts 草原.
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "title");
        MusicUtils.playAll(activity, c, position);
        c.close();
    }

    private Intent last(String action) {
        // Idling first delivers pending broadcasts before the search. The method returns null when
        // no recorded action ends with the suffix.
        ShadowLooper.idleMainLooper();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) return broadcasts.get(i);
        }
        return null;
    }

    @Test
    public void playAllPlaysTheFirstAndNextAndPrevMoveAlongTheQueue() throws Exception {
        playAllFrom(0);
        assertTrue(MusicUtils.isPlaying());
        assertEquals("Amber", service.getTrackName());
        Intent meta = last("metachanged");
        assertEquals("Amber", meta.getStringExtra("track"));
        assertEquals("Bo Lin", meta.getStringExtra("artist"));
        assertEquals("Open Fields", meta.getStringExtra("album"));
        assertEquals("meta_changed_track", meta.getStringExtra("other"));
        service.next();
        assertEquals("Blue Hour", service.getTrackName());
        assertEquals(1, service.getQueuePosition());
        service.prev();
        assertEquals("Amber", service.getTrackName());
        // A prev from position 0 wraps around to the last queue entry, 草原.
        service.prev();
        assertEquals("草原", service.getTrackName());
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        playAllFrom(2);
        // The duration only has to fall within 50 ms either side of 4075.
        assertEquals(4075, service.duration(), 50);
        service.seek(2000);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service.position());
        // A seek past the end is clamped, so seek returns the duration rather than 99999.
        assertEquals(service.duration(), service.seek(99999));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        playAllFrom(4);
        // Four seconds of idling run past the end of 草原, the last entry. Before any repeat mode is
        // set, playback stops there and playbackcomplete is sent.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(service.isPlaying());
        assertTrue(last("playbackcomplete") != null);

        service.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
        // Under REPEAT_ALL, play after the end of the last entry wraps to position 0, Amber.
        service.play();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Amber", service.getTrackName());
        assertTrue(service.isPlaying());

        service.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
        // Three seconds outlast Amber, so it still being the track means REPEAT_CURRENT restarted
        // it instead of moving on to Blue Hour.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Amber", service.getTrackName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleJumpsAndPrevGoesBackTheSameWay() throws Exception {
        playAllFrom(0);
        service.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
        service.next();
        int first = service.getQueuePosition();
        // The first shuffled next must leave position 0.
        assertNotEquals(0, first);
        service.next();
        // Under shuffle, prev retraces the positions actually visited rather than stepping to
        // position - 1, so two prevs lead back through first to 0.
        service.prev();
        assertEquals(first, service.getQueuePosition());
        service.prev();
        assertEquals(0, service.getQueuePosition());
    }

    @Test
    public void queueEditsKeepThePlayingTrack() throws Exception {
        playAllFrom(1);
        // Moving entry 1, the playing one, to index 3 carries the play position with it.
        service.moveQueueItem(1, 3);
        assertEquals(3, service.getQueuePosition());
        assertEquals("Blue Hour", service.getTrackName());
        // Removing entry 0, which sits before the playing one, shifts the play position from 3 to
        // 2; the return value is the count removed.
        assertEquals(1, service.removeTracks(0, 0));
        assertEquals(2, service.getQueuePosition());
        // Re-adding an id already in the queue appends a second copy, so the length goes from 4 to
        // 5.
        MusicUtils.addToCurrentPlaylist(activity, new long[] { service.getQueue()[0] });
        assertEquals(5, service.getQueue().length);
        assertTrue(last("queuechanged") != null);
    }

    private void command(String action) {
        // Commands are sent as startService intents aimed at the service class, and idling lets
        // the service handle them.
        activity.startService(new Intent(action).setClass(activity, MediaPlaybackService.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void commandsDoTheirWork() throws Exception {
        playAllFrom(0);
        command("com.dradalia.android.phone.musicservicecommand.togglepause");
        assertFalse(service.isPlaying());
        command("com.dradalia.android.phone.musicservicecommand.next");
        assertEquals("Blue Hour", service.getTrackName());
        assertTrue(service.isPlaying());
        command("com.dradalia.android.phone.musicservicecommand.previous");
        assertEquals("Amber", service.getTrackName());

        // Clearing the list first means last() can only find what init_gadget itself sends.
        broadcasts.clear();
        command("com.dradalia.android.phone.init_gadget");
        assertEquals("Amber", last("metachanged").getStringExtra("track"));
        assertTrue(last("playstatechanged").getBooleanExtra("playing", false));

        // togglelocalmusic refills the queue with all five songs, switches on SHUFFLE_NORMAL and
        // announces this with SHUFFLE_PLAY_PREPARED.
        command("com.dradalia.android.phone.musicservicecommand.togglelocalmusic");
        assertTrue(last("SHUFFLE_PLAY_PREPARED") != null);
        assertEquals(5, service.getQueue().length);
        assertEquals(MediaPlaybackService.SHUFFLE_NORMAL, service.getShuffleMode());
    }

    @Test
    public void theSleepTimersQuitStopsPlaybackAndClearsTheTimer() throws Exception {
        playAllFrom(0);
        // A non-zero timer is stored so its reset to 0 after quit can be seen. The -1 default in
        // the read below tells a missing key apart from a cleared one.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("sleep_mode_time", 30).commit();
        activity.sendBroadcast(new Intent("com.dradalia.android.phone.quit"));
        ShadowLooper.idleMainLooper();
        assertFalse(service.isPlaying());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sleep_mode_time", -1));
    }
}
