/*
 * Tests TaskManager's shared instance. Tasks added with addTask get consecutive cookies from
 * GetCookie, ExecuteTaskReq starts three of them, and the rest start as running ones finish and
 * leave the manager. PushTask refuses a second task with a queued id unless bAllowRepeated is set,
 * and ContinueTask reuses a cookie. Cancelling a running or a queued task removes it and lets the
 * waiting ones run. Since the instance outlives each test, cookies are taken relative to GetCookie
 * and leftovers are drained with PopTask.
 */
package com.quararex.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.dradalia.stubs.HostRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
public class TaskManagerTest {

    /**
     * Adds its id to ran and counts down done when it runs, so a test can wait for the runs and
     * see which ids ran.
     */
    static class Job extends BaseAsyncTask {
        final List<Long> ran;
        final CountDownLatch done;

        Job(long id, List<Long> ran, CountDownLatch done) {
            super(id);
            this.ran = ran;
            this.done = done;
        }

        @Override
        protected Object doTask(Bundle params) {
            ran.add(getId());
            done.countDown();
            return null;
        }
    }

    @Test
    public void runsThreeAtATimeAndTheRestWhenOthersEnd() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        List<Long> ran = Collections.synchronizedList(new ArrayList<Long>());
        CountDownLatch first = new CountDownLatch(3);
        // addTask hands out cookies starting one past GetCookie, so five adds end at firstCookie +
        // 4.
        int firstCookie = tm.GetCookie() + 1;
        for (long id = 101; id <= 105; id++) {
            TaskManager.addTask(new Job(id, ran, first), new Bundle(), false);
        }
        assertEquals(firstCookie + 4, (int) tm.GetCookie());
        tm.ExecuteTaskReq();
        // With three running at once, the third task is in the manager and the fourth is not yet.
        assertNotNull(tm.getTask(firstCookie + 2));
        assertNull(tm.getTask(firstCookie + 3));
        assertTrue(first.await(5, TimeUnit.SECONDS));
        assertEquals(3, ran.size());
        // each finished task leaves the manager and lets the queued ones start
        for (int i = 0; i < 50 && ran.size() < 5; i++) {
            // Runs the main looper so finished tasks can be handled there, sleeping to give the
            // worker threads time.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(5, ran.size());
        assertNull(tm.getTask(firstCookie));
    }

    @Test
    public void aQueuedIdIsNotQueuedTwiceUnlessRepeatsAreAllowed() {
        TaskManager tm = TaskManager.getInstance();
        List<Long> ran = new ArrayList<Long>();
        CountDownLatch latch = new CountDownLatch(1);
        // A positive result is the cookie of a queued task; 0 means id 700 was already queued, and
        // bAllowRepeated lets the duplicate in.
        assertTrue(tm.PushTask(data(new Job(700, ran, latch), false)) > 0);
        assertEquals(0, (int) tm.PushTask(data(new Job(700, ran, latch), false)));
        assertTrue(tm.PushTask(data(new Job(700, ran, latch), true)) > 0);
        int cookie = tm.GetCookie();
        // Continuing an existing cookie returns that cookie and hands out no new one.
        assertEquals(cookie, (int) tm.ContinueTask(cookie, data(new Job(701, ran, latch), false)));
        assertEquals(cookie, (int) tm.GetCookie());
        while (tm.PopTask() != null) { }
    }

    @Test
    public void aCancelledTaskIsToldAndLeavesTheManagerAndTheWaitingOnesStart() throws Exception {
        TaskManager tm = TaskManager.getInstance();
        final List<String> told = new ArrayList<String>();
        final CountDownLatch never = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        // Holds the worker by waiting on never, which nothing counts down; the test expects
        // cancelling to end that wait.
        BaseAsyncTask stuck = new BaseAsyncTask(901) {
            protected Object doTask(Bundle params) {
                started.countDown();
                try {
                    never.await();
                } catch (InterruptedException e) {
                }
                return null;
            }

            protected void onCancelled() {
                told.add("cancelled");
            }
        };
        List<Long> ran = Collections.synchronizedList(new ArrayList<Long>());
        CountDownLatch waiting = new CountDownLatch(1);
        TaskManager.addTask(stuck, new Bundle(), false);
        // This is the stuck task's cookie; 903, added next, gets cookie + 1.
        int cookie = tm.GetCookie();
        // started, but behind the stuck one on the worker thread
        TaskManager.addTask(new Job(903, ran, waiting), new Bundle(), false);
        tm.ExecuteTaskReq();
        // Waits until stuck actually runs, so 903 and the later tasks are behind it.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        TaskManager.addTask(new Job(902, ran, waiting), new Bundle(), false);
        // cancelled while it waits in the queue: it leaves it and never runs
        Job cancelledWaiting = new Job(904, ran, waiting);
        TaskManager.addTask(cancelledWaiting, new Bundle(), false);
        cancelledWaiting.cancel(true);
        ShadowLooper.idleMainLooper();

        tm.getTask(cookie + 1).cancel(true);
        ShadowLooper.idleMainLooper();
        assertNull(tm.getTask(cookie + 1));
        tm.getTask(cookie).cancel(true);
        for (int i = 0; i < 50 && ran.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        // Only 902 ran: 903 and 904 were cancelled before running, and only stuck overrides
        // onCancelled.
        assertEquals(java.util.Arrays.asList(902L), ran);
        assertEquals(java.util.Arrays.asList("cancelled"), told);
        assertNull(tm.getTask(cookie));
        // Ids 901 and 904 can be queued again, so cancelled tasks no longer count as queued.
        assertTrue(tm.PushTask(data(new Job(901, ran, waiting), false)) > 0);
        assertTrue(tm.PushTask(data(new Job(904, ran, waiting), false)) > 0);
        while (tm.PopTask() != null) { }
    }

    private static TaskData data(BaseAsyncTask task, boolean repeat) {
        TaskData d = new TaskData(task, new Bundle());
        d.bAllowRepeated = repeat;
        return d;
    }
}
