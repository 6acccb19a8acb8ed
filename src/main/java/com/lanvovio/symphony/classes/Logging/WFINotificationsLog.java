/*
 * One lazily made instance keeps at most one database open, its file named from a hash of user and
 * server. Every public method is synchronized on that instance, and reads and writes check
 * databaseOpen first, so calls made while no log is open do nothing. Entries are ordered by the
 * autoincrement row id, newest first in every fetch, and an entry's id is the cursor: fetchAfter
 * returns all newer entries, fetchBefore one page of older ones. A failed open leaves the log
 * fully closed.
 */
package com.lanvovio.symphony.classes.Logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvovio.symphony.MyApplication;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The history of pushed fault notifications, one SQLite database per user and server. It must be
 * opened with loadLogForUsername before entries are added or fetched; until then the fetches
 * return empty lists. NotificationsActivity lists a page of the newest entries, prepends newer
 * ones with fetchAfter and appends older pages with fetchBefore.
 */
public class WFINotificationsLog {

    private static final String TAG = "WFINotificationsLog";
    /**
     * Raising this runs onUpgrade, which drops every stored notification.
     */
    private static final int DATABASE_VERSION = 1;
    /** Number of entries in one page, the first page included. */
    public static final int PAGE_SIZE = 20;

    private static final String TABLE = "notifications";
    private static final String COL_ID = "_id";
    private static final String COL_FAULT_CODE = "fault_code";
    private static final String COL_FAULT_TITLE = "fault_title";
    private static final String COL_DATE_STRING = "date_string";
    private static final String COL_NAME = "name";
    private static final String COL_LOCATION = "location";
    /**
     * Written on each insert, but not in COLUMNS, so the fetches never return it.
     */
    private static final String COL_RECEIVED = "received";
    /**
     * This order fixes the cursor indexes in query: 0 id, 1 fault code, 2 title, 3 date string, 4
     * name, 5 location.
     */
    private static final String[] COLUMNS = {COL_ID, COL_FAULT_CODE, COL_FAULT_TITLE,
            COL_DATE_STRING, COL_NAME, COL_LOCATION};

    private static WFINotificationsLog instance;

    /**
     * Changed only under the lock, by loadLogForUsername and close.
     */
    public boolean databaseOpen;

    private NotificationsOpenHelper helper;
    private String databaseName;

    private WFINotificationsLog() {
    }

    public static synchronized WFINotificationsLog getInstance() {
        if (instance == null) {
            instance = new WFINotificationsLog();
        }
        return instance;
    }

    /**
     * Opens (creating it when needed) the log of this user on this server. Calling it again for
     * the pair that is already open changes nothing; another pair closes the current log first.
     */
    public synchronized void loadLogForUsername(String user, String server) {
        String name = databaseNameFor(user, server);
        // The same pair is already open, so nothing is reopened and the helper is kept.
        if (databaseOpen && name.equals(databaseName)) {
            return;
        }
        close();
        try {
            helper = new NotificationsOpenHelper(MyApplication.getAppContext(), name);
            // Opening now, inside the try, makes a failure show up here rather than on the first
            // insert.
            helper.getWritableDatabase();
            databaseName = name;
            databaseOpen = true;
        } catch (Exception e) {
            Log.e(TAG, "Could not open " + name, e);
            // Resets to the closed state, so databaseOpen is false and later calls return empty or
            // false.
            close();
        }
    }

    private void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        databaseName = null;
        databaseOpen = false;
    }

    /**
     * The file name is a hash of user and server, so any characters in either are safe and two
     * different pairs never share a database.
     */
    private static String databaseNameFor(String user, String server) {
        // The newline keeps pairs apart: user "ab" with server "c" and user "a" with server "bc"
        // give different keys. A null is taken as empty.
        String key = (user == null ? "" : user) + "\n" + (server == null ? "" : server);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two lowercase hex digits per byte, so 32 hash bytes give 64 characters between
                // the prefix and ".db".
                hex.append(String.format("%02x", b & 0xff));
            }
            return "notifications_" + hex + ".db";
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always present on Android.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a received notification as the newest entry and sets its id. Returns false when no
     * log is open.
     */
    public synchronized boolean addNotification(WFINotificationsEntry entry) {
        if (!databaseOpen) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COL_FAULT_CODE, entry.faultCode);
            values.put(COL_FAULT_TITLE, entry.faultTitle);
            values.put(COL_DATE_STRING, entry.dateString);
            values.put(COL_NAME, entry.name);
            values.put(COL_LOCATION, entry.location);
            values.put(COL_RECEIVED, System.currentTimeMillis());
            // insert returns -1 on a failed insert rather than throwing; the entry then keeps its
            // old id.
            long id = helper.getWritableDatabase().insert(TABLE, null, values);
            if (id == -1) {
                return false;
            }
            entry.id = id;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not store notification", e);
            return false;
        }
    }

    /**
     * Entries newer than the given one, newest first. With null (an empty list on screen) it
     * returns the first page, the PAGE_SIZE newest entries; older ones follow through fetchBefore.
     */
    public synchronized List<WFINotificationsEntry> fetchAfter(WFINotificationsEntry entry) {
        // Null means nothing is on screen yet, so the newest page is returned.
        if (entry == null) {
            return query(null, null, String.valueOf(PAGE_SIZE));
        }
        // No limit here: with id 40 newest on screen and ids up to 45 stored, ids 45 down to 41
        // are returned.
        return query(COL_ID + " > ?", new String[] {String.valueOf(entry.id)}, null);
    }

    /**
     * The next page: up to PAGE_SIZE entries older than the given one, newest first.
     */
    public synchronized List<WFINotificationsEntry> fetchBefore(WFINotificationsEntry entry) {
        // Null gives the newest page, the same as fetchAfter(null).
        if (entry == null) {
            return query(null, null, String.valueOf(PAGE_SIZE));
        }
        // Example: with ids 1 to 50 stored and 31 the oldest shown, ids 30 down to 11 come back.
        // An empty list means there are no older entries.
        return query(COL_ID + " < ?", new String[] {String.valueOf(entry.id)},
                String.valueOf(PAGE_SIZE));
    }

    private List<WFINotificationsEntry> query(String selection, String[] selectionArgs, String limit) {
        List<WFINotificationsEntry> entries = new ArrayList<WFINotificationsEntry>();
        if (!databaseOpen) {
            return entries;
        }
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs,
                    null, null, COL_ID + " DESC", limit);
            while (cursor.moveToNext()) {
                WFINotificationsEntry e = new WFINotificationsEntry(cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5));
                e.id = cursor.getLong(0);
                entries.add(e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read notifications", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * Removes every entry of the open log.
     */
    public synchronized void clearLog() {
        if (!databaseOpen) {
            return;
        }
        try {
            // Rows are deleted, but AUTOINCREMENT keeps counting, so new ids stay above the
            // cleared ones and an id held from before still compares correctly.
            helper.getWritableDatabase().delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not clear notifications", e);
        }
    }

    private static class NotificationsOpenHelper extends SQLiteOpenHelper {

        NotificationsOpenHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_FAULT_CODE + " TEXT, "
                    + COL_FAULT_TITLE + " TEXT, "
                    + COL_DATE_STRING + " TEXT, "
                    + COL_NAME + " TEXT, "
                    + COL_LOCATION + " TEXT, "
                    + COL_RECEIVED + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the whole notification history of this user and server.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
