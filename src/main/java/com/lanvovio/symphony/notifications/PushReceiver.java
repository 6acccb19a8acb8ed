/*
 * Turns a pushed fault broadcast into a stored log entry, an in-app event and a status-bar
 * notification. onReceive drops anything that is not a fault push and builds a
 * WFINotificationsEntry, filling missing text with empty strings and a missing date with now. It
 * then appends the entry to the log of the user and server held in WFISetting, posts the in-app
 * event and calls showNotification. Every notification uses the same tag and id, so only the
 * newest fault is shown, and WFINotificationsManager cancels it by that same pair.
 */
package com.lanvovio.symphony.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lanvovio.symphony.AWLActivity;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.classes.ADNotificationCenter;
import com.lanvovio.symphony.classes.Logging.WFINotificationsEntry;
import com.lanvovio.symphony.classes.Logging.WFINotificationsLog;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.model.WFISetting;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import pushservice.PushService;

/**
 * Receives a pushed fault (action PushService.ACTION_RECEIVE, declared in the manifest). It stores
 * the fault in the notifications log of the current user and server, tells an open
 * NotificationsActivity ("remote-notification-received") and shows a status-bar notification
 * whose tap opens AWLActivity with action "launch-notifications".
 */
public class PushReceiver extends BroadcastReceiver {

    /** Extras of a pushed fault. */
    public static final String EXTRA_FAULT_CODE = "faultCode";
    public static final String EXTRA_FAULT_TITLE = "faultTitle";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_DATE = "date";

    /** The one status-bar notification; a newer fault replaces it, sendRead removes it. */
    static final String NOTIFICATION_TAG = "fault";
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Other actions, a broadcast without extras, and one lacking a fault code are ignored; the
        // fault code is the only required field.
        if (!PushService.ACTION_RECEIVE.equals(intent.getAction()) || extras == null
                || extras.getString(EXTRA_FAULT_CODE) == null) {
            return;
        }

        String date = extras.getString(EXTRA_DATE);
        if (date == null) {
            // A push without a date gets the time it was received, in the default locale and time
            // zone, as abbreviated month, day, year and 12-hour time with AM/PM.
            date = DateTimeFormat.forPattern("MMM d, yyyy h:mm a").print(new DateTime());
        }
        // Missing title, name and location become empty strings, so showNotification can test
        // their length without null checks.
        WFINotificationsEntry entry = new WFINotificationsEntry(
                extras.getString(EXTRA_FAULT_CODE),
                text(extras.getString(EXTRA_FAULT_TITLE)),
                date,
                text(extras.getString(EXTRA_NAME)),
                text(extras.getString(EXTRA_LOCATION)));

        WFISetting settings = WFISetting.getInstance();
        WFINotificationsLog log = WFINotificationsLog.getInstance();
        // Loading first selects the log for the current user and server, so the entry is added
        // there.
        log.loadLogForUsername(settings.userName, settings.server);
        log.addNotification(entry);

        ADNotificationCenter.defaultCenter().postNotificationName(WFIConstants.REMOTE_NOTIFICATION);

        showNotification(context, entry);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private void showNotification(Context context, WFINotificationsEntry entry) {
        Intent launch = new Intent(context, AWLActivity.class);
        launch.putExtra("action", "launch-notifications");
        // AWLActivity reads the action in onCreate, so a running one is replaced by a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // An entry without a name takes the app name as its title.
        String title = entry.name.length() > 0 ? entry.name : context.getString(R.string.app_name);
        // For fault code "42" with an empty title the text is "Fault: E42"; with title "Low
        // pressure" it is "Fault: E42 Low pressure". The expanded view adds the location on a
        // second line.
        String text = "Fault: E" + entry.faultCode
                + (entry.faultTitle.length() > 0 ? " " + entry.faultTitle : "");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.bell)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text + "\n" + entry.location))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pending);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
        }
    }
}
