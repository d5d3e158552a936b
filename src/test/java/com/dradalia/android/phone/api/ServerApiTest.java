/*
 * Calls MusicGet2API and the analytics HttpManager against the server that StandInServer.get()
 * returns. The tests check that catalogue replies map into the radio, track, image, lyric and
 * update models. Unknown ids come back as null, and lyric lookups with no text come back as an
 * empty string. The last test reads the server's log of received requests to see the analytics
 * call arrive.
 */
package com.dradalia.android.phone.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.stubs.server.StandInServer;
import com.mirovik.analytics.net.HttpManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.dradalia.stubs.HostRunner;

@RunWith(HostRunner.class)
public class ServerApiTest {
    private StandInServer server;

    @Before
    public void pointAtStandIn() {
        server = StandInServer.get();
    }

    @Test
    public void radiosAndTheirDetailsComeFromTheCatalogue() throws Exception {
        Radios radios = MusicGet2API.getRecommandRadioList();
        assertEquals(2, radios.recommendationRadios.size());
        RadioBrief first = radios.recommendationRadios.get(0);
        assertEquals("Evening Jazz", first.name);
        assertEquals("Ana Ray", first.owner.name);
        // Image URLs point at the server's own base URL.
        assertTrue(first.radioImg.hdpiUrl.startsWith(server.baseUrl()));

        RadioDetails details = MusicGet2API.getRadioDetailsById("r2");
        assertEquals("Calm Waters", details.name);
        assertEquals("t4", details.trackIds.get(0));
        // An unknown radio id yields null rather than an empty object.
        assertNull(MusicGet2API.getRadioDetailsById("nope"));
    }

    @Test
    public void trackPlayInfoGivesStreamAndLyricOrNothingForAnUnknownId() throws Exception {
        TrackPlayInfo info = MusicGet2API.getTrackPlayInfoById("t1");
        assertEquals("Blue Hour", info.name);
        assertEquals("Ana Ray", info.artistList.get(0).name);
        assertEquals("Night Lines", info.album.name);
        assertEquals(3, info.duration);
        // getUrl gives the stream's full URL: the base URL followed by the file path.
        assertEquals(server.baseUrl() + "/files/audio/blue_hour.mp3", info.getUrl());
        assertTrue(info.lrc.get(0).url.endsWith("blue_hour.lrc"));
        // An unknown track id yields null, and so do unknown album ids below.
        assertNull(MusicGet2API.getTrackPlayInfoById("t99"));

        AlbumImage image = MusicGet2API.getAlbumImageById("al2");
        assertTrue(image.hdpiUrl.endsWith("/files/images/open_fields.png"));
        assertNull(MusicGet2API.getAlbumImageById("al9"));
    }

    @Test
    public void lyricSearchReturnsTheLyricText() throws Exception {
        assertTrue(MusicGet2API.getOptionLyric("City Rain", "Ana Ray", "Night Lines").contains("Rain on the glass"));
        // Both an unknown title and Amber give an empty string rather than null.
        assertEquals("", MusicGet2API.getOptionLyric("Unknown", null, null));
        assertEquals("", MusicGet2API.getOptionLyric("Amber", null, null));
        assertTrue(MusicGet2API.getOptionAlbumImgUrl("City Rain", null, null).startsWith(server.baseUrl() + "/files/images/"));
        // Writing the result through ObjectOutputStream throws NotSerializableException if any
        // object reachable from the returned list is not Serializable, so this line checks that
        // the list can be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream())
                .writeObject(MusicGet2API.getTrackInfoList(server.baseUrl() + "/tracks/lyric.json?ti=City%20Rain"));
    }

    @Test
    public void updateInfoCarriesTheApkChecksum() throws Exception {
        Liveupdate update = MusicGet2API.getUpdateInfo();
        assertEquals(11, update.ver);
        assertTrue(update.url.startsWith(server.baseUrl()));
        // The checksum must be a 32-character string.
        assertEquals(32, update.checksum.length());
    }

    @Test
    public void analyticsMessagesReachTheCollector() {
        // The log size before the call is the index where this call's request will land.
        int before = server.received().size();
        assertNotNull(HttpManager.CallAPI("Service.Start", "{\"application_key\":\"k\"}"));
        // The entry at that index is the request this call sent, with the API name and JSON params
        // passed through unchanged.
        StandInServer.Received last = server.received().get(before);
        assertEquals("Service.Start", last.api);
        assertEquals("{\"application_key\":\"k\"}", last.param);
    }
}
