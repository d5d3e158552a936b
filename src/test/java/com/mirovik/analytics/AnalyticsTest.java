/*
 * Checks what the analytics code sends when the app's MainActivityGroup is launched through
 * Host.launch, by reading the messages that the server from Host.server() received. It looks for
 * three things: a start report carrying the app key, package, version and time; a start that could
 * not be sent, kept in AnalyticsDBAdapter and sent later inside a package; and an error report for
 * a Log.e line. Each test notes how many messages the server already holds and looks only past
 * that count.
 */
package com.mirovik.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;
import com.dradalia.stubs.server.StandInServer;
import com.mirovik.analytics.db.AnalyticsDBAdapter;
import com.mirovik.analytics.net.NetConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(HostRunner.class)
public class AnalyticsTest {
    /**
     * Read when the test instance is made, so collectorBack can put back an address list a test
     * replaced and later tests start with the original collectors.
     */
    private final String[] collectors = NetConfig.serverAddrList;

    @After
    public void collectorBack() {
        NetConfig.serverAddrList = collectors;
    }

    /** The first message with that api the collector got after from, waiting for it a while. */
    private StandInServer.Received received(int from, String api) {
        // Polls up to 20 rounds, each running Host.idle, and gives null when nothing with that api
        // arrives, which the tests catch with assertNotNull.
        for (int i = 0; i < 20; i++) {
            List<StandInServer.Received> all = Host.server().received();
            for (int j = from; j < all.size(); j++) {
                if (api.equals(all.get(j).api)) return all.get(j);
            }
            Host.idle();
        }
        return null;
    }

    private List<APIMessage> queued() {
        return AnalyticsDBAdapter.get(RuntimeEnvironment.getApplication()).getUnsendMsgs(0);
    }

    @Test
    public void startingTheGroupReportsTheStart() throws Exception {
        int from = Host.server().received().size();
        Host.launch();
        StandInServer.Received start = received(from, APIMessage.apiOnStart);
        assertNotNull(start);
        JSONObject param = new JSONObject(start.param);
        assertEquals("dradalia-music-key", param.getString("application_key"));
        assertEquals("com.dradalia.android.phone", param.getString("app"));
        assertEquals(10, param.getInt("ver_code"));
        assertEquals("1.0", param.getString("ver_num"));
        // Unix seconds, whatever the device's time zone
        assertEquals(System.currentTimeMillis() / 1000, param.getLong("time"), 60);
    }

    @Test
    public void withTheCollectorDownTheStartWaitsAndGoesInTheNextPackage() throws Exception {
        // No collector answers at this address, so the start cannot be sent and is expected to
        // stay queued in the database.
        NetConfig.serverAddrList = new String[] { "http://127.0.0.1:9/analytics" };
        Host.launch();
        for (int i = 0; i < 20 && queued().isEmpty(); i++) Host.idle();
        assertEquals(1, queued().size());
        assertEquals(APIMessage.apiOnStart, queued().get(0).getApi());

        NetConfig.serverAddrList = collectors;
        int from = Host.server().received().size();
        Host.launch();
        StandInServer.Received pack = received(from, APIMessage.apiSendPackage);
        assertNotNull(pack);
        // The package holds the queued start under the apiOnStart key, with exactly one entry.
        assertEquals(1, new JSONObject(pack.param).getJSONArray(APIMessage.apiOnStart).length());
        for (int i = 0; i < 20 && !queued().isEmpty(); i++) Host.idle();
        assertTrue(queued().isEmpty());
    }

    @Test
    public void anErrorInTheLogIsReported() throws Exception {
        // Logged before launch, so the error is already in the log when the app starts.
        Log.e("tag", "player failed");
        int from = Host.server().received().size();
        Host.launch();
        StandInServer.Received report = received(from, APIMessage.apiErrorReport);
        assertNotNull(report);
        assertTrue(new JSONObject(report.param).getString("error_content").contains("player failed"));
    }
}
