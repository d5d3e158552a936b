/*
 * Keeps a 1x home-screen widget in step with playback broadcasts. onReceive ignores these
 * broadcasts unless a widget of this provider is placed, and it skips buffering and lyric
 * sub-events. Otherwise it builds a RemoteViews and fills in the text, button state and click
 * targets through PlaybackViewController. On a track or album change it pushes a full update with
 * freshly loaded album art; on any other change it merges a partial update. onUpdate only asks
 * MediaPlaybackService to initialise the widget.
 */
package com.dradalia.android.phone.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.helper.AlbumManager;
import com.dradalia.android.phone.helper.Global;
import com.dradalia.android.phone.ui.PreferencesActivity;

import java.io.File;

public class MediaAppWidgetProvider_1x extends AppWidgetProvider {
    static final String TAG = "MusicAppWidgetProvider_1x";

    /**
     * Sends a full update to every placed instance of this provider, falling back to the
     * component-wide call when the id lookup returns null; a null context does nothing.
     */
    private void pushUpdate(Context context, RemoteViews appWidgetView) {
        if (context == null)
            return;

        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, MediaAppWidgetProvider_1x.class));
        if (appWidgetIds != null)
            appWidgetManager.updateAppWidget(appWidgetIds, appWidgetView);
        else
            appWidgetManager.updateAppWidget(new ComponentName(context,
                    this.getClass()), appWidgetView);
    }
    
    /**
     * Loads art only when display_album is on; otherwise the album view is left untouched. The
     * system artwork for albumUri is tried first when android_album is on, then the file at
     * albumPath. The first non-null bitmap gets a corner radius of 10; with neither, the default
     * album drawable is set. Both sides use the widget_4x1_size dimension.
     */
    private void updateAlbum(Context context, RemoteViews appWidgetView, Uri albumUri, String albumPath) {
        int size = context.getResources().getDimensionPixelOffset(
                R.dimen.widget_4x1_size);
        Bitmap bitmap = null;
        if (PreferencesActivity.getPrefAsBoolean(context,
                "display_album")) {

            if (PreferencesActivity.getPrefAsBoolean(context,
                    "android_album")) {
                bitmap = AlbumManager.getAlbumBitmap(context,
                        albumUri, size, size);
            }

            if (bitmap == null && albumPath != null) {
                File f = new File(albumPath);
                if (f.exists()) {
                    bitmap = AlbumManager.getXShareArtworkQuick(f,
                            size, size);
                }
            }
            if (bitmap != null) {
                appWidgetView.setImageViewBitmap(R.id.album,
                        Global.getRoundedCornerBitmap(bitmap, 10));
            } else {
                appWidgetView.setImageViewResource(R.id.album,
                        R.drawable.default_album);
            }
        }
    }

    /**
     * True when at least one widget of this class is placed.
     */
    public boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        ComponentName mediaAppWidgetProvider = new ComponentName(context,
                this.getClass());
        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(mediaAppWidgetProvider);
        return (appWidgetIds.length > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first, so standard widget broadcasts still reach callbacks such as
        // onUpdate before the instance check can return.
        super.onReceive(context, intent);
        if (!hasInstances(context)) {
            return;
        }

        final String action = intent.getAction();
        // Only these four playback actions are handled; the "other" extra narrows down what
        // changed.
        if ("com.dradalia.android.phone.playbackcomplete".equals(action) ||
                "com.dradalia.android.phone.metachanged".equals(action) ||
                "com.dradalia.android.phone.queuechanged".equals(action) || 
                "com.dradalia.android.phone.playstatechanged".equals(action)) {

            String other = intent
                    .getStringExtra("other");
            
            if("meta_changed_buffer".equals(other))
                // buffering events don't update the widget
                return;
            
            if ("meta_changed_lyric".equals(other))
                return;
            
            final String packageName = context.getPackageName();
            RemoteViews appWidgetView = new RemoteViews(packageName,
                    R.layout.media_player_album_appwidget_1x);

            // Album art is reloaded only on track or album changes; other events update the
            // widget partially, so the album image it shows stays.
            boolean albumChanged = "meta_changed_track".equals(other) ||
                "meta_changed_album".equals(other);
            if (albumChanged) {
                String albumPath = intent
                        .getStringExtra("album_path");
                Uri albumUri = (Uri) intent
                        .getParcelableExtra("album_uri");
                updateAlbum(context, appWidgetView, albumUri, albumPath);
            }
            String album = intent
                    .getStringExtra("album");
            String track = intent
                    .getStringExtra("track");
            String artist = intent
                    .getStringExtra("artist");
            // A missing playing extra counts as paused, which shows the play button and links the
            // album image to the player screen.
            boolean playing = intent
                    .getBooleanExtra("playing", false);

            // update views
            PlaybackViewController.updateViews(context, appWidgetView, album, track, artist, playing);
            // add button listen
            PlaybackViewController.linkButtons(context, appWidgetView, playing);
            // A full update replaces the whole layout and so carries the new album image;
            // partiallyUpdateAppWidget merges only the text, visibility and click changes set
            // above into what each instance already shows.
            if (albumChanged) {
                pushUpdate(context, appWidgetView);
            } else {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, getClass())),
                        appWidgetView);
            }
        }
    }

    /**
     * The manager and ids passed in are not used; all the work is handed to MediaPlaybackService
     * through the init_gadget action.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Start the service to update the widget.
        Intent intent = new Intent("com.dradalia.android.phone.init_gadget").setClass(context,
                MediaPlaybackService.class);
        context.startService(intent);

    }

}
