/*
 * Launches the main activity group through Host.launch() and drives the home screen and the
 * screens it opens. The tests cover the tab counts, opening a browser and playing a track, the
 * now-playing bar and drawer, a media rescan, search and quit. The group's local activity manager
 * tracks the screen being shown, so current() reads whichever screen is on top after Host.idle()
 * has let posted work run. A ListView builds its child rows only during layout, so lists are
 * measured and laid out by hand before their rows are read.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.drawerActivityGroup.OnDrawerTouchListener;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(HostRunner.class)
public class HomeScreenTest {
    private MainActivityGroup group;

    @Before
    public void launch() {
        group = Host.launch();
    }

    private void back() {
        // The back key is sent as a down and then an up event, as a real press would be, and
        // Host.idle() runs whatever the press posts.
        group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private Activity current() {
        return group.getLocalActivityManager().getCurrentActivity();
    }

    /** The current screen's list, laid out on a phone-sized screen. */
    private ListView currentList() {
        ListView list = (ListView) current().findViewById(android.R.id.list);
        // A 480 by 2000 pixel frame is tall enough for every row of the five-song library to get a
        // child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theHomeScreenShowsTheLibrarysCounts() {
        MusicBrowserActivity home = (MusicBrowserActivity) current();
        // The library shows five songs, three artists, three albums, five recently added songs and
        // no favourites. With nothing played yet, invalid_show_bar is visible.
        assertEquals("5 songs", text(home, R.id.songtab_num));
        assertEquals("3", text(home, R.id.arttisttab_num));
        assertEquals("3 albums", text(home, R.id.albumtab_num));
        assertEquals("5", text(home, R.id.recentlyaddtab_num));
        assertEquals("0 songs", text(home, R.id.favoritetab_num));
        assertEquals(View.VISIBLE, group.findViewById(R.id.invalid_show_bar).getVisibility());
    }

    @Test
    public void aTabOpensItsBrowserAndATapShowsTheTrackOnTheBarWhoseHeartMarksIt() throws Exception {
        current().findViewById(R.id.songtab).performClick();
        Host.idle();
        assertTrue(current() instanceof TrackBrowserActivity);
        ListView list = currentList();
        // Row 1 of the title-sorted song list is Blue Hour, so tapping it should put Blue Hour on
        // the bar.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Host.idle();
        assertEquals("Blue Hour", text(group, R.id.media_player_now_playing));
        // The bar shows the artist and album joined by a hyphen.
        assertEquals("Ana Ray-Night Lines", text(group, R.id.artist_name));
        assertEquals(View.VISIBLE, group.findViewById(R.id.valid_show_bar).getVisibility());

        // The first click on the heart adds the playing track to favourites; the second click
        // below removes it again.
        group.findViewById(R.id.add_favorite).performClick();
        Host.idle();
        assertTrue(FavoritePlaylist.contains(group, MusicUtils.getCurrentAudioId(), null));
        group.findViewById(R.id.add_favorite).performClick();
        assertFalse(FavoritePlaylist.contains(group, MusicUtils.getCurrentAudioId(), null));

        // Back returns from the song list to the home screen.
        back();
        assertTrue(current() instanceof MusicBrowserActivity);
    }

    @Test
    public void theEmptyBarShufflesAndNowPlayingOpensTheDrawer() throws Exception {
        ViewGroup bar = (ViewGroup) group.findViewById(R.id.drawer_bar);
        ViewGroup drawer = (ViewGroup) group.findViewById(R.id.drawer_container);
        // The drawer's top margin relative to the bar's is recorded so it can be compared once the
        // drawer is reopened.
        int offset = OnDrawerTouchListener.getMarginTop(drawer) - OnDrawerTouchListener.getMarginTop(bar);
        // Tapping the empty bar shuffles all five songs into the queue and opens the drawer
        // holding MediaPlaybackActivity.
        group.findViewById(R.id.invalid_show_bar).performClick();
        Host.idle();
        assertEquals(5, MusicUtils.sService.getQueue().length);
        assertFalse(group.isDrawerChildClose());
        assertTrue(group.getLocalActivityManager().getActivity("DRAWER_ACTIVITY_ID") instanceof MediaPlaybackActivity);

        // With the drawer open, back closes the drawer instead of leaving the group.
        back();
        assertTrue(group.isDrawerChildClose());
        // The NOW_PLAYING intent reopens the drawer, and the final check shows it lands at the
        // same offset from the bar as before.
        group.onNewIntent(new Intent("com.dradalia.android.phone.NOW_PLAYING"));
        Host.idle();
        assertFalse(group.isDrawerChildClose());
        assertEquals(offset, OnDrawerTouchListener.getMarginTop(drawer) - OnDrawerTouchListener.getMarginTop(bar));
    }

    @Test
    public void refreshScansTheCardAndTellsItsStartAndEnd() throws Exception {
        // A copy of drift.mp3 gives the rescan a sixth file to find.
        java.nio.file.Files.copy(new java.io.File(Host.musicDir(), "drift.mp3").toPath(),
                new java.io.File(Host.musicDir(), "drift2.mp3").toPath());
        MusicBrowserActivity home = (MusicBrowserActivity) current();
        // Menu item 1 starts the rescan. The flag is set while it runs and cleared after it, and
        // two toasts are shown, the later one being refresh_finish.
        home.onOptionsItemSelectedForParent(new RoboMenuItem(1));
        assertTrue(MusicBrowserActivity.getIsRefreshMediaProvider());
        Host.idle();
        assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.refresh_finish), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(MusicBrowserActivity.getIsRefreshMediaProvider());
        // The home count is refreshed to include the copied file.
        assertEquals("6 songs", text(home, R.id.songtab_num));
    }

    @Test
    public void theSearchTileShowsTheSearchBoxWhoseQueryListsTheMatchingSongs() {
        // The search tile opens a dialog whose SearchView is found by walking the dialog's view
        // tree.
        current().findViewById(R.id.searchtab).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.SearchView box = searchView(dialog.getWindow().getDecorView());
        assertTrue(dialog.isShowing() && box != null);
        box.setQuery("rain", true);
        // Submitting the query starts an ACTION_SEARCH activity, and the test hands that intent to
        // the group itself.
        Intent search = shadowOf(group.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        group.onNewIntent(search);
        Host.idle();
        assertTrue(current() instanceof TrackBrowserActivity);
        ListView list = currentList();
        // Only City Rain matches "rain", so the list has exactly one row.
        assertEquals(1, list.getChildCount());
        assertEquals("City Rain", text(current(), R.id.line1));
    }

    /**
     * Searches depth-first and returns the first SearchView found, or null when the tree has none.
     */
    private static android.widget.SearchView searchView(View v) {
        if (v instanceof android.widget.SearchView) return (android.widget.SearchView) v;
        if (!(v instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup g = (android.view.ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            android.widget.SearchView found = searchView(g.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void quitEndsTheGroup() {
        ((MusicBrowserActivity) current()).onOptionsItemSelectedForParent(new RoboMenuItem(3));
        Host.idle();
        assertTrue(group.isFinishing());
    }
}
