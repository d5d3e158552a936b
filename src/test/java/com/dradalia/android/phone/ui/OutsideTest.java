/*
 * Tests of ways into playback from outside the app's own screens: the 1x home screen widget, the
 * sleep timer, and view intents for a local file and for an HTTP stream. Each test launches
 * MainActivityGroup itself and reads the outcome from the service bound in MusicUtils.sService.
 * playAll queues every MediaStore track sorted by title and starts the one at position. It then
 * idles so the service's posted work runs before any assertion.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.widget.MediaAppWidgetProvider_1x;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(HostRunner.class)
public class OutsideTest {

    private static void playAll(Context context, int position) {
        // Only _id is queried, and the cursor is closed as soon as playAll returns, so playAll has
        // to take what it needs before then.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "title");
        MusicUtils.playAll(context, c, position);
        c.close();
        Host.idle();
    }

    @Test
    public void theWidgetShowsTheTrackAndItsButtonsDriveTheService() throws Exception {
        MainActivityGroup group = Host.launch();
        IMediaPlaybackService service = MusicUtils.sService;
        AppWidgetManager widgets = AppWidgetManager.getInstance(group);
        // Adds an instance of the 1x provider with this layout; the returned id is what getViewFor
        // later uses.
        int id = shadowOf(widgets).createWidget(MediaAppWidgetProvider_1x.class, R.layout.media_player_album_appwidget_1x);
        // as a home screen that rebuilds the widget from the views last given in full
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        // Position 1 in title order is Blue Hour, and the widget title joins artist and title with
        // a hyphen, as in Ana Ray-Blue Hour.
        playAll(group, 1);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Ana Ray-Blue Hour", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.control_pause).getVisibility());
        // Kept so that, after the pause, the test can check the widget still holds this same
        // drawable object rather than a new one.
        Drawable art = ((ImageView) widget.findViewById(R.id.album)).getDrawable();

        widget.findViewById(R.id.control_pause).performClick();
        Host.idle();
        assertFalse(service.isPlaying());
        // With views recreated on each update, the old view is stale, so it is fetched again after
        // every click.
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.control_play).getVisibility());
        assertSame(art, ((ImageView) widget.findViewById(R.id.album)).getDrawable());
        // From Blue Hour, next gives City Rain and previous returns to Blue Hour.
        widget.findViewById(R.id.control_next).performClick();
        Host.idle();
        assertEquals("City Rain", service.getTrackName());
        shadowOf(widgets).getViewFor(id).findViewById(R.id.control_pre).performClick();
        Host.idle();
        assertEquals("Blue Hour", service.getTrackName());
    }

    @Test
    public void theSleepDialogOpensAtItsTimeAndTheTimerStopsPlaybackAndIsClearedWhenItFires() throws Exception {
        MainActivityGroup group = Host.launch();
        playAll(group, 0);
        MusicBrowserActivity home = (MusicBrowserActivity) group.getLocalActivityManager().getCurrentActivity();
        // Menu item 7 opens the dialog that is read on the next line.
        home.onOptionsItemSelectedForParent(new RoboMenuItem(7));
        AlertDialog sleep = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling first lets the dialog set its values; 30 then shows both on the seek bar and in
        // the label.
        Host.idle();
        assertEquals(30, ((android.widget.SeekBar) sleep.findViewById(R.id.seekbar)).getProgress());
        assertEquals("30 minutes", ((android.widget.TextView) sleep.findViewById(R.id.pop_up_time)).getText().toString());
        // Confirming stores 30 under sleep_mode_time and schedules the alarm read below.
        sleep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("sleep_mode_time", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the alarm's PendingIntent directly fires it without waiting. The -1 default in
        // the next check shows the time was written back as 0, not removed.
        alarm.operation.send();
        Host.idle();
        assertFalse(MusicUtils.isPlaying());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("sleep_mode_time", -1));

        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // Opening the menu again must build a new dialog, not reuse the one shown before.
        home.onOptionsItemSelectedForParent(new RoboMenuItem(7));
        assertTrue(ShadowDialog.getLatestDialog() != first);
    }

    @Test
    public void aViewOfAFilePlaysItOnceInAFrozenDrawer() throws Exception {
        File amber = new File(Host.musicDir(), "amber.mp3");
        // Building the group with the view intent makes the file its launch intent, unlike the
        // HTTP test, which goes through onNewIntent.
        MainActivityGroup group = Robolectric.buildActivity(MainActivityGroup.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(amber), "audio/mpeg")).setup().get();
        Host.idle();
        IMediaPlaybackService service = MusicUtils.sService;
        assertTrue(service.isPlaying());
        // A one-shot play of the single file also freezes the drawer open on the player.
        assertTrue(service.isOneShot());
        assertEquals(amber.getPath(), service.getPath());
        assertTrue(group.isDrawerFreezed());
        assertFalse(group.isDrawerChildClose());
        assertEquals("amber.mp3", ((TextView) group.findViewById(R.id.media_player_now_playing)).getText().toString());
        // After more idle passes the one file has finished and nothing else is played.
        for (int i = 0; i < 5; i++) Host.idle();
        assertFalse(service.isPlaying());
        // Stopping the group in this state finishes it.
        group.onStop();
        assertTrue(group.isFinishing());
    }

    @Test
    public void aViewOfAnHttpUrlStreamsIt() throws Exception {
        MainActivityGroup group = Host.launch();
        // The file comes from the host's test server, and its length is checked as about 4075 ms,
        // give or take 50.
        String url = Host.server().baseUrl() + "/files/audio/city_rain.mp3";
        group.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/mpeg"));
        Host.idle();
        IMediaPlaybackService service = MusicUtils.sService;
        assertTrue(service.isPlaying());
        assertEquals(url, service.getPath());
        assertEquals(4075, service.duration(), 50);
        // For a stream, the now-playing line shows the URL itself.
        assertEquals(url, ((TextView) group.findViewById(R.id.media_player_now_playing)).getText().toString());

        // a stream the server does not have does not play
        group.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url + ".missing"), "audio/mpeg"));
        Host.idle();
        assertFalse(service.isPlaying());
    }
}
