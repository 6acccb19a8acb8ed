/*
 * Stand-in for a push-message service (the app was written for Google Cloud Messaging, which is
 * discontinued and not served here). It is NOT a copy of any vendor API: it only does the two
 * things the app needs from such a service, inside the app's own process:
 *  - register(Context) hands out a registration id (a random UUID), kept per app package in this
 *    stand-in's own SharedPreferences file, the same id on every later call;
 *  - deliver(Context, registrationId, Bundle) delivers a message the way the platform would: an
 *    explicit broadcast with ACTION_RECEIVE to the package the id was handed to. Tests, or a
 *    developer, call it to simulate a push.
 */
package pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

public final class PushService {

    /** Action of the broadcast a delivered message arrives with. */
    public static final String ACTION_RECEIVE = "pushservice.intent.RECEIVE";

    /** Extra holding the registration id the message was addressed to. */
    public static final String EXTRA_REGISTRATION_ID = "pushservice.registration_id";

    // The stand-in's own preferences file: package name -> registration id.
    private static final String PREFS_FILE = "pushservice_registrations";

    private PushService() {
    }

    /**
     * Returns the registration id of the calling app's package, creating it on first use.
     */
    public static synchronized String register(Context context) {
        SharedPreferences prefs = prefs(context);
        String packageName = context.getPackageName();
        String id = prefs.getString(packageName, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(packageName, id).commit();
        }
        return id;
    }

    /**
     * Sends data to the app the registration id belongs to, as an explicit broadcast with
     * ACTION_RECEIVE and the data as extras. Returns false, and sends nothing, when the id was not
     * handed out by register.
     */
    public static synchronized boolean deliver(Context context, String registrationId, Bundle data) {
        if (registrationId == null) {
            return false;
        }
        String target = null;
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (registrationId.equals(entry.getValue())) {
                target = entry.getKey();
                break;
            }
        }
        if (target == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(target);
        if (data != null) {
            intent.putExtras(data);
        }
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
