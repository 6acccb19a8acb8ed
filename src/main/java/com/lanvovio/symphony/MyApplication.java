/*
 * Sets the static instance and context first in onCreate, then creates the settings and stats
 * singletons and runs the version migration. isOnline and isConnecting give quick checks of the
 * network and of the socket client. login picks one of three paths to a signed-in socket.
 */
package com.lanvovio.symphony;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvovio.symphony.classes.IO.WFIAPIClient;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFISetting;
import com.lanvovio.symphony.classes.updater.WFIAppUpdater;

/**
 * Holds the application context and the shared settings and stats. The singletons read
 * getAppContext() in their static initialisers, so both statics are set before any of them loads.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; null before the application object is created.
     */
    private static MyApplication instance;
    private static Context appContext;

    public WFISetting customSetting;
    public WFIStatsAdapter statsAdapter;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        customSetting = WFISetting.getInstance();
        statsAdapter = WFIStatsAdapter.getInstance();

        // Runs on every start of the process, after both singletons exist.
        WFIAppUpdater.versionMigrationCheck();
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public boolean isConnecting() {
        return statsAdapter.awlClient.isConnecting();
    }

    /**
     * Demo mode reads the bundled account. Otherwise a stored session goes straight to the socket
     * login, and without one the admin API is asked for a session first. The result comes back as
     * the "AWLLoginSuccess" or "AWLLoginFailed" broadcast.
     */
    public void login() {
        if (WFIDemoSimulator.manager().demoMode) {
            WFIDemoSimulator.manager().login();
        }
        else if (customSetting.hasValidSession()) {
            statsAdapter.awlClient.login();
        }
        else {
            // The socket login is passed as the callback, so it starts only when authenticate runs
            // it.
            WFIAPIClient.authenticate(new Runnable() {
                @Override
                public void run() {
                    statsAdapter.awlClient.login();
                }
            });
        }
    }
}
