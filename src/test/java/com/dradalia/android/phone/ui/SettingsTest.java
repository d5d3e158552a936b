/*
 * Tests the settings screen, reached from the home screen's options menu, and follows each setting
 * to its effect on the music library, the playlists and the player. The before-method launches the
 * main activity group and selects menu item 6 on the home activity. It then takes the recorded
 * PreferencesActivity intent and builds that activity from it, because Robolectric records started
 * activities instead of running them. Library effects are read through MusicUtils.getSongCount.
 * Playlist repair is observed by sending the group through pause and resume and waiting for the
 * RECOVERY_COMPLETE broadcast. The sample library has five songs in one music folder.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private MainActivityGroup group;
    private PreferencesActivity settings;

    @Before
    public void openSettings() {
        group = Host.launch();
        // The home browser is the group's current child, and menu selections reach it through
        // onOptionsItemSelectedForParent.
        MusicBrowserActivity home = (MusicBrowserActivity) group.getLocalActivityManager().getCurrentActivity();
        home.onOptionsItemSelectedForParent(new RoboMenuItem(6));
        // The started intent is taken from the group's shadow and checked before the settings
        // activity is built from it.
        Intent intent = shadowOf((android.app.Activity) group).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /** A playlist "Road" of every song. */
    private long playlistOfAllSongs() {
        // createPlaylist returns the new playlist's URI, and its last path segment is the playlist
        // id.
        long road = Long.parseLong(MusicUtils.createPlaylist(settings, "Road", false).getLastPathSegment());
        Cursor c = settings.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "title");
        long[] all = new long[c.getCount()];
        // Copies every song id, in title order, into one array so a single addToPlaylist call adds
        // them all.
        for (int i = 0; c.moveToNext(); i++) all[i] = c.getLong(0);
        c.close();
        MusicUtils.addToPlaylist(settings, all, road, false);
        return road;
    }

    /** Back on the home screen: whether it recovered the playlists. */
    private boolean recoveredOnTheWayHome() {
        // A one-element array lets the anonymous receiver set a flag that this method can read
        // back.
        final boolean[] recovered = new boolean[1];
        // Registered before the pause and resume so that a broadcast sent during the resume is not
        // missed.
        group.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                recovered[0] = true;
            }
        }, new IntentFilter("com.dradalia.android.phone.RECOVERY_COMPLETE"));
        // Pausing and resuming the local activities takes the home child through onResume, where
        // the recovery is expected to start.
        group.getLocalActivityManager().dispatchPause(false);
        group.getLocalActivityManager().dispatchResume();
        // Idles at most five times and stops as soon as the broadcast arrives; false means it
        // never came.
        for (int i = 0; i < 5 && !recovered[0]; i++) Host.idle();
        return recovered[0];
    }

    @Test
    public void theScreenHoldsTheSettingsWithTheirDefaults() {
        // Each key must resolve to a preference on the screen, and the key doubles as the failure
        // message.
        for (String key : new String[] { "display_album", "android_album", "display_lyric", "display_spectrogram",
                "other_connect_lyric", "filter_music_folder", "min_music_filter_size", "shake_degree" }) {
            assertNotNull(key, pref(key));
        }
        // The defaults are album display on, no minimum size, and a shake degree of 10.
        assertTrue(PreferencesActivity.getPrefAsBoolean(settings, "display_album"));
        assertEquals(0, PreferencesActivity.getPrefAsInteger(settings, "min_music_filter_size"));
        assertEquals(10, PreferencesActivity.getPrefAsInteger(settings, "shake_degree"));
    }

    @Test
    public void theSizeSliderFiltersSmallSongsAndTheHomeRebuildsThePlaylistsAndCountsTheFavourites() {
        long road = playlistOfAllSongs();
        Cursor c = settings.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "_size");
        long favourites = Long.parseLong(com.dradalia.android.phone.helper.FavoritePlaylist.getFavoritePlaylistId(settings));
        c.moveToFirst();
        // Adds both the smallest and the largest song to the favourites.
        MusicUtils.addToPlaylist(settings, c.getLong(0), favourites);
        c.moveToLast();
        MusicUtils.addToPlaylist(settings, c.getLong(0), favourites);
        c.close();

        ListView list = settings.getListView();
        // getView builds the preference's row so its SeekBar can be reached; the preference itself
        // serves as the slider's listener.
        View row = pref("min_music_filter_size").getView(null, list);
        SeekBar bar = (SeekBar) row.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener slider = (SeekBar.OnSeekBarChangeListener) pref("min_music_filter_size");
        slider.onStartTrackingTouch(bar);
        // A drag to 10000, replayed as start, move and stop, is stored as the minimum size and
        // leaves three of the five songs.
        bar.setProgress(10000);
        slider.onStopTrackingTouch(bar);
        assertEquals(10000, PreferencesActivity.getPrefAsInteger(settings, "min_music_filter_size"));
        assertEquals(3, MusicUtils.getSongCount(settings, null));

        // The home screen must rebuild Road down to the three songs that pass the filter.
        assertTrue(recoveredOnTheWayHome());
        assertEquals(3, MusicUtils.getLocalSongListForPlaylist(settings, (int) road).length);
        // The favourites count is updated by later work, so the host is idled once more. "1 songs"
        // shows that only one of the two favourites remains.
        Host.idle();
        assertEquals("1 songs", ((android.widget.TextView) group.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.favoritetab_num)).getText().toString());
    }

    @Test
    public void theFolderFilterKeepsTheChosenFoldersWhenOn() {
        ContentValues folder = new ContentValues();
        // A folder path that contains no songs.
        folder.put("folder_path", "/nowhere");
        settings.getContentResolver().insert(PlayerStore.MiuiAudioFolder.EXTERNAL_URI, folder);
        // With the filter off, the stored folders have no effect and all five songs count.
        assertEquals(5, MusicUtils.getSongCount(settings, null));
        // commit writes synchronously, so the next count already sees the filter on.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("filter_music_folder", true).commit();
        // With only the empty folder chosen, no song passes the filter.
        assertEquals(0, MusicUtils.getSongCount(settings, null));
        folder.put("folder_path", Host.musicDir().getPath());
        settings.getContentResolver().insert(PlayerStore.MiuiAudioFolder.EXTERNAL_URI, folder);
        // Adding the real music folder brings all five songs back.
        assertEquals(5, MusicUtils.getSongCount(settings, null));
    }

    @Test
    public void theChosenFolderIsAllTheLibraryShowsUntilTheFilterIsTurnedOff() throws Exception {
        // A folder named Other, next to the music folder, gets a copy of Drift, which makes a
        // second folder with one song.
        java.io.File other = new java.io.File(Host.musicDir().getParentFile(), "Other");
        other.mkdirs();
        java.io.File copy = new java.io.File(other, "drift.mp3");
        java.nio.file.Files.copy(new java.io.File(Host.musicDir(), "drift.mp3").toPath(), copy.toPath());
        // The scan broadcast adds the copy to the media store, so the library grows from five
        // songs to six.
        settings.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.fromFile(copy)));
        Host.idle();
        assertEquals(6, MusicUtils.getSongCount(settings, null));
        long road = playlistOfAllSongs();

        // Clicking the preference while the filter is off opens the folder chooser, which lists
        // both folders with Other second.
        pref("filter_music_folder").performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.select_folder), shadowOf(dialog).getTitle().toString());
        assertEquals(2, dialog.getListView().getCount());
        assertEquals(other.getPath(), dialog.getListView().getItemAtPosition(1));
        // Choosing Other and confirming leaves only the copy of Drift in the library.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, MusicUtils.getSongCount(settings, null));

        // On the way home, Road drops to that one song and the song tab counts it.
        assertTrue(recoveredOnTheWayHome());
        assertEquals(1, MusicUtils.getLocalSongListForPlaylist(settings, (int) road).length);
        assertEquals("1 songs", ((android.widget.TextView) group.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.songtab_num)).getText().toString());

        // A second click turns the filter off without a dialog, and the count is back at six
        // straight away.
        pref("filter_music_folder").performClick(settings.getPreferenceScreen());
        assertEquals(6, MusicUtils.getSongCount(settings, null));
    }

    @Test
    public void withoutDisplayAlbumTheAlbumPageKeepsItsDefaultImage() {
        // Turned off before playback starts. Position 1 is Blue Hour, whose cover shows in the
        // player test, but here the default image stays.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("display_album", false).commit();
        Cursor c = group.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "title");
        MusicUtils.playAll(group, c, 1);
        c.close();
        group.openDrawerChild();
        Host.idle();
        MediaPlaybackActivity player = (MediaPlaybackActivity) group.getLocalActivityManager()
                .getActivity("DRAWER_ACTIVITY_ID");
        ImageView album = (ImageView) player.findViewById(R.id.playing_album);
        assertEquals(R.drawable.album_default, shadowOf(album.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theShakeDialogKeepsItsValueWithinFiveToTwenty() {
        // The stored value 5, the bottom of the range, must survive opening the dialog and
        // pressing OK.
        PreferencesActivity.setPrefAsInteger(settings, "shake_degree", 5);
        // showDialog is called by reflection with a null state to open the preference's dialog the
        // way a click would.
        ReflectionHelpers.callInstanceMethod(pref("shake_degree"), "showDialog",
                ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(5, PreferencesActivity.getPrefAsInteger(settings, "shake_degree"));

        ReflectionHelpers.callInstanceMethod(pref("shake_degree"), "showDialog",
                ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(100);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(20, PreferencesActivity.getPrefAsInteger(settings, "shake_degree"));
    }
}
