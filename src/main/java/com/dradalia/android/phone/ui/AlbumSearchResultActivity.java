/*
 * Shows album-art candidates, given as image URLs in the starting intent, in a grid and saves the
 * one the user taps as a JPEG at a path the intent supplies. Each grid cell starts a download that
 * pairs GetBitmapRunnable, which decodes the HTTP stream into a Bitmap, with ShowBitmapRunnable,
 * which fills the cell and stores the image in a URL-keyed cache of soft references. A tap saves a
 * cached image at once; otherwise it opens a cancelable progress dialog and downloads again with
 * SaveBitmapRunnable. After a save, the caller gets RESULT_OK with the album and artist extras
 * copied from its own intent.
 */
package com.dradalia.android.phone.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.NetworkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumSearchResultActivity extends Activity {
    /**
     * Intent extra keys: SAVE_PATH and SEARCH_RESULT are read in onCreate, and notifyDownload
     * copies back the other four, using the same string values as literals.
     */
    public static final String SAVE_PATH = "save_path";
    public static final String SEARCH_RESULT = "search_result";
    public static final String ALBUM_NAME = "album";
    public static final String ARTIST_NAME = "artist";
    public static final String RAW_ALBUM_NAME = "raw_album";
    public static final String RAW_ARTIST_NAME = "raw_artist";

    /**
     * Decodes the HTTP body into a Bitmap; the result stays null if nothing could be decoded,
     * which both the show and the save runnables treat as a failed download.
     */
    private class GetBitmapRunnable extends NetworkUtils.HttpGetAsyncRunnable {
        private Bitmap mBitmap = null;

        @Override
        public Object getResult() {
            return mBitmap;
        }

        @Override
        public void run() {
            mBitmap = BitmapFactory.decodeStream(inputStream);

            try {
                // The stream is closed whether or not decoding produced a bitmap; a close error is
                // ignored because decoding has already finished.
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Handles a download started from a tap. mProgressDialog doubles as a liveness flag:
     * cancelling the dialog or destroying the activity sets it to null, and the result is then
     * dropped.
     */
    private class SaveBitmapRunnable extends NetworkUtils.HttpGetSyncRunnable {
        @Override
        public void run() {

            if (mProgressDialog == null)
                return;

            // The dialog is dismissed before the result is checked, so a failed download just
            // closes it and leaves the user on the grid to try again.
            mProgressDialog.dismiss();

            Object result = getResult();

            if (result == null || !(result instanceof Bitmap))
                return;

            Bitmap bmp = (Bitmap) result;

            try {
                FileOutputStream out = new FileOutputStream(mSavePath);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                if (out != null) {
                    out.close();
                }

                notifyDownload();

                // The activity finishes only when the write succeeded; on an error the stack trace
                // is printed and the grid stays open.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills one grid cell once its download completes. The image view's tag holds the URL the cell
     * currently wants; a recycled cell showing URL A may be reused for URL B before A arrives, and
     * then A's bitmap is cached but the B cell's progress bar and image are left alone.
     */
    private class ShowBitmapRunnable extends NetworkUtils.HttpGetSyncRunnable {
        private final ImageView mView;

        private final View mLoadingView;

        private final String mUrl;

        public ShowBitmapRunnable(ImageView view, View loadingView, String url) {
            super();
            mView = view;
            mLoadingView = loadingView;
            mUrl = url;

        }

        @Override
        public void run() {
            // Results arriving after finish() are dropped so no views of a closing activity are
            // updated.
            if (isFinishing())
                return;

            // Stop displaying progress bar, unless the cell now waits for another URL
            if (mUrl.equals(mView.getTag()))
                mLoadingView.setVisibility(View.GONE);

            Object result = getResult();

            // A failed download or undecodable data gives a null result. The progress bar is
            // hidden above, so the cell stays empty.
            if (result == null || !(result instanceof Bitmap))
                return;

            Bitmap bmp = (Bitmap) result;

            // Cached even when the cell has moved on, so scrolling back to this URL or tapping it
            // needs no new download.
            mBitmapCache.put(mUrl, new SoftReference<Bitmap>(bmp));

            if (mUrl.equals(mView.getTag())) {
                mView.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Binds each URL in mSearchResult to a grid cell; the item id is simply the position.
     */
    private class AlbumArrayAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public AlbumArrayAdapter() {
            mInflater = LayoutInflater.from(AlbumSearchResultActivity.this);
        }

        public int getCount() {
            return mSearchResult.size();
        }

        public Object getItem(int position) {
            return mSearchResult.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            if (null == ret) {
                ret = mInflater.inflate(R.layout.media_player_online_album_grid_item, parent, false);
            }

            String url = mSearchResult.get(position);
            ImageView progressImage = (ImageView) ret.findViewById(R.id.album_image);
            boolean useCache = false;
            // The garbage collector may have cleared a soft reference; such an entry is removed
            // and the image is downloaded again.
            SoftReference<Bitmap> ref = mBitmapCache.get(url);
            if (ref != null) {
                Bitmap bitmap = ref.get();
                if (bitmap != null) {
                    progressImage.setImageBitmap(bitmap);
                    useCache = true;
                } else {
                    mBitmapCache.remove(url);
                }
            }
            final ProgressBar progressBar = (ProgressBar) ret.findViewById(R.id.loading_in_progres_bar);
            if (!useCache) {
                progressBar.setVisibility(View.VISIBLE);
                // The tag is set before the download starts so ShowBitmapRunnable can tell whether
                // this cell still wants this URL.
                progressImage.setTag(url);

                ShowBitmapRunnable showBitmapRunnable = new ShowBitmapRunnable(progressImage, progressBar, url);
                NetworkUtils.doHttpGetAsync(url, new GetBitmapRunnable(), mHandler, showBitmapRunnable);
            } else {
                // Setting the tag here too replaces any older URL, so a pending download for a
                // recycled cell no longer touches it.
                progressImage.setTag(url);
                progressBar.setVisibility(View.GONE);
            }
            return ret;
        }
    }

    /**
     * Saves the tapped image: a live cached bitmap is written straight away, otherwise the image
     * is fetched again behind a progress dialog.
     */
    private class OnBitmapSelectListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String url = mSearchResult.get(position);
            Bitmap bitmap = null;
            SoftReference<Bitmap> ref = mBitmapCache.get(url);
            if (ref != null) {
                bitmap = ref.get();
            }

            if (bitmap != null) {
                try {
                    FileOutputStream out = new FileOutputStream(mSavePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    notifyDownload();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // finish() runs even when the write fails, but RESULT_OK is set only after the
                // file was written and closed.
                finish();

            } else {
                mProgressDialog = ProgressDialog.show(AlbumSearchResultActivity.this, "",
                        getString(R.string.album_downloading));
                mProgressDialog.setCancelable(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing the field is how SaveBitmapRunnable learns of the cancel; the
                        // download is not stopped here, its result is just ignored.
                        mProgressDialog = null;
                    }
                };
                mProgressDialog.setOnCancelListener(cancelListener);

                NetworkUtils.doHttpGetAsync(url, new GetBitmapRunnable(), mHandler, new SaveBitmapRunnable());
            }
        }
    }

    private ArrayList<String> mSearchResult;

    /**
     * Maps URL to a soft-referenced Bitmap so cached images can be reclaimed under memory
     * pressure; only ShowBitmapRunnable adds entries.
     */
    private HashMap<String, SoftReference<Bitmap>> mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();

    private GridView mAlbumGridView;

    private String mSavePath;

    private ProgressDialog mProgressDialog;

    private Handler mHandler = new Handler();

    /**
     * Echoes the album, artist, raw album and raw artist extras from the starting intent back to
     * the caller; a missing extra is copied as null.
     */
    private void notifyDownload() {
        Intent intent = getIntent();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("album", intent.getStringExtra("album"));
        resultIntent.putExtra("artist", intent.getStringExtra("artist"));

        resultIntent.putExtra("raw_album", intent.getStringExtra("raw_album"));
        resultIntent.putExtra("raw_artist", intent.getStringExtra("raw_artist"));
        setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.album_search_grid);

        Intent intent = getIntent();
        mSearchResult = intent.getStringArrayListExtra(SEARCH_RESULT);
        mSavePath = intent.getStringExtra(SAVE_PATH);

        // Without at least one URL and a non-empty save path there is nothing to show or write, so
        // the activity closes before any view is bound.
        if (mSearchResult == null || mSearchResult.size() < 1 || TextUtils.isEmpty(mSavePath)) {
            finish();
            return;
        }

        mAlbumGridView = (GridView) this.findViewById(R.id.album_grid);

        mAlbumGridView.setAdapter(new AlbumArrayAdapter());
        mAlbumGridView.setOnItemClickListener(new OnBitmapSelectListener());
    }

    @Override
    public void onDestroy() {
        // A showing dialog is dismissed and its field nulled, which also makes any late
        // SaveBitmapRunnable return early.
        mBitmapCache.clear();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }
}
