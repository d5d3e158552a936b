package com.dradalia.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.helper.FavoritePlaylist;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.stubs.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN HOST: the device under the app. Per test it puts the sample music on the external
 * storage, registers the media database stand-in, tells Robolectric's MediaPlayer each file's and
 * each stream's real length, and runs the app's services: bindService gets the playback service's
 * binder, startService hands the intent to the service, as the system would.
 */
public class Host {
    private static final Map<Class<?>, Service> sServices = new HashMap<Class<?>, Service>();
    private static int sStartId;

    public static StandInServer server() {
        return StandInServer.get();
    }

    /** The folder of the sample music on the device. */
    public static File musicDir() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    public static void setUp() {
        sServices.clear();
        // The app's paths are fixed when its classes load, once per sandbox: each test starts
        // with them empty, as on a new device.
        clearFiles(new File(MusicApp.CACHE_DIR));
        new File(MusicApp.RADIOS).delete();
        FavoritePlaylist.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWifi(true);
        // The app's log goes where the device's logcat (stubs/bin/logcat) reads it.
        String logcat = System.getenv("LOGCAT_FILE");
        if (logcat != null) {
            try {
                new FileOutputStream(logcat).close();
                ShadowLog.stream = new PrintStream(new FileOutputStream(logcat, true), true);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        File source = new File(System.getProperty("stubs.data", "stubs/data"), "music");
        File[] files = source.listFiles();
        musicDir().mkdirs();
        try {
            for (File f : files) {
                File copy = new File(musicDir(), f.getName());
                Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                tellDuration(copy.getPath(), copy);
                tellDuration(server().baseUrl() + "/files/audio/" + f.getName(), f);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric registers the manifest's receivers without the data of their filters.
        Application application = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper w : shadowOf(application).getRegisteredReceivers()) {
            List<IntentFilter> declared;
            try {
                declared = shadowOf(application.getPackageManager()).getIntentFiltersForReceiver(
                        new ComponentName(application, w.broadcastReceiver.getClass()));
            } catch (IllegalArgumentException notInManifest) {
                continue;
            }
            for (IntentFilter f : declared) {
                for (int i = 0; i < f.countDataSchemes() && w.intentFilter.countDataSchemes() == 0; i++) {
                    w.intentFilter.addDataScheme(f.getDataScheme(i));
                }
            }
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        Service playback = service(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), playback.onBind(new Intent()));
    }

    /** The device on Wi-Fi, or with no network at all. */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (connected) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                    0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Starts the group as a tap on the launcher icon does and lets its first work finish. */
    public static MainActivityGroup launch() {
        MainActivityGroup group = Robolectric.buildActivity(MainActivityGroup.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return group;
    }

    /**
     * Runs the main thread's work for half a second of the clock (animations end), waiting a
     * little for work on other threads to come back.
     */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void clearFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) clearFiles(f);
            else f.delete();
        }
    }

    /** Tells the player the length of a file or stream, as a decoder would find it. */
    public static void tellDuration(String source, File file) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(MediaStoreStandIn.durationMs(file), 0));
    }

    /** The running instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service s = sServices.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            sServices.put(cls, s);
        }
        return (T) s;
    }

    /** Hands a started intent to its service on the main thread, as the system does. */
    static void deliver(final Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) return;
        final Class<? extends Service> cls;
        try {
            cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                service(cls).onStartCommand(intent, 0, ++sStartId);
            }
        });
    }
}
