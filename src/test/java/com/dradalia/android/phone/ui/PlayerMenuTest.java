/*
 * Tests of the player's options menu: downloading a lyric or choosing an .lrc file, searching for
 * and downloading album covers, and editing ID3 tags. Before each test the saved preference
 * selection is set to 0 and the group is launched. play queues the sample songs, pauses, opens the
 * drawer and keeps the MediaPlaybackActivity. menu selects an item and returns the intent the
 * group started, and form builds a DownloadSearchActivity from that intent. result then passes
 * that activity's result code and intent to the player's onActivityResult, as the framework would
 * once it finishes.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.helper.MusicMetaManager;
import com.dradalia.android.phone.lyric.LyricView;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import entagged.audioformats.AudioFileIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerMenuTest {
    private MainActivityGroup group;
    private IMediaPlaybackService service;
    private MediaPlaybackActivity player;

    @Before
    public void launch() {
        // Saved before launch, so every test starts from the same stored selection whatever an
        // earlier test left.
        MediaPlaybackActivity.savePreferenceSelection(org.robolectric.RuntimeEnvironment.getApplication(), 0);
        group = Host.launch();
        service = MusicUtils.sService;
    }

    /**
     * Opens the sample song at position in title order (Amber, Blue Hour, City Rain, Drift, 草原),
     * paused, so that it stays the playing track while the test waits.
     */
    private void play(int position) throws Exception {
        Cursor c = group.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, null, null, "title");
        MusicUtils.playAll(group, c, position);
        c.close();
        service.pause();
        // Opening the drawer creates the player under DRAWER_ACTIVITY_ID, and the activity is
        // fetched from there after idling.
        group.openDrawerChild();
        Host.idle();
        player = (MediaPlaybackActivity) group.getLocalActivityManager().getActivity("DRAWER_ACTIVITY_ID");
    }

    private Intent menu(int id) {
        player.onOptionsItemSelectedForParent(new RoboMenuItem(id));
        // The player starts activities through its parent group, so the started intent is read
        // from the group's shadow.
        return shadowOf((Activity) group).getNextStartedActivity();
    }

    private void result(int request, Activity done) {
        Host.idle();
        // onActivityResult is not public, so it is called by reflection with the finished
        // activity's own result code and intent.
        ReflectionHelpers.callInstanceMethod(player, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, request),
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(done).getResultCode()),
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()));
        // Idles so work started by the result, such as writing tags or loading a lyric, finishes
        // before the assertions.
        for (int i = 0; i < 4; i++) Host.idle();
    }

    private LyricView lyric() {
        return (LyricView) player.findViewById(R.id.lyric);
    }

    private void pick(AbsListView list, int position) {
        // Measuring and laying out creates the child views, and performItemClick needs
        // getChildAt(position) to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aDownloadedLyricShowsOnTheLyricPage() throws Exception {
        play(2);
        // Before the download the lyric view holds a single sentence.
        assertEquals(1, lyric().getSentencelist().size());
        // Item 40 fetches the lyric for City Rain, and the idles let it load.
        player.onOptionsItemSelectedForParent(new RoboMenuItem(40));
        for (int i = 0; i < 4; i++) Host.idle();
        assertEquals("Rain on the glass", lyric().getSentencelist().get(0).content);
    }

    @Test
    public void aChosenLrcFileShowsOnTheLyricPage() throws Exception {
        play(0);
        File lrc = new File(Host.musicDir().getParentFile(), "mine.lrc");
        // The .lrc sits in the parent of the music directory and has two timed lines.
        Files.write(lrc.toPath(), "[00:00.00]First\n[00:01.00]Second\n".getBytes("UTF-8"));
        Intent explore = menu(41);
        // The path extra makes the explorer open the directory that holds the .lrc file.
        explore.putExtra("path", lrc.getParent());
        FileExplorer files = Robolectric.buildActivity(FileExplorer.class, explore).setup().get();
        android.widget.ListView list = files.getListView();
        pick(list, 0);
        // Clicks row after row until the explorer finishes, so the test does not depend on where
        // the file falls in the listing.
        for (int i = 0; i < list.getCount() && !files.isFinishing(); i++) pick(list, i);
        assertTrue(files.isFinishing());
        result(41, files);
        // A second sentence reading Second shows that the chosen file replaced the one-line lyric.
        assertEquals("Second", lyric().getSentencelist().get(1).content);
    }

    @Test
    public void anAlbumSearchListsTheCoversAndTheChosenOneShows() throws Exception {
        play(3);
        assertEquals("Drift", service.getTrackName());
        ImageView album = (ImageView) player.findViewById(R.id.playing_album);
        // Drift has no cover yet, so the view shows the album_default resource.
        assertEquals(R.drawable.album_default, shadowOf(album.getDrawable()).getCreatedFromResId());

        DownloadSearchActivity form = form(42);
        // The form is filled in with the playing song's album, Harbor.
        assertEquals("Harbor", ((EditText) form.findViewById(R.id.album_edit)).getText().toString());
        form.findViewById(R.id.do_search).performClick();
        result(42, form);
        Intent choose = shadowOf((Activity) group).getNextStartedActivity();
        assertEquals(1, choose.getStringArrayListExtra(AlbumSearchResultActivity.SEARCH_RESULT).size());
        AlbumSearchResultActivity covers = Robolectric.buildActivity(AlbumSearchResultActivity.class, choose).setup().get();
        Host.idle();
        pick((AbsListView) covers.findViewById(R.id.album_grid), 0);
        // Idles up to four times, stopping once the cover activity finishes.
        for (int i = 0; i < 4 && !covers.isFinishing(); i++) Host.idle();
        assertTrue(new File(MusicMetaManager.getFileName("Harbor", "Cleo Marsh", "album")).exists());
        // The chosen cover comes back as request 46, and the player view then shows a bitmap.
        result(46, covers);
        assertTrue(album.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void downloadAllSavesTheMissingCovers() throws Exception {
        play(0);
        // Item 44 downloads covers for all songs. Harbor and Open Fields get files, while Night
        // Lines stays without one, so not every album is given a file.
        player.onOptionsItemSelectedForParent(new RoboMenuItem(44));
        for (int i = 0; i < 6; i++) Host.idle();
        assertTrue(new File(MusicMetaManager.getFileName("Harbor", "Cleo Marsh", "album")).exists());
        assertTrue(new File(MusicMetaManager.getFileName("Open Fields", "Bo Lin", "album")).exists());
        assertFalse(new File(MusicMetaManager.getFileName("Night Lines", "Ana Ray", "album")).exists());
    }

    private DownloadSearchActivity form(int id) {
        return Robolectric.buildActivity(DownloadSearchActivity.class, menu(id)).setup().get();
    }

    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private String firstSong() {
        // Builds a new track browser on each call, so the first title reflects the database at
        // that moment.
        TrackBrowserActivity songs = Robolectric.buildActivity(TrackBrowserActivity.class,
                new Intent("com.dradalia.android.phone.PICK.internal").setDataAndType(android.net.Uri.EMPTY,
                        "vnd.android.cursor.dir/track")).setup().get();
        Cursor c = ((android.widget.CursorAdapter) ((AbsListView) songs.findViewById(android.R.id.list)).getAdapter())
                .getCursor();
        c.moveToFirst();
        return c.getString(c.getColumnIndexOrThrow("title"));
    }

    @Test
    public void aTagEditRewritesTheFileTheSongListAndThePlayerAndAFailedOneIsTold() throws Exception {
        play(0);
        // Resets the static sync flag that an earlier browser may have set, so each browser here
        // starts from the same state.
        TrackBrowserActivity.setHasSynchronized(false);
        assertEquals("Amber", firstSong());
        DownloadSearchActivity form = form(45);
        // For item 45 the modify-ID3 checkbox is hidden, while the item 42 form in a later test
        // shows it and ticks it.
        assertEquals(View.GONE, form.findViewById(R.id.id3_edit_check_box).getVisibility());
        type(form, R.id.track_edit, "Amber Light");
        form.findViewById(R.id.do_search).performClick();
        result(45, form);
        File amber = new File(Host.musicDir(), "amber.mp3");
        // One edit is checked in six places: the file's tag, the toast, the MediaStore row matched
        // by path, a new song list, the service and the now-playing line.
        assertEquals("Amber Light", AudioFileIO.read(amber).getTag().getFirstTitle());
        assertEquals(player.getString(R.string.id3_edit_success), ShadowToast.getTextOfLatestToast());
        Cursor c = group.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "title" }, "_data=?", new String[] { amber.getPath() }, null);
        c.moveToFirst();
        assertEquals("Amber Light", c.getString(0));
        c.close();
        assertEquals("Amber Light", firstSong());
        assertEquals("Amber Light", service.getTrackName());
        assertEquals("Amber Light", ((android.widget.TextView) group.findViewById(R.id.media_player_now_playing)).getText().toString());

        form = form(45);
        // The second form is filled in from the updated title.
        assertEquals("Amber Light", ((EditText) form.findViewById(R.id.track_edit)).getText().toString());
        // An empty title gives the failure toast and leaves the file's tag as it was.
        type(form, R.id.track_edit, "");
        form.findViewById(R.id.do_search).performClick();
        result(45, form);
        assertEquals(player.getString(R.string.id3_edit_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Amber Light", AudioFileIO.read(amber).getTag().getFirstTitle());
    }

    @Test
    public void aTickedModifyId3WritesTheSearchedNamesToThePlayingSong() throws Exception {
        play(3);
        DownloadSearchActivity form = form(42);
        type(form, R.id.artist_edit, "Cleo Marsh Trio");
        ((android.widget.CheckBox) form.findViewById(R.id.id3_edit_check_box)).setChecked(true);
        form.findViewById(R.id.do_search).performClick();
        result(42, form);
        assertEquals("Cleo Marsh Trio", AudioFileIO.read(new File(Host.musicDir(), "drift.mp3")).getTag().getFirstArtist());
        assertEquals("Cleo Marsh Trio", service.getArtistName());
    }

    @Test
    public void anEmptyFormIsRefusedWithItsMessage() throws Exception {
        play(0);
        DownloadSearchActivity form = form(42);
        type(form, R.id.track_edit, "");
        type(form, R.id.album_edit, "");
        type(form, R.id.artist_edit, "");
        // With all three fields empty, the form shows meta_empty and stays open, so no result
        // reaches the player.
        form.findViewById(R.id.do_search).performClick();
        assertEquals(form.getString(R.string.meta_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
