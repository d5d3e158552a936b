package com.dradalia.android.phone.helper;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A named background thread with a Looper, for handlers that work off the main thread.
 */
public class AsyncWorker {
    private final HandlerThread mThread;

    public AsyncWorker(String name) {
        mThread = new HandlerThread(name);
        mThread.start();
    }

    public Looper getLooper() {
        return mThread.getLooper();
    }

    public void quit() {
        mThread.quit();
    }
}
