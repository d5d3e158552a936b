package com.dradalia.android.phone.model;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * A screen or page that lists tracks: TrackBrowserAdapter binds its rows and TrackBrowserHelper
 * acts on them.
 */
public interface BrowserSource {
    /** Queries the list's cursor; with init the list is set up from it at once. */
    Cursor createBrowserCursor(AsyncQueryHandler handler, String filter, boolean init);

    View getBrowserView();

    Context getContext();

    Cursor getCurrentBrowserCursor();

    int getListStyle();

    /** The playlist shown: an id, "recentlyadded", "nowplaying", or null for other lists. */
    String getPlayList();

    void initializeByCursor(Cursor cursor, boolean refresh);

    boolean isCurrentBrowserCursor(Cursor cursor);

    boolean isEditMode();

    void setCurrentBrowserCursor(Cursor cursor);

    void updateViews();
}
