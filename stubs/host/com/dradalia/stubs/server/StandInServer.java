/*
 * Every request goes to one handler, which splits the path on slashes and picks a reply by the
 * request method, the path and the number of segments. Unknown paths, and radio, track and album
 * ids missing from the catalogue, get a 404 JSON body, and a malformed catalogue entry gets a 500
 * reply. The catalogue is read once, in the constructor. find looks entries up by id and brief
 * nests artist summaries inside replies. Form posts to /analytics are parsed and added to a
 * synchronized list that received returns. get creates the shared instance once, taking its data
 * folder from the stubs.data property or, if that is unset, from stubs/data.
 */
package com.dradalia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the servers the app talks to, which cannot be had here: the online music API
 * (radios, tracks, album images, lyric search), the update server (liveupdate.json and the APK),
 * the lyric and album-art search and the analytics collector. It listens on 127.0.0.1 at a free
 * port and builds every reply from the catalogue and files under stubs/data/server (audio from
 * stubs/data/music), so each URL in a reply points back at it.
 */
public class StandInServer {

    /** One form POST received by the analytics path. */
    public static class Received {
        public final String api;
        public final String param;

        Received(String api, String param) {
            this.api = api;
            this.param = param;
        }
    }

    private static StandInServer sRunning;

    private final File mData;
    private final JSONObject mCatalogue;
    private final HttpServer mServer;
    private final List<Received> mReceived = Collections.synchronizedList(new ArrayList<Received>());

    /** The running server, started on first use. */
    public static synchronized StandInServer get() {
        if (sRunning == null) {
            try {
                sRunning = new StandInServer(new File(System.getProperty("stubs.data", "stubs/data")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sRunning;
    }

    public StandInServer(File data) throws IOException, JSONException {
        mData = data;
        mCatalogue = new JSONObject(new String(Files.readAllBytes(new File(data, "server/catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<Received> received() {
        return mReceived;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String[] p = path.substring(1).split("/");
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/analytics")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                mReceived.add(new Received(form.get("api"), form.get("param")));
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (p[0].equals("files") && p.length == 3) {
                File dir = p[1].equals("audio") ? new File(mData, "music")
                        : p[1].equals("apk") ? new File(mData, "server") : new File(mData, "server/" + p[1]);
                File f = new File(dir, p[2]);
                if (f.isFile()) {
                    send(ex, 200, p[1].equals("audio") ? "audio/mpeg" : p[1].equals("images") ? "image/png"
                            : "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } else if (path.equals("/radios/selected.json")) {
                JSONArray entries = new JSONArray();
                JSONArray radios = mCatalogue.getJSONArray("radios");
                for (int i = 0; i < radios.length(); i++) {
                    entries.put(radioJson(radios.getJSONObject(i), false));
                }
                json(ex, new JSONObject().put("err_code", 0).put("entries", entries));
            } else if (path.equals("/tracks/lyric.json")) {
                trackSearch(ex, query.get("ti"));
            } else if (p.length == 3 && p[0].equals("radios")) {
                JSONObject radio = find("radios", p[1]);
                if (radio == null) {
                    notFound(ex);
                } else if (p[2].equals("images.json")) {
                    json(ex, images(radio.getString("image")));
                } else {
                    json(ex, radioJson(radio, true));
                }
            } else if (p.length == 3 && p[0].equals("tracks") && p[2].equals("play.json")) {
                JSONObject track = find("tracks", p[1]);
                if (track == null) notFound(ex); else json(ex, trackJson(track));
            } else if (p.length == 3 && p[0].equals("albums") && p[2].equals("images.json")) {
                JSONObject album = find("albums", p[1]);
                if (album == null) notFound(ex); else json(ex, images(album.getString("image")));
            } else if (p.length == 3 && p[0].equals("clients") && p[2].equals("liveupdate.json")) {
                liveupdate(ex);
            } else if (path.equals("/search/lyric")) {
                JSONObject track = findTrack(query.get("title"), query.get("artist"), null);
                File lrc = track == null || !track.has("lyric") ? null
                        : new File(mData, "server/lyrics/" + track.getString("lyric"));
                if (lrc == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(lrc.toPath()));
            } else if (path.equals("/search/album")) {
                JSONArray urls = new JSONArray();
                JSONArray albums = mCatalogue.getJSONArray("albums");
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject album = albums.getJSONObject(i);
                    if (matches(album.getString("name"), query.get("album"))
                            && matches(find("artists", album.getString("artist")).getString("name"), query.get("artist"))) {
                        urls.put(baseUrl() + "/files/images/" + album.getString("image"));
                    }
                }
                json(ex, new JSONObject().put("data", urls));
            } else {
                notFound(ex);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.isEmpty() || value.equalsIgnoreCase(wanted);
    }

    private JSONObject find(String kind, String id) throws JSONException {
        JSONArray list = mCatalogue.getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    private JSONObject findTrack(String title, String artist, String album) throws JSONException {
        JSONArray tracks = mCatalogue.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            if (title != null && t.getString("name").equalsIgnoreCase(title)
                    && matches(find("artists", t.getString("artist")).getString("name"), artist)
                    && matches(find("albums", t.getString("album")).getString("name"), album)) {
                return t;
            }
        }
        return null;
    }

    private JSONObject images(String image) throws JSONException {
        String url = baseUrl() + "/files/images/" + image;
        return new JSONObject().put("err_code", 0).put("h", url).put("m", url).put("l", url);
    }

    private JSONObject brief(String kind, String id) throws JSONException {
        JSONObject item = find(kind, id);
        JSONObject b = new JSONObject().put("id", id).put("name", item.getString("name")).put("status", 1)
                .put("lastupdate", 0);
        if (item.has("artist")) b.put("artist", new JSONArray().put(brief("artists", item.getString("artist"))));
        return b;
    }

    private JSONObject radioJson(JSONObject radio, boolean details) throws JSONException {
        JSONObject r = new JSONObject().put("err_code", 0).put("id", radio.getString("id"))
                .put("name", radio.getString("name")).put("intro", radio.getString("intro"))
                .put("status", 1).put("lastupdate", 0).put("owner", brief("artists", radio.getString("owner")));
        if (details) {
            r.put("create", 0).put("tracks", radio.getJSONArray("tracks"));
        } else {
            r.put("is_loved", 0).put("tag", radio.getJSONArray("tags"));
        }
        return r;
    }

    private JSONObject trackJson(JSONObject track) throws JSONException {
        JSONObject t = new JSONObject().put("err_code", 0).put("id", track.getString("id"))
                .put("name", track.getString("name"))
                .put("artist", new JSONArray().put(brief("artists", track.getString("artist"))))
                .put("album", brief("albums", track.getString("album")))
                .put("duration", durationOf(new File(mData, "music/" + track.getString("audio"))))
                .put("status", 1).put("lastupdate", 0).put("quality", "m").put("type", "mp3").put("expired", 0)
                .put("url", new JSONArray().put(baseUrl() + "/files/audio/" + track.getString("audio")));
        JSONArray lrc = new JSONArray();
        if (track.has("lyric")) {
            lrc.put(new JSONArray().put("en").put("English").put(baseUrl() + "/files/lyrics/" + track.getString("lyric")));
        }
        return t.put("lrc", lrc);
    }

    /** Seconds of an MP3 from its size and bit rate, as a constant-bit-rate file holds them. */
    static int durationOf(File mp3) {
        try {
            byte[] b = Files.readAllBytes(mp3.toPath());
            int i = 0;
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            while (i + 2 < b.length && !((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0)) i++;
            int[] mpeg1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
            int[] mpeg2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
            boolean v1 = (b[i + 1] & 0x18) == 0x18;
            int kbps = (v1 ? mpeg1 : mpeg2)[(b[i + 2] & 0xf0) >> 4];
            return (int) Math.round((b.length - i) * 8.0 / (kbps * 1000));
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private void trackSearch(HttpExchange ex, String title) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        JSONArray tracks = mCatalogue.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            if (title == null || !t.getString("name").equalsIgnoreCase(title)) continue;
            JSONObject album = find("albums", t.getString("album"));
            String cover = baseUrl() + "/files/images/" + album.getString("image");
            JSONObject e = new JSONObject().put("title", t.getString("name")).put("album", album.getString("name"))
                    .put("artist", find("artists", t.getString("artist")).getString("name")).put("lastupdate", 0)
                    .put("album_cover", new JSONArray().put(new JSONObject().put("h", cover).put("m", cover).put("l", cover)));
            if (t.has("lyric")) {
                File lrc = new File(mData, "server/lyrics/" + t.getString("lyric"));
                e.put("lyric", new JSONArray().put(new JSONObject().put("url", baseUrl() + "/files/lyrics/" + lrc.getName())
                        .put("length", lrc.length()).put("editor", "stand-in")));
            }
            entries.put(e);
        }
        if (entries.length() == 0) notFound(ex); else json(ex, new JSONObject().put("entries", entries));
    }

    private void liveupdate(HttpExchange ex) throws IOException, JSONException {
        JSONObject update = mCatalogue.optJSONObject("update");
        File apk = update == null ? null : new File(mData, "server/" + update.getString("apk"));
        if (apk == null || !apk.isFile()) {
            json(ex, new JSONObject().put("error", true));
            return;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sum = new StringBuilder();
            for (byte b : md.digest(Files.readAllBytes(apk.toPath()))) sum.append(String.format("%02x", b & 0xff));
            json(ex, new JSONObject().put("error", false).put("app", update.getString("app"))
                    .put("ver", update.getInt("ver")).put("url", baseUrl() + "/files/apk/" + apk.getName())
                    .put("checksum", sum.toString()));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void notFound(HttpExchange ex) throws IOException, JSONException {
        send(ex, 404, "application/json", new JSONObject().put("err_code", 404).put("error", true).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
