/*
 * Stores a start and an error report through DBOperUtil and reads them back. Priority 0 returns
 * both, oldest first, with their params and a positive database id; priority 2 returns only the
 * error report; and the two removals leave the queue empty.
 */
package com.mirovik.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirovik.analytics.db.AnalyticsDBAdapter;
import com.mirovik.analytics.util.DBOperUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.dradalia.stubs.HostRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(HostRunner.class)
public class OfflineQueueTest {

    @Test
    public void storesReadsByPriorityAndRemovesMessages() {
        AnalyticsDBAdapter dba = AnalyticsDBAdapter.get(RuntimeEnvironment.getApplication());
        DBOperUtil.pushMsg2Db(new APIMessage(APIMessage.apiOnStart, "{\"a\":1}"), dba);
        DBOperUtil.pushMsg2Db(new APIMessage(APIMessage.apiErrorReport, "{\"e\":2}"), dba);

        List<APIMessage> all = DBOperUtil.getUnsendMsgs(dba, 0);
        assertEquals(2, all.size());
        assertEquals(APIMessage.apiOnStart, all.get(0).getApi());
        assertEquals("{\"a\":1}", all.get(0).getParams());
        assertTrue(all.get(0).getDbId() > 0);

        List<APIMessage> urgent = DBOperUtil.getUnsendMsgs(dba, 2);
        assertEquals(1, urgent.size());
        assertEquals(APIMessage.apiErrorReport, urgent.get(0).getApi());

        DBOperUtil.removeMsgFromDb(all.get(0), dba);
        // A fresh message that never had a database id still removes the stored row, so removal
        // does not depend on getDbId.
        DBOperUtil.removeMsgFromDb(new APIMessage(APIMessage.apiErrorReport, "{\"e\":2}"), dba);
        assertEquals(0, DBOperUtil.getUnsendMsgs(dba, 0).size());
    }
}
