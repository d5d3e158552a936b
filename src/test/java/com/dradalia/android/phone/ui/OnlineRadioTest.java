/*
 * Robolectric tests of the online radio screen, driven through the main activity group that Host
 * launches before each test. showRadios clicks goto_online and idles so the channel list loads. It
 * then measures and lays out the list so its rows exist as children, which rowName and tap read
 * and click. The first test plays a channel, checks the service, the player drawer and favourites,
 * and then returns to the screen. The other two make the server send no channels or an unknown
 * one, and check how the screen fails.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.adapter.ChannelAdapter;
import com.dradalia.android.phone.api.RadioBrief;
import com.dradalia.android.phone.api.Radios;
import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.android.phone.api.util.RadiosCache;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.provider.PlayerProviderUtils;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineRadioTest {
    private MainActivityGroup group;
    /**
     * The binding MusicUtils holds once the group is up; its getters are how every test reads
     * playback state.
     */
    private IMediaPlaybackService service;
    /**
     * radio and list are set only by showRadios or showRadiosAgain, so one of them must run before
     * rowName or tap.
     */
    private AirplayRadiosActivity radio;
    private ListView list;

    @Before
    public void openRadioScreen() {
        group = Host.launch();
        service = MusicUtils.sService;
    }

    private void showRadios() {
        group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.goto_online).performClick();
        // Idle passes let the work posted by the click run, so the current activity read next is
        // the radio screen with its list filled.
        for (int i = 0; i < 5; i++) Host.idle();
        radio = (AirplayRadiosActivity) group.getLocalActivityManager().getCurrentActivity();
        list = (ListView) radio.findViewById(R.id.SearchListView);
        // A ListView creates its child views only during layout, so without this getChildAt
        // returns null; 2000 pixels of height fits every row the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private String rowName(int row) {
        // row is a child index, which matches the adapter position only while the list stays at
        // its top, as this fixed layout keeps it.
        return ((TextView) list.getChildAt(row).findViewById(R.id.PurpleRowTextView)).getText().toString();
    }

    private void tap(int row) {
        // Clicks through the list's own item-click path with the row's view and id. It then idles
        // and lays out again, so state such as the play indicator appears in the rebuilt rows.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        for (int i = 0; i < 5; i++) Host.idle();
        list.layout(0, 0, 480, 2000);
    }

    @Test
    public void aChannelPlaysFromTheServerAndItsTrackCanBeAFavouriteFromThePlayer() throws Exception {
        showRadios();
        assertTrue(MusicApp.isOnlineActivity);
        // The catalogue gives three rows; row 0 is not named here and is tapped at the end of the
        // test.
        assertEquals(3, list.getChildCount());
        assertEquals("Evening Jazz", rowName(1));
        assertEquals("Calm Waters", rowName(2));
        // a channel row given again to a channel with no picture shows none
        View row = list.getChildAt(1);
        assertNotNull(((ImageView) row.findViewById(R.id.radioImage)).getDrawable());
        // The new adapter gets the Evening Jazz row as its convertView, so the null drawable shows
        // getView clears a reused row's picture rather than keeping it.
        ChannelAdapter channels = new ChannelAdapter(radio);
        RadioBrief plain = new RadioBrief();
        plain.name = "Plain";
        channels.setList(new java.util.ArrayList<RadioBrief>(java.util.Collections.singletonList(plain)));
        assertNull(((ImageView) channels.getView(0, row, list).findViewById(R.id.radioImage)).getDrawable());

        // Tapping Calm Waters starts its track Drift, whose online id is t4.
        tap(2);
        assertTrue(service.isOnlinePlaying());
        assertTrue(service.isPlaying());
        assertEquals("Drift", service.getTrackName());
        assertEquals("t4", service.getOnlineId());
        assertTrue(PlayerProvider.isOnlineAudio(service.getAudioId()));
        assertEquals("Calm Waters", MediaPlaybackService.curRadio.name);
        // curRadioId is 1 for this channel, while the later row 0 tap leaves it at -1.
        assertEquals(1, MediaPlaybackService.curRadioId);
        assertEquals("al3", MediaPlaybackService.getAlbumImgId());
        assertEquals("Drift", ((TextView) group.findViewById(R.id.media_player_now_playing)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.play_indicator).getVisibility());
        // The drawer is expected open, so the player activity can be fetched by its id and its
        // cover read.
        assertFalse(group.isDrawerChildClose());
        Activity player = group.getLocalActivityManager().getActivity("DRAWER_ACTIVITY_ID");
        Drawable cover = ((ImageView) player.findViewById(R.id.playing_album)).getDrawable();
        assertTrue(cover instanceof BitmapDrawable);
        // Reading one pixel checks the decoded cover's content, not just that some bitmap was set.
        assertEquals(Color.rgb(150, 90, 40), ((BitmapDrawable) cover).getBitmap().getPixel(4, 4));

        View heart = player.findViewById(R.id.add_favorite);
        assertEquals(View.VISIBLE, heart.getVisibility());
        // The heart stores the online track under its id t4, and the favourites then hold exactly
        // one online entry.
        heart.performClick();
        Host.idle();
        assertTrue(FavoritePlaylist.onlineContains(group, "t4"));
        assertEquals(1, FavoritePlaylist.getOnlineFavoriteCount(group));
        // the member keeps the song's length, in the column's milliseconds, for the favourites' row
        android.database.Cursor member = group.getContentResolver().query(
                com.dradalia.android.phone.provider.PlayerStore.MiuiPlaylists.Members.getMembersUri(
                        Long.parseLong(FavoritePlaylist.getFavoritePlaylistId(group))),
                new String[] { "duration" }, "online_id=?", new String[] { "t4" }, null);
        assertTrue(member.moveToFirst());
        // Both sides are divided by 1000, so only the whole-second part must match; 4075 and 4900
        // ms would both give 4.
        assertEquals(service.duration() / 1000, member.getLong(0) / 1000);
        member.close();
        // sending it sends the downloaded copy of the song, the local file of the same title and artist
        TrackBrowserActivity favourites = LibraryBrowsersTest.start(TrackBrowserActivity.class, LibraryBrowsersTest
                .pick("track").putExtra("playlist", FavoritePlaylist.getFavoritePlaylistId(group)));
        assertEquals("Drift", LibraryBrowsersTest.rows(favourites, R.id.line1).get(0));
        // Opens the context menu on row 0 and selects item 11. The chooser that starts carries the
        // send intent as EXTRA_INTENT.
        favourites.onContextItemSelected(LibraryBrowsersTest.openMenu(
                (ListView) favourites.findViewById(android.R.id.list), 0).findItem(11));
        Intent send = shadowOf(favourites).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PlayerProviderUtils
                .getDownloadedAudioId(group, "Drift", service.getArtistName(), 0)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Within the channel, next moves from Drift to Amber.
        service.next();
        for (int i = 0; i < 3; i++) Host.idle();
        assertEquals("Amber", service.getTrackName());

        // This intent brings the radio screen back without a click, so showRadiosAgain only
        // re-reads and lays out the current activity.
        group.onNewIntent(new android.content.Intent("com.dradalia.android.phone.AIRPLAY_RADIOS"));
        Host.idle();
        showRadiosAgain();
        // Row 0 plays Drift again but sets curRadioId to -1, unlike the Calm Waters row.
        tap(0);
        assertEquals("Drift", service.getTrackName());
        assertEquals(-1, MediaPlaybackService.curRadioId);
    }

    /**
     * Does what showRadios does after its click and idles, for when the radio screen is already
     * current.
     */
    private void showRadiosAgain() {
        radio = (AirplayRadiosActivity) group.getLocalActivityManager().getCurrentActivity();
        list = (ListView) radio.findViewById(R.id.SearchListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    @Test
    public void aServerWithNoChannelsShowsTheEmptyListPage() throws Exception {
        File data = java.nio.file.Files.createTempDirectory("no-channels").toFile();
        new File(data, "server").mkdirs();
        // The temporary directory holds a catalogue with an empty radios array, and MusicGet2API
        // is pointed at a server serving that directory.
        java.nio.file.Files.write(new File(data, "server/catalogue.json").toPath(), "{\"radios\": []}".getBytes());
        MusicGet2API.airplayServerURL = new com.dradalia.stubs.server.StandInServer(data).baseUrl();
        try {
            showRadios();
        } finally {
            MusicGet2API.airplayServerURL = com.dradalia.android.phone.common.Settings.serverUrl;
        }
        android.widget.ViewFlipper pages = (android.widget.ViewFlipper) radio.findViewById(R.id.SearchViewFlipper);
        // Child 1 of the flipper is the message page; with no channels it shows LoadingFail rather
        // than an empty list.
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(radio.getString(R.string.LoadingFail),
                ((TextView) radio.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void aChannelTheServerDoesNotKnowFailsAndTheDialogCloses() {
        // Adds channel r9, which the server does not know, to the fetched list. Saving that as the
        // RADIOS cache makes the screen list it as a fourth row.
        Radios radios = MusicGet2API.getRecommandRadioList();
        RadioBrief gone = new RadioBrief();
        gone.id = "r9";
        gone.name = "Gone";
        radios.recommendationRadios.add(gone);
        RadiosCache.saveRadiosToSDFile(MusicApp.RADIOS, radios);
        showRadios();
        assertEquals("Gone", rowName(3));
        // A one-element array lets the anonymous receiver set a flag the test can read.
        final boolean[] failed = new boolean[1];
        group.registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                failed[0] = true;
            }
        }, new android.content.IntentFilter("com.dradalia.android.phone.get_playlist_failed"));
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        // No idling has run since the click, so the connecting dialog is still up when it is read.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // Once the idles run, the failure broadcast arrives, the dialog is dismissed and nothing
        // plays.
        for (int i = 0; i < 5; i++) Host.idle();
        assertTrue(failed[0]);
        assertFalse(connecting.isShowing());
        assertFalse(MusicUtils.isPlaying());
    }
}
