/*
 * Shows the debug log in a list fragment and handles its menu actions: emptying the log, emailing
 * it as a CSV attachment, and going back. onCreate adds a DebugLogListFragment to the content area
 * only when none is there yet. The menu handler either starts a new log through WFILog and
 * refreshes that fragment, or exports the log to a CSV file and opens an email chooser that
 * carries it.
 */
package com.lanvovio.symphony;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanvovio.symphony.classes.Logging.WFILog;

import java.io.File;

public class DebugLogActivity extends SymphonyActivity  {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.debug_log_activity);

    setTitle("Debug Log");

    FragmentManager fm = getSupportFragmentManager();
    // After a configuration change the fragment manager restores the existing fragment, so this
    // check stops a second copy from being added.
    if (fm.findFragmentById(android.R.id.content) == null) {
      DebugLogListFragment list = new DebugLogListFragment();
      fm.beginTransaction().add(android.R.id.content, list).commit();
    }

    // Up navigation is turned on for API 11 and later. Taps on home are handled in
    // onOptionsItemSelected, which finishes the activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ActionBar actionBar = getSupportActionBar();
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    int id = item.getItemId();
    if (id == R.id.action_empty_log) {
      WFILog.getInstance().newLog();
      DebugLogListFragment fr = (DebugLogListFragment) getSupportFragmentManager()
          .findFragmentById(android.R.id.content);
      // The list is refreshed only when the fragment exists and already has its view.
      if ((fr != null) && (fr.getView() != null)) {
        fr.setAdapter();
      }
    } else if (id == R.id.action_email_log) {
      String logFileName = "LogFile.csv";
      // The email is attempted only when the CSV export reports success. The code then logs the
      // size of the file with that name in the cache directory and passes the same name to
      // getSendEmailIntent.
      if (WFILog.getInstance().backupDatabaseCSV(logFileName, activity)) {
        try {
          File logFile = new File(
              this.getCacheDir() + "/" + logFileName);
          Log.v("File size", logFile.length() + "");
          Intent email;
          String recipients = "developer@mail.example";
          String subject = "Android Symphony Log";
          String body = "Attached is an Android Symphony Log";
          email = WFILog.getSendEmailIntent(activity, recipients, subject, body, logFileName);
          startActivity(Intent.createChooser(email, "Sending email..."));
        } catch (Throwable t) {
          Toast.makeText(
              MyApplication.getAppContext(),
              "Request failed try again: " + t.toString(),
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (android.R.id.home == id) {
      this.finish();
    } else {
      // Menu items not handled here go to the superclass, and its answer is returned.
      result =  super.onOptionsItemSelected(item);
    }

    return result;
  }

}
