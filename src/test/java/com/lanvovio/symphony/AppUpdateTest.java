/*
 * Robolectric tests of update checking against a live server started by the LiveSession rule. The
 * local build is 47, the value the version check stores. Builds 48, 47 and 46 show that only a
 * strictly newer remote build raises the alert and the Settings entry. Update downloads the
 * package, and it reaches the installer only when its signature check passes. A further test
 * drives versionMigrationCheck directly on the default shared preferences.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.lanvovio.symphony.classes.model.WFISetting;
import com.lanvovio.symphony.classes.updater.WFIAppUpdater;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * App update against the stand-in service: the sign-in screen asks GET /mobile/?build, a strictly
 * newer build is offered in an alert and in Settings, and Update downloads
 * /mobile/Symphony-release.apk (the stand-in's file is not signed like this app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public LiveSession live = new LiveSession();

    private final Device device = new Device();
    /**
     * The settings object is the application's singleton and outlives each test, so any state a
     * test leaves in it carries into the next one unless it is reset.
     */
    private final WFISetting settings = MyApplication.getInstance().customSetting;

    /** Not stored: a process starts (and the next test class goes on) knowing no remote build. */
    @Before
    @After
    public void forgetRemoteBuild() {
        // Zero means no remote build is known, so isUpdateAvailable starts false. The downloaded
        // file is deleted too, so one test cannot find another's download.
        settings.remoteBuildNumber = 0;
        new File(Environment.getExternalStorageDirectory(), "Symphony-release.apk").delete();
    }

    @Test
    public void newerBuildIsOfferedAtStartAndInSettings() {
        // 48 is one above the local 47, so the check at start has to offer it.
        live.server.setBuild(48, "2025-02-01 08:00:00");
        device.launch();
        assertTrue(device.screenText(), device.waitFor(5000, () -> device.screenText().contains("Update Available")));
        // In this dialog cancelButton is labelled Ignore. It closes the alert, but the known build
        // stays on for the Settings entry.
        tapInDialog("Update Available", R.id.cancelButton);   // Ignore

        LiveSession.typeCredentials(device, LiveSession.EMAIL, LiveSession.PASSWORD);
        assertTrue(device.waitFor(10000, () -> device.top() instanceof AWLActivity));
        AWLActivity main = (AWLActivity) device.top();
        SettingsFragment prefs = (SettingsFragment) device.openSettings(main);
        Preference update = prefs.findPreference("update_available");
        assertEquals("Update Available", update.getTitle().toString());
        // The summary is built from the remote build number, here 48 giving "Build 48".
        assertEquals("Build 48", update.getSummary().toString());

        // Settings -> Update Available -> Update: the download goes to the installer.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        device.settle(300);
        // saveButton is the dialog's Update button.
        tapInDialog("Update Available", R.id.saveButton);
        // The install intent names a package-archive file outside the app, so Device records it in
        // leftApp instead of starting it.
        assertTrue(device.waitFor(5000, () -> !device.leftApp.isEmpty()));
        Intent install = device.leftApp.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/Symphony-release.apk"));
    }

    @Test
    public void updateFromTheAlertDownloadsAndRefusesAFileNotSignedLikeThisApp() throws Exception {
        live.server.setBuild(48, "2025-02-01 08:00:00");
        device.launch();
        assertTrue(device.waitFor(5000, () -> device.screenText().contains("Update Available")));
        // Update from the alert at start, this time without signing in first.
        tapInDialog("Update Available", R.id.saveButton);   // Update

        // The downloaded file is not signed like the app, so the failure alert appears instead of
        // the installer.
        assertTrue(device.screenText(), device.waitFor(5000, () -> device.screenText().contains("Update Failed")));
        File apk = new File(Environment.getExternalStorageDirectory(), "Symphony-release.apk");
        // The file on external storage is byte for byte the one the server sent, which proves the
        // download finished before the refusal.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/Symphony-release.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // No intent left the app, so the installer was never asked.
        assertTrue(device.leftApp.isEmpty());
    }

    /** Only a strictly newer build is offered: the same build (the stand-in's own) and an older one are not. */
    @Test
    public void sameOrOlderBuildOffersNothing() {
        device.launch();
        // With no setBuild call the server reports 47, equal to the local build. The wait proves
        // the check ran before asserting that nothing was offered.
        assertTrue(device.waitFor(5000, () -> settings.remoteBuildNumber == 47));
        device.settle(300);
        // No dialog was ever shown, not just none showing now.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(settings.isUpdateAvailable());

        live.server.setBuild(46, "2024-12-01 08:00:00");
        // Called directly on the sign-in screen to run a second check without relaunching.
        WFIAppUpdater.checkForUpdates(device.top(LoginActivity.class));
        // The remote number is stored even when it is older. It just isn't offered.
        assertTrue(device.waitFor(5000, () -> settings.remoteBuildNumber == 46));
        device.settle(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(settings.isUpdateAvailable());
    }

    /**
     * The version check at the start: an install from before versions were stored loses its old
     * databases and its push registration; a later start of the same version keeps the registration.
     */
    @Test
    public void versionCheckAtStartClearsOldDatabasesAndKeepsTheSameVersionsRegistration() throws Exception {
        // First part: no stored version simulates an install from before versions were kept. The
        // check must delete every database, store 47 and remove the push registration.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        File old = MyApplication.getAppContext().getDatabasePath("old.db");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        prefs.edit().remove(WFIAppUpdater.APP_VERSION_KEY).putString("registration_id", "reg-1").commit();
        WFIAppUpdater.versionMigrationCheck();
        assertFalse(old.exists());
        assertEquals(47, prefs.getInt(WFIAppUpdater.APP_VERSION_KEY, 0));
        assertFalse(prefs.contains("registration_id"));

        // Second part: the stored version now equals the running one, so a new registration id
        // written afterwards must survive the check.
        prefs.edit().putString("registration_id", "reg-2").commit();
        WFIAppUpdater.versionMigrationCheck();
        assertEquals("reg-2", prefs.getString("registration_id", ""));
    }

    /** Taps a button of the showing dialog with the given title. */
    private void tapInDialog(String title, int id) {
        // getShownDialogs also lists dialogs already dismissed, so each one is checked with
        // isShowing and its title before anything is tapped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.widget.TextView titleView = (android.widget.TextView) dialog.findViewById(R.id.title);
            if (dialog.isShowing() && titleView != null && title.equals(titleView.getText().toString())) {
                device.click(dialog.findViewById(id));
                return;
            }
        }
        // The screen text goes into the failure so a missing or renamed dialog can be seen in the
        // test report.
        throw new AssertionError("No dialog " + title + ":\n" + device.screenText());
    }
}
