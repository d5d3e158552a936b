/*
 * Drives the editable now-playing queue list by binding a TrackBrowserAdapter to the
 * TouchInterceptor list and supplying it cursors over the playback service's queue through the
 * BrowserSource callbacks. Drag-drop, context menu and item clicks go through TrackBrowserHelper.
 * initPlayingList stores the service and either builds a new adapter and cursor or reuses an
 * adapter carried over through setNonConfigurationInstance. initializeByCursor attaches a cursor,
 * registers for metadata and queue broadcasts and replays one metadata broadcast at once. release
 * undoes this by closing the cursor unless it is kept, detaching the adapter and unregistering the
 * receiver.
 */
package com.dradalia.android.phone.helper.controller;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.model.BrowserSource;
import com.dradalia.android.phone.model.TrackBrowserAdapter;
import com.dradalia.android.phone.model.TrackBrowserHelper;
import com.dradalia.android.phone.model.TrackNowPlayingCursor;
import com.dradalia.android.phone.ui.view.TouchInterceptor;

import java.util.Set;

public class PlaylistViewController extends MediaPlaybackController implements BrowserSource,
		MusicUtils.OnDialogCallback {
	private final Activity mActivity;
	private final TouchInterceptor mListView;
	private final TrackBrowserHelper mBrowserHelper;
	private final TouchInterceptor.DropListener mDropListener;
	private final BatchSelectionController mBatchSelectionController;
	private IMediaPlaybackService mService;
	private TrackBrowserAdapter mNowPlayingAdapter;
	private Cursor mNowPlayingCursor;
	/**
	 * Set by a list click so that the next adjustSelection call only clears it and leaves the
	 * selection alone; one click suppresses exactly one adjustment.
	 */
	private boolean mUserClick;

	public PlaylistViewController(Activity pActivity) {
		mActivity = pActivity;
		mListView = (TouchInterceptor) pActivity.findViewById(R.id.nowplaying_list);
		mBrowserHelper = new TrackBrowserHelper(this, this, -1L, false);
		mDropListener = mBrowserHelper.makeDropListener();
		mListView.setOnCreateContextMenuListener(mBrowserHelper);
		mListView.setDropListener(mDropListener);
		mUserClick = false;
		mListView.setOnItemClickListener(new PlaylistItemClickListener());
		mBatchSelectionController = new BatchSelectionController(
				pActivity.findViewById(R.id.playlist_bottom_commit),
				pActivity.getString(R.string.remove_from), new NowplayingSelectionCallback());
	}

	/**
	 * Ignores broadcasts until initPlayingList has stored a service, then lets the helper update
	 * the adapter from the intent.
	 */
	private final BroadcastReceiver mNowPlayingListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mService != null) {
				mBrowserHelper.onReceiveNowPlaying(mService, mNowPlayingAdapter, intent);
			}
		}
	};

	/**
	 * Keeps the list aligned with the service's queue position unless a click just happened, in
	 * which case it only consumes the click flag; remote failures are swallowed and leave the list
	 * unchanged.
	 */
	public void adjustSelection() {
		if (mUserClick) {
			mUserClick = false;
		} else if (MusicUtils.sService != null) {
			try {
				// Queue position minus one gives the list index, e.g. position 5 gives n = 4,
				// which acts only if the list has more than 4 rows and row 4 is already selected.
				int n = MusicUtils.sService.getQueuePosition() - 1;
				if (n >= 0 && n < mListView.getCount() && n == mListView.getSelectedItemPosition()) {
					// Clearing and re-setting the adapter makes the list rebind every row before
					// the selection is moved back to n.
					mListView.setAdapter(null);
					mListView.setAdapter(mNowPlayingAdapter);
					mListView.setSelection(n);
				}
			} catch (RemoteException ex) {
			}
		}
	}

	/**
	 * The cursor is built right away over the service queue rather than through the handler; it is
	 * null when no service is set, and with pInit it is attached immediately through
	 * initializeByCursor.
	 */
	@Override
	public Cursor createBrowserCursor(final AsyncQueryHandler pHandler, final String pFilterString,
			final boolean pInit) {
		final TrackBrowserAdapter.TrackQueryHandler queryHandler = (TrackBrowserAdapter.TrackQueryHandler) pHandler;
		// A handler of another type fails on the cast above instead, so only a null handler
		// reaches this check.
		if (queryHandler == null) {
			throw new IllegalArgumentException();
		}
		TrackNowPlayingCursor c = null;
		if (mService != null) {
			c = new TrackNowPlayingCursor(mActivity, mService, TrackBrowserAdapter.CURSOR_COLS);
		}
		if (c != null) {
			if (pInit) {
				initializeByCursor(c, false);
			}
		}
		return c;
	}

	@Override
	protected boolean dirty(int pWhat) {
		// Only change codes 3 and 4 make this controller call doUpdate; every other code is
		// ignored.
		return pWhat == 3 || pWhat == 4;
	}

	@Override
	protected boolean doUpdate() {
		// Re-aligns the selection only when the shared controller info reports a metadata change;
		// it always reports success.
		if (mControllerInfo != null && mControllerInfo.mMetaChangedFlag != 0) {
			adjustSelection();
		}
		return true;
	}

	@Override
	public View getBrowserView() {
		return mListView;
	}

	@Override
	public Context getContext() {
		return mActivity;
	}

	@Override
	public Cursor getCurrentBrowserCursor() {
		return mNowPlayingCursor;
	}

	@Override
	public int getListStyle() {
		return 1;
	}

	/**
	 * Hands the adapter, with its cursor, across a configuration change so the next instance can
	 * reuse it through setNonConfigurationInstance.
	 */
	public Object getNonConfigurationInstance() {
		return mNowPlayingAdapter;
	}

	@Override
	public String getPlayList() {
		return "nowplaying";
	}

	/**
	 * With a null service it only clears mService, so the list stays without an adapter.
	 */
	public void initPlayingList(final IMediaPlaybackService pService) {
		mService = pService;
		if (mService != null) {
			if (mNowPlayingAdapter == null) {
				mNowPlayingAdapter = new TrackBrowserAdapter(this, mBatchSelectionController,
						R.layout.edit_playlist_item, null, new String[] {}, new int[] {}, true, true, null, null,
						"nowplaying");
				mListView.setAdapter(mNowPlayingAdapter);
				// The returned cursor is not kept here; pInit true makes it reach the adapter
				// through initializeByCursor.
				createBrowserCursor(mNowPlayingAdapter.getQueryHandler(), null, true);
			} else {
				// A reused adapter still holds the previous instance's cursor, so that cursor is
				// adopted as current instead of querying again.
				mNowPlayingCursor = mNowPlayingAdapter.getCursor();
				mListView.setAdapter(mNowPlayingAdapter);
				if (mNowPlayingCursor != null) {
					initializeByCursor(mNowPlayingCursor, false);
				} else {
					createBrowserCursor(mNowPlayingAdapter.getQueryHandler(), null, true);
				}
			}
		}
	}

	@Override
	public void initializeByCursor(final Cursor pCursor, final boolean pRefresh) {
		if (mNowPlayingAdapter != null) {
			mNowPlayingAdapter.changeCursor(pCursor);
			final IntentFilter f = new IntentFilter();
			f.addAction("com.dradalia.android.phone.metachanged");
			f.addAction("com.dradalia.android.phone.queuechanged");
			adjustSelection();
			mActivity.registerReceiver(mNowPlayingListener, f);
			mNowPlayingListener.onReceive(mActivity, new Intent("com.dradalia.android.phone.metachanged"));
		}
	}

	@Override
	public boolean isCurrentBrowserCursor(Cursor pCursor) {
		return mNowPlayingCursor == pCursor;
	}

	@Override
	public boolean isEditMode() {
		return true;
	}

	public boolean isUserClick() {
		return mUserClick;
	}

	public boolean onContextItemSelected(MenuItem item) {
		return mBrowserHelper.onContextItemSelected(item);
	}

	@Override
	public void onDialogResult(int pRequestCode, boolean pSuccess, Intent pIntent) {
		switch (pRequestCode) {
		case 4:
			if (pSuccess) {
				// For request 4 the returned URI's last path segment is the playlist id, so a URI
				// ending in segment 7 adds the helper's selected track to playlist 7.
				final Uri u = pIntent.getData();
				if (u != null) {
					final long[] ids = new long[] { mBrowserHelper.getSelectedId() };
					final int playlistid = Integer.valueOf(u.getLastPathSegment());
					MusicUtils.addToPlaylist(mActivity, ids, playlistid, true);
				}
			}
			break;
		case 10:
			// Request 10 only redraws the rows; other request codes are ignored.
			if (mNowPlayingAdapter != null) {
				mNowPlayingAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * With pKeepCursor true the cursor stays open, pairing with getNonConfigurationInstance
	 * handing it to a new instance.
	 */
	public void release(boolean pKeepCursor) {
		if (!pKeepCursor && mNowPlayingCursor != null) {
			mNowPlayingCursor.close();
		}
		mListView.setAdapter(null);
		mNowPlayingAdapter = null;
		MusicUtils.unregisterReceiverSafe(mActivity, mNowPlayingListener);
	}

	public void requery() {
		if (mNowPlayingCursor != null) {
			mNowPlayingCursor.requery();
		}
	}

	/**
	 * Returns whether a pending batch selection was discarded, and redraws only in that case.
	 */
	public boolean reset() {
		boolean discarded = mBatchSelectionController.discard();
		if (discarded && mNowPlayingAdapter != null) {
			mNowPlayingAdapter.notifyDataSetChanged();
		}
		return discarded;
	}

	@Override
	public void setCurrentBrowserCursor(Cursor pCursor) {
		mNowPlayingCursor = pCursor;
	}

	@Override
	public void setDrawingCacheEnabled(boolean pEnabled) {
		mListView.setDrawingCacheEnabled(pEnabled);
	}

	public void setNonConfigurationInstance(Object pInstance) {
		if (pInstance instanceof TrackBrowserAdapter) {
			mNowPlayingAdapter = (TrackBrowserAdapter) pInstance;
			mNowPlayingAdapter.setBrowserSource(this);
			mNowPlayingAdapter.setBatchSelectionController(mBatchSelectionController);
		}
	}

	public void setUserClick(boolean pUserClick) {
		mUserClick = pUserClick;
	}

	@Override
	protected void setVisible(boolean pVisible) {
		if (pVisible) {
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
			// Hiding the list also drops any pending batch selection.
			reset();
		}
	}

	@Override
	public void updateViews() {
		if (mNowPlayingAdapter != null) {
			mNowPlayingAdapter.notifyDataSetChanged();
		}
	}

	private class NowplayingSelectionCallback implements BatchSelectionController.BatchSelectionCallback {

		@Override
		public void getAllItemIds(Set<Long> pAllItemIdSet) {
			// Expects a current cursor; walks it from the first row adding each _ID, so duplicate
			// ids collapse into one set entry, and leaves it positioned after the last row.
			final int idColumn = mNowPlayingCursor.getColumnIndex(AudioColumns._ID);
			mNowPlayingCursor.moveToFirst();
			while (mNowPlayingCursor.isAfterLast() == false) {
				pAllItemIdSet.add(mNowPlayingCursor.getLong(idColumn));
				mNowPlayingCursor.moveToNext();
			}
		}

		@Override
		public int getTotalItemCount() {
			return mNowPlayingCursor != null ? mNowPlayingCursor.getCount() : 0;
		}

		@Override
		public void onEndBatchSelection(boolean pConfirm, Set<Long> pSelectedItems) {
			if (pConfirm) {
				// Confirmed selections are removed from the now-playing queue by the helper; a
				// cancel changes nothing.
				mBrowserHelper.removeTrackBatch(pSelectedItems, "nowplaying");
			}
		}

		@Override
		public void onStartBatchSelection() {
		}

		@Override
		public void refreshByBatchSelection() {
			if (mNowPlayingAdapter != null) {
				mNowPlayingAdapter.notifyDataSetChanged();
			}
		}
	}

	private class PlaylistItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView adapterview, View view, int position, long id) {
			// Starts playback of the clicked queue position through the shared service.
			mBrowserHelper.playTrackInPosition(MusicUtils.sService, position);
			// lets adjustSelection skip the next automatic re-selection
			mUserClick = true;
		}
	}

}
