/*
 * Posts app-wide named notifications through LocalBroadcastManager, the Android counterpart of a
 * notification center. Each post builds an intent whose action and extra key are both
 * WFIConstants.NOTIFICATION_AWL_CLIENT, with the notification name as that extra's value.
 * Overloads that take userInfo copy its string and number fields onto the intent as extras before
 * sending. The broadcast always goes out through the application context. The Context-taking
 * overloads first store the given context in the singleton's shared field.
 */
package com.lanvovio.symphony.classes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvovio.symphony.MyApplication;

import java.util.Iterator;
import java.util.Map;

public class ADNotificationCenter {

    /**
     * Eager singleton created at class initialization; the private constructor keeps it the only
     * instance.
     */
    private static ADNotificationCenter ourInstance = new ADNotificationCenter();

    /**
     * Captured once from the application context when the singleton is built, and replaced by
     * every Context-taking post.
     */
    Context context = MyApplication.getAppContext();

    public static ADNotificationCenter defaultCenter() {
        return ourInstance;
    }

    private ADNotificationCenter() {
    }

    public void postNotificationName(String notificationName) {
        Intent intent = getIntentForNotification(notificationName);
        sendMessage(intent);
    }

    public void postNotificationName(String notificationName, JsonObject userInfo) {
        Intent intent = getIntentForNotification(notificationName);
        processUserInfo(intent, userInfo);
        sendMessage(intent);
    }

    public void postNotificationName(String notificationName, Context context) {

        this.context = context;

        Intent intent = getIntentForNotification(notificationName);
        sendMessage(intent);
    }

    public void postNotificationName(String notificationName,Context context, JsonObject userInfo) {
        this.context = context;

        Intent intent = getIntentForNotification(notificationName);
        processUserInfo(intent, userInfo);
        sendMessage(intent);
    }

    private void sendMessage(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Receivers filter on the NOTIFICATION_AWL_CLIENT action and read the same key to learn which
     * notification arrived.
     */
    private Intent getIntentForNotification(String notificationName) {
        Intent intent = new Intent(WFIConstants.NOTIFICATION_AWL_CLIENT);
        intent.putExtra(WFIConstants.NOTIFICATION_AWL_CLIENT, notificationName);
        return intent;
    }

    /**
     * Every value must be a JSON primitive, or getAsJsonPrimitive throws. Booleans pass that check
     * but are added by neither branch. Numbers go in as int, so 2.7 arrives as 2.
     */
    private void processUserInfo(Intent intent,JsonObject userInfo) {
        Iterator iterator = userInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry<String, JsonElement>) iterator.next();
            String key = (String) entry.getKey();
            JsonPrimitive val = ((JsonElement) entry.getValue()).getAsJsonPrimitive();


            if (val.isString()) {
                intent.putExtra(key, val.getAsString());
            }else if (val.isNumber()) {
                intent.putExtra(key, val.getAsInt());
            }
        }


    }


}
