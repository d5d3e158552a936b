/*
 * Fills a widget's RemoteViews with playback state and wires its click targets, as static helpers
 * the widget provider calls on each update. updateViews sets the title text and chooses which of
 * the play and pause views shows. linkButtons attaches PendingIntents that either open an activity
 * from the album image or send a command to MediaPlaybackService.
 */
package com.dradalia.android.phone.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.R;

public class PlaybackViewController {
	
	public static void linkButtons(Context context,
			RemoteViews appWidgetView, boolean playing) {
		// Create different actions for the Play/Pause button. If music is
		// playing, clicking the button will stop playback, and vice versa.

		final ComponentName serviceName = new ComponentName(context,
				MediaPlaybackService.class);

		// Link actions buttons to intents
		// link album open action, according to playing state
		if (playing) {
			// Tapping the album opens the now-playing screen while playing and the player screen
			// otherwise.
			Intent openNowPlaying = new Intent("com.dradalia.android.phone.NOW_PLAYING").putExtra("from_widget",true);
			PendingIntent pendingOpenNowPlaying = PendingIntent.getActivity(context, 0,
					openNowPlaying, 0);
			appWidgetView.setOnClickPendingIntent(R.id.album,
					pendingOpenNowPlaying);
		} else {
			Intent openPlaylist = new Intent("com.dradalia.android.phone.MEDIA_PLAYER");
			PendingIntent pendingOpenPlaylist = PendingIntent.getActivity(context, 0,
					openPlaylist, 0);
			appWidgetView.setOnClickPendingIntent(R.id.album,
					pendingOpenPlaylist);
		}
		// Play and pause share one PendingIntent, so tapping either one toggles; updateViews
		// decides which of them is visible.
		Intent buttonPressed = new Intent(
				"com.dradalia.android.phone.musicservicecommand.togglepause").setComponent(serviceName);
		PendingIntent pendingPlayPause = PendingIntent.getService(context, 0,
				buttonPressed, 0);
		appWidgetView.setOnClickPendingIntent(R.id.control_play,
				pendingPlayPause);
		appWidgetView.setOnClickPendingIntent(R.id.control_pause,
				pendingPlayPause);

		// Link next button clicks
		buttonPressed = new Intent("com.dradalia.android.phone.musicservicecommand.next")
				.setComponent(serviceName);
		// Every PendingIntent here uses request code 0 and no flags; the distinct actions keep
		// them apart, because the system matches PendingIntents by intent fields such as the
		// action and component, not by extras.
		PendingIntent pendingNext = PendingIntent.getService(context, 0,
				buttonPressed, 0);
		appWidgetView.setOnClickPendingIntent(R.id.control_next, pendingNext);

		// Link prev button clicks
		buttonPressed = new Intent("com.dradalia.android.phone.musicservicecommand.previous")
				.setComponent(serviceName);
		PendingIntent pendingPrevious = PendingIntent.getService(context, 0,
				buttonPressed, 0);
		appWidgetView
				.setOnClickPendingIntent(R.id.control_pre, pendingPrevious);
	}
	
	public static void updateViews(Context context, RemoteViews appWidgetView, String album, String track, String artist, boolean playing) {
        Resources res = context.getResources();
        CharSequence titleName = null;
        
        // Storage state takes precedence over track data: shared or unmounted shows the busy
        // title, removed shows the missing title, and otherwise an empty or null track shows the
        // empty-playlist text.
        String sdStatus = Environment.getExternalStorageState();
        if (sdStatus.equals(Environment.MEDIA_SHARED)
                || sdStatus.equals(Environment.MEDIA_UNMOUNTED)) {
            titleName = res.getText(R.string.sdcard_busy_title);
        } else if (sdStatus.equals(Environment.MEDIA_REMOVED)) {
            titleName = res.getText(R.string.sdcard_missing_title);
        } else if (TextUtils.isEmpty(track)) {
            titleName = res.getText(R.string.emptyplaylist);
        }
        
        if(null != titleName){
        	appWidgetView.setTextViewText(R.id.title, titleName);
        } else {
        	CharSequence text = null;
        	if(!TextUtils.isEmpty(artist)) {
        		// For artist "A" and track "B" the title is "A-B"; with no artist it is the track
        		// alone.
        		text = String.format("%s-%s", artist, track);
        	}else {
        		text = track;
        	}
        	appWidgetView.setTextViewText(R.id.title, text);
        }

        // Set correct drawable for pause state
        if (playing) {
        	appWidgetView.setViewVisibility(R.id.control_play, View.GONE);
        	appWidgetView.setViewVisibility(R.id.control_pause, View.VISIBLE);
        } else {
        	appWidgetView.setViewVisibility(R.id.control_play, View.VISIBLE);
        	appWidgetView.setViewVisibility(R.id.control_pause, View.GONE);
        }
	}

}
