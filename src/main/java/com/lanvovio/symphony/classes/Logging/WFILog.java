/*
 * A lazily made singleton owns one SQLiteOpenHelper. addLogWithMessage checks the setting and
 * inserts a row, fetchRows reads the rows back for display, backupDatabaseCSV writes the same rows
 * to a cache file, and getSendEmailIntent attaches that file, so the export must run before the
 * intent is sent. Errors go to logcat and are swallowed: a failed write is dropped, a read returns
 * the rows read so far, and the export returns false.
 */
package com.lanvovio.symphony.classes.Logging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.SymphonyActivity;
import com.lanvovio.symphony.classes.model.WFISetting;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The local debug log, a SQLite table of (date, severity, message) rows shown by DebugLogActivity.
 * Rows are written only while the "logging" preference (WFISetting.enableLogging) is on. It is
 * called from the socket, sender and weather threads as well as the UI, so every database access
 * is synchronized on the instance.
 */
public class WFILog {

    private static final String TAG = "WFILog";
    /**
     * A fixed name, so every account on the device writes to the same log.
     */
    private static final String DATABASE_NAME = "debuglog.db";
    /**
     * Raising this runs onUpgrade, which drops every row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "log";
    private static final String COL_ID = "_id";
    private static final String COL_DATE = "date";
    private static final String COL_SEVERITY = "severity";
    private static final String COL_MESSAGE = "message";

    private static WFILog instance;

    private final LogOpenHelper helper;

    private WFILog(Context context) {
        helper = new LogOpenHelper(context);
    }

    /**
     * Needs the application context, so the first call must come after MyApplication.onCreate.
     */
    public static synchronized WFILog getInstance() {
        if (instance == null) {
            instance = new WFILog(MyApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Adds a row when logging is enabled. The setting is read on every call, so turning the
     * Settings checkbox on or off takes effect once the settings are reloaded.
     */
    public static void addLogWithMessage(String message, String severity) {
        if (!WFISetting.getInstance().enableLogging) {
            return;
        }
        // The time is taken when the call is made, before the lock in addRow is taken, so rows
        // written by several threads may be out of time order.
        getInstance().addRow(new DateTime(), severity, message);
    }

    /**
     * Meant for a remote log as well. No remote log server is known for this app, so the message
     * is recorded in the local log exactly like addLogWithMessage.
     */
    public static void addRemoteLogWithMessage(String message, String severity) {
        addLogWithMessage(message, severity);
    }

    private synchronized void addRow(DateTime date, String severity, String message) {
        try {
            ContentValues values = new ContentValues();
            values.put(COL_DATE, date.getMillis());
            // String.valueOf turns a null severity or message into the text "null" rather than an
            // SQL NULL.
            values.put(COL_SEVERITY, String.valueOf(severity));
            values.put(COL_MESSAGE, String.valueOf(message));
            // getWritableDatabase creates the file and table on first use.
            helper.getWritableDatabase().insert(TABLE, null, values);
        } catch (Exception e) {
            // Logging must never break the caller.
            Log.e(TAG, "Could not write log row", e);
        }
    }

    /**
     * Starts a new log: removes every row.
     */
    public synchronized void newLog() {
        try {
            helper.getWritableDatabase().delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not empty the log", e);
        }
    }

    /**
     * All rows, newest first.
     */
    public synchronized List<WFILogEntry> fetchRows() {
        // The row id grows with each insert, so ordering by it gives insertion order even when two
        // rows share a millisecond.
        return query(COL_ID + " DESC");
    }

    /**
     * Not synchronized itself; fetchRows and backupDatabaseCSV call it while holding the lock.
     */
    private List<WFILogEntry> query(String orderBy) {
        List<WFILogEntry> rows = new ArrayList<WFILogEntry>();
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE,
                    new String[] {COL_DATE, COL_SEVERITY, COL_MESSAGE},
                    null, null, null, null, orderBy);
            while (cursor.moveToNext()) {
                // Indexes follow the projection: 0 is the date in milliseconds, 1 the severity, 2
                // the message.
                rows.add(new WFILogEntry(new DateTime(cursor.getLong(0)),
                        cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the log", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Writes every row, oldest first, as CSV (Date,Severity,Message) to
     * activity.getCacheDir() + "/" + fileName. Returns true when the file was written.
     */
    public synchronized boolean backupDatabaseCSV(String fileName, SymphonyActivity activity) {
        // An existing file with this name is overwritten.
        File file = new File(activity.getCacheDir() + "/" + fileName);
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // Rows end in CRLF, and the header is written unquoted.
            writer.write("Date,Severity,Message\r\n");
            // Oldest first, the reverse of the order shown on screen.
            for (WFILogEntry entry : query(COL_ID + " ASC")) {
                writer.write(csvField(format.print(entry.logDate)));
                writer.write(",");
                writer.write(csvField(entry.severity));
                writer.write(",");
                writer.write(csvField(entry.message));
                writer.write("\r\n");
            }
            // Flushed inside the try, so a failed write still returns false; an error from close
            // in finally is ignored.
            writer.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not write " + file, e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Quotes a field and doubles the quotes inside it, so commas and line breaks stay in the field.
    private static String csvField(String value) {
        // Example: the text a"b is written as "a""b" with quotes around it, and null becomes an
        // empty quoted field "".
        if (value == null) {
            value = "";
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * An e-mail intent to the comma-separated recipients with the given subject and body, and the
     * file fileName from the activity's cache directory (written by backupDatabaseCSV) attached.
     */
    public static Intent getSendEmailIntent(SymphonyActivity activity, String recipients,
                                            String subject, String body, String fileName) {
        File file = new File(activity.getCacheDir() + "/" + fileName);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward e-mail apps.
        intent.setType("message/rfc822");
        // Splits on commas with any whitespace around them, so "a , b" gives the two recipients a
        // and b.
        intent.putExtra(Intent.EXTRA_EMAIL, recipients.split("\\s*,\\s*"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The attachment is passed as a file Uri of the cache path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return intent;
    }

    private static class LogOpenHelper extends SQLiteOpenHelper {

        LogOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_DATE + " INTEGER NOT NULL, "
                    + COL_SEVERITY + " TEXT, "
                    + COL_MESSAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards all existing log rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
