/*
 * Starts the library browser activities directly with PICK.internal intents, or inside the main
 * activity group, and checks what their lists show. It also checks what taps, context menus,
 * drags, key presses and storage broadcasts do to the playback service, playlists and files.
 * pick() builds an intent whose MIME type chooses the list's content, and start() creates an
 * activity and idles the looper. rows() lays a list out and reads one TextView from each row.
 * Before each test, bind() connects the playback service and sets TrackBrowserActivity's
 * synchronised flag back to false, so every test starts from that state.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.helper.controller.PlaylistViewController;
import com.dradalia.android.phone.model.TrackBrowserHelper;

import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostRunner.class)
public class LibraryBrowsersTest {
    private IMediaPlaybackService service;

    @Before
    public void bind() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MusicUtils.bindToService(host, null);
        ShadowLooper.idleMainLooper();
        service = MusicUtils.sService;
        TrackBrowserActivity.setHasSynchronized(false);
    }

    static Intent pick(String type) {
        // The data is Uri.EMPTY; only the type suffix, such as track, album, artistalbum, playlist
        // or folder, decides what the browser lists.
        return new Intent("com.dradalia.android.phone.PICK.internal").setDataAndType(Uri.EMPTY,
                "vnd.android.cursor.dir/" + type);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, and idling then runs the
        // work those steps posted.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static List<String> rows(Activity a, int textId) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Rows exist only after layout, and every row must hold a TextView with the given id or
        // the cast fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static Intent nextStarted(Activity a) {
        // Each call removes the intent it returns from the shadow's queue, so the next call yields
        // the next started activity.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theSongsListIsInPinyinOrder() {
        TrackBrowserActivity a = start(TrackBrowserActivity.class, pick("track").putExtra("num", 5));
        List<String> titles = rows(a, R.id.line1);
        assertEquals(5, titles.size());
        assertEquals("Amber", titles.get(0));
        assertEquals("Blue Hour", titles.get(1));
        // Only bounds are checked for 草原: it must sort between Blue Hour and Drift, at index 2 or
        // 3, rather than after all the Latin titles.
        assertTrue(titles.indexOf("草原") > 1 && titles.indexOf("草原") < 4);
        assertEquals("Drift", titles.get(4));
        // The second line joins artist and album with a hyphen, as Amber is by Bo Lin on Open
        // Fields.
        assertEquals("Bo Lin-Open Fields", rows(a, R.id.line2).get(0));
    }

    @Test
    public void albumsLeadToTheirTracksAndArtistsToTheirAlbums() {
        CategoryBrowserActivity albums = start(CategoryBrowserActivity.class, pick("album"));
        assertEquals(Arrays.asList("Harbor", "Night Lines", "Open Fields"), rows(albums, R.id.album_name));
        ListView list = (ListView) albums.findViewById(android.R.id.list);
        // Row 1 is Night Lines, and tapping it starts a track list whose type the next line
        // checks.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent tracks = nextStarted(albums);
        assertEquals("vnd.android.cursor.dir/track", tracks.getType());
        // The started intent's action is swapped for PICK.internal so the browser opens it the
        // same way as the other intents built here.
        TrackBrowserActivity album = start(TrackBrowserActivity.class, tracks.setAction("com.dradalia.android.phone.PICK.internal"));
        assertEquals(Arrays.asList("Blue Hour", "City Rain"), rows(album, R.id.line1));

        CategoryBrowserActivity artists = start(CategoryBrowserActivity.class, pick("artistalbum"));
        assertEquals(Arrays.asList("Ana Ray", "Bo Lin", "Cleo Marsh"), rows(artists, R.id.artist_name));
        list = (ListView) artists.findViewById(android.R.id.list);
        // Row 1 of the artist list is Bo Lin, whose screen lists one album, Open Fields.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        CategoryBrowserActivity ofArtist = start(CategoryBrowserActivity.class,
                nextStarted(artists).setAction("com.dradalia.android.phone.PICK.internal"));
        assertEquals(Arrays.asList("Open Fields"), rows(ofArtist, R.id.album_name));
    }

    @Test
    public void playlistAndFolderScreensListTheirsAndSearchFindsATitle() {
        MusicUtils.createPlaylist(RuntimeEnv.app(), "Road", false);
        assertEquals(Arrays.asList("Road"), rows(start(CategoryBrowserActivity.class, pick("playlist")), R.id.playlist_name));
        CategoryBrowserActivity folders = start(CategoryBrowserActivity.class, pick("folder"));
        // All five songs sit in one directory, so the folder list has one row, its path, and
        // opening it lists all five.
        assertEquals(Arrays.asList(Host.musicDir().getPath()), rows(folders, R.id.folder_name));
        ListView list = (ListView) folders.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TrackBrowserActivity folder = start(TrackBrowserActivity.class,
                nextStarted(folders).setAction("com.dradalia.android.phone.PICK.internal"));
        assertEquals(5, rows(folder, R.id.line1).size());

        TrackBrowserActivity search = start(TrackBrowserActivity.class,
                new Intent("android.intent.action.SEARCH.internal").putExtra("query", "rain"));
        assertEquals(Arrays.asList("City Rain"), rows(search, R.id.line1));
    }

    @Test
    public void aTapPlaysThatTrackAndASecondTapPauses() throws Exception {
        TrackBrowserActivity a = start(TrackBrowserActivity.class, pick("track"));
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // rows() is called here only for its layout, so getChildAt below returns real row views.
        rows(a, R.id.line1);
        // Row 4 is Drift. Tapping it plays Drift with all five listed songs queued.
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        assertEquals("Drift", service.getTrackName());
        assertTrue(service.isPlaying());
        assertEquals(5, service.getQueue().length);
        // A second tap on the row that is already playing pauses it.
        list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
        assertFalse(service.isPlaying());
    }

    @Test
    public void theContextMenuAddsRemovesAndDeletes() {
        long road = Long.parseLong(MusicUtils.createPlaylist(RuntimeEnv.app(), "Road", false).getLastPathSegment());
        TrackBrowserActivity songs = start(TrackBrowserActivity.class, pick("track"));
        ListView list = (ListView) songs.findViewById(android.R.id.list);
        rows(songs, R.id.line1);

        // Item 1 of row 0's menu opens a submenu. The entry with id 21 there carries the title
        // Road, the playlist created above, and choosing it adds Amber to Road.
        ContextMenuBuilder menu = openMenu(list, 0);
        MenuItem addTo = null;
        for (int i = 0; i < menu.findItem(1).getSubMenu().size(); i++) {
            MenuItem item = menu.findItem(1).getSubMenu().getItem(i);
            if (item.getItemId() == 21) addTo = item;
        }
        assertEquals("Road", addTo.getTitle());
        songs.onContextItemSelected(addTo);
        TrackBrowserActivity playlist = start(TrackBrowserActivity.class,
                pick("track").putExtra("playlist", String.valueOf(road)));
        assertEquals(Arrays.asList("Amber"), rows(playlist, R.id.line1));

        // Submenu entry 22 for row 1, Blue Hour, opens a dialog with a name field. Typing Evening
        // and confirming creates that playlist holding Blue Hour.
        songs.onContextItemSelected(openMenu(list, 1).findItem(1).getSubMenu().findItem(22));
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) create.findViewById(R.id.input_name)).setText("Evening");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        long evening = MusicUtils.idForplaylist(songs, "Evening", 0);
        assertEquals(Arrays.asList("Blue Hour"), rows(start(TrackBrowserActivity.class,
                pick("track").putExtra("playlist", String.valueOf(evening))), R.id.line1));

        ListView plist = (ListView) playlist.findViewById(android.R.id.list);
        // Item 26 on the playlist screen's only row removes Amber from Road, leaving the list
        // empty.
        playlist.onContextItemSelected(openMenu(plist, 0).findItem(26));
        assertEquals(0, rows(playlist, R.id.line1).size());

        // Item 10 on row 4, Drift, is handled and raises a dialog. Confirming it deletes the file,
        // and the song list shrinks to four rows.
        assertTrue(songs.onContextItemSelected(openMenu(list, 4).findItem(10)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(Host.musicDir(), "drift.mp3").exists());
        assertEquals(4, rows(songs, R.id.line1).size());
    }

    @Test
    public void aPlaylistShowsItsRowsLengthsAndARowMovesDownByKeyAndKeepsItsPlace() {
        TrackBrowserActivity songs = start(TrackBrowserActivity.class, pick("track"));
        ListView all = (ListView) songs.findViewById(android.R.id.list);
        long evening = Long.parseLong(MusicUtils.createPlaylist(songs, "Evening", false).getLastPathSegment());
        // Rows 0, 1 and 4 of the song list are Amber, Blue Hour and Drift, and they become
        // Evening's members in that order.
        MusicUtils.addToPlaylist(songs, new long[] { all.getItemIdAtPosition(0), all.getItemIdAtPosition(1),
                all.getItemIdAtPosition(4) }, evening, false);
        MainActivityGroup group = Host.launch();
        // pushActivity opens the playlist inside the group, so the group's key events reach it.
        com.dradalia.android.phone.drawerActivityGroup.DrawerActivityGroup.pushActivity(current(group), pick("track")
                .setAction("com.dradalia.android.phone.PICK").putExtra("playlist", String.valueOf(evening)));
        Host.idle();
        Activity playlist = current(group);
        assertEquals(Arrays.asList("Amber", "Blue Hour", "Drift"), rows(playlist, R.id.line1));
        List<String> lengths = rows(songs, R.id.duration);
        // Amber lasts 0:02, and each playlist row shows the same length as that song's row in the
        // full list.
        assertEquals("0:02", lengths.get(0));
        assertEquals(Arrays.asList(lengths.get(0), lengths.get(1), lengths.get(4)), rows(playlist, R.id.duration));
        ((ListView) playlist.findViewById(android.R.id.list)).setSelection(0);
        // DPAD_DOWN with META_META_ON, sent while the first row is selected, moves Amber down one
        // place. A fresh browser then shows the order the provider stored.
        group.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_DPAD_DOWN, 0, android.view.KeyEvent.META_META_ON));
        Host.idle();
        assertEquals(Arrays.asList("Blue Hour", "Amber", "Drift"), rows(playlist, R.id.line1));
        assertEquals(Arrays.asList("Blue Hour", "Amber", "Drift"), rows(start(TrackBrowserActivity.class,
                pick("track").putExtra("playlist", String.valueOf(evening))), R.id.line1));
    }

    private static void back(MainActivityGroup group) {
        group.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        group.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private static Activity current(MainActivityGroup group) {
        return group.getLocalActivityManager().getCurrentActivity();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void aLongPressDeletesAPlaylistAndTheHomeCountDrops() {
        MusicUtils.createPlaylist(RuntimeEnv.app(), "Road", false);
        MainActivityGroup group = Host.launch();
        TextView count = (TextView) current(group).findViewById(R.id.playlisttab_num);
        // The playlist tab shows one playlist, written with the songs suffix.
        assertEquals("1 songs", count.getText().toString());
        current(group).findViewById(R.id.playlisttab).performClick();
        Host.idle();
        Activity playlists = current(group);
        ListView list = (ListView) playlists.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Road"), rows(playlists, R.id.playlist_name));
        MenuItem delete = openMenu(list, 0).findItem(10);
        // Item 10 on a playlist row carries the delete-playlist title, and its dialog message
        // names Road.
        assertEquals(playlists.getString(R.string.delete_playlist_menu), delete.getTitle());
        playlists.onContextItemSelected(delete);
        assertEquals(playlists.getString(R.string.delete_playlist_desc, "Road"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirm();
        assertEquals(0, rows(playlists, R.id.playlist_name).size());
        back(group);
        // After going back, the home screen's playlist count drops to 0.
        assertEquals("0 songs", count.getText().toString());
    }

    @Test
    public void theAlbumListShowsTheLibraryAsItIsWhenItComesBack() {
        MainActivityGroup group = Host.launch();
        current(group).findViewById(R.id.albumtab).performClick();
        Host.idle();
        Activity albums = current(group);
        assertEquals(Arrays.asList("Harbor", "Night Lines", "Open Fields"), rows(albums, R.id.album_name));
        ListView list = (ListView) albums.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Host.idle();
        Activity harbor = current(group);
        ListView tracks = (ListView) harbor.findViewById(android.R.id.list);
        // Harbor's tracks are deleted one at a time through item 10 and a confirmation. rows()
        // lays the list out again on each pass, and the loop ends when no row is left.
        while (!rows(harbor, R.id.line1).isEmpty()) {
            harbor.onContextItemSelected(openMenu(tracks, 0).findItem(10));
            confirm();
        }
        back(group);
        // The album list read after coming back no longer has Harbor.
        assertEquals(Arrays.asList("Night Lines", "Open Fields"), rows(albums, R.id.album_name));
    }

    static ContextMenuBuilder openMenu(ListView list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        View v = list.getChildAt(row);
        // View has no public getter for its context-menu listener, so the listener is read by
        // reflection from mListenerInfo. Calling it fills the builder as a long press would.
        View.OnCreateContextMenuListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(list, "mListenerInfo"), "mOnCreateContextMenuListener");
        listener.onCreateContextMenu(menu, v,
                new AdapterView.AdapterContextMenuInfo(v, row, list.getItemIdAtPosition(row)));
        return menu;
    }

    @Test
    public void aDraggedRowMovesInTheNowPlayingQueueWhichFollowsTheServicesQueue() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain activity gets the layout that holds nowplaying_list, and
        // PlaylistViewController fills that list from the service's queue.
        a.setContentView(R.layout.media_player_audio_player_playlist);
        TrackBrowserActivity songs = start(TrackBrowserActivity.class, pick("track"));
        ListView list = (ListView) songs.findViewById(android.R.id.list);
        rows(songs, R.id.line1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        long[] before = service.getQueue();

        // The receiver count is taken before the controller registers its own, so after release it
        // must be back to this number.
        int receivers = shadowOf(RuntimeEnv.app()).getRegisteredReceivers().size();
        PlaylistViewController queue = new PlaylistViewController(a);
        queue.initPlayingList(service);
        ListView q = (ListView) a.findViewById(R.id.nowplaying_list);
        q.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        q.layout(0, 0, 480, 2000);
        assertEquals(5, q.getChildCount());
        // Each touch point sits 5 px inside the top of row 0 and of row 3.
        float y0 = q.getChildAt(0).getTop() + 5, y3 = q.getChildAt(3).getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        // A down on row 0, a move to row 3 and an up there make one drag, sharing the down time t.
        q.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, y0, 0));
        q.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 5, y3, 0));
        q.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 5, y3, 0));
        long[] after = service.getQueue();
        // Dragging entry 0 to index 3 shifts entries 1 to 3 up by one, so before[1] is now first
        // and before[0] is fourth. The play position follows the moved track to 3.
        assertEquals(before[0], after[3]);
        assertEquals(before[1], after[0]);
        assertEquals(3, service.getQueuePosition());

        ShadowLooper.idleMainLooper();
        // Appending a second copy of before[1] reaches the controller once the looper is idled,
        // and its list grows to six rows.
        service.enqueue(new long[] { before[1] }, MediaPlaybackService.LAST);
        ShadowLooper.idleMainLooper();
        assertEquals(6, q.getAdapter().getCount());
        // Removing before[1] takes out both of its copies, leaving four entries, and before[0]
        // moves from index 3 to 2.
        new TrackBrowserHelper(queue, queue, -1L, false).removeTrackBatch(
                new java.util.HashSet<Long>(Arrays.asList(before[1])), "nowplaying");
        assertEquals(4, service.getQueue().length);
        assertEquals(before[0], service.getQueue()[2]);
        queue.release(false);
        assertEquals(receivers, shadowOf(RuntimeEnv.app()).getRegisteredReceivers().size());
    }

    @Test
    public void theListFollowsTheCardsState() {
        TrackBrowserActivity a = start(TrackBrowserActivity.class, pick("track"));
        // Setting the unmounted state and sending the broadcast hides the list and shows the
        // missing-card message.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Host.musicDir())));
        ShadowLooper.idleMainLooper();
        TextView message = (TextView) a.findViewById(R.id.sd_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(a.getString(R.string.sdcard_missing_message), message.getText().toString());
        assertEquals(View.GONE, a.findViewById(android.R.id.list).getVisibility());

        // Mounted state plus a scanner-finished broadcast hides the message and brings back all
        // five rows.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(Host.musicDir())));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(5, rows(a, R.id.line1).size());
    }

    /**
     * Gives the tests Robolectric's application as a context that is not tied to any one activity.
     */
    static class RuntimeEnv {
        static android.app.Application app() {
            return org.robolectric.RuntimeEnvironment.getApplication();
        }
    }
}
