/*
 * Wires the common playback bar to the playback service reached through MusicUtils.sService. Prev,
 * next and play/pause clicks call the service and then refresh(), which redraws the play/pause
 * image, hides the play-mode and prev buttons for online audio and updates the favorite button.
 * Holding prev or next scans backward or forward through MusicUtils and hands the resulting
 * ScanInfo to the RepeatClickCallback. The play-mode button cycles repeat and shuffle modes, and
 * the favorite button toggles the current track and broadcasts the new state.
 */
package com.dradalia.android.phone.helper.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.common.Settings;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.model.TrackBrowserHelper;
import com.dradalia.android.phone.provider.PlayerProvider;
import com.dradalia.android.phone.ui.view.RepeatingImageButton;

public class PlayerCommonController {
	/**
	 * Repeat interval given to both RepeatingImageButtons for held presses.
	 */
	private static final int REPEAT_INTEVAL = 260;
	private final Activity mActivity;
	private final View mCommonBar;
	private final RepeatingImageButton mPrevButton;
	private final RepeatingImageButton mNextButton;
	private final ImageView mPauseButton;
	private final ImageView mPlayModeButton;
	private final ImageView mFavoriteImageView;
	private Toast mToast;
	private final RepeatClickCallback mRepeatClickCallback;

	public static interface RepeatClickCallback {
		void update(MusicUtils.ScanInfo scanInfo);
	}

	/**
	 * All views are found under R.id.common_tabs, so the activity's layout must contain it before
	 * construction.
	 */
	public PlayerCommonController(Activity activity,
			RepeatClickCallback repeatClickCallback) {
		mRepeatClickCallback = repeatClickCallback;
		mActivity = activity;
		mCommonBar = mActivity.findViewById(R.id.common_tabs);
		mPrevButton = (RepeatingImageButton) mCommonBar.findViewById(R.id.prev);
		mNextButton = (RepeatingImageButton) mCommonBar.findViewById(R.id.next);
		mPauseButton = (ImageView) mCommonBar.findViewById(R.id.pause);

		mPrevButton.setOnClickListener(new OnPrevClickListener());
		mPrevButton.setRepeatListener(new OnBackwardRepeatingClick(
				mRepeatClickCallback), REPEAT_INTEVAL);
		mNextButton.setOnClickListener(new OnNextClickListener());
		mNextButton.setRepeatListener(new OnForwardRepeatingClick(
				mRepeatClickCallback), REPEAT_INTEVAL);
		mPauseButton.setOnClickListener(new OnPauseResumeClickListener());
		mPlayModeButton = (ImageView) mCommonBar.findViewById(R.id.play_mode);
		mPlayModeButton.setOnClickListener(new OnPlayModeClickListener());
		mFavoriteImageView = (ImageView) mCommonBar
				.findViewById(R.id.add_favorite);
		mFavoriteImageView.setOnClickListener(new OnFavoriteClick());
	}

	public View getView() {
		return mCommonBar;
	}

	public void refresh() {
		// Online tracks get no play-mode or prev control.
		if (PlayerProvider.isOnlineAudio(MusicUtils.getCurrentAudioId())) {
			mPlayModeButton.setVisibility(View.GONE);
			mPrevButton.setVisibility(View.GONE);
		} else {
			mPlayModeButton.setVisibility(View.VISIBLE);
			mPrevButton.setVisibility(View.VISIBLE);
		}

		if (MusicUtils.isPlaying()) {
			mPauseButton
					.setImageResource(R.drawable.media_player_pause_button_selector);
		} else {
			mPauseButton
					.setImageResource(R.drawable.media_player_play_button_selector);
		}
		updateFavoriteHint();
	}

	/**
	 * Chooses the play-mode image from service state; repeat mode 1 is checked first, so
	 * repeat-current wins even when a shuffle mode is also set. If a remote call fails the image
	 * is left unchanged.
	 */
	public void refreshPlayMode() {
		if (MusicUtils.sService != null) {
			try {
				// repeat mode 1: repeat current; shuffle modes 1 and 2: shuffle
				if (MusicUtils.sService.getRepeatMode() == 1) {
					mPlayModeButton
							.setImageResource(R.drawable.repeat_current_selector);
				} else if (MusicUtils.sService.getShuffleMode() == 1
						|| MusicUtils.sService.getShuffleMode() == 2) {
					mPlayModeButton.setImageResource(R.drawable.shuffle_selector);
				} else {
					mPlayModeButton.setImageResource(R.drawable.repeat_none_selector);
				}
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
	}

	private class OnPrevClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (MusicUtils.sService == null)
				return;
			// If prev() throws, the exception is dropped and refresh() is skipped, leaving the bar
			// as it was.
			try {
				MusicUtils.sService.prev();
				refresh();
			} catch (RemoteException ex) {
			}
		}
	}

	/**
	 * Creates one Toast on first use and reuses it, so each message updates that Toast instead of
	 * making another.
	 */
	private void showToast(int resId) {
		if (mToast == null) {
			mToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(resId);
		mToast.show();
	}

	private class OnPlayModeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			IMediaPlaybackService service = MusicUtils.sService;
			try {
				if (service != null) {
					// cycle: repeat current -> shuffle -> repeat none -> repeat current
					if (MusicUtils.sService.getRepeatMode() == 1) {
						// Shuffle is entered together with repeat mode 2, so the next branch
						// recognises it only by that exact pair; repeat 2 with shuffle 0 falls to
						// the last branch.
						MusicUtils.sService
								.setShuffleMode(1);
						MusicUtils.sService
								.setRepeatMode(2);
						showToast(R.string.shuffle);
						mPlayModeButton
								.setImageResource(R.drawable.shuffle_selector);
					} else if (MusicUtils.sService.getRepeatMode() == 2
							&& MusicUtils.sService.getShuffleMode() == 1) {

						MusicUtils.sService
								.setRepeatMode(0);
						MusicUtils.sService
								.setShuffleMode(0);
						showToast(R.string.repeat_none);
						mPlayModeButton
								.setImageResource(R.drawable.repeat_none_selector);
					} else if (MusicUtils.sService.getRepeatMode() == 0
							&& MusicUtils.sService.getShuffleMode() == 0) {

						// Shuffle is already 0 here, so only the repeat mode changes.
						MusicUtils.sService
								.setRepeatMode(1);
						showToast(R.string.repeat_current);
						mPlayModeButton
								.setImageResource(R.drawable.repeat_current_selector);
					} else {
						// any other pairing, such as repeat all set by the repeat button, goes
						// back to repeat none

						MusicUtils.sService
								.setRepeatMode(0);
						MusicUtils.sService
								.setShuffleMode(0);
						showToast(R.string.repeat_none);
						mPlayModeButton
								.setImageResource(R.drawable.repeat_none_selector);
					}
				}
			} catch (RemoteException ex) {
			}
		}
	}

	private class OnNextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (MusicUtils.sService == null)
				return;
			try {
				MusicUtils.sService.next();
				refresh();
			} catch (RemoteException ex) {
			}
		}
	}

	/**
	 * Decides by asking the service whether it is playing rather than reading the button image,
	 * then refresh() redraws the image to match.
	 */
	private class OnPauseResumeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (MusicUtils.sService != null) {
					if (MusicUtils.sService.isPlaying()) {
						MusicUtils.sService.pause();
					} else {
						MusicUtils.sService.play();
					}
					refresh();
				}
			} catch (RemoteException ex) {
			}
		}
	}

	/**
	 * Each instance owns one ScanInfo that MusicUtils.scanBackward fills on every repeat, with the
	 * repeat count and increment passed through; the scan still runs when the callback is null.
	 */
	private class OnBackwardRepeatingClick implements RepeatingImageButton.RepeatListener {
		private MusicUtils.ScanInfo mScanInfo = new MusicUtils.ScanInfo();
		private RepeatClickCallback mCallback;

		public OnBackwardRepeatingClick(RepeatClickCallback cb) {
			mCallback = cb;
		}

		@Override
		public void onRepeat(View view, long increment, int repcnt) {
			MusicUtils.scanBackward(repcnt, increment, mScanInfo);
			if (mCallback != null) {
				mCallback.update(mScanInfo);
			}
		}
	};

	/**
	 * Mirror of OnBackwardRepeatingClick using scanForward, with its own ScanInfo.
	 */
	private class OnForwardRepeatingClick implements RepeatingImageButton.RepeatListener {
		private MusicUtils.ScanInfo mScanInfo = new MusicUtils.ScanInfo();
		private RepeatClickCallback mCallback;

		@Override
		public void onRepeat(View view, long increment, int repcnt) {
			MusicUtils.scanForward(repcnt, increment, mScanInfo);
			if (mCallback != null) {
				mCallback.update(mScanInfo);
			}
		}

		public OnForwardRepeatingClick(RepeatClickCallback cb) {
			mCallback = cb;
		}
	};

	private class OnFavoriteClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggle favorite
			long id = MusicUtils.getCurrentAudioId();
			// Local and online tracks go to separate TrackBrowserHelper handlers.
			if (!PlayerProvider.isOnlineAudio(id)) {
				TrackBrowserHelper.handleLocalClick(mActivity,id);
			} else {
				TrackBrowserHelper.handleOnlineClick(mActivity,id);
			}
			// Runs after the toggle so the icon shows the new favorite state.
			updateFavoriteHint();
			// FavoritePlaylist is checked again after the toggle, so isFavorite carries the new
			// state; the who extra names this bar as the sender.
			final Intent intent = new Intent(
					"com.dradalia.android.phone.FAVORITE_CHANGED");
			intent.putExtra("who", "nowplaying_bar");
			if (FavoritePlaylist.contains(mActivity,MusicUtils.getCurrentAudioId(), null)) {
				intent.putExtra("isFavorite", true);
			} else {
				intent.putExtra("isFavorite", false);
			}
			mActivity.sendBroadcast(intent);
		}
	}

	/**
	 * The image is chosen from FavoritePlaylist for the current id. A RemoteException from getPath
	 * also skips the image update, since both steps share one try.
	 */
	public void updateFavoriteHint() {
		try {
			// Hides the favorite button for http paths not on the music host (Settings.musicHost).
			// getPath is a remote call made up to three times here.
			if (MusicUtils.sService != null
					&& MusicUtils.sService.getPath() != null
					&& MusicUtils.sService.getPath().startsWith("http://")
					&& !MusicUtils.sService.getPath().contains(Settings.musicHost)) {
				// INVISIBLE keeps the button's space in the bar.
				mFavoriteImageView.setVisibility(View.INVISIBLE);
			} else {
				mFavoriteImageView.setVisibility(View.VISIBLE);
			}
			if (FavoritePlaylist.contains(mActivity,MusicUtils.getCurrentAudioId(), null)) {
				mFavoriteImageView
						.setImageResource(R.drawable.media_player_favorite_in_playing_selector);
			} else {
				mFavoriteImageView
						.setImageResource(R.drawable.media_player_unfavorite_in_playing_selector);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a View visibility constant such as View.GONE directly.
	 */
	public void setVisible(int visibility) {
		mCommonBar.setVisibility(visibility);
	}
}
