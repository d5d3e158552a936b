/*
 * Loads drawables for ImageViews on a worker thread and caches them in an LRU cache keyed by the
 * string DrawableWorker.asKey gives each item. getDrawable tags the view with that key and serves
 * cache hits at once. On a miss it caches the default drawable as a placeholder, records the view
 * in mWaiterMap and posts a request to AsyncHandler. AsyncHandler asks the worker for the drawable
 * and posts any result to mHandler, which caches it and updates the waiting views whose tag still
 * matches. start must run before anything loads; quit stops the worker and keeps the cache only
 * softly, for the next start.
 */
package com.dradalia.android.phone.helper;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public class DrawableProvider<T> {

    private static final int MSG_GET_DRAWABLE_RESPONSE = 1;

    private static final int MSG_GET_DRAWABLE_REQUEST = 2;

    private LRUCache<String, Drawable> mDrawableCache;

    /**
     * Filled by quit so the stopped cache can be collected, yet reused by start and by late
     * responses if it survives.
     */
    private SoftReference<LRUCache<String, Drawable>> mCacheBackup;

    private Drawable mDefaultDrawable;

    private DrawableWorker<T> mWorker;
    /**
     * Maps a key to the requests waiting for it; an entry exists only while a load for that key is
     * pending.
     */
    private HashMap<String, LinkedList<RequestHolder>> mWaiterMap;

    private static final int MAX_CACHE_COUNT = 100;
    private AsyncWorker mAsyncWorker;
    private AsyncHandler mAsyncHandler;

    /**
     * Built without a Looper, so it runs on the thread that constructed the provider; caching
     * results and setting views happen there, not on the worker.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GET_DRAWABLE_RESPONSE) {
                ResponseHolder holder = (ResponseHolder) msg.obj;
                String key = holder.mKey;
                Drawable drawable = holder.mDrawable;
                if (drawable != null) {
                    if (mDrawableCache != null) {
                        mDrawableCache.put(key, holder.mDrawable);
                        LinkedList<RequestHolder> waiters = mWaiterMap.get(key);
                        if (waiters != null) {
                            for (RequestHolder requester : waiters) {
                                ImageView view = requester.mImageView;
                                Object tag = view.getTag();
                                Log.d("DrawableProvider", "-----s:" + key + "-------" + tag);
                                // getDrawable retags a view on each call, so a view rebound to
                                // another item while the load ran is skipped.
                                if (key.equals(tag)) view.setImageDrawable(holder.mDrawable);
                            }
                            mWaiterMap.remove(key);
                        }
                    } else {
                        // After quit, waiting views are not updated; the result only goes into the
                        // softly held cache if that cache still exists.
                        LRUCache<String, Drawable> cache = mCacheBackup.get();
                        if (cache != null) cache.put(key, holder.mDrawable);
                    }
                }
            }
        }
    };

    public DrawableProvider(DrawableWorker<T> worker, Drawable defaultDrawable) {
        mWorker = worker;
        mDefaultDrawable = defaultDrawable;
        mWaiterMap = new HashMap<>();
    }

    private boolean isDefaultDrawable(Drawable drawable) {
        return mDefaultDrawable == drawable;
    }

    /**
     * Returns true only on a cache hit, which includes a placeholder that is still loading;
     * returns false on a miss, a null key or when not started.
     */
    public boolean getDrawable(T info, ImageView imageView) {
        String s = mWorker.asKey(info);
        Log.d("DrawableProvider","-------s is ----:"+s);
        imageView.setTag(s);
        boolean res = false;
        if (s != null && mDrawableCache != null) {
            LinkedList<RequestHolder> waiters = null;
            Drawable drawable = mDrawableCache.get(s);
            if (drawable != null) {
                res = true;
                imageView.setImageDrawable(drawable);
                // A placeholder hit means a load is pending, so the view joins its waiter list
                // instead of sending another request.
                if (isDefaultDrawable(drawable)) waiters = mWaiterMap.get(s);
            } else {
                // Caching the placeholder first makes repeat calls for this key take the hit
                // branch, so no duplicate load is queued; if the worker finds nothing, the
                // placeholder stays.
                mDrawableCache.put(s, mDefaultDrawable);
                imageView.setImageDrawable(mDefaultDrawable);
                waiters = new LinkedList<>();
                mWaiterMap.put(s, waiters);
                Message msg = mAsyncHandler.obtainMessage(MSG_GET_DRAWABLE_REQUEST);
                msg.obj = new RequestHolder(s, info, imageView);
                // Front of queue serves the newest request first, so the most recently bound views
                // load before older ones.
                mAsyncHandler.sendMessageAtFrontOfQueue(msg);
            }
            if (waiters != null) waiters.add(new RequestHolder(s, info, imageView));
        } else {
            imageView.setImageDrawable(mDefaultDrawable);
        }
        return res;
    }

    private boolean mEnabled = false;

    /**
     * Waiting keys are removed so their placeholders don't reach the next start, and drawable
     * callbacks are cleared. Then the cache moves to the soft reference and the field is nulled,
     * so late responses take the backup path.
     */
    public void quit() {
        if (mEnabled) {
            mEnabled = false;
            mAsyncHandler = null;
            mAsyncWorker.quit();
            mAsyncWorker = null;
            Set<String> keys = mWaiterMap.keySet();
            for (String key : keys) {
                mDrawableCache.remove(key);
            }
            mDrawableCache.traverse(new DrawableClean());
            mDefaultDrawable.setCallback(null);
            mCacheBackup = new SoftReference<>(mDrawableCache);
            mDrawableCache = null;
            mWaiterMap.clear();
        }
    }

    /**
     * While stopped, the key is still removed from the softly held cache, but the result is false.
     */
    public boolean remove(T info) {
        boolean res = false;
        String s = mWorker.asKey(info);
        if (s != null) {
            if (mDrawableCache == null) {
                if (mCacheBackup != null) {
                    LRUCache<String, Drawable> cache = mCacheBackup.get();
                    if (cache != null) cache.remove(s);
                }
            } else if (mDrawableCache.remove(s) != null) {
                res = true;
            }
        }
        return res;
    }

    public void removeAll() {
        if (mDrawableCache != null) {
            mDrawableCache.clear();
        } else if (mCacheBackup != null) {
            LRUCache<String, Drawable> cache = mCacheBackup.get();
            if (cache != null) cache.clear();
        }
    }

    /**
     * Reuses the cache kept by quit unless it was collected, then starts a fresh worker thread for
     * AsyncHandler; getDrawable loads nothing before this.
     */
    public void start() {
        if (mCacheBackup != null) mDrawableCache = mCacheBackup.get();
        if (mDrawableCache == null) {
            mDrawableCache = new LRUCache<>(MAX_CACHE_COUNT);
            mDrawableCache.setComputer(new AlbumComputer());
        }
        mAsyncWorker = new AsyncWorker("DrawableProvider");
        mAsyncHandler = new AsyncHandler(mAsyncWorker.getLooper());
        mEnabled = true;
    }

    /**
     * ignoreCount is true only for the shared default drawable, so the cache can tell placeholders
     * apart.
     */
    public class AlbumComputer implements LRUCache.ValueComputer<Drawable> {

        @Override
        public boolean ignoreCount(Drawable value) {
            return isDefaultDrawable(value);
        }

    }

    public class DrawableClean implements LRUCache.EntryVisitor<String, Drawable> {

        @Override
        public void visit(String key, Drawable value) {
            if (value != null) value.setCallback(null);
        }

    }

    public interface DrawableWorker<W> {

        String asKey(W info);

        Drawable getDrawable(W info, boolean find);

        boolean needFindFromDB(W info);

        boolean needFindFromFile(W info);

    }

    private class RequestHolder {

        public final String mKey;

        public final T mInfo;

        public final ImageView mImageView;

        public RequestHolder(String s, T info, ImageView imageView) {
            mKey = s;
            mInfo = info;
            mImageView = imageView;
        }

    }

    private class ResponseHolder {

        public final Drawable mDrawable;

        public final String mKey;

        public ResponseHolder(String s, Drawable drawable) {
            mDrawable = drawable;
            mKey = s;
        }

    }

    private class AsyncHandler extends Handler {

        public AsyncHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GET_DRAWABLE_REQUEST) {
                RequestHolder holder = (RequestHolder) msg.obj;
                T info = holder.mInfo;
                String key = holder.mKey;
                Log.d("DrawableProvider","---------key is----:"+key);
                Drawable drawable = null;
                // The database lookup (find false) comes first when allowed, and the file lookup
                // (find true) runs only if that gave nothing; a null result posts no response.
                if (mWorker.needFindFromDB(info)) drawable = mWorker.getDrawable(info, false);
                Log.d("TAG","----drawable == null----:"+(drawable == null));
                if (mWorker.needFindFromFile(info) && drawable == null) {
                    drawable = mWorker.getDrawable(info, true);
                }
                if (drawable != null) {
                    Message msg2 = mHandler.obtainMessage(MSG_GET_DRAWABLE_RESPONSE);
                    msg2.obj = new ResponseHolder(key, drawable);
                    mHandler.sendMessage(msg2);
                }
            }
        }

    }

}
