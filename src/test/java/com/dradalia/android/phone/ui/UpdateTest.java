/*
 * Tests the in-app update flow. It covers the check on first launch, the UpdateActivity that
 * offers, downloads and verifies the new package, the manual check from the home menu, and the
 * offer at the next start of a package that was downloaded but never installed. The helpers find
 * the UpdateActivity intent recorded after launch, build the activity from it, and press OK on the
 * new-version dialog until the next dialog appears. Downloads land at MusicApp.apkFile and are
 * compared with the served file at stubs/data/server/update.apk.
 */
package com.dradalia.android.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.drawerActivityGroup.MainActivityGroup;
import com.dradalia.stubs.Host;
import com.dradalia.stubs.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(HostRunner.class)
public class UpdateTest {

    /** What the app started: the update check from the first launch asks for UpdateActivity. */
    private Intent updateActivityStarted() {
        // Runs up to five idle rounds. Each round drains the intents recorded so far and returns
        // the first one aimed at UpdateActivity, or null if none came.
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 5; i++) {
            Host.idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Intents without a component are skipped.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
                    return next;
                }
            }
        }
        return null;
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private UpdateActivity accept(Intent intent) {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // The first dialog must be the new-version offer, and pressing OK starts the download.
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.found_new_version), message(found));
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Idles until another dialog replaces the offer, at most ten rounds, then three more
        // rounds so the next step can settle.
        for (int i = 0; i < 10 && ShadowDialog.getLatestDialog() == found; i++) Host.idle();
        for (int i = 0; i < 3; i++) Host.idle();
        return update;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() {
        Intent intent = updateActivityStarted();
        // The offered version code is 11.
        assertEquals(11, intent.getLongExtra("version", 0));
        UpdateActivity update = accept(intent);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.button_update_finish), message(done));
        // The downloaded file must have the same byte count as the served package.
        assertEquals(new File("stubs/data/server/update.apk").length(), new File(MusicApp.apkFile).length());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // OK on the finish dialog starts the installer with the package-archive MIME type.
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aChecksumThatDoesNotMatchGivesTheErrorDialog() {
        // Replaces the checksum extra with one the download will not match, so verification fails
        // after the download.
        Intent intent = updateActivityStarted().putExtra("checksum", "0123456789abcdef0123456789abcdef");
        UpdateActivity update = accept(intent);
        assertEquals(update.getString(R.string.app_update_error), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aDownloadThatEndsAfterItsScreenIsGoneShowsNothing() {
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class,
                updateActivityStarted()).setup();
        File apk = new File(MusicApp.apkFile);
        // Deleted first so that the wait below starts from a length of zero.
        apk.delete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs exactly one main-looper task, which is enough to show the progress dialog without
        // letting the download finish.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        // The screen is torn down while the download is still running.
        screen.pause().stop().destroy();
        // Waits up to twenty rounds for the file to reach full size, then idles once more for the
        // completion handling.
        for (int i = 0; i < 20 && apk.length() < new File("stubs/data/server/update.apk").length(); i++) Host.idle();
        Host.idle();
        // The progress dialog must still be the latest one, which shows the finished download
        // opened no new dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkUpdateSaysWhenThereIsNothingNewOrNoNetwork() throws Exception {
        MainActivityGroup group = Host.launch();
        MusicBrowserActivity home = (MusicBrowserActivity) group.getLocalActivityManager().getCurrentActivity();
        PackageInfo info = group.getPackageManager().getPackageInfo(group.getPackageName(), 0);
        // Reinstalls the package as version 11, the version the check offers, so the check from
        // menu item 30 finds nothing newer.
        info.versionCode = 11;
        shadowOf(group.getPackageManager()).installPackage(info);
        home.onOptionsItemSelectedForParent(new RoboMenuItem(30));
        for (int i = 0; i < 3; i++) Host.idle();
        assertEquals(home.getString(R.string.no_need_update), ShadowToast.getTextOfLatestToast());

        // With wifi off, the error toast appears at once, without idling.
        Host.setWifi(false);
        home.onOptionsItemSelectedForParent(new RoboMenuItem(30));
        assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpdateDownloadedButNotInstalledIsOfferedAtTheNextStart() {
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        // A stored version 10 with the install flag false records an update that was downloaded
        // but never installed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MusicApp.VERSION_CODE, 10)
                .putBoolean(MusicApp.LATEST_VERSION_INSTALL, false).commit();
        // Running onCreate again repeats the start-up check, which must show the offer dialog.
        app.onCreate();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.app_update_not_install), message(offer));
    }
}
