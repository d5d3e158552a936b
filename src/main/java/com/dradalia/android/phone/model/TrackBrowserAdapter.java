/*
 * Binds track rows for a BrowserSource and owns the AsyncQueryHandler that returns finished
 * queries to that source's initializeByCursor. changeCursor keeps the source's current cursor in
 * step with the adapter's. Each row shows title, artist, album and duration when the cursor has
 * those columns. It asks the playback service which row is playing, checks the favourite playlist
 * and lets the batch selection controller draw its box.
 */
package com.dradalia.android.phone.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dradalia.android.phone.MusicUtils;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.helper.MediaInfo;
import com.dradalia.android.phone.helper.controller.BatchSelectionController;

/**
 * The rows of a track list: title, "artist-album", length, whether it plays now and whether it is
 * a favourite, and the batch selection's check box. Its cursor is its source's current cursor.
 */
public class TrackBrowserAdapter extends SimpleCursorAdapter {
    /**
     * The columns that a track-list query asks for.
     */
    public static final String[] CURSOR_COLS = new String[] { "_id", "title", "_data", "album", "artist",
            "duration" };

    private BrowserSource mSource;
    private BatchSelectionController mBatchSelection;
    private final boolean mIsNowPlaying;
    private final boolean mDisableNowPlayingIndicator;
    private final String mPlaylist;
    private final TrackQueryHandler mQueryHandler;

    /** Runs a list's query off the main thread and hands the cursor to its source. */
    public class TrackQueryHandler extends AsyncQueryHandler {
        public TrackQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A non-null cookie marks a refresh. mSource is read when the query finishes, so a
            // source set later through setBrowserSource receives the cursor.
            mSource.initializeByCursor(cursor, cookie != null);
        }
    }

    /** genre and albumId narrow the list to them; null for none. */
    public TrackBrowserAdapter(BrowserSource source, BatchSelectionController batchSelection, int layout,
            Cursor cursor, String[] from, int[] to, boolean isNowPlaying, boolean disableNowPlayingIndicator,
            String genre, String albumId, String playlist) {
        super(source.getContext(), layout, cursor, from, to);
        mSource = source;
        mBatchSelection = batchSelection;
        mIsNowPlaying = isNowPlaying;
        mDisableNowPlayingIndicator = disableNowPlayingIndicator;
        mPlaylist = playlist;
        mQueryHandler = new TrackQueryHandler(source.getContext().getContentResolver());
    }

    public AsyncQueryHandler getQueryHandler() {
        return mQueryHandler;
    }

    public void setBrowserSource(BrowserSource source) {
        mSource = source;
    }

    public void setBatchSelectionController(BatchSelectionController batchSelection) {
        mBatchSelection = batchSelection;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The source is told only when the cursor really changes, and before the adapter switches
        // to it.
        if (cursor != getCursor()) {
            mSource.setCurrentBrowserCursor(cursor);
        }
        super.changeCursor(cursor);
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column gives null instead of throwing, so lists with fewer columns still bind.
        return i < 0 ? null : c.getString(i);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.line1)).setText(text(cursor, "title"));
        ((TextView) view.findViewById(R.id.line2)).setText(
                MediaInfo.getDescript(context, text(cursor, "artist"), text(cursor, "album")));
        int durationColumn = cursor.getColumnIndex("duration");
        TextView duration = (TextView) view.findViewById(R.id.duration);
        // Duration is stored in ms and shown in seconds: 245000 becomes 245, formatted with the
        // short duration string; without the column the text is empty.
        duration.setText(durationColumn < 0 ? "" : MusicUtils.makeTimeString(context,
                cursor.getLong(durationColumn) / 1000, R.string.durationformatshort));
        long audioId = cursor.getLong(MusicUtils.getAudioIdColumnIndex(cursor));
        // In the now-playing list the row's position is compared with the queue position, so only
        // the playing copy of a track queued twice is marked; other lists compare audio ids.
        boolean playing = mIsNowPlaying ? cursor.getPosition() == queuePosition()
                : audioId == MusicUtils.getCurrentAudioId();
        // The now-playing list always shows the indicator on the playing row; other lists show it
        // unless the indicator is disabled.
        view.findViewById(R.id.play_indicator).setVisibility(
                playing && (mIsNowPlaying || !mDisableNowPlayingIndicator) ? View.VISIBLE : View.INVISIBLE);
        // GONE rather than INVISIBLE, so a row that is not a favourite gives up the indicator's
        // space.
        view.findViewById(R.id.favorite_indicator).setVisibility(
                FavoritePlaylist.contains(context, audioId, null) ? View.VISIBLE : View.GONE);
        if (mBatchSelection != null) {
            // The selection box is keyed by the row's _id column, which is read apart from the
            // audio id above.
            mBatchSelection.bindSelectBox(view, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
    }

    private static int queuePosition() {
        try {
            // Gives -1 when there is no service or the call fails; a bound row's position is never
            // -1, so no row then matches.
            return MusicUtils.sService == null ? -1 : MusicUtils.sService.getQueuePosition();
        } catch (android.os.RemoteException ex) {
            return -1;
        }
    }
}
