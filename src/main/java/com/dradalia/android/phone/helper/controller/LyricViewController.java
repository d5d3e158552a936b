/*
 * Drives the lyric panel of the playback screen: it parses lyric text into a Lyric object, hands
 * its sentence list to a LyricView and keeps the view's highlighted line in step with the playback
 * service position. As a MediaPlaybackController it reacts to update(): doUpdate takes the current
 * album bitmap from the AlbumViewController and, when it changes while the panel is active, fades
 * the front view out, swaps the dimmed background in changeLyric and fades it back in. The shared
 * AnimationStatus is marked playing for that fade-out/fade-in pair and cleared by
 * FadeInAnimationListener. refreshLyric only acts after setLrc has supplied non-blank text.
 */
package com.dradalia.android.phone.helper.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.MusicMetaManager;
import com.dradalia.android.phone.lyric.Lyric;
import com.dradalia.android.phone.lyric.LyricView;
import com.dradalia.android.phone.lyric.PlayListItem;
import com.dradalia.android.phone.ui.PreferencesActivity;

public class LyricViewController extends MediaPlaybackController {
	private final Activity mActivity;
	private final AlbumViewController mAlbumController;
	private final View.OnClickListener mClickListener;
	private final MediaPlaybackController.AnimationStatus mAnimationStatus;
	/**
	 * Raw lyric text from the last setLrc call; refreshLyric returns early while it is null or
	 * blank.
	 */
	public String lyricContent = "";

	/**
	 * The parent view grouping together all the elements relating to lyric
	 */
	private final View mLyricViewWrap;
	private final View mTimeIndicatorView;

	/**
	 * Front lyric view
	 */
	private final View mLyricViewFront;

	/**
	 * Lyric view
	 */
	private LyricView mLyricView;

	/**
	 * Album art drawn behind the lyrics; changeLyric sets it and doUpdate clears it while the
	 * activity is paused.
	 */
	private final ImageView mLyricBackground;

	/**
	 * Last bitmap taken from the album controller; doUpdate compares it by reference, so a
	 * different Bitmap object counts as a new album even with identical pixels.
	 */
	private Bitmap mCurrentAlbum;

	private int mLastLyricStatus = -1;

	public interface SeekCallback {
		void onSeek(long progress);
	}

	private SeekCallback mLyricSeekCB = new SeekCallback() {
		@Override
		public void onSeek(long progress) {
			if (MusicUtils.sService != null) {
			}
		}
	};
	PlayListItem pli;
	public Lyric mLyric;

	/**
	 * All views are looked up here, so the activity's layout must already be set or the
	 * findViewById results are null and the casts and calls below throw.
	 */
	public LyricViewController(Activity activity,
			MediaPlaybackController.AnimationStatus animationStatus,
			AlbumViewController albumController,
			View.OnClickListener clickListener) {
		mActivity = activity;
		mAlbumController = albumController;
		mClickListener = clickListener;
		mAnimationStatus = animationStatus;

		mLyricViewWrap = mActivity.findViewById(R.id.lyric_wrap);
		mTimeIndicatorView = mActivity.findViewById(R.id.time_indicator);

		mLyricViewFront = mLyricViewWrap.findViewById(R.id.lyric_front);
		mLyricBackground = (ImageView) mLyricViewFront
				.findViewById(R.id.lyric_bg);
		// ImageView.setAlpha takes 0 to 255, so 40 draws the album art at about 16% opacity.
		mLyricBackground.setAlpha(40);
		mLyricBackground.setDrawingCacheEnabled(true);

		// The lyric view is searched from the activity, not from mLyricViewWrap like its siblings.
		mLyricView = (LyricView) activity.findViewById(R.id.lyric);

		mLyricView.setOnClickListener(clickListener);
		// Starts with a Lyric built from empty text so the view has a sentence list before any
		// setLrc call.
		pli = new PlayListItem("", "", 0, true);
		mLyric = new Lyric(lyricContent, pli);
		mLyricView.setmLyric(mLyric);
		mLyricView.setSentencelist(mLyric.list);
		// Other lines are drawn dark grey, the current line dark red.
		mLyricView.setNotCurrentPaintColor(Color.parseColor("#323232"));
		mLyricView.setCurrentPaintColor(Color.parseColor("#822222"));
		mLyricView.setTexttypeface(Typeface.SERIF);
		mLyricView.setBrackgroundcolor(0);
		mLyricView.setLongClickable(true);
	}

	/**
	 * attach current album bitmap to current lyric view, then check if need
	 * change this lyric view
	 */
	private boolean changeLyric() {
		// The background is set before the null check, so a new album shows even before touch()
		// has supplied track info.
		mLyricBackground.setImageBitmap(mCurrentAlbum);
		// Before the first touch there is no track to check the lyric of.
		if (mControllerInfo == null) {
			return true;
		}

		switch (mControllerInfo.mLyricStatus) {
		case -1:
			if (mLyric == null
					&& PreferencesActivity.getPrefAsBoolean(mActivity,
							"display_lyric")) {
			}
			break;
		case 1:
			if (mLyric == null
					&& PreferencesActivity.getPrefAsBoolean(mActivity,
							"display_lyric")) {
			}
			break;
		default:
			break;
		}
		// Always true, so update() clears the dirty flag after doUpdate returns this directly.
		return true;
	}

	/**
	 * Re-parses lyrics for the current track. The service duration is copied into pli first so the
	 * Lyric is built with the track length; if the remote call fails the previous duration stays.
	 * An existing Lyric is refilled through setLyric rather than replaced, and the view then gets
	 * its sentence list.
	 */
	public void setLrc(String lrc) {

		this.lyricContent = lrc;
		if (MusicUtils.sService != null) {
			try {
				pli.setDuration(MusicUtils.sService.duration());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (this.mLyric == null) {
			this.mLyric = new Lyric(lyricContent, pli);
		} else {
			
			this.mLyric.setLyric(lyricContent, pli);
		}

		mLyricView.setSentencelist(mLyric.list);

	}

	/**
	 * True only when the view holds more than one sentence; a single sentence counts as no lyrics.
	 */
	public boolean hasLrc() {
		if (this.mLyricView != null
				&& mLyricView.getSentencelist().size() > 1) {
			return true;
		}
		return false;
	}

	private boolean updateLyric() {
		return false;
	}

	/**
	 * Called when various things has changed.
	 */
	@Override
	public boolean dirty(int flag) {
		return true;
	}

	/**
	 * Returns true when the work is done and false while the activity is paused, which keeps the
	 * controller dirty so the next update() retries. Example: active, album changed, info not
	 * forced: the fade-out starts and true returns at once, with the background swap following in
	 * LyricChangedAnimationListener; inactive or forced with a new album: changeLyric runs
	 * immediately.
	 */
	@Override
	public boolean doUpdate() {
		if (!mAnimationStatus.isActivityPaused()) {
			Bitmap lastAlbum = mCurrentAlbum;
			mCurrentAlbum = mAlbumController.getCurrentAlbum();
			final boolean newAlbum = lastAlbum != mCurrentAlbum;
			final boolean newLyric = updateLyric();

			// check if need update background
			if (newAlbum || newLyric) {
				// Fade out the cover lyric view, then update the bitmap in the
				// AnimationListener
				if (isActive()
						&& (mControllerInfo == null || !mControllerInfo
								.isForced()) && newAlbum) {
					// FadeInAnimationListener sets this back to false after the fade-in ends.
					mAnimationStatus.setAnimationPlaying(true);
					Animation fadeOut = AnimationUtils.loadAnimation(
							mActivity, R.anim.fade_out);
					// use animation listener to fade in lyric view
					fadeOut.setAnimationListener(new LyricChangedAnimationListener());
					mLyricViewFront.startAnimation(fadeOut);
					return true;
				} else {
					return changeLyric();
				}
			} else {
				return true;
			}
		} else {
			// Dropping the reference while paused makes the first update after resuming treat the
			// album as new.
			mCurrentAlbum = null;
			mLyricBackground.setImageBitmap(null);
		}

		return false;
	}

	public void resetLyricHeaderOffset() {
	}

	/**
	 * The time indicator is shown and hidden together with the lyric panel; GONE also removes both
	 * from layout.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			mTimeIndicatorView.setVisibility(View.VISIBLE);
			mLyricViewWrap.setVisibility(View.VISIBLE);
		} else {
			mTimeIndicatorView.setVisibility(View.GONE);
			mLyricViewWrap.setVisibility(View.GONE);
		}
	}

	public void setLyricMode(int lyricMode) {

	}

	// check if exist a lyric file for current track
	public boolean existLyric() {
		// No track info has arrived through touch() yet.
		if (mControllerInfo == null) {
			return false;
		}

		String artistName = mControllerInfo.mArtistName;
		String trackName = mControllerInfo.mTrackName;
		String path = mControllerInfo.mTrackPath;
		// Gives up only when both names are empty; with one present the lookup still runs.
		if (TextUtils.isEmpty(artistName) && TextUtils.isEmpty(trackName)) {
			return false;
		}

		if (MusicMetaManager.getLyricFile(trackName, artistName, path) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Moves the highlight to the position reported by MusicUtils.sService.position() and only
	 * calls invalidate() when the view is not moving. Does nothing while lyricContent is blank or
	 * MusicUtils.sService is null.
	 */
	public void refreshLyric(long pos) {
		if (lyricContent == null || lyricContent.trim().equals("") || MusicUtils.sService == null) {
			return;
		} else {
			try {
				mLyricView.updateIndex(MusicUtils.sService.position());
				if (!mLyricView.isMoving()) {
					mLyricView.invalidate();
				}// End if
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}// End if

	}

	public void saveLyric() {

	}

	/**
	 * changeLyric runs first so the new background is in place before the front view fades in.
	 */
	@Override
	public void startEnterAnimation(Animation.AnimationListener listener) {
		changeLyric();
		Animation fadeIn = AnimationUtils.loadAnimation(mActivity,
				R.anim.fade_in);
		fadeIn.setAnimationListener(listener);
		mLyricViewFront.startAnimation(fadeIn);
	}

	/**
	 * No leave animation: onAnimationEnd is called at once with null, so listeners passed here
	 * must accept a null Animation.
	 */
	@Override
	public void startLeaveAnimation(Animation.AnimationListener listener) {
		listener.onAnimationEnd(null);
	}

	@Override
	public void setDrawingCacheEnabled(boolean enabled) {
		mLyricViewWrap.setDrawingCacheEnabled(enabled);
	}

	/**
	 * Second half of the album change started in doUpdate: once the fade-out ends it swaps the
	 * background and chains the fade-in.
	 */
	private class LyricChangedAnimationListener implements
			Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Animation fadeIn = AnimationUtils.loadAnimation(mActivity,
					R.anim.fade_in);

			changeLyric();
			fadeIn.setAnimationListener(new FadeInAnimationListener());
			mLyricViewFront.startAnimation(fadeIn);
		}
	}

	/**
	 * Ends the animation pair by clearing the playing flag that doUpdate set.
	 */
	private class FadeInAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mAnimationStatus != null) {
				mAnimationStatus.setAnimationPlaying(false);
			}
		}
	}
}
