/*
 * Checks the server for a newer build and, if the user agrees, downloads the package. The
 * installer opens only when the download matches this app's package name and signer set. Control
 * runs from checkForUpdates through the client's request to the callback, which stores the remote
 * build and date on activity.settings. The callback then shows the dialog, whose Update button
 * starts the download, whose callback verifies and launches the package. versionMigrationCheck is
 * separate: it records the installed versionCode in default shared preferences and clears old data
 * when versions change.
 */
package com.lanvovio.symphony.classes.updater;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.SymphonyActivity;
import com.lanvovio.symphony.views.WFIAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class WFIAppUpdater {

	public static final String APP_VERSION_KEY = "app-version-key";

    SymphonyActivity activity;
    WFIAppUpdaterClient client;

    public static void checkForUpdates(SymphonyActivity activity){
        WFIAppUpdater updater = new WFIAppUpdater(activity);
        updater.checkRemoteForUpdate();
    }

    public WFIAppUpdater(SymphonyActivity activity){
        this.activity = activity;
        client = new WFIAppUpdaterClient(activity);

    }

    /******************************************************************************
     * ASYNC
     ******************************************************************************/

    private void checkRemoteForUpdate(){
        client.checkForUpdates(new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // Parsed as a double and truncated, so a stored value such as "42.0" still gives
                // build 42.
                long currentBuild = (long)Double.parseDouble(activity.settings.buildNumber);

                try {
                    // A response without both "build" and "date" changes no settings and shows
                    // nothing.
                    if (json != null && json.has("build") && json.has("date")){
                        String dateString = json.getString("date");
                        activity.settings.remoteBuildNumber = json.getInt("build");
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                        DateTime dateTime = formatter.parseDateTime(dateString);
                        activity.settings.remoteBuildAvailability = dateTime;

                        // Only a strictly larger remote build prompts: local 41 and remote 42
                        // shows the alert, while equal builds do not.
                        if (currentBuild < activity.settings.remoteBuildNumber){

                            showUpdateAlert();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showUpdateAlert(){
        WFIAppUpdaterDialog.showUpdateAlert(activity, client, new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                // Closes the progress dialog that downloadAppUpdate opened before the download
                // began.
                activity.dismissProgress();

                if (file != null && isSignedLikeThisApp(file)){
                    launchUpdateApp(file);
                } else {
                    WFIAlertDialog.showAlert(activity, "Update Failed", "Please try again later. Update is available in Settings.");
                }
            }
        });
    }

    private boolean isSignedLikeThisApp(File file){
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects archives the package manager cannot parse, archives with no signatures, and
        // archives for a different package name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)){
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null){
                return false;
            }
            // Compares the signers as sets, so order does not matter, but an extra or missing
            // signer on either side fails the check.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void launchUpdateApp(File file){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

        // after download, launch install prompt
        activity.startActivity(intent);

    }



    /******************************************************************************
     * APP MIGRATIONS
     ******************************************************************************/

    public static void versionMigrationCheck() {

        Context context = MyApplication.getAppContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // An absent key reads as 9, so a device with no recorded version takes the same path as
        // one that recorded 9.
        int previousVersion = sharedPrefs.getInt(APP_VERSION_KEY, 9);

        if (previousVersion == 9){
            // delete old databases
            File file = new File(context.getFilesDir().getParent(), "databases");
            deleteRecursive(file);
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();

        try {

            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            // Storing the current versionCode means the next run deletes the databases only if
            // that code is itself 9.
            editor.putInt(APP_VERSION_KEY, info.versionCode);
            // drop the stored registration id so a new version registers again
            if (info.versionCode != previousVersion) {
                editor.remove("registration_id");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs even when the package lookup failed, in which case nothing new has been put into
        // the editor.
        editor.commit();
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete does not remove a
     * directory that still has entries.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                Log.v("FILES", child.getName());
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }

}
