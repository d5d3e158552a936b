/*
 * Base class for the playback screen's panels: touch() stores the latest track snapshot and asks
 * the subclass whether that makes it dirty, update() runs doUpdate only while dirty, and
 * active()/deactive() record whether the panel is current and toggle its visibility. A doUpdate
 * that returns false leaves the controller dirty so a later update() repeats it.
 */
package com.dradalia.android.phone.helper.controller;

import android.view.animation.Animation;

public abstract class MediaPlaybackController {
	/**
	 * Immutable snapshot of track state handed to touch() and read by subclasses through
	 * mControllerInfo.
	 */
	public static class ControllerInfo {
		public final long mTrackId;
		public final long mAlbumId;
		public final String mTrackName;
		public final String mAlbumName;
		public final String mArtistName;
		public final String mTrackPath;
		public final int mLyricStatus;
		public final int mMetaChangedFlag;

		public ControllerInfo(long trackId, long albumId, String trackName,
				String albumName, String artistName, String trackPath,
				int lyricStatus, int metaChangedFlag) {
			mTrackId = trackId;
			mAlbumId = albumId;
			mTrackName = trackName;
			mAlbumName = albumName;
			mArtistName = artistName;
			mTrackPath = trackPath;
			mLyricStatus = lyricStatus;
			mMetaChangedFlag = metaChangedFlag;
		}

		/**
		 * True for every flag except SLIDE_FORCED_FLAG: 4 passes the first test, 0 to 3 pass the
		 * second, and 5 fails both.
		 */
		public boolean isForced() {
			return mMetaChangedFlag == USER_FORCED_FLAG
					|| mMetaChangedFlag != SLIDE_FORCED_FLAG;
		}
	}

	public interface AnimationStatus {
		boolean isActivityPaused();

		void setAnimationPlaying(boolean isPlaying);

		boolean isAnimationPlaying();
	}

	protected ControllerInfo mControllerInfo;

	public static final int NONE_CHANGED_FLAG = 0;
	public static final int LYRIC_CHANGED_FLAG = 1;
	public static final int ALBUM_CHANGED_FLAG = 2;
	public static final int TRACK_CHANGED_FLAG = 3;
	public static final int USER_FORCED_FLAG = 4;
	public static final int SLIDE_FORCED_FLAG = 5;

	// whether controller is current view
	private boolean mIsActive = false;

	// check whether if need update
	private boolean mIsDirty = true;

	public void startEnterAnimation(Animation.AnimationListener listener) {
	}

	public void startLeaveAnimation(Animation.AnimationListener listener) {
	}

	/**
	 * Signal this controller that something has changed
	 */
	public void touch(int flag, ControllerInfo info) {
		// Stored before dirty() is called so the subclass sees the new info when deciding.
		mControllerInfo = info;

		mIsDirty = dirty(flag);
	}

	protected boolean isDirty() {
		return mIsDirty;
	}

	protected abstract boolean dirty(int flag);

	/**
	 * Called when controller is active
	 */
	public void active() {
		// force update
		update();
		// update() runs while mIsActive is still false, so a subclass's doUpdate sees isActive()
		// as false during activation.
		mIsActive = true;
		setVisible(true);
	}

	/**
	 * Called when controller is deactivated
	 */
	public void deactive() {
		mIsActive = false;
		setVisible(false);
	}

	public boolean isActive() {
		return mIsActive;
	}

	/**
	 * update controller, changed it
	 */
	public void update() {
		if (mIsDirty) {
			// A false result keeps the flag set so the next update() repeats the work.
			mIsDirty = !doUpdate();
		}
	}

	protected abstract boolean doUpdate();

	protected abstract void setVisible(boolean visible);

	public abstract void setDrawingCacheEnabled(boolean enabled);
}
