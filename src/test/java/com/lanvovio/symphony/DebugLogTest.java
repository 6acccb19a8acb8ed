/*
 * Robolectric tests of the debug log screen. Every test starts from Device.newProcess so the log
 * singletons are fresh. Logging is switched on through Settings, the demo runs for a few seconds
 * to fill the log, then View Debug Log opens DebugLogActivity. The tests read the list through its
 * fragment, using the filter buttons, the search view and the menu's Empty and E-mail actions. One
 * test shows that nothing is logged while logging stays off.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvovio.symphony.classes.Logging.WFILog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The debug log: Settings -> Enable Logging, then Settings -> View Debug Log. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        // Resets the log singletons and settings, so entries from an earlier test cannot show up
        // in this one.
        Device.newProcess();
    }

    @Test
    public void viewLogAndTapARow() {
        demoWithLogging();
        DebugLogActivity log = openLog();

        // The demo simulator logs the values it generates.
        String screen = device.screenText();
        assertTrue(screen, screen.contains("Informational"));
        assertTrue(screen, screen.contains("Generated Random Temp values"));
        // Timestamps look like 08:15:42.007 PM: hours, minutes, seconds, milliseconds and AM or
        // PM. (?s) lets the pattern cross line breaks.
        assertTrue(screen, screen.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d [AP]M.*"));

        ListView list = list(log).getListView();
        list.performItemClick(null, 3, 3); // the first entry, below Filter / buttons / Entries
        device.settle(300);
        // dialogText reads the newest dialog, which is the row detail that the tap opened.
        String alert = Device.dialogText();
        assertTrue(alert, alert.contains("Informational"));
        assertTrue(alert, alert.contains("Generated Random Temp values"));
    }

    @Test
    public void warningFilterShowsWarningsAndErrorsErrorFilterOnlyErrors() {
        demoWithLogging();
        // One entry per severity, so each filter has something to include and something to hide.
        WFILog.addLogWithMessage("note one", "Informational");
        WFILog.addLogWithMessage("socket slow", "Warning");
        WFILog.addLogWithMessage("auth failed", "Error");
        DebugLogActivity log = openLog();

        device.click(R.id.buttonWarnings);
        String screen = device.screenText();
        assertTrue(screen, screen.contains("socket slow") && screen.contains("auth failed"));
        // The demo's own entries are Informational, so this also proves that level is gone under
        // Warnings.
        assertFalse(screen, screen.contains("Informational"));

        device.click(R.id.buttonErrors);
        screen = device.screenText();
        assertTrue(screen, screen.contains("auth failed"));
        assertFalse(screen, screen.contains("socket slow"));

        device.click(R.id.buttonAll);
        // All shows every stored row, counting only log rows and not the header rows.
        assertEquals(WFILog.getInstance().fetchRows().size(), entries(log));
    }

    @Test
    public void searchShowsMatchingMessages() {
        demoWithLogging();
        WFILog.addLogWithMessage("Boiler lockout", "Warning");
        WFILog.addLogWithMessage("auth failed", "Error");
        DebugLogActivity log = openLog();

        // Lowercase "boiler" finds "Boiler lockout", so the search ignores case. false types the
        // query without submitting it.
        list(log).searchView.setQuery("boiler", false);
        device.settle(300);
        String screen = device.screenText();
        assertTrue(screen, screen.contains("Boiler lockout"));
        assertFalse(screen, screen.contains("auth failed"));
        // The demo's generated entries don't match the query either, so the search hides them too.
        assertFalse(screen, screen.contains("Generated Random"));
    }

    @Test
    public void emptyLogClearsTheList() {
        demoWithLogging();
        DebugLogActivity log = openLog();
        assertTrue(entries(log) > 0);

        shadowOf(log).clickMenuItem(R.id.action_empty_log);
        device.settle(300);
        assertEquals(0, entries(log));
        // Empty clears the stored rows as well, not just the list on screen.
        assertEquals(0, WFILog.getInstance().fetchRows().size());
    }

    @Test
    public void emailLogSendsTheCsvThroughAChooser() throws Exception {
        demoWithLogging();
        WFILog.addLogWithMessage("auth failed, \"bad\" key", "Error");
        DebugLogActivity log = openLog();

        shadowOf(log).clickMenuItem(R.id.action_email_log);
        device.settle(300);
        // The chooser is for other apps, so Device records it and the newest entry is this one.
        Intent chooser = device.leftApp.get(device.leftApp.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("developer@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is read from the file the stream URI points at.
        String csv = new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8");
        assertTrue(csv, csv.startsWith("Date,Severity,Message"));
        // CSV quoting: each field is wrapped in quotes and inner quotes are doubled, so auth
        // failed, "bad" key becomes "auth failed, ""bad"" key".
        assertTrue(csv, csv.contains("\"Error\",\"auth failed, \"\"bad\"\" key\""));
    }

    @Test
    public void nothingIsLoggedWhileLoggingIsOff() {
        // Same start as demoWithLogging but without tapping Enable Logging. After newProcess
        // logging is off, so the demo's values leave no rows.
        device.launch();
        device.click(R.id.demoButton);
        device.settle(3000);
        DebugLogActivity log = openLog();
        assertEquals(0, entries(log));
    }

    // ---------------------------------------------------------------- helpers

    /** Demo sign-in, then Settings -> Enable Logging, back, and a few seconds of the app running. */
    private void demoWithLogging() {
        device.launch();
        device.click(R.id.demoButton);
        device.settle(3000);
        pick("Settings");
        // Tapping the preference row toggles logging. back returns to the main screen, and the
        // three seconds let the demo generate logged values.
        tapPreference("logging");
        device.back();
        device.settle(3000);
    }

    /** Dropdown -> Settings -> View Debug Log. */
    private DebugLogActivity openLog() {
        pick("Settings");
        tapPreference("view_log");
        return device.top(DebugLogActivity.class);
    }

    private void pick(String title) {
        SymphonyActivity activity = device.top(SymphonyActivity.class);
        // indexOf gives -1 for a missing title, and the assertion reports it instead of selecting
        // a bad position.
        int index = Arrays.asList(activity.choices).indexOf(title);
        assertTrue(title + " not in the dropdown", index >= 0);
        activity.getSupportActionBar().setSelectedNavigationItem(index);
        device.settle(500);
    }

    private void tapPreference(String key) {
        SettingsFragment fragment = (SettingsFragment) device.top(SettingsActivity.class)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The root adapter also lists category rows, so the loop matches on the key and clicks at
        // the preference's own adapter position.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                fragment.getListView().performItemClick(null, i, adapter.getItemId(i));
                device.settle(500);
                return;
            }
        }
        // Thrown when no row has the key, which also means the Settings screen was not on top with
        // that preference.
        throw new AssertionError("No preference " + key);
    }

    private static DebugLogListFragment list(DebugLogActivity log) {
        // The list fragment fills the activity's content area.
        return (DebugLogListFragment) log.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Log rows listed, without the Filter / buttons / Entries rows. */
    private static int entries(DebugLogActivity log) {
        // The adapter mixes the Filter, button and Entries rows with log rows, so only ListItem
        // rows are counted.
        ListAdapter adapter = list(log).getListAdapter();
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DebugLogListFragment.ListItem) {
                count++;
            }
        }
        return count;
    }
}
