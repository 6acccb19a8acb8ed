/*
 * Keeps app-wide settings, session and device data in one instance created when the class loads.
 * The settings are backed by the default SharedPreferences, and the password is held in
 * SecurePreferences. The constructor calls load, which reads device info, moves any plain-text
 * password to secure storage, reads stored values with defaults, picks server endpoints and then
 * calls save so the defaults are written back. Callers change the public fields and call save to
 * persist them; resetSession, resetOnboarding and clearPrefs clear fields and save at once.
 */
package com.lanvovio.symphony.classes.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;
import com.securepreferences.SecurePreferences;

import java.util.Locale;

import org.joda.time.DateTime;

public class WFISetting {
    /**
     * These keys come from resources and are declared above instance, so static initialization
     * sets them before the constructor's load reads them; moving instance above them would make
     * load see null keys.
     */
    private static final String VACATION_ONBOARDING_KEY = MyApplication.getAppContext().getResources().getString(R.string.vacation_onboarding_key);
    private static final String MAIN_ONBOARDING_KEY = MyApplication.getAppContext().getResources().getString(R.string.main_onboarding_key);

    /**
     * Created during class initialization, so the app context must already be available when
     * WFISetting is first touched.
     */
    private static WFISetting instance = new WFISetting();
    Context context;
    public String symphonyURL;
    public String appVersion;
    public String buildNumber;
    public String userName;
    public String password;
    public String packageName;
    public String bundleId;
    public String appName;
    public String deviceToken;
    public String devicetype;
    public String deviceName;
    public String deviceModel;
    public String deviceVersion;
    public String devicemanufactuer;
    public String adminAPI;
    public String sessionid;
    public String userkey;
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String SAVEDAWLID = "savedawlid";
    private static final String SAVEDZONE = "savedzone";
    private static final String SESSIONID = "sessionid";
    private static final String SERVER = "server";
    private static final String DEVICETOKEN = "devicetoken";
    private static final String FAHRENHEIT = "Fahrenheit";
    private static final String DEGREES = "degrees";
    private static final String CELCIUS = "Celcius";
    private static final String USERKEY = "userkey";
    public String savedAWLID;
    public int savedZone;
    public String server;
    public int port;
    public String serverName;
    public boolean fahrenheit;
    public boolean newLogin;
    public boolean enableLogging;
    public boolean showAWLID;
    public boolean hasViewedVacationOnboarding;
    public boolean hasViewedMainOnboarding;
    /**
     * With the default 0, isUpdateAvailable is false for any build number of 0 or more.
     */
    public long remoteBuildNumber = 0;
    public DateTime remoteBuildAvailability = new DateTime();

    SharedPreferences sharedPrefs;
    private SecurePreferences mSecurePrefs;

    private WFISetting() {

        context = MyApplication.getAppContext();

        load();
    }

    public static WFISetting getInstance() {

        return instance;
    }


    public void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) {
            save();
            return;
        }

        // Device info is filled before any preference reads and does not depend on them.
        loadDeviceInfo();

        mSecurePrefs = new SecurePreferences(context);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Must run after both preference objects exist and before the password read below, so a
        // password left in plain shared preferences is moved and then found in secure storage.
        convertToSecurePrefs();

        // look at locale preference and set default
        String defaultDegreeScale;
        // Only the exact US locale defaults to Fahrenheit; en_CA or plain en defaults to Celsius.
        // A stored value, once saved, overrides this default.
        if (Locale.getDefault().equals(Locale.US)) {
            defaultDegreeScale = FAHRENHEIT;
        } else {
            defaultDegreeScale = CELCIUS;
        }

        userName = sharedPrefs.getString(USERNAME, "");
        password = mSecurePrefs.getString(PASSWORD, "");
        // Any stored value other than "Fahrenheit" means Celsius.
        fahrenheit = sharedPrefs.getString(DEGREES, defaultDegreeScale).equals("Fahrenheit");
        savedAWLID = sharedPrefs.getString(SAVEDAWLID, "");
        sessionid = sharedPrefs.getString(SESSIONID, "");
        userkey = sharedPrefs.getString(USERKEY, "");
        savedZone = sharedPrefs.getInt(SAVEDZONE, 0);
        deviceToken = sharedPrefs.getString(DEVICETOKEN, "");
        // With no stored server, the production server name is used.
        server = sharedPrefs.getString(SERVER, MyApplication.getAppContext().getString(R.string.production_sever_name));
        hasViewedMainOnboarding = sharedPrefs.getBoolean(MAIN_ONBOARDING_KEY, false);
        hasViewedVacationOnboarding = sharedPrefs.getBoolean(VACATION_ONBOARDING_KEY, false);

        // The stored server name selects the matching dev, staging or production URLs and port,
        // and an unrecognized name falls back to production. Each port resource must be a decimal
        // integer or parseInt throws.
        if (server.equals(MyApplication.getAppContext().getString(R.string.dev_sever_name))) {
            // dev AWL server
            serverName = MyApplication.getAppContext().getString(R.string.dev_awl_url);
            port = Integer.parseInt(MyApplication.getAppContext().getString(R.string.dev_awl_port));
            adminAPI = MyApplication.getAppContext().getString(R.string.dev_admin_api_url);
            symphonyURL = MyApplication.getAppContext().getString(R.string.dev_website_url);
        } else if (server.equals(MyApplication.getAppContext().getString(R.string.staging_sever_name))) {
            serverName = MyApplication.getAppContext().getString(R.string.staging_awl_url);
            port = Integer.parseInt(MyApplication.getAppContext().getString(R.string.staging_awl_port));
            adminAPI = MyApplication.getAppContext().getString(R.string.staging_admin_api_url);
            symphonyURL = MyApplication.getAppContext().getString(R.string.staging_website_url);
        } else if (server.equals(MyApplication.getAppContext().getString(R.string.production_sever_name))) {
            serverName = MyApplication.getAppContext().getString(R.string.production_awl_url);
            port = Integer.parseInt(MyApplication.getAppContext().getString(R.string.production_awl_port));
            adminAPI = MyApplication.getAppContext().getString(R.string.production_admin_api_url);
            symphonyURL = MyApplication.getAppContext().getString(R.string.production_website_url);
        } else {
            serverName = MyApplication.getAppContext().getString(R.string.production_awl_url);
            port = Integer.parseInt(MyApplication.getAppContext().getString(R.string.production_awl_port));
            adminAPI = MyApplication.getAppContext().getString(R.string.production_admin_api_url);
            symphonyURL = MyApplication.getAppContext().getString(R.string.production_website_url);
        }

        // These two flags are only read here; save does not write them.
        enableLogging = sharedPrefs.getBoolean("logging", false);
        showAWLID = sharedPrefs.getBoolean("show_awl_id", false);


        // Writes the values just read back to storage, so defaults such as the locale-based degree
        // scale become stored values on first run.
        save();
    }

    public void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICETOKEN, deviceToken);
        editor.putString(SAVEDAWLID, savedAWLID);
        editor.putInt(SAVEDZONE, savedZone);
        editor.putString(USERNAME, userName);
        editor.putString(SESSIONID, sessionid);
        editor.putString(USERKEY, userkey);
        editor.putString(DEGREES, fahrenheit ? FAHRENHEIT : CELCIUS);
        editor.putBoolean(MAIN_ONBOARDING_KEY, hasViewedMainOnboarding);
        editor.putBoolean(VACATION_ONBOARDING_KEY, hasViewedVacationOnboarding);
        // The password goes only to secure preferences; both editors use apply, so their writes
        // finish asynchronously.
        mSecurePrefs.edit().putString(PASSWORD, password).apply();
        editor.apply();
    }

    public void clearPrefs() {
        // resetSession and resetOnboarding each save before load runs, so load reads back the
        // emptied values rather than the old ones.
        this.userName = "";
        this.password = "";
        this.resetSession();
        resetOnboarding();
        load();
    }

    // Moves a plain-text password from the shared preferences into the secure preferences
    private void convertToSecurePrefs() {
        // Only a non-empty plain-text password is moved. It is removed from shared preferences and
        // written to secure preferences, so later loads find nothing to move.
        String pstring = sharedPrefs.getString(PASSWORD, "");
        if (pstring.length() > 0) {
            sharedPrefs.edit().remove(PASSWORD).apply();
            mSecurePrefs.edit().putString(PASSWORD, pstring).apply();
        }
    }

    public void resetOnboarding() {
        hasViewedMainOnboarding = false;
        hasViewedVacationOnboarding = false;
        save();
    }

    public void resetSession() {
        sessionid = "";
        userkey = "";
        save();
    }

    public boolean hasValidSession() {
        return sessionid != null && sessionid.length() > 0 && userkey != null && userkey.length() > 0;
    }

    public boolean hasValidCredentials() {
        return userName != null && userName.length() > 0 && password != null && password.length() > 0;
    }

    private void loadDeviceInfo() {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            // versionCode is an int, so buildNumber holds its decimal text, e.g. "42".
            buildNumber = packageInfo.versionCode + "";
            packageName = packageInfo.packageName;
        } catch (Exception e) {
            // If package info cannot be read, the exception is reported to Crashlytics and fixed
            // fallback version, build and package values are used.
            Crashlytics.logException(e);
            e.printStackTrace();
            appVersion = "0.9";
            buildNumber = "-1";
            packageName = "com.waterfurnace.symphony";
        }
        appName = "Symphony";
        devicetype = "android";
        bundleId = packageName;
        // Build.USER is the user name of the system build, not a name chosen by the device owner.
        deviceName = Build.USER;
        deviceModel = Build.MODEL;
        deviceVersion = Build.VERSION.RELEASE;
        devicemanufactuer = Build.MANUFACTURER;
    }

    public Boolean isUpdateAvailable() {

        // buildNumber is parsed as a double and truncated, so "42" gives 42; the method returns
        // true only when remoteBuildNumber is larger, such as 43.
        long currentBuild = (long) (Double.parseDouble(this.buildNumber));
        if (currentBuild < remoteBuildNumber) {
            return true;
        }
        return false;
    }

}
