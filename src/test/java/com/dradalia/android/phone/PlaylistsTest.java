/*
 * Checks MusicUtils and FavoritePlaylist against what the media and player providers store. The
 * tests cover a user playlist from creation through filling and trimming to deletion, the
 * favourites playlist, library counts, the id range of online tracks, and deleting a track through
 * the DeleteItems dialog. Tracks are found by title in MediaStore. Playlist contents are read back
 * from the members URI in play order, so each assertion checks what the provider holds.
 */
package com.dradalia.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.provider.PlayerStore;
import com.dradalia.android.phone.ui.DeleteItems;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class PlaylistsTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes the first matching row, so the title must exist in the library.
     */
    private long idOf(String title) {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "title=?", new String[] { title }, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private List<String> titles(long playlistId) {
        List<String> list = new ArrayList<String>();
        // Rows are sorted by play_order, so the list follows the order the playlist plays in.
        Cursor c = activity.getContentResolver().query(PlayerStore.MiuiPlaylists.Members.getMembersUri(playlistId),
                new String[] { "title" }, null, null, "play_order");
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    @Test
    public void aPlaylistIsCreatedFilledTrimmedAndDeleted() {
        Uri uri = MusicUtils.createPlaylist(activity, "Road", false);
        // Creating a name that already exists returns the same URI instead of making a second
        // playlist.
        assertEquals(uri, MusicUtils.createPlaylist(activity, "Road", false));
        // The playlist's id is the last segment of its URI.
        long id = Long.parseLong(uri.getLastPathSegment());
        assertEquals(id, MusicUtils.idForplaylist(activity, "Road", 0));
        assertEquals(1, MusicUtils.getPlaylistCount(activity));

        // Drift is passed twice but stored once, in the order of its first appearance. The second
        // call appends after the existing members, giving Drift, Amber, City Rain.
        MusicUtils.addToPlaylist(activity, new long[] { idOf("Drift"), idOf("Amber"), idOf("Drift") }, id, true);
        MusicUtils.addToPlaylist(activity, new long[] { idOf("City Rain") }, id, true);
        assertEquals(java.util.Arrays.asList("Drift", "Amber", "City Rain"), titles(id));

        // Amber's member row supplies both the member _id and the audio_id, and removeFromPlaylist
        // takes the two together.
        Cursor c = activity.getContentResolver().query(PlayerStore.MiuiPlaylists.Members.getMembersUri(id),
                new String[] { "_id", "audio_id" }, "audio_id=" + idOf("Amber"), null, null);
        c.moveToFirst();
        MusicUtils.removeFromPlaylist(activity, String.valueOf(id), c.getLong(0), c.getLong(1));
        c.close();
        assertEquals(java.util.Arrays.asList("Drift", "City Rain"), titles(id));
        // Two members remain, so the local song list has two entries.
        assertEquals(2, MusicUtils.getLocalSongListForPlaylist(activity, (int) id).length);

        MusicUtils.deletePlaylist(activity, (int) id);
        assertEquals(0, MusicUtils.getPlaylistCount(activity));
        // Deleting the playlist also leaves no member rows under its id.
        assertEquals(0, titles(id).size());
    }

    @Test
    public void favouritesFollowTheirPlaylist() {
        long amber = idOf("Amber");
        // The favourites playlist id exists without the test creating it.
        String fav = FavoritePlaylist.getFavoritePlaylistId(activity);
        assertNotNull(fav);
        assertFalse(FavoritePlaylist.contains(activity, amber, null));
        MusicUtils.addToPlaylist(activity, amber, Long.parseLong(fav));
        assertTrue(FavoritePlaylist.contains(activity, amber, null));
        assertEquals(1, FavoritePlaylist.getFavoriteCount(activity));
        // the favourites are no user playlist
        assertEquals(0, MusicUtils.getPlaylistCount(activity));

        Cursor c = activity.getContentResolver().query(PlayerStore.MiuiPlaylists.Members.getMembersUri(Long.parseLong(fav)),
                new String[] { "_id" }, null, null, null);
        c.moveToFirst();
        // Removal needs the member row's _id, read from the favourites members just above.
        MusicUtils.removeFromPlaylist(activity, fav, c.getLong(0), amber);
        c.close();
        assertFalse(FavoritePlaylist.contains(activity, amber, null));
        assertEquals(0, FavoritePlaylist.getFavoriteCount(activity));
        // Counting again after reset checks that the favourites are still found empty.
        FavoritePlaylist.reset();
        assertEquals(0, FavoritePlaylist.getFavoriteCount(activity));
    }

    @Test
    public void countsMatchTheMediaDatabase() {
        // The test library holds five songs by three artists on three albums, and all five count
        // as recently added.
        assertEquals(5, MusicUtils.getSongCount(activity, null));
        assertEquals(3, MusicUtils.getArtistCount(activity));
        assertEquals(3, MusicUtils.getAlbumCount(activity, null));
        assertEquals(5, MusicUtils.getRecentSongCount(activity));
        // The valid artist ids come back as one parenthesised, comma-separated string.
        assertEquals("(1,2,3)", MusicUtils.getValidArtistIdSetAsStr(activity));
    }

    @Test
    public void onlineIdsAreTheRangeAboveTheLocalOnes() {
        // Ids up to 0x20000000 count as local and 0x20000001 as online, while 1000000000 falls
        // outside the online range. The first free online member id is therefore 0x20000001.
        assertFalse(PlayerProvider.isOnlineAudio(5));
        assertFalse(PlayerProvider.isOnlineAudio(0x20000000));
        assertTrue(PlayerProvider.isOnlineAudio(0x20000001));
        assertFalse(PlayerProvider.isOnlineAudio(1000000000));
        assertEquals(0x20000001, FavoritePlaylist.queryNextOnlineMemberId(activity));
    }

    @Test
    public void deletingATrackRemovesItsFileRowAndMemberships() {
        long drift = idOf("Drift");
        long fav = Long.parseLong(FavoritePlaylist.getFavoritePlaylistId(activity));
        MusicUtils.addToPlaylist(activity, drift, fav);
        // The callback's result goes into an array because the anonymous class can only capture
        // effectively final locals.
        final boolean[] done = new boolean[1];
        Bundle args = new Bundle();
        args.putString("description", "Delete Drift?");
        args.putLongArray("items", new long[] { drift });
        // Request code 10 comes back to the callback, and done is set only for a success carrying
        // that same code.
        new DeleteItems(activity, args, new MusicUtils.OnDialogCallback() {
            public void onDialogResult(int requestCode, boolean success, android.content.Intent data) {
                done[0] = success && requestCode == 10;
            }
        }, 10).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button runs the deletion, and idling lets its posted work finish
        // before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(done[0]);
        // Deleting Drift removes its file, its media row and its favourites membership, and the
        // song count drops from 5 to 4.
        assertFalse(new File(Host.musicDir(), "drift.mp3").exists());
        Cursor c = activity.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, drift), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(4, MusicUtils.getSongCount(activity, null));
        assertFalse(FavoritePlaylist.contains(activity, drift, null));
        assertEquals(0, titles(fav).size());
    }
}
