/*
 * Shows the current track's album art in the player screen, together with a flipped, partly
 * transparent reflection strip and a spectrum visualizer. doUpdate picks a bitmap from the system
 * artwork, the shared artwork store or, for online tracks, a remote image URL. It then either
 * applies the bitmap at once or runs a fade-out, swaps the bitmap and fades back in. mCurrentAlbum
 * holds the last square-cropped bitmap and decides which enter and leave animations run. A
 * broadcast receiver, added in register and removed in unregister, re-runs the local download
 * check when a download completes or a file is deleted.
 */
package com.dradalia.android.phone.helper.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.api.AlbumImage;
import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.android.phone.common.musicsearch.MusicInfoSongList;
import com.dradalia.android.phone.helper.AlbumManager;
import com.dradalia.android.phone.helper.Global;
import com.dradalia.android.phone.helper.MusicMetaManager;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.ui.PreferencesActivity;
import com.dradalia.android.phone.ui.view.RemoteImageView;
import com.dradalia.android.phone.ui.view.SpectrumVisualizer;

import java.io.File;

public class AlbumViewController extends MediaPlaybackController {

    /**
     * Allowed gap between a bitmap's width/height ratio and mDefaultAspectRatio before it is
     * cropped; 105x100 gives 1.05, inside the 0.1 band, so it is kept as is.
     */
    private static final float ASPECT_RADIO_THRESHOLD = 0.1f;
    private static final int DOWNLOAD_NONE = 0;
    private static final int DOWNLOAD_PROCESSING = 1;
    private static final int DOWNLOAD_DONE = 2;

    private final Activity mActivity;
    private final View.OnClickListener mClickListener;
    private final MediaPlaybackController.AnimationStatus mAnimationStatus;
    private final View mAlbumFrame;
    private final RemoteImageView mAlbumImage;
    private final ImageView mAlbumProjectImage;
    private final View mAlbumMaskView;
    private final SpectrumVisualizer mSpectrumVisualizer;
    /**
     * Scale (1, -1) flips rows vertically, so the strip cut from the bottom of the album reads as
     * a mirror image below it.
     */
    private final Matrix mRotateMatrix;
    /**
     * Maximum number of bitmap rows, read from a dimension resource, used to build the reflection.
     */
    private final int mProjectHeight;

    private Bitmap mCurrentAlbum;
    /**
     * A ratio of 1.0 means album art is always cropped to a square.
     */
    private final float mDefaultAspectRatio = 1.0f;

    private final BroadcastReceiver mDownloadCompleteListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumViewController.this.downloadRefresh();
        }
    };

    /**
     * Runs when the fade-out of the old album ends: it sets the new bitmap, then fades the frame
     * back in and clears the animation-playing flag only after that second animation ends.
     */
    private class AlbumChangedAnimationListener implements Animation.AnimationListener {
        private final Bitmap mNewBitmap;

        public AlbumChangedAnimationListener(Bitmap newBitmap) {
            mNewBitmap = newBitmap;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d("TAG", "----------onAnimationEnd----------");
            setImageBitmap(mNewBitmap);
            downloadRefresh();
            Animation newAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
            newAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mAnimationStatus != null) {
                        mAnimationStatus.setAnimationPlaying(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            mAlbumFrame.startAnimation(newAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    private class OnDownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MusicInfoSongList.SongItem info = new MusicInfoSongList.SongItem();
            if (MusicUtils.sService != null) {
                try {
                    info.Id = MusicUtils.sService.getOnlineId();
                    info.Artist = MusicUtils.sService.getArtistName();
                    info.Name = MusicUtils.sService.getTrackName();
                    info.Album = MusicUtils.sService.getAlbumName();
                    if (!TextUtils.isEmpty(info.Id)) {
                        TextUtils.isEmpty(info.Name);
                    }
                } catch (RemoteException e) {
                }
            }
        }
    };

    /**
     * Views are looked up under R.id.album_wrap, so the activity's layout must already be set
     * before this controller is built.
     */
    public AlbumViewController(Activity activity, MediaPlaybackController.AnimationStatus animationStatus,
                               View.OnClickListener clickListener) {
        mActivity = activity;
        mClickListener = clickListener;
        mAnimationStatus = animationStatus;

        mAlbumFrame = activity.findViewById(R.id.album_wrap);
        mAlbumImage = (RemoteImageView) mAlbumFrame.findViewById(R.id.playing_album);
        mAlbumProjectImage = (ImageView) mAlbumFrame.findViewById(R.id.playing_album_project);
        mAlbumMaskView = mAlbumFrame.findViewById(R.id.album_mask);
        mSpectrumVisualizer = (SpectrumVisualizer) mAlbumFrame.findViewById(R.id.spectrum_visualizer);

        mRotateMatrix = new Matrix();
        mRotateMatrix.postScale(1.0f, -1.0f);
        Resources r = activity.getResources();
        mProjectHeight = (int) r.getDimension(R.dimen.album_project_height);

        mAlbumFrame.setOnClickListener(mClickListener);
    }

    /**
     * Crops from the top-left corner to a square and recycles the input when a new bitmap is made,
     * so callers must use only the returned bitmap. Example: 400x300 has ratio 1.33, which is
     * above 1, so the result is 300x300 taken from x 0..299; 300x400 gives 300x300 taken from y
     * 0..299.
     */
    private Bitmap cutToDefaultAspectRatio(Bitmap bitmap) {
        final float aspectRatio = getAspectRadio(bitmap);
        if (Math.abs(aspectRatio - mDefaultAspectRatio) < ASPECT_RADIO_THRESHOLD)
            return bitmap;

        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();

        int tempHeight;
        int tempWidth;
        if (aspectRatio > mDefaultAspectRatio) {
            tempHeight = height;
            tempWidth = (int) (tempHeight * mDefaultAspectRatio);
        } else {
            tempWidth = width;
            tempHeight = (int) (tempWidth / mDefaultAspectRatio);
        }

        Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, 0, tempWidth, tempHeight, null, true);
        if (cutBitmap != bitmap) {
            bitmap.recycle();
        }

        return cutBitmap;
    }

    private float getAspectRadio(Bitmap bitmap) {
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }

    /**
     * Takes the bottom mProjectHeight rows, or the whole bitmap if it is shorter, flips them and
     * passes them through Global.getBitmapBottomAlpha. Example: 300 rows with a 60-row strip
     * starts at row 240. The flipped copy is recycled only when a different bitmap comes back.
     */
    private Bitmap getProject(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        Bitmap projectBitmap = null;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        if (height <= 0 || width <= 0)
            return null;

        int cutHeight;
        int startHeight;
        if (height - mProjectHeight > 0) {
            startHeight = height - mProjectHeight;
            cutHeight = mProjectHeight;
        } else {
            startHeight = 0;
            cutHeight = height;
        }

        projectBitmap = Bitmap.createBitmap(bitmap, 0, startHeight, width, cutHeight, mRotateMatrix, true);
        Bitmap projectAlphaBitmap = Global.getBitmapBottomAlpha(projectBitmap, 1.0f);
        if (projectAlphaBitmap != projectBitmap)
            projectBitmap.recycle();

        return projectAlphaBitmap;
    }

    /**
     * With a bitmap, sets the cropped image, its reflection at alpha 120 and the mask. With null,
     * clears the reflection and the mask, and shows the default art only for local tracks, so an
     * online track keeps whatever the remote image view is loading.
     */
    private void setImageBitmap(Bitmap originBitmap) {
        Log.d("AlbumViewcontroller", "-----setImageBitmap-----------***************************************************==========================:" + (originBitmap == null));
        if (originBitmap != null) {
            Bitmap realBitmap = cutToDefaultAspectRatio(originBitmap);
            BitmapDrawable drawable = new BitmapDrawable(realBitmap);
            drawable.setAntiAlias(true);
            mAlbumImage.setImageDrawable(drawable);
            mAlbumProjectImage.setAlpha(120);
            mAlbumProjectImage.setImageBitmap(getProject(realBitmap));
            mCurrentAlbum = realBitmap;
            mAlbumMaskView.setVisibility(View.VISIBLE);
        } else {
            mAlbumProjectImage.setImageBitmap(null);
            mCurrentAlbum = null;
            if (!PlayerProvider.isOnlineAudio(MusicUtils.getCurrentAudioId())) {
                mAlbumImage.setImageResource(R.drawable.album_default);
            }
            mAlbumMaskView.setVisibility(View.GONE);
        }
    }

    /**
     * Result codes 3 and 4 also drop the cached album so getCurrentAlbum sees null; codes 3, 4 and
     * 2 force a redraw, and any other code defers to isDirty().
     */
    @Override
    protected boolean dirty(int result) {
        boolean dirty = false;
        if (result == 3 || result == 4) {
            mCurrentAlbum = null;
            dirty = true;
        } else if (result == 2) {
            dirty = true;
        }
        return dirty || isDirty();
    }

    /**
     * Returns true only when the new album is applied at once; it returns false when nothing is
     * applied, when the activity is paused (the art is cleared), or when the swap is left to the
     * fade animation.
     */
    @Override
    protected boolean doUpdate() {
        if (mControllerInfo == null)
            return false;

        if (mAnimationStatus.isActivityPaused()) {
            setImageBitmap(null);
            return false;
        }

        // The track info is stored as the image view's tag before any remote URL is set.
        mAlbumImage.setTag(mControllerInfo);
        Bitmap currentAlbum = null;
        if (PreferencesActivity.getPrefAsBoolean(mActivity, "display_album")) {
            // System artwork is tried only when that preference is on; the shared artwork store is
            // the fallback for both cases.
            if (PreferencesActivity.getPrefAsBoolean(mActivity, "android_album")) {
                currentAlbum = MusicUtils.getArtwork(mActivity, mControllerInfo.mTrackId, mControllerInfo.mAlbumId);
            }
            if (currentAlbum == null) {
                currentAlbum = AlbumManager.getXShareArtwork(mControllerInfo.mAlbumName, mControllerInfo.mArtistName);
            }
            // For online tracks the remote image view gets a default drawable and, when an album
            // image id with an hdpi URL exists, loads that URL.
            if (PlayerProvider.isOnlineAudio(MusicUtils.getCurrentAudioId())) {
                mAlbumImage.setDefaultImage(R.drawable.album_default);
                if (!TextUtils.isEmpty(MediaPlaybackService.getAlbumImgId())) {
                    AlbumImage mImage = MusicGet2API.getAlbumImageById(MediaPlaybackService.getAlbumImgId());
                    if (mImage != null && !TextUtils.isEmpty(mImage.hdpiUrl)) {
                        mAlbumImage.setImageUrl(mImage.hdpiUrl);
                    }
                }
            }
        }
        // While the controller is inactive, or when the update is forced, the bitmap is set with
        // no animation.
        if (!isActive() || (mControllerInfo != null && mControllerInfo.isForced())) {
            setImageBitmap(currentAlbum);
            downloadRefresh();
            return true;
        } else {
            final Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
            AlbumChangedAnimationListener animListener = new AlbumChangedAnimationListener(currentAlbum);
            animation.setAnimationListener(animListener);
            if (mAnimationStatus != null) {
                mAnimationStatus.setAnimationPlaying(true);
            }
            mAlbumFrame.startAnimation(animation);
            return false;
        }
    }

    /**
     * Marks the track as downloaded when MusicMetaManager finds a local mp3 for the current track
     * name and artist. If the service is absent or the remote call fails, the status stays
     * DOWNLOAD_NONE.
     */
    public void downloadRefresh() {
        int downStatus = DOWNLOAD_NONE;
        if (MusicUtils.sService != null) {
            try {
                String name = MusicUtils.sService.getTrackName();
                String artist = MusicUtils.sService.getArtistName();
                File mp3 = MusicMetaManager.getFile(MusicMetaManager.getMP3AppointName(name, artist), "mp3");
                if (mp3 == null) {
                    downStatus = DOWNLOAD_NONE;
                } else {
                    downStatus = DOWNLOAD_DONE;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        downloadRefresh(downStatus);
    }

    private void downloadRefresh(int status) {
    }

    /**
     * The visualizer redraws only when updates are requested and this controller is active;
     * otherwise it is switched off.
     */
    public void enableUpdate(boolean update) {
        if (update && isActive()) {
            mSpectrumVisualizer.enableUpdate(true);
        } else {
            mSpectrumVisualizer.enableUpdate(false);
        }
    }

    /**
     * Lazily runs update() when no album is cached and the controller is marked dirty; the result
     * can still be null.
     */
    public Bitmap getCurrentAlbum() {
        if (mCurrentAlbum == null && isDirty()) {
            update();
        }

        return mCurrentAlbum;
    }

    /**
     * Each call registers the receiver once more and checks the download state at once; pair each
     * call with unregister.
     */
    public void register() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.dradalia.android.phone.DOWNLOAD_COMPLETE");
        f.addAction("com.dradalia.android.phone.delete");
        mActivity.registerReceiver(mDownloadCompleteListener, f);
        downloadRefresh();
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        mAlbumFrame.setDrawingCacheEnabled(enabled);
    }

    @Override
    protected void setVisible(boolean visible) {
        if (mAlbumFrame != null) {
            mAlbumFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void startEnterAnimation(Animation.AnimationListener listener) {
        Animation animation = null;
        if (mCurrentAlbum != null) {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.zoom_out);
        } else {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
        }
        animation.setAnimationListener(listener);
        mAlbumFrame.startAnimation(animation);
        mSpectrumVisualizer.setVisibility(View.VISIBLE);
        downloadRefresh();
    }

    @Override
    public void startLeaveAnimation(Animation.AnimationListener listener) {
        Animation animation;
        if (mCurrentAlbum != null) {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.zoom_in);
        } else {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
        }
        animation.setAnimationListener(listener);
        mAlbumFrame.startAnimation(animation);
        mSpectrumVisualizer.setVisibility(View.VISIBLE);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * the exception is swallowed to make repeated calls harmless.
     */
    public void unregister() {
        try {
            mActivity.unregisterReceiver(mDownloadCompleteListener);
        } catch (Exception e) {
        }
    }
}
