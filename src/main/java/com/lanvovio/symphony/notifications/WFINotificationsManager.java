/*
 * Marks notifications as read by clearing the status-bar notification and posting an in-app event.
 * The constructor keeps only the application context, so no Activity is held. sendRead cancels by
 * the tag and id PushReceiver posts with, then posts NOTIFICATIONS_DOWNLOADED whether or not a
 * notification was showing.
 */
package com.lanvovio.symphony.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.lanvovio.symphony.classes.ADNotificationCenter;
import com.lanvovio.symphony.classes.WFIConstants;

/**
 * Marks the user's notifications as read when the notifications list is shown or pulled to
 * refresh. No server endpoint for notifications is known, so the pushed entries already stored in
 * WFINotificationsLog are the whole history: sendRead removes the status-bar notification the push
 * receiver posted and then posts the "AWLClient" notification, which makes NotificationsActivity
 * reload from the log and close its pull-to-refresh header.
 */
public class WFINotificationsManager {

    private final Context context;

    public WFINotificationsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void sendRead() {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no NotificationManager is returned, only the event is posted.
        if (manager != null) {
            manager.cancel(PushReceiver.NOTIFICATION_TAG, PushReceiver.NOTIFICATION_ID);
        }
        ADNotificationCenter.defaultCenter().postNotificationName(WFIConstants.NOTIFICATIONS_DOWNLOADED);
    }
}
