/*
 * Tests the now-playing screen inside a Robolectric host. Each test launches the main activity
 * group, starts the sample songs through MusicUtils.playAll, opens the drawer child, and then
 * checks the player activity's views against the playback service held in MusicUtils.sService.
 * Taps on the player reach the service, and the service's state shows up again in the views, so
 * most tests assert on both sides. Sorted by title, position 0 is Amber, 1 is Blue Hour and 3 is
 * Drift, and the queue has five rows. Blue Hour has a cover and an LRC file; Drift has no cover.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.lyric.LyricView;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {
    /**
     * The group comes from Host.launch, and the drawer's player activity is looked up through its
     * LocalActivityManager.
     */
    private MainActivityGroup group;
    /**
     * Read after the launch; the assertions take the track name, queue position and modes from it.
     */
    private IMediaPlaybackService service;
    /**
     * Set only by playAndOpen, so it stays null until a test calls that helper.
     */
    private MediaPlaybackActivity player;

    /** Plays the sample songs in title order from position, then opens the drawer. */
    private void playAndOpen(int position) {
        // Sorting by title fixes which song each position means; for example, position 1 is Blue
        // Hour in the tests below.
        Cursor c = group.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "title");
        MusicUtils.playAll(group, c, position);
        // Closed only after playAll has read the ids from it.
        c.close();
        group.openDrawerChild();
        // The drawer child is created by pending work, so the host is idled before the activity is
        // looked up under its id.
        Host.idle();
        player = (MediaPlaybackActivity) group.getLocalActivityManager().getActivity("DRAWER_ACTIVITY_ID");
    }

    @Before
    public void launch() {
        // Saves selection 0 before the launch so that every test starts from the same saved page;
        // the tests expect the album page to show first.
        MediaPlaybackActivity.savePreferenceSelection(org.robolectric.RuntimeEnvironment.getApplication(), 0);
        group = Host.launch();
        // Read only after the launch, which is what sets the static field.
        service = MusicUtils.sService;
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private static int resOf(ImageView v) {
        // Robolectric's shadow records which drawable resource an image was created from, so the
        // tests tell image states apart by resource id rather than by pixels.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theAlbumPageShowsTheCoverOrTheDefault() throws Exception {
        // Position 1 in title order is Blue Hour, which has cover art, so the image is a bitmap
        // and not the album_default resource.
        playAndOpen(1);
        assertEquals("Blue Hour", service.getTrackName());
        assertEquals(View.VISIBLE, visibility(R.id.album_wrap));
        Drawable cover = ((ImageView) player.findViewById(R.id.playing_album)).getDrawable();
        assertTrue(cover instanceof BitmapDrawable);
        assertNotEquals(R.drawable.album_default, shadowOf(cover).getCreatedFromResId());
        assertEquals(View.VISIBLE, visibility(R.id.album_mask));

        // Two steps from position 1 land on position 3, Drift, which has no cover, so the image
        // falls back to album_default.
        service.next();
        service.next();
        Host.idle();
        assertEquals("Drift", service.getTrackName());
        assertEquals(R.drawable.album_default, resOf((ImageView) player.findViewById(R.id.playing_album)));
    }

    @Test
    public void theIndexerSwitchesToTheQueueWhichMarksThePlayingRowAndWhereATapPlaysThatRow() throws Exception {
        playAndOpen(0);
        // The operation frame in the group toggles between the album page and the queue; the
        // second click at the end of the test switches back.
        group.findViewById(R.id.operation_frame).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, visibility(R.id.nowplaying_list));
        assertEquals(View.GONE, visibility(R.id.album_wrap));
        ListView queue = (ListView) player.findViewById(R.id.nowplaying_list);
        // Only one row may carry the playing mark, and it must be the service's current position.
        assertEquals(java.util.Arrays.asList(service.getQueuePosition()), marked(queue));
        assertEquals(5, queue.getChildCount());
        // Tapping row 3 plays queue position 3 right away, before any looper idle.
        queue.performItemClick(queue.getChildAt(3), 3, queue.getItemIdAtPosition(3));
        assertEquals(3, service.getQueuePosition());
        assertEquals("Drift", service.getTrackName());
        // The list moves its mark only after the main looper runs the posted update, so the mark
        // is checked after idling.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(3), marked(queue));
        // Next from row 3 moves the mark to row 4, the last of the five rows.
        player.findViewById(R.id.next).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(4), marked(queue));

        group.findViewById(R.id.operation_frame).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, visibility(R.id.album_wrap));
        assertEquals(View.GONE, visibility(R.id.nowplaying_list));
    }

    /** The rows of the queue that show the playing mark. */
    private static java.util.List<Integer> marked(ListView queue) {
        // A ListView creates its child rows only during layout, so an exact 480 by 2000 measure
        // and layout is forced first; that height yields a child view for all five rows.
        queue.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        queue.layout(0, 0, 480, 2000);
        java.util.List<Integer> rows = new java.util.ArrayList<Integer>();
        for (int i = 0; i < queue.getChildCount(); i++) {
            // A row counts as marked when its play_indicator is visible. The child index equals
            // the queue position while the list is scrolled to the top.
            if (queue.getChildAt(i).findViewById(R.id.play_indicator).getVisibility() == View.VISIBLE) rows.add(i);
        }
        return rows;
    }

    @Test
    public void theTransportDrivesTheServiceAndItsImages() throws Exception {
        playAndOpen(0);
        // Next from Amber at position 0 plays Blue Hour, and prev goes back to Amber.
        player.findViewById(R.id.next).performClick();
        assertEquals("Blue Hour", service.getTrackName());
        player.findViewById(R.id.prev).performClick();
        assertEquals("Amber", service.getTrackName());
        ImageView pause = (ImageView) player.findViewById(R.id.pause);
        // While playing, the button shows the pause image; after the tap stops playback it shows
        // the play image.
        assertEquals(R.drawable.media_player_pause_button_selector, resOf(pause));
        pause.performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.media_player_play_button_selector, resOf(pause));

        ImageView mode = (ImageView) player.findViewById(R.id.play_mode);
        // Each tap steps the mode: repeat current (repeat 1), then repeat all with shuffle (repeat
        // 2, shuffle 1), then none (both 0), and the image follows each step.
        mode.performClick();
        assertEquals(1, service.getRepeatMode());
        assertEquals(R.drawable.repeat_current_selector, resOf(mode));
        mode.performClick();
        assertEquals(2, service.getRepeatMode());
        assertEquals(1, service.getShuffleMode());
        assertEquals(R.drawable.shuffle_selector, resOf(mode));
        mode.performClick();
        assertEquals(0, service.getRepeatMode());
        assertEquals(0, service.getShuffleMode());
        assertEquals(R.drawable.repeat_none_selector, resOf(mode));
        // repeat all without shuffle, as the time bar's repeat button sets it, also goes to none
        service.setRepeatMode(2);
        mode.performClick();
        assertEquals(0, service.getRepeatMode());
        assertEquals(R.drawable.repeat_none_selector, resOf(mode));
    }

    @Test
    public void movingTheSeekBarSeeks() throws Exception {
        playAndOpen(2);
        SeekBar bar = (SeekBar) player.findViewById(android.R.id.progress);
        // The listener is read from the SeekBar's private field so the drag can be replayed as
        // start tracking, move and stop tracking.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        bar.setProgress(500);
        listener.onStopTrackingTouch(bar);
        Host.idle();
        // A progress of 500 is expected to land at half the track's duration, within 600 ms either
        // way.
        assertEquals(service.duration() / 2, service.position(), 600);
    }

    @Test
    public void aTrackWithAnLrcFileShowsItsLyricWithTheCurrentLine() throws Exception {
        // Blue Hour has an LRC file. Tapping the album page switches to the lyric page, which also
        // shows the time indicator.
        playAndOpen(1);
        player.findViewById(R.id.album_wrap).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, visibility(R.id.lyric_wrap));
        assertEquals(View.VISIBLE, visibility(R.id.time_indicator));
        LyricView lyric = (LyricView) player.findViewById(R.id.lyric);
        // The parsed lyric has three sentences, and index 1 holds the text of the second line.
        assertEquals(3, lyric.getSentencelist().size());
        assertEquals("The street grows still", lyric.getSentencelist().get(1).content);
        // Seeking to 2100 ms must make the third sentence, index 2, current; the test reads this
        // from the view's private mIndex.
        service.seek(2100);
        Host.idle();
        assertEquals(2, (int) ReflectionHelpers.getField(lyric, "mIndex"));
    }
}
