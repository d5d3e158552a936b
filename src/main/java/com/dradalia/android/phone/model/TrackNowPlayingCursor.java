/*
 * Presents the service's queue as rows and reads column values from a second cursor over the media
 * database. load fetches the queue, queries the tracks whose ids it holds and records, for each
 * queue position, the info row that carries that track, or -1. Getters move the info cursor to the
 * mapped row before each read. moveItem, removeItem and requery reload the queue and notify
 * observers.
 */
package com.dradalia.android.phone.model;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.dradalia.android.phone.IMediaPlaybackService;
import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.provider.PlayerProviderUtils;

/**
 * The playback service's queue as a cursor: one row per queue entry, with the columns asked for
 * read from the media database. Moving or removing a row changes the queue.
 */
public class TrackNowPlayingCursor extends AbstractCursor {
    private final Context mContext;
    private final IMediaPlaybackService mService;
    private final String[] mCols;
    private long[] mQueue = new long[0];
    private Cursor mInfo;
    /**
     * Maps each queue position to its info row; -1 means the track has no row in the media
     * database.
     */
    private int[] mInfoRow = new int[0];

    public TrackNowPlayingCursor(Context context, IMediaPlaybackService service, String[] cols) {
        mContext = context;
        mService = service;
        mCols = cols;
        load();
    }

    private void load() {
        // The previous info cursor is closed before it is replaced.
        if (mInfo != null) mInfo.close();
        try {
            mQueue = mService.getQueue();
        } catch (RemoteException ex) {
            // A failed call leaves an empty queue, so the cursor has no rows.
            mQueue = new long[0];
        }
        mInfo = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCols,
                "_id IN " + PlayerProviderUtils.concatIdsAsSet(mQueue), null, null);
        mInfoRow = new int[mQueue.length];
        int idColumn = mInfo == null ? -1 : mInfo.getColumnIndex("_id");
        for (int i = 0; i < mQueue.length; i++) {
            mInfoRow[i] = -1;
            // Without an _id column no row can be matched, so every entry stays -1 and reads give
            // null or 0.
            if (idColumn < 0) continue;
            for (mInfo.moveToFirst(); !mInfo.isAfterLast(); mInfo.moveToNext()) {
                // Each queue entry scans the whole info cursor; a track queued twice maps both
                // positions to the same row.
                if (mInfo.getLong(idColumn) == mQueue[i]) mInfoRow[i] = mInfo.getPosition();
            }
        }
    }

    @Override
    public int getCount() {
        // The count follows the queue, so tracks missing from the database still get a row.
        return mQueue.length;
    }

    @Override
    public String[] getColumnNames() {
        return mCols;
    }

    private boolean onRow(int column) {
        int pos = getPosition();
        // A row outside the queue, or one with no info row, reports no data.
        if (pos < 0 || pos >= mQueue.length || mInfoRow[pos] < 0) return false;
        mInfo.moveToPosition(mInfoRow[pos]);
        return true;
    }

    @Override
    public String getString(int column) {
        return onRow(column) ? mInfo.getString(column) : null;
    }

    @Override
    public long getLong(int column) {
        // The _id column comes from the queue itself, so it holds even for tracks with no info
        // row.
        if ("_id".equals(mCols[column])) return mQueue[getPosition()];
        return onRow(column) ? mInfo.getLong(column) : 0;
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return onRow(column) ? mInfo.getFloat(column) : 0;
    }

    @Override
    public double getDouble(int column) {
        return onRow(column) ? mInfo.getDouble(column) : 0;
    }

    @Override
    public boolean isNull(int column) {
        return !onRow(column) || mInfo.isNull(column);
    }

    /** Moves a queue entry, as a drag in the list does. */
    public void moveItem(int from, int to) {
        try {
            mService.moveQueueItem(from, to);
        } catch (RemoteException ex) {
        }
        load();
        onChange(true);
    }

    public boolean removeItem(int which) {
        return removeItem(new int[] { which });
    }

    /** Removes the queue entries at these rows; true when all went. */
    public boolean removeItem(int[] which) {
        int[] rows = which.clone();
        java.util.Arrays.sort(rows);
        int removed = 0;
        try {
            // Removing from the highest row down keeps lower positions valid: for rows {1, 3},
            // removing 1 first would move old row 3 to 2.
            for (int i = rows.length - 1; i >= 0; i--) {
                removed += mService.removeTracks(rows[i], rows[i]);
            }
        } catch (RemoteException ex) {
        }
        load();
        onChange(true);
        // True only when the service reports one track removed per row; a failed call ends the
        // loop early and gives a smaller count.
        return removed == rows.length;
    }

    @Override
    public boolean requery() {
        load();
        // The queue is reloaded before the base requery runs.
        return super.requery();
    }

    @Override
    public void close() {
        if (mInfo != null) mInfo.close();
        super.close();
    }
}
