/*
 * Shows a bitmap downloaded from a url on a background task, checking the application's ImageCache
 * first and storing each downloaded bitmap there. mUrl keeps the latest requested url, so a slow
 * download for an earlier url only fills the cache and does not replace the current image.
 */
package com.dradalia.android.phone.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.api.util.ImageCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An image loaded from a url off the main thread, through the application's image cache; the
 * default image shows until it arrives or when it cannot be had.
 */
public class RemoteImageView extends ImageView {
    /**
     * 0 means no default; then the previous image stays until the new one arrives.
     */
    private int mDefaultImage;
    private String mUrl;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImage(int resId) {
        mDefaultImage = resId;
    }

    public void setImageUrl(final String url) {
        mUrl = url;
        final ImageCache cache = MusicApp.getApplication().getImageCache();
        Bitmap cached = cache.get(url);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        if (mDefaultImage != 0) {
            setImageResource(mDefaultImage);
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // A non-200 reply or any exception yields null, and the default image
                        // stays.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                        InputStream in = conn.getInputStream();
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        // The connection is closed in finally, after decoding has read the stream.
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) return;
                cache.put(url, bitmap);
                // E.g. setImageUrl(a) then setImageUrl(b): when a finishes it is cached, but mUrl
                // is b, so it is not shown.
                if (url.equals(mUrl)) setImageBitmap(bitmap);
            }
        }.execute();
    }
}
