package com.dradalia.android.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.dradalia.android.phone.common.Network;

import java.io.File;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * The screens' shared helpers: the bound playback service, playback calls that swallow the
 * service's errors, queries, and small file helpers.
 */
public class MusicUtils {

    /** Menu item ids shared by the screens that offer playlists. */
    public interface Defs {
        public final static int PLAYLIST_SELECTED = 21;
        public final static int NEW_PLAYLIST = 22;
        public final static int QUEUE = 25;
    }

    /** The result of a dialog that a screen opened with a request code. */
    public interface OnDialogCallback {
        void onDialogResult(int requestCode, boolean success, Intent data);
    }

    public static IMediaPlaybackService sService = null;
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /**
     * Starts and binds the playback service. sService is set before the caller's
     * onServiceConnected runs, so the caller may read it there.
     */
    public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
        Activity realActivity = context.getParent();
        if (realActivity == null) {
            realActivity = context;
        }
        ContextWrapper cw = new ContextWrapper(realActivity);
        cw.startService(new Intent(cw, MediaPlaybackService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent().setClass(cw, MediaPlaybackService.class), sb, 0)) {
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null) {
            return;
        }
        cw.unbindService(sb);
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    public static boolean isPlaying() {
        try {
            return sService != null && sService.isPlaying();
        } catch (RemoteException ex) {
            return false;
        }
    }

    public static boolean isOneShot() {
        try {
            return sService != null && sService.isOneShot();
        } catch (RemoteException ex) {
            return false;
        }
    }

    /** A track, file or stream is loaded in the service. */
    public static boolean isMusicLoaded() {
        try {
            return sService != null && (sService.getAudioId() >= 0 || sService.getPath() != null);
        } catch (RemoteException ex) {
            return false;
        }
    }

    /** The playing track's id, or -1 when none. */
    public static long getCurrentAudioId() {
        try {
            return sService == null ? -1 : sService.getAudioId();
        } catch (RemoteException ex) {
            return -1;
        }
    }

    /** The column of the audio id: audio_id in playlist cursors, else _id. */
    public static int getAudioIdColumnIndex(Cursor cursor) {
        int index = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        return index >= 0 ? index : cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
    }

    /** Plays the cursor's tracks as the queue, from position. */
    public static void playAll(Context context, Cursor cursor, int position) {
        if (cursor == null || cursor.getCount() == 0 || sService == null) {
            return;
        }
        long[] list = new long[cursor.getCount()];
        int column = getAudioIdColumnIndex(cursor);
        cursor.moveToFirst();
        for (int i = 0; i < list.length; i++, cursor.moveToNext()) {
            list[i] = cursor.getLong(column);
        }
        try {
            sService.open(list, position);
        } catch (RemoteException ex) {
        }
    }

    public static void addToCurrentPlaylist(Context context, long[] list) {
        if (sService == null) {
            return;
        }
        try {
            sService.enqueue(list, MediaPlaybackService.LAST);
        } catch (RemoteException ex) {
        }
    }

    /** Stops playback and the service: the quit of the menu. */
    public static void quitMediaPlay(Activity context) {
        try {
            if (sService != null) {
                sService.stop();
            }
        } catch (RemoteException ex) {
        }
        context.stopService(new Intent(context, MediaPlaybackService.class));
    }

    /** Stops playback before the playlists are rebuilt, since the queue may no longer hold. */
    public static void stopPlayBeforeRecovery(Activity context) {
        try {
            if (sService != null) {
                sService.stop();
            }
        } catch (RemoteException ex) {
        }
    }

    /** Where a held seek button started and the position it shows now (-1: the real one). */
    public static class ScanInfo {
        public long mStartSeekPos = 0;
        public long mLastSeekEventTime = 0;
        public long mPosOverride = -1;
    }

    /**
     * One repeat of a held "next" button: the seek speeds up the longer it is held and goes on
     * into the next track. repcnt 0 starts, a negative repcnt ends the hold.
     */
    public static void scanForward(int repcnt, long delta, ScanInfo info) {
        if (sService == null) return;
        try {
            if (repcnt == 0) {
                info.mStartSeekPos = sService.position();
                info.mLastSeekEventTime = 0;
            } else {
                delta = delta < 5000 ? delta * 10 : 50000 + (delta - 5000) * 40;
                long newpos = info.mStartSeekPos + delta;
                long duration = sService.duration();
                if (newpos >= duration) {
                    sService.next();
                    info.mStartSeekPos -= duration;
                    newpos -= duration;
                }
                if ((delta - info.mLastSeekEventTime) > 250 || repcnt < 0) {
                    sService.seek(newpos);
                    info.mLastSeekEventTime = delta;
                }
                info.mPosOverride = repcnt >= 0 ? newpos : -1;
            }
        } catch (RemoteException ex) {
        }
    }

    /** As scanForward, backwards into the previous track. */
    public static void scanBackward(int repcnt, long delta, ScanInfo info) {
        if (sService == null) return;
        try {
            if (repcnt == 0) {
                info.mStartSeekPos = sService.position();
                info.mLastSeekEventTime = 0;
            } else {
                delta = delta < 5000 ? delta * 10 : 50000 + (delta - 5000) * 40;
                long newpos = info.mStartSeekPos - delta;
                if (newpos < 0) {
                    sService.prev();
                    long duration = sService.duration();
                    info.mStartSeekPos += duration;
                    newpos += duration;
                }
                if ((delta - info.mLastSeekEventTime) > 250 || repcnt < 0) {
                    sService.seek(newpos);
                    info.mLastSeekEventTime = delta;
                }
                info.mPosOverride = repcnt >= 0 ? newpos : -1;
            }
        } catch (RemoteException ex) {
        }
    }

    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * secs in the given format, whose arguments are hours, minutes, minutes of the hour, seconds
     * and seconds of the minute.
     */
    public static String makeTimeString(Context context, long secs, int formatResId) {
        String durationformat = context.getString(formatResId);
        sFormatBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;
        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /** A query that gives null instead of throwing when the provider is not there. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static boolean isNetworkAvailable() {
        return Network.isNetworkAvailable();
    }

    public static boolean createSDDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static boolean delFile(String path) {
        return new File(path).delete();
    }

    public static void unregisterReceiverSafe(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // it was not registered
        }
    }
}
