/*
 * Obtains a push registration id once and keeps it in two places. register reads the default
 * preferences first and returns at once if an id is already stored; otherwise it asks PushService
 * for an id, writes it to the preferences, copies it into the WFISetting singleton and saves that.
 */
package com.lanvovio.symphony.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvovio.symphony.SymphonyActivity;
import com.lanvovio.symphony.classes.model.WFISetting;

import pushservice.PushService;

/**
 * Registers the device for push messages after a login. The registration id is kept in the
 * default preferences under "registration_id" and as WFISetting.deviceToken. A new app version
 * removes "registration_id" (WFIAppUpdater.versionMigrationCheck), which makes the next login
 * register again.
 */
public class GcmManager {

    public static final String PROPERTY_REG_ID = "registration_id";

    private GcmManager() {
    }

    public static void register(SymphonyActivity activity) {
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        WFISetting settings = WFISetting.getInstance();

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A missing key reads as the default "", so both a missing and an empty value fall through
        // to a new registration.
        if (registrationId.length() > 0) {
            return;
        }

        registrationId = PushService.register(context);
        prefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();

        settings.deviceToken = registrationId;
        settings.save();
    }
}
