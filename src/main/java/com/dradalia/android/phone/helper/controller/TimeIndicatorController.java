/*
 * Drives the playback time bar: a SeekBar scaled 0–1000 plus current and total time labels and
 * repeat and shuffle toggles. setTotalTime stores the duration that refresh and the seek listener
 * use to convert between milliseconds and bar steps. While the user drags, refresh stops moving
 * the thumb, and on release the progress and maximum are reported to OnProgressSeekListener. The
 * repeat and shuffle icons read and cycle modes on MusicUtils.sService with a reused toast; both
 * start hidden, and this class only ever hides them again.
 */
package com.dradalia.android.phone.helper.controller;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.provider.PlayerProvider;

public class TimeIndicatorController {
	private final View mTimeIndicatorView;
	private final SeekBar mProgressBar;
	private final TextView mCurrentTimeTextView;
	private final TextView mTotalTimeTextView;
	private final ImageView mRepeatImage;
	private final ImageView mShuffleImage;
	private final OnProgressSeekListener mSeekListener;
	private final Context mContext;
	/**
	 * Track length treated as milliseconds, since dividing by 1000 gives the seconds shown; while
	 * it is zero or less, refresh shows only the placeholder.
	 */
	private long mDuration = 0;
	private Toast mToast;
	/**
	 * True between touch start and stop so refresh cannot move the thumb out from under the user's
	 * drag.
	 */
	private boolean mUserTouch = false;

	public TimeIndicatorController(Activity pActivity, OnProgressSeekListener pSeekListener) {
		mContext = pActivity;
		mSeekListener = pSeekListener;
		mTimeIndicatorView = pActivity.findViewById(R.id.time_indicator);
		mProgressBar = (SeekBar) mTimeIndicatorView.findViewById(android.R.id.progress);
		// A maximum of 1000 makes each progress step one thousandth of the duration.
		mProgressBar.setMax(1000);
		mProgressBar.setOnSeekBarChangeListener(new OnSeekPlayerPositionListener());
		mCurrentTimeTextView = (TextView) mTimeIndicatorView.findViewById(R.id.currenttime);
		mTotalTimeTextView = (TextView) mTimeIndicatorView.findViewById(R.id.totaltime);
		mRepeatImage = (ImageView) mTimeIndicatorView.findViewById(R.id.repeat);
		mRepeatImage.setOnClickListener(new OnRepeatModeClickListener());
		mShuffleImage = (ImageView) mTimeIndicatorView.findViewById(R.id.shuffle);
		mShuffleImage.setOnClickListener(new OnShuffleModeClickListener());
		mRepeatImage.setVisibility(View.GONE);
		mShuffleImage.setVisibility(View.GONE);
	}
	
	/**
	 * One toast is created lazily and reused, so repeated taps replace its text rather than
	 * creating a new toast each time.
	 */
	private void showToast(final int pResId){
		if (mToast == null) {
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(pResId);
		mToast.show();
	}

	public View getView() {
		return mTimeIndicatorView;
	}

	public void refresh(final long pPosition, final long pBufferPosition, final boolean pLoading,
			final boolean pPreparing) {
		// A negative position or an unknown duration shows the placeholder and empties both bars.
		if (pPosition < 0 || mDuration <= 0) {
			mCurrentTimeTextView.setText("--:--");
			mProgressBar.setProgress(0);
			mProgressBar.setSecondaryProgress(0);
		} else {
			if (pLoading) {
				mCurrentTimeTextView.setVisibility(View.VISIBLE);
			}
			if (!mUserTouch) {
				// Scales milliseconds to bar steps, e.g. 30000 ms of 120000 gives 1000 * 30000 /
				// 120000 = 250.
				mProgressBar.setProgress((int) (1000 * pPosition / mDuration));
			}
			// The buffered amount is updated even during a drag, since only the primary thumb
			// belongs to the user.
			mProgressBar.setSecondaryProgress((int) (1000 * pBufferPosition / mDuration));
			// Adding 500 before dividing rounds to the nearest second, e.g. 29600 ms shows as 30
			// seconds.
			mCurrentTimeTextView.setText(MusicUtils.makeTimeString(mContext, (pPosition + 500) / 1000,
					R.string.durationformatshort_padding_with_0));
		}
	}

	public void refreshRepeatImage() {
		if (MusicUtils.sService != null) {
			try {
				// Mode 2 shows the repeat-all icon, 1 the repeat-current icon and any other value
				// the no-repeat icon; a remote failure leaves the icon as it was.
				switch (MusicUtils.sService.getRepeatMode()) {
				case 2:
					mRepeatImage.setImageResource(R.drawable.repeat_all_selector);
					break;
				case 1:
					mRepeatImage.setImageResource(R.drawable.repeat_current_selector);
					break;
				default:
					mRepeatImage.setImageResource(R.drawable.repeat_none_selector);
					break;
				}
			} catch (RemoteException e) {
			}
		}
	}

	public void refreshShuffleImage() {
		if (MusicUtils.sService != null) {
			try {
				// Only shuffle mode 1 shows the active icon; every other value shows the off icon.
				if (MusicUtils.sService.getShuffleMode() == 1) {
					mShuffleImage.setImageResource(R.drawable.shuffle_selector);
				} else {
					mShuffleImage.setImageResource(R.drawable.shuffle_none_selector);
				}
			} catch (RemoteException e) {
			}
		}
	}
	
	public void updateViews() {
		// Online audio hides both mode toggles.
		if (PlayerProvider.isOnlineAudio(MusicUtils.getCurrentAudioId())) {
			mShuffleImage.setVisibility(View.GONE);
			mRepeatImage.setVisibility(View.GONE);
		}
	}

	public void setTotalTime(long pDuration) {
		mDuration = pDuration;
		// Total time truncates to whole seconds, unlike the rounded current time, e.g. 125900 ms
		// shows as 125 seconds.
		mTotalTimeTextView.setText(MusicUtils.makeTimeString(mContext, pDuration / 1000,
				R.string.durationformatshort_padding_with_0));
	}

	public void setVisible(boolean pVisible) {
		mTimeIndicatorView.setVisibility(pVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	// Cycles repeat mode: none -> current -> all -> none
	private class OnRepeatModeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View pV) {
			if (MusicUtils.sService != null) {
				int repeatMode = 0;
				try {
					switch (MusicUtils.sService.getRepeatMode()) {
					case 0:
						repeatMode = 1;
						showToast(R.string.repeat_current);
						break;
					case 1:
						repeatMode = 2;
						showToast(R.string.repeat_playlist);
						break;
					case 2:
						repeatMode = 0;
						showToast(R.string.repeat_none);
						break;
					// An unknown repeat mode leaves both the service and the icon untouched.
					default:
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					MusicUtils.sService.setRepeatMode(repeatMode);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The icon is redrawn from the service's reported mode after the change.
				refreshRepeatImage();
			}
		}
	}
	
	private class OnSeekPlayerPositionListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
			// Fires for refresh's own updates as well as drags, converting steps back to rounded
			// seconds, e.g. 250 of a 120000 ms track gives (30000 + 500) / 1000 = 30.
			if (mDuration > 0) {
				final String curTime = MusicUtils.makeTimeString(mContext, (mDuration * pProgress / 1000 + 500) / 1000,
						R.string.durationformatshort_padding_with_0);
				mCurrentTimeTextView.setText(curTime);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar pSeekBar) {
			mUserTouch = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar pSeekBar) {
			// The position is read before the flag is cleared, and the listener receives both
			// progress and maximum to turn them into a playback position.
			final int progress = pSeekBar.getProgress();
			mUserTouch = false;
			if (mSeekListener != null) {
				mSeekListener.seek(progress, pSeekBar.getMax());
			}
			if (mDuration > 0) {
				final String curTime = MusicUtils.makeTimeString(mContext, (mDuration * progress / 1000 + 500) / 1000,
						R.string.durationformatshort_padding_with_0);
				mCurrentTimeTextView.setText(curTime);
			}
		}
	}

	private class OnShuffleModeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (MusicUtils.sService != null) {
				int shuffleMode = 0;
				try {
					switch (MusicUtils.sService.getShuffleMode()) {
					case 1:
						shuffleMode = 0;
						showToast(R.string.shuffle_cancel);
						break;
					case 0:
						shuffleMode = 1;
						showToast(R.string.shuffle);
						break;
					default:
						// Shuffle toggles between 0 and 1; any other mode leaves the service and
						// icon untouched.
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					MusicUtils.sService.setShuffleMode(shuffleMode);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				refreshShuffleImage();
			}
		}
	}
	
	/**
	 * Receives the bar's progress and maximum when a drag ends, e.g. 250 of 1000 for a quarter of
	 * the track.
	 */
	public static interface OnProgressSeekListener {
		void seek(final int pProgress, final int pMax);
	}
}
