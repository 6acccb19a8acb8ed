/*
 * Exercises the thermostat screen in demo mode through Device. Each test starts from newInstall's
 * reset settings, signs in to the demo, taps views, dialogs, the overflow menu and the dropdown,
 * and checks both the WFIStat behind the current page and its labels. thermostatReports pushes a
 * reading into the AWL client as a poll reply would, hold sends a timed finger press, and pass
 * moves both the Joda clock and the main looper forward. pass's offset adds up within a test;
 * closeApp resets Joda time to the system clock, so it never reaches the next test. main must be
 * re-read from the device after any screen change.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFISetting;

import java.time.Duration;
import java.util.Arrays;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The thermostat screen's jobs in demo mode, from the app's start: status, setpoints, mode, fan,
 * holds, faults, paging, devices, onboarding and the navigation dropdown.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatScreenTest {

    /**
     * Null until signInDemo or a test creates it; closeApp checks for that.
     */
    private Device device;
    private AWLActivity main;

    /**
     * A new install, then a new process. The app's singletons outlive a test in Robolectric's
     * shared class loader; a device starts each run with them in their first state.
     */
    @Before
    public void newInstall() throws Exception {
        Device.newInstall();
        WFISetting settings = MyApplication.getInstance().customSetting;
        // No saved AWL id or zone and Fahrenheit units, so a start does not restore a page or
        // units chosen by an earlier test.
        settings.savedAWLID = "";
        settings.savedZone = 0;
        settings.fahrenheit = true;
        // Saved so that the app's next start reads these values.
        settings.save();
    }

    /** Closes the screens the test left open, as the system would when the process ends. */
    @After
    public void closeApp() {
        // Undoes the offsets set by pass; clockOffset itself starts at 0 because JUnit makes a new
        // instance for each test.
        DateTimeUtils.setCurrentMillisSystem();
        if (device != null) {
            device.close();
        }
    }

    private void signInDemo() {
        device = new Device();
        main = device.signInDemo();
    }

    private AWLFragment page() {
        return main.currentFragment;
    }

    private WFIStat stat() {
        return main.currentFragment.stat;
    }

    private static Dialog dialog() {
        // The latest dialog may already be closed, which is why tapInDialog asserts that it is
        // showing.
        return ShadowDialog.getLatestDialog();
    }

    private void tapInDialog(int id) {
        Dialog dialog = dialog();
        // Fails at this point, naming the cause, rather than at a click on a closed dialog.
        assertTrue(dialog.isShowing());
        device.click(dialog.findViewById(id));
    }

    private void chooseMode(int buttonId) {
        device.click(page().modeButton);
        tapInDialog(buttonId);
    }

    /** Presses the view for the given time, as a finger held down on it. */
    private void hold(View view, long millis) {
        long now = SystemClock.uptimeMillis();
        // The down event is at point (1,1) at time now. The up event's time is now + millis, so
        // the view sees a press of that length, and settle in between lets repeat timers fire. A
        // 50 ms press acts as a tap; a 1000 ms press repeats several times.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        device.settle(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        // 100 ms after release for the last step to show.
        device.settle(100);
    }

    /** The stat on screen reports these fields, as a poll's reply does. */
    private void thermostatReports(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        // tid, awlid and zone are added so the notification matches the stat on screen. The JSON
        // passed in carries only the changed fields, so {"humidity":55} becomes a reply for this
        // AWL id and zone.
        data.addProperty("tid", 1);
        data.addProperty("awlid", stat().AWLID);
        data.addProperty("zone", stat().zone);
        // Enters through the client's acl notification, the same path a poll reply takes, without
        // the network.
        WFIStatsAdapter.getInstance().awlClient.acl.receivedAWLFieldNotification(stat().AWLID, stat().zone, data);
        device.settle(300);
    }

    /** The overflow menu's titles as the page builds them. */
    private String menuTitles() {
        // A new menu filled by the page's onCreateOptionsMenu, so it reflects the stat's current
        // holds.
        RoboMenu menu = new RoboMenu(main);
        page().onCreateOptionsMenu(menu, null);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Each title is followed by '|', so contains("Hold Permanently|") matches the whole
            // title only.
            titles.append(menu.getItem(i).getTitle()).append('|');
        }
        return titles.toString();
    }

    private void chooseFromMenu(String title) {
        // The item has only a title and no id, so it is selected by title alone.
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(title);
        page().onOptionsItemSelected(item);
        device.settle(300);
    }

    /** Picks an entry of the title-bar dropdown. */
    private void chooseFromDropdown(String title) {
        // The entry's index in main.choices is used as its navigation position; when the entry is
        // missing, the assert message lists the choices.
        int position = Arrays.asList(main.choices).indexOf(title);
        assertTrue(title + " in " + Arrays.toString(main.choices), position >= 0);
        // Set directly on the action bar as if the user had picked the entry.
        main.getSupportActionBar().setSelectedNavigationItem(position);
        device.settle(1000);
    }

    /** The first spinner in a view's tree (the action bar's dropdown). */
    private static Spinner spinnerIn(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // Depth-first in child order; a view that is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinnerIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a view shows, in layout order. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView counts even when hidden, but only visible groups are descended into, so a
            // hidden group adds nothing.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Lets time pass: the app's timers and its clock for read-back windows. */
    private void pass(long millis) {
        // The offset adds up within a test: pass(9500) followed by pass(16000) leaves Joda time
        // 25500 ms ahead of the system clock.
        clockOffset += millis;
        DateTimeUtils.setCurrentMillisOffset(clockOffset);
        // No frames are drawn meanwhile (the spinning fan would draw one every 16 ms).
        ShadowChoreographer.setPaused(true);
        // Runs the main-looper tasks that fall due within millis, with frames paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowChoreographer.setPaused(false);
        // 100 ms for the work those tasks posted.
        device.settle(100);
    }

    private long clockOffset;

    private String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void statusShowsTheThermostatsReadings() {
        signInDemo();

        WFIStat stat = stat();
        assertEquals("Main Floor", main.title);
        // Expected values come from the stat itself, so the test does not depend on the demo's
        // numbers.
        assertEquals("" + stat.roomTemp, text(page().indoorTempTV));
        assertEquals("" + stat.getOutsideTemp(), text(page().outdoorTempTV));
        assertEquals(stat.humidity + "%", text(page().humidityTV));
        assertEquals("" + stat.overrideHeatSetpoint, text(page().heatTempTV));
        assertEquals("" + stat.overrideCoolSetpoint, text(page().coolTempTV));
        assertNotEquals("--", text(page().modeButtonTV));
        assertNotEquals("--", text(page().fanButtonTV));
        assertTrue(text(page().modeStatusTV).length() > 2);
        assertTrue(text(page().fanStatusTV).startsWith("Fan:"));

        // A later read repaints what changed.
        int room = stat.roomTemp + 3;
        // Only roomtemp and humidity are sent; 3 above the current room temperature guarantees
        // that the label visibly changes.
        thermostatReports("{\"roomtemp\":" + room + ",\"humidity\":55}");
        assertEquals("" + room, text(page().indoorTempTV));
        assertEquals("55%", text(page().humidityTV));
    }

    @Test
    public void heatSetpointStepsByTapAndRepeatsWhileHeld() {
        signInDemo();
        // Heat mode is chosen first; the mode test shows that the heat button is disabled in cool
        // mode.
        chooseMode(R.id.heatButton);
        int heat = stat().overrideHeatSetpoint;

        device.click(page().heatUp);
        assertEquals(heat + 1, stat().overrideHeatSetpoint);
        assertEquals("" + (heat + 1), text(page().heatTempTV));
        device.click(page().heatDown);
        // Two steps down from heat + 1 leave heat − 1.
        device.click(page().heatDown);
        assertEquals("" + (heat - 1), text(page().heatTempTV));

        device.click(page().heatButton);
        View up = dialog().findViewById(R.id.setpointUpImageButton);
        TextView shown = (TextView) dialog().findViewById(R.id.setpointTextView);
        // The dialog opens at heat − 1; a 50 ms press steps once, to heat.
        hold(up, 50);
        assertEquals("" + heat, text(shown));
        // A 1000 ms press repeats, so the value ends more than 3 above heat.
        hold(up, 1000);
        int held = Integer.parseInt(text(shown));
        assertTrue("held: " + held, held > heat + 3);
        tapInDialog(R.id.confirmationButton);
        // Only the confirmation writes the held value to the stat and the page.
        assertEquals(held, stat().overrideHeatSetpoint);
        assertEquals("" + held, text(page().heatTempTV));

        // The demo sends nothing; its next reads keep showing the change.
        pass(16000);
        // The pass(16000) above is long enough for later demo reads to arrive, and the changed
        // value still shows.
        assertEquals("" + held, text(page().heatTempTV));
    }

    @Test
    public void coolSetpointStepsAndKeepsTheGapInAuto() {
        signInDemo();
        // In Auto, heat and cool must stay at least 2 apart.
        chooseMode(R.id.autoButton);
        assertEquals("Auto", text(page().modeButtonTV));

        int cool = stat().overrideCoolSetpoint;
        device.click(page().coolDown);
        assertEquals(cool - 1, stat().overrideCoolSetpoint);
        assertEquals("" + (cool - 1), text(page().coolTempTV));

        // Lowering cool to within 2 degrees of heat pushes heat down with it.
        while (stat().overrideCoolSetpoint - stat().overrideHeatSetpoint > 2) {
            device.click(page().coolDown);
        }
        int heat = stat().overrideHeatSetpoint;
        device.click(page().coolDown);
        assertEquals(heat - 1, stat().overrideHeatSetpoint);
        assertEquals("" + (heat - 1), text(page().heatTempTV));

        // The setpoint dialog keeps the same gap in auto.
        device.click(page().coolButton);
        View down = dialog().findViewById(R.id.setpointDownImageButton);
        // One step down in the dialog; after confirmation the gap is exactly 2, so heat moved with
        // cool.
        hold(down, 50);
        tapInDialog(R.id.confirmationButton);
        assertEquals(stat().overrideHeatSetpoint + 2, stat().overrideCoolSetpoint);
        assertEquals("" + stat().overrideHeatSetpoint, text(page().heatTempTV));
    }

    @Test
    public void setpointsStopAtTheirLimits() {
        signInDemo();
        chooseMode(R.id.autoButton);
        // Capped at 60 taps so that a missing limit fails the assert instead of looping forever;
        // cool stops at 99.
        for (int i = 0; i < 60 && stat().overrideCoolSetpoint < 99; i++) {
            device.click(page().coolUp);
        }
        assertEquals(99, stat().overrideCoolSetpoint);
        device.click(page().coolUp);
        assertEquals(99, stat().overrideCoolSetpoint);

        // Heat stops at 40, and one more tap changes neither the stat nor the label.
        for (int i = 0; i < 60 && stat().overrideHeatSetpoint > 40; i++) {
            device.click(page().heatDown);
        }
        assertEquals(40, stat().overrideHeatSetpoint);
        device.click(page().heatDown);
        assertEquals(40, stat().overrideHeatSetpoint);
        assertEquals("40", text(page().heatTempTV));
    }

    @Test
    public void modeDialogChangesModeAndEHeatAsksFirst() {
        signInDemo();
        chooseMode(R.id.coolButton);
        assertEquals("Cool", text(page().modeButtonTV));
        assertTrue(page().coolButton.isEnabled());
        assertFalse(page().heatButton.isEnabled());
        chooseMode(R.id.heatButton);
        assertEquals("Heat", text(page().modeButtonTV));
        // The dialog's intermittentButton sets Off, which the stat holds as statMode 0.
        chooseMode(R.id.intermittentButton);
        assertEquals("Off", text(page().modeButtonTV));
        assertEquals(0, stat().statMode);

        // EHeat: Cancel in the warning changes nothing.
        chooseMode(R.id.eheatButton);
        assertTrue(device.screenText().contains("Are you sure you want to change mode to EHeat?"));
        // Cancel in the warning; closeDialogs then closes any dialog still open before the checks.
        tapInDialog(R.id.cancelButton);
        device.closeDialogs();
        assertEquals(0, stat().statMode);
        assertEquals("Off", text(page().modeButtonTV));

        chooseMode(R.id.eheatButton);
        tapInDialog(R.id.confirmationButton);
        // Confirming sets statMode 4.
        assertEquals(4, stat().statMode);
        assertEquals("EHeat", text(page().modeButtonTV));
    }

    @Test
    public void fanModeAndIntermittentTimes() {
        signInDemo();
        device.click(page().fanButton);
        tapInDialog(R.id.continuousButton);
        assertEquals("Continuous", text(page().fanButtonTV));
        device.click(page().fanButton);
        // Cancel in the fan dialog keeps Continuous, held as fanMode 1.
        tapInDialog(R.id.cancelButton);
        assertEquals(1, stat().fanMode);

        device.click(page().fanButton);
        tapInDialog(R.id.intermittentButton);
        assertEquals("Intermittent", text(page().fanButtonTV));
        int on = stat().overrideIntermittentOnTime;
        int off = stat().overrideIntermittentOffTime;
        // The on time steps up by 5 and the off time down by 5; the dialog shows both at once, and
        // Close stores them in the stat.
        tapInDialog(R.id.interOnUp);
        tapInDialog(R.id.interOffDown);
        assertTrue(device.screenText().contains("On Time " + (on + 5)));
        assertTrue(device.screenText().contains("Off Time " + (off - 5)));
        tapInDialog(R.id.closeButton);
        assertEquals(on + 5, stat().overrideIntermittentOnTime);
        assertEquals(off - 5, stat().overrideIntermittentOffTime);

        device.click(page().fanButton);
        tapInDialog(R.id.autoButton);
        assertEquals("Auto", text(page().fanButtonTV));
    }

    @Test
    public void holdsFromTheMenuFollowTheThermostatsState() {
        signInDemo();
        // With only a temporary override, the menu offers Cancel Hold and Hold Permanently, but
        // not Cancel Vacation.
        thermostatReports("{\"vacationhold\":0,\"temporaryoverride\":1,\"permanenthold\":0}");
        String titles = menuTitles();
        assertTrue(titles, titles.contains("Cancel Hold|"));
        assertTrue(titles, titles.contains("Hold Permanently|"));
        assertFalse(titles, titles.contains("Cancel Vacation|"));

        chooseFromMenu("Hold Permanently");
        assertTrue(device.screenText().contains("Are you sure you want to hold permanently?"));
        // saveButton confirms the hold.
        tapInDialog(R.id.saveButton);
        assertTrue(stat().permenantHold);
        titles = menuTitles();
        // Once the hold is permanent, the menu no longer offers Hold Permanently.
        assertFalse(titles, titles.contains("Hold Permanently|"));

        chooseFromMenu("Cancel Hold");
        tapInDialog(R.id.saveButton);
        assertFalse(stat().permenantHold);

        // Read-backs of the holds are ignored for 9 s after a change.
        pass(9500);
        // 9500 ms is past the 9 s window, so this vacation hold read is applied.
        thermostatReports("{\"vacationhold\":2}");
        assertTrue(menuTitles().contains("Cancel Vacation|"));
        chooseFromMenu("Cancel Vacation");
        tapInDialog(R.id.saveButton);
        assertEquals(0, stat().vacationHoldStatus);
        assertFalse(menuTitles().contains("Cancel Vacation|"));
    }

    @Test
    public void faultAndAirFilterAlerts() {
        signInDemo();
        // lockedout 1 with code 2 enables the fault button, and its dialog shows E2 with High
        // Pressure.
        thermostatReports("{\"lockoutstatus\":{\"lockedout\":1,\"lockoutstatuscode\":2}}");
        assertTrue(page().faultButton.isEnabled());
        device.click(page().faultButton);
        String screen = device.screenText();
        assertTrue(screen, screen.contains("Fault: E2"));
        assertTrue(screen, screen.contains("High Pressure\nLockout: Yes"));
        device.closeDialogs();

        // A cleared lockout disables the fault button; air_filter 1 raises the filter alert, and
        // saving it clears airFilterAlert.
        thermostatReports("{\"lockoutstatus\":{\"lockedout\":0,\"lockoutstatuscode\":0},"
                + "\"accessory_alerts\":{\"air_filter\":1,\"air_cleaner\":false,\"humidifier\":false}}");
        assertTrue(device.screenText().contains("Replace Air Filter"));
        tapInDialog(R.id.saveButton);
        assertFalse(stat().airFilterAlert);
        assertFalse(page().faultButton.isEnabled());
    }

    @Test
    public void swipingFollowsTheTitleAndTheChoiceIsRestoredOnRelaunch() throws Exception {
        signInDemo();
        // Page 1 is Upstairs zone 1, page 2 Upstairs zone 2, page 3 Radiant Floor.
        main.mPager.setCurrentItem(1);
        device.settle(500);
        assertEquals("Upstairs", main.title);
        assertEquals("Zone 1", text(page().topRightTV));
        main.mPager.setCurrentItem(2);
        device.settle(500);
        assertEquals("Zone 2", text(page().topRightTV));
        assertEquals(2, stat().zone);
        assertEquals("" + stat().roomTemp, text(page().indoorTempTV));
        main.mPager.setCurrentItem(3);
        device.settle(500);
        assertEquals("Radiant Floor", main.title);
        main.mPager.setCurrentItem(2);
        device.settle(500);

        // A close and a new process without newInstall, so the saved page and zone carry over and
        // page 2 comes back.
        closeApp();
        Device.newProcess();
        signInDemo();
        assertEquals(2, main.mPager.getCurrentItem());
        assertEquals("Upstairs", main.title);
        assertEquals(2, stat().zone);
    }

    @Test
    public void signOutFromTheLastPageAndTryDemoAgain() {
        signInDemo();
        main.mPager.setCurrentItem(2);
        device.settle(500);
        main.mPager.setCurrentItem(3);
        device.settle(500);
        // Signing out from page 3; the next demo sign-in opens on Radiant Floor.
        device.signOut(main);

        main = device.tryDemo();
        assertEquals("Radiant Floor", main.title);
        assertEquals("" + stat().roomTemp, text(page().indoorTempTV));
    }

    @Test
    public void devicesListsThermostatsByLocationAndTapReturnsToOne() {
        signInDemo();
        chooseFromDropdown("Devices");
        // Extra time for the list's own polls to fill every row.
        device.settle(2000);
        DeviceListActivity devices = device.top(DeviceListActivity.class);
        ListView list = ((ListFragment) devices.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for every position, including
            // rows that are off screen.
            rows.append(i).append(": ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        String screen = rows.toString();
        // Each thermostat shows its state, read by the list's own polls.
        assertFalse(screen, screen.contains("--"));
        assertTrue(screen, screen.indexOf("Home") < screen.indexOf("Main Floor"));
        assertTrue(screen, screen.indexOf("Upstairs") < screen.indexOf("Lake House"));
        assertTrue(screen, screen.indexOf("Lake House") < screen.indexOf("Radiant Floor"));

        // A see-through screen comes and goes over the list: a changed reading still reaches its row.
        device.coverAndUncover();
        // Row 1 is Main Floor. Its stat is changed directly and announced as a change, the way a
        // read would be.
        WFIStat mainFloor = ((DeviceListFragment.ListItem) list.getAdapter().getItem(1)).stat;
        mainFloor.roomTemp = 55;
        WFIStatsAdapter.getInstance().sendChangeNotificationForStat(mainFloor, "roomtemp");
        device.settle(500);
        assertTrue(texts(list.getChildAt(1)), texts(list.getChildAt(1)).contains("55"));

        // Rows: Home, Main Floor, Upstairs zone 1, Upstairs zone 2, Lake House, Radiant Floor.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        device.settle(1000);

        main = device.top(AWLActivity.class);
        // Row 3 (Upstairs zone 2) opens the main screen on page 2.
        assertEquals(2, main.mPager.getCurrentItem());
        assertEquals("Upstairs", main.title);
        assertEquals(2, stat().zone);
    }

    @Test
    public void onboardingShowsOnceUntilHintsAreReset() throws Exception {
        // Not signInDemo, so the check can run right after the first demo start, when onboarding
        // appears.
        device = new Device();
        device.launch();
        device.click(R.id.demoButton);
        device.settle(3000);
        main = device.top(AWLActivity.class);
        assertTrue(device.screenText().contains("Welcome to Symphony"));
        device.closeDialogs();

        closeApp();
        // In a second process the welcome does not appear again.
        Device.newProcess();
        signInDemo();
        device.settle(1500);
        assertFalse(device.screenText().contains("Welcome to Symphony"));

        PreferenceFragment prefs = device.openSettings(main);
        Preference resetHints = prefs.findPreference("reset_hints");
        // Calls the click listener directly instead of tapping the row.
        resetHints.getOnPreferenceClickListener().onPreferenceClick(resetHints);
        device.settle(300);
        // Saving the reset, going back and allowing 1500 ms brings the welcome back.
        tapInDialog(R.id.saveButton);
        device.back();
        device.settle(1500);
        device.top(AWLActivity.class);
        assertTrue(device.screenText().contains("Welcome to Symphony"));
    }

    @Test
    public void dropdownOpensEachScreenAndReturnsAndCelsiusShows() {
        signInDemo();
        // The dropdown's rows keep the layout's icon padding, the second row 15% more, however
        // often the rows are drawn again or recycled for another entry.
        Spinner dropdown = spinnerIn(main.getWindow().getDecorView());
        // Row 1 is built fresh and its icon padding recorded. Binding the same view to row 1 again
        // must not change the padding, and binding it to row 2 must match a fresh row 2.
        View row = dropdown.getAdapter().getDropDownView(1, null, dropdown);
        View icon = row.findViewById(R.id.imageView1);
        int padding = icon.getPaddingTop();
        dropdown.getAdapter().getDropDownView(1, row, dropdown);
        assertEquals(padding, icon.getPaddingTop());
        dropdown.getAdapter().getDropDownView(2, row, dropdown);
        assertEquals(dropdown.getAdapter().getDropDownView(2, null, dropdown).findViewById(R.id.imageView1).getPaddingTop(), icon.getPaddingTop());

        chooseFromDropdown("Find a Dealer");
        device.top(DealerForm.class);
        device.back();
        device.top(AWLActivity.class);

        PreferenceFragment prefs = device.openSettings(main);
        ListPreference degrees = (ListPreference) prefs.findPreference("degrees");
        // Called as the list dialog would call it; the value is stored only when the listener
        // accepts it.
        if (degrees.getOnPreferenceChangeListener().onPreferenceChange(degrees, "Celcius")) {
            degrees.setValue("Celcius");
        }
        device.back();
        main = device.top(AWLActivity.class);

        int heat = stat().overrideHeatSetpoint;
        // 68 F would show as 20; one step down then shows 19, a whole degree in Celsius.
        assertEquals("" + WFIStat.fahrenheitToCelsius(stat().roomTemp), text(page().indoorTempTV));
        assertEquals("" + WFIStat.fahrenheitToCelsius(heat), text(page().heatTempTV));
        chooseMode(R.id.heatButton);
        device.click(page().heatDown);
        assertEquals("" + (WFIStat.fahrenheitToCelsius(heat) - 1), text(page().heatTempTV));
    }
}
