/*
 * Runs the schedule and vacation screens in demo mode from a fresh app process per test. A test
 * signs in to demo, edits through buttons, list rows, menus and dialogs, and then checks the
 * screens, the current page's WFIStat and the writes waiting in WFIAWLClient's awlRequests.
 * Helpers rebuild a page's or an activity's options menu the way the app does and let the device's
 * clock run so pending work completes. dialog and pickDate are static and package-visible so that
 * ScheduleVacationLiveTest reuses them.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.lanvovio.symphony.classes.IO.WFIAWLClient;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatScheduleEvent;
import com.lanvovio.symphony.classes.model.WFIAWLMessage;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Schedule and vacation jobs in demo mode, from the app's start. Demo mode queues writes but never
 * sends them, so a save is checked in the stat and in the client's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleVacationTest {

    /**
     * Null until signInDemo runs; closeApp checks for null so a test that ends earlier does not
     * fail in teardown.
     */
    private Device device;
    private AWLActivity main;

    /**
     * The app's singletons outlive a test in Robolectric's class loader: start each as a new process,
     * with a new in-process broadcast bus.
     */
    @Before
    public void newProcess() throws Exception {
        Device.newInstall();
    }

    /** Closes the screens the test left open, as the system would when the process ends. */
    @After
    public void closeApp() {
        if (device != null) {
            device.close();
        }
    }

    private void signInDemo() {
        device = new Device();
        // main is the main activity that demo sign-in leaves on screen; page() and mainMenuItems
        // read from it.
        main = device.signInDemo();
    }

    /** The page on screen, whose menu the user opens. */
    private AWLFragment page() {
        // Looked up from the pager's current item on every call, so it always follows the page
        // shown at that moment.
        return (AWLFragment) main.pagerAdapter.getFragment(main.mPager.getCurrentItem());
    }

    private WFIStat stat() {
        // This stat is the model that edits change and saves write from, which the assertions read
        // directly.
        return page().stat;
    }

    /** Builds the main screen's overflow menu as the page does and picks the item whose title starts so. */
    private void mainMenu(String startsWith) {
        MenuItem item = find(startsWith, mainMenuItems());
        assertNotNull("No menu item " + startsWith, item);
        page().onOptionsItemSelected(item);
        // 2.5 s lets the screen open and the demo answer its read.
        device.settle(2500);
    }

    private RoboMenu mainMenuItems() {
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        page().onCreateOptionsMenu(menu, main.getMenuInflater());
        return menu;
    }

    private static MenuItem find(String startsWith, RoboMenu menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(startsWith)) {
                return menu.getItem(i);
            }
        }
        // Returns null instead of throwing, so tests can assert that an item is absent, such as
        // Save with no edits.
        return null;
    }

    /** Picks an activity's own menu item (Save / Cancel) as its onCreateOptionsMenu builds it; null if absent. */
    private MenuItem activityMenu(SymphonyActivity activity, String title) {
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        activity.onCreateOptionsMenu(menu);
        return find(title, menu);
    }

    static Dialog dialog() {
        // Takes the most recently shown dialog and fails if it has already closed, so a tap never
        // lands on a dismissed one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void tapInDialog(int id) {
        device.click(dialog().findViewById(id));
    }

    private void tapRow(ListView list, int position) {
        // The position is offset by the first visible row; an off-screen row falls back to a fresh
        // adapter view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        device.settle(2500);
    }

    /** A finger down and up on an arrow (RepeatListener). */
    private void press(View view) {
        // Both events share the down time, with the up 50 ms later; the tests expect one step per
        // press, as in 60 to 61.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        device.settle(100);
    }

    /** The unsent write in the client's queue that holds this field, or null. */
    private static JsonObject queuedWrite(String field) {
        // Scans every queued message and returns the whole data object of the first write holding
        // the field, so sibling fields of the same write can be checked.
        for (WFIAWLMessage message : WFIAWLClient.getInstance().awlRequests.values()) {
            if ("write".equals(message.command) && message.data.has(field)) {
                return message.data;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Schedule

    private ScheduleActivity openSchedule() {
        mainMenu("Schedule: ");
        return device.top(ScheduleActivity.class);
    }

    private ListView scheduleList(ScheduleActivity schedule) {
        return ((ScheduleFragment) schedule.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    /** Schedule list rows: 0 mode, 1 date header, 2 All Days, 3 Weekdays, 4 Weekends, 5 Sunday .. 11 Saturday. */
    private ScheduleDayActivity openDay(int row) {
        // Opens a row of the schedule currently on top; the day screen must then be on top.
        tapRow(scheduleList(device.top(ScheduleActivity.class)), row);
        return device.top(ScheduleDayActivity.class);
    }

    private ScheduleEventActivity openEvent(int position) {
        ScheduleDayActivity day = device.top(ScheduleDayActivity.class);
        tapRow(day.listView, position);
        return device.top(ScheduleEventActivity.class);
    }

    /** Opens the event's time picker and sets a time on it. */
    private void pickTime(int hour, int minute) {
        // On the event screen modeButton opens the time picker.
        device.click(R.id.modeButton);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        // The positive button submits the time, which the event screen may refuse with a dialog.
        device.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String rowTitle(ListView list, int position) {
        // Builds a fresh row view, so the title is read even for rows that are not on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.titleTV)).getText().toString();
    }

    @Test
    public void scheduleOpensFromTheMenuWithModeAndDays() {
        signInDemo();

        ScheduleActivity schedule = openSchedule();

        // The demo thermostat answers with 4 events.
        assertEquals(2, schedule.selectedScheduleMode);
        assertEquals("Schedule for Main Floor", schedule.title);
        String screen = device.screenText();
        // The mode row lists its three choices in order.
        assertTrue(screen, screen.contains("Off\n2 Events\n4 Events"));
        ListView list = scheduleList(schedule);
        // 12 rows: the mode row, the date header and ten day or group rows.
        assertEquals(12, list.getAdapter().getCount());
        String[] rows = {"All Days", "Weekdays", "Weekends", "Sunday", "Monday", "Tuesday", "Wednesday",
                "Thursday", "Friday", "Saturday"};
        for (int i = 0; i < rows.length; i++) {
            // The offset of 2 skips the mode row and the date header.
            assertEquals(rows[i], rowTitle(list, i + 2));
        }

        // On a scroll the list rebinds a row from any row of the same view type it scrapped.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Only pairs of the same view type are tried, since only those are handed to
                // getView as a recycled view.
                if (list.getAdapter().getItemViewType(i) == list.getAdapter().getItemViewType(j)) {
                    // Passes row j's view as convertView for row i; the test fails only if
                    // rebinding throws.
                    list.getAdapter().getView(i, list.getAdapter().getView(j, null, list), list);
                }
            }
        }
    }

    /** Asks twice; each time the timeout dialog shows and a touch outside closes it. */
    private void timesOutTwice(Runnable request) {
        for (int i = 0; i < 2; i++) {
            request.run();
            // Six seconds lets the queued request pass its timeout so the dialog appears.
            device.settle(6000);
            String screen = device.screenText();
            assertTrue(screen, screen.contains("AWL Timeout\nCould not get latest schedule from Main Floor."));
            long t = SystemClock.uptimeMillis();
            dialog().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
            device.settle(100);
        }
    }

    /** The main screen's and the day's timeout dialogs, each shown again after a touch outside closed it. */
    @Test
    public void scheduleShowsTimeoutWhenTheThermostatDoesNotAnswer() {
        signInDemo();
        // Out of demo mode nothing answers: the request is queued and never sent.
        WFIDemoSimulator.manager().demoMode = false;
        timesOutTwice(() -> mainMenu("Schedule: "));
        // Both timeouts leave the main screen on top.
        device.top(AWLActivity.class);

        // Demo mode is on while opening so the schedule loads, then off so the day's read goes
        // unanswered.
        WFIDemoSimulator.manager().demoMode = true;
        ScheduleActivity schedule = openSchedule();
        WFIDemoSimulator.manager().demoMode = false;
        // The day's request is resent by a thread of its own, which sleeps in real time.
        device.realTime = true;
        // Row 6 is Monday.
        timesOutTwice(() -> tapRow(scheduleList(schedule), 6));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletOpensScheduleAndVacationFromItsButtons() {
        signInDemo();

        device.click(page().getView().findViewById(R.id.scheduleButton));
        device.settle(2500);
        device.top(ScheduleActivity.class);
        device.back();

        device.click(page().getView().findViewById(R.id.vacationButton));
        device.settle(2500);
        device.top(VacationActivity.class);
    }

    @Test
    public void scheduleModeChangeIsSavedOnLeaving() {
        signInDemo();
        ScheduleActivity schedule = openSchedule();

        // Cancel stays, Discard leaves without writing.
        device.click(R.id.buttonTwo);
        device.back();
        assertTrue(device.screenText().contains("Schedule Mode Changed"));
        tapInDialog(R.id.cancelButton);
        // Cancel keeps the schedule screen on top.
        assertEquals(schedule, device.top());
        device.back();
        tapInDialog(R.id.destructiveButton);
        device.top(AWLActivity.class);
        // The stat keeps mode 2, the demo's 4-event mode, and no mode write is queued.
        assertEquals(2, stat().scheduleMode);
        assertNull(queuedWrite("tstatmode_write"));

        // Off greys the days out: a tap on a day opens nothing. Save writes the mode.
        openSchedule();
        device.click(R.id.buttonOff);
        // Row 6 is Monday; with the mode Off the schedule stays on top.
        tapRow(scheduleList(device.top(ScheduleActivity.class)), 6);
        device.top(ScheduleActivity.class);
        device.back();
        // The confirmation button saves the mode on the way back.
        tapInDialog(R.id.confirmationButton);
        device.top(AWLActivity.class);
        assertEquals(0, stat().scheduleMode);
        // The mode is queued as the string "0".
        assertEquals("0", queuedWrite("tstatmode_write").get("tstatmode_write").getAsString());
        // The main menu title now reads "Schedule: Off".
        assertNotNull(find("Schedule: Off", mainMenuItems()));
    }

    @Test
    public void dayOrGroupShowsItsEvents() {
        signInDemo();
        openSchedule();

        // 4 events: Weekdays shows Monday's events.
        ScheduleDayActivity day = openDay(3);
        assertEquals("Weekdays", day.title);
        assertEquals(4, day.listView.getAdapter().getCount());
        String screen = device.screenText();
        // These are Monday's first three events and the start of its fourth.
        assertTrue(screen, screen.contains("6:00 AM\nFan: Auto\n70\n75\n8:00 AM\nFan: Auto\n62\n82\n5:00 PM"));
        device.back();

        // 2 events: Sunday shows two.
        device.click(R.id.buttonTwo);
        day = openDay(5);
        assertEquals("Sunday", day.title);
        assertEquals(2, day.listView.getAdapter().getCount());
        screen = device.screenText();
        assertTrue(screen, screen.contains("7:00 AM\nFan: Auto\n70\n75\n10:00 AM\nFan: Auto\n68\n77\n"));
        // With only two events shown, no 6:00 PM row appears.
        assertFalse(screen, screen.contains("6:00 PM"));
    }

    @Test
    public void eventIsEditedAndShownOnTheDay() {
        signInDemo();
        openSchedule();
        openDay(6);
        // Row 1 is Monday's second event.
        ScheduleEventActivity edit = openEvent(1);
        assertEquals("Monday - Event 2", edit.title);

        // 9:30 is 570 minutes, checked in the stat below.
        pickTime(9, 30);
        assertEquals("9:30 AM", text(R.id.modeButtonTV));

        // The heat steps from 62, the event's value before editing, to 63.
        press(edit.findViewById(R.id.heatButtonUp));
        assertEquals("63", text(R.id.heatTempTV));

        // Cool through its dialog: one step down, saved.
        device.click(R.id.openCoolButton);
        press(dialog().findViewById(R.id.setpointDownImageButton));
        tapInDialog(R.id.confirmationButton);
        // One step down takes the cool to 81.
        assertEquals("81", text(R.id.coolTempTV));

        // Fan intermittent, on time one step up.
        device.click(R.id.fanButton);
        tapInDialog(R.id.intermittentButton);
        tapInDialog(R.id.interOnUp);
        assertTrue(device.screenText().contains("On Time 10"));
        tapInDialog(R.id.closeButton);
        assertEquals("Intermittent", text(R.id.fanButtonTV));

        device.back();
        ScheduleDayActivity day = device.top(ScheduleDayActivity.class);
        String screen = device.screenText();
        // An intermittent fan shows its on and off times in the row.
        assertTrue(screen, screen.contains("9:30 AM\nFan: On Time: 10, Off Time: 15\n63\n81\n5:00 PM"));
        // Save appears on the day's menu once an event has changed.
        assertNotNull(activityMenu(day, "Save"));
        // Schedule index 1 is Monday (index 0 is Sunday) and events index 1 is its second event;
        // fanMode 2 is the Intermittent just chosen.
        WFIStatScheduleEvent event = stat().schedule.get(1).events.get(1);
        assertEquals(570, event.hour * 60 + event.getMinute());
        assertEquals(2, event.fanMode);
        assertEquals(10, event.intermittentOnTime);

        // Discard puts the day's events back as they were.
        device.back();
        // The destructive button discards the edits.
        tapInDialog(R.id.destructiveButton);
        device.top(ScheduleActivity.class);
        event = stat().schedule.get(1).events.get(1);
        // 480 is 8:00 AM again, and fanMode 0 is the Auto shown before editing.
        assertEquals(480, event.hour * 60 + event.getMinute());
        assertEquals(62, event.heatingSetpoint);
        assertEquals(0, event.fanMode);
    }

    @Test
    public void timePickerRefusesTooLateAndRepeatedTimes() {
        signInDemo();
        openSchedule();

        // 4 events: 23:45 is the latest; a time another event has is refused.
        openDay(6);
        openEvent(1);
        // 23:50 is past 23:45, the latest allowed in 4-event mode.
        pickTime(23, 50);
        assertTrue(device.screenText().contains("Invalid Time"));
        tapInDialog(R.id.button);
        // OK opens the picker again.
        dialog().dismiss();
        // 6:00 is already Monday's first event.
        pickTime(6, 0);
        assertTrue(device.screenText().contains("Event already set\nYour scheduled events already contain this time."));
        tapInDialog(R.id.button);
        dialog().dismiss();
        pickTime(23, 45);
        assertEquals("11:45 PM", text(R.id.modeButtonTV));
        // The first back leaves the event and the second prompts on the day, where the changes are
        // discarded.
        device.back();
        device.back();
        tapInDialog(R.id.destructiveButton);

        // 2 events: 23:15 is the latest.
        device.click(R.id.buttonTwo);
        openDay(6);
        openEvent(1);
        pickTime(23, 30);
        assertTrue(device.screenText().contains("The latest possible time for 2 event mode can be 11:15 PM."));
        tapInDialog(R.id.button);
        dialog().dismiss();
        pickTime(23, 15);
        assertEquals("11:15 PM", text(R.id.modeButtonTV));
    }

    @Test
    public void groupSaveWritesEveryDayOfTheGroup() {
        signInDemo();
        openSchedule();
        // Row 3 is Weekdays; its first event moves to 6:30, which is 390 minutes.
        ScheduleDayActivity day = openDay(3);
        openEvent(0);
        pickTime(6, 30);
        device.back();

        // Saving from the day's own menu writes the group.
        day.onOptionsItemSelected(activityMenu(day, "Save"));
        device.settle(500);
        device.top(ScheduleActivity.class);

        JsonObject write = queuedWrite("mondayschedule1");
        assertNotNull(write);
        String[] weekdays = {"monday", "tuesday", "wednesday", "thursday", "friday"};
        // Stat indices 1 to 5 are Monday to Friday, matching weekdays[d - 1].
        for (int d = 1; d <= 5; d++) {
            WFIStatScheduleEvent first = stat().schedule.get(d).events.get(0);
            assertEquals(390, first.hour * 60 + first.getMinute());
            assertEquals(390, write.getAsJsonObject(weekdays[d - 1] + "schedule1").get("starttime").getAsInt());
        }
        assertFalse(write.has("sundayschedule1"));
        assertFalse(write.has("saturdayschedule1"));
        // Sunday's first event keeps 7:00, that is 420 minutes.
        assertEquals(420, stat().schedule.get(0).events.get(0).hour * 60 + stat().schedule.get(0).events.get(0).getMinute());

        // A single day saved from the back prompt writes only that day.
        WFIAWLClient.getInstance().clearQueue();
        // Row 11 is Saturday; 7:15 is 435 minutes.
        openDay(11);
        openEvent(0);
        pickTime(7, 15);
        // The first back leaves the event and the second prompts on the day, where the
        // confirmation button saves.
        device.back();
        device.back();
        tapInDialog(R.id.confirmationButton);
        device.top(ScheduleActivity.class);
        write = queuedWrite("saturdayschedule1");
        assertEquals(435, write.getAsJsonObject("saturdayschedule1").get("starttime").getAsInt());
        assertFalse(write.has("sundayschedule1"));
    }

    // ---------------------------------------------------------------------------------------------
    // Vacation

    private VacationActivity openVacation() {
        mainMenu("Vacation: ");
        return device.top(VacationActivity.class);
    }

    /** The demo thermostat starts with or without a pending vacation at random; these tests start without. */
    private VacationActivity openVacationWithNoneSet() {
        // Cleared before opening, so the screen reads no pending vacation.
        stat().vacationHoldStatus = 0;
        VacationActivity vacation = openVacation();
        // Closes any dialog the vacation screen showed on opening.
        device.closeDialogs();
        return vacation;
    }

    /** Taps a date ring and sets its picker. */
    static void pickDate(Device device, int ringId, int year, int month, int day, int hour) {
        // Static so the live test can reuse it; the month is 1-based here and converted to the
        // DatePicker's 0-based month, and the minutes are left unchanged.
        device.click(ringId);
        Dialog picker = dialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(hour);
        device.click(picker.findViewById(R.id.setButton));
    }

    @Test
    public void vacationOpensWithItsDatesSetpointsFanAndOnboardingOnce() {
        signInDemo();
        // The fan runs continuously now; the vacation's fan is its own.
        device.click(page().getView().findViewById(R.id.fanButton));
        tapInDialog(R.id.continuousButton);
        // A vacation is pending on the thermostat: the demo one has it from now for 7 days.
        stat().vacationHoldStatus = 1;
        openVacation();

        LocalDate today = new LocalDate();
        // The rings show today's month and day and those seven days later.
        assertEquals(today.toString("MMM"), text(R.id.leftMain));
        assertEquals(today.toString("d"), text(R.id.leftDetail));
        assertEquals(today.plusDays(7).toString("MMM"), text(R.id.rightMain));
        assertEquals(today.plusDays(7).toString("d"), text(R.id.rightDetail));
        assertEquals("7", text(R.id.middleMain));
        assertEquals("Days", text(R.id.middleDetail));
        assertEquals("60", text(R.id.heatTempTV));
        assertEquals("85", text(R.id.coolTempTV));
        assertEquals("Auto", text(R.id.fanButtonTV));
        assertEquals("Pending", text(R.id.modeButtonTV));
        // The onboarding dialog shows on the first visit.
        assertTrue(device.screenText().contains("[dialog]\nVacation\n"));
        tapInDialog(R.id.button);

        device.back();
        device.top(AWLActivity.class);
        // The vacation screen leaves the page's own fan setting unchanged.
        assertEquals("Continuous", ((TextView) page().getView().findViewById(R.id.fanButtonTV)).getText().toString());
        openVacation();
        // On the second visit no onboarding dialog shows.
        assertFalse(device.screenText().contains("[dialog]"));
    }

    @Test
    public void vacationIsSetAndTheMainScreenShowsItPending() {
        signInDemo();
        VacationActivity vacation = openVacationWithNoneSet();

        pickDate(device, R.id.left_ring_button, 2031, 3, 10, 8);
        pickDate(device, R.id.right_ring_button, 2031, 3, 15, 18);
        // 15 − 10 gives 5 days.
        assertEquals("5", text(R.id.middleMain));
        press(vacation.findViewById(R.id.heatButtonUp));
        device.click(R.id.fanButton);
        tapInDialog(R.id.continuousButton);
        // Once edited, the mode button reads Reset.
        assertEquals("Reset", text(R.id.modeButtonTV));

        vacation.onOptionsItemSelected(activityMenu(vacation, "Save"));
        assertTrue(device.screenText().contains("Save Vacation\nAre you sure you want to save vacation?"));
        tapInDialog(R.id.saveButton);

        device.top(AWLActivity.class);
        JsonObject write = queuedWrite("vacationmode_start_write");
        // The minute is queued as the string "0", while the other date fields are numbers.
        assertEquals("{\"minute\":\"0\",\"hour\":8,\"day\":10,\"month\":3,\"year\":2031}",
                write.get("vacationmode_start_write").toString());
        assertEquals("{\"minute\":\"0\",\"hour\":18,\"day\":15,\"month\":3,\"year\":2031}",
                write.get("vacationmode_end_write").toString());
        // heatingsp 61 is 60 plus one press, and fanmode 1 comes from the Continuous choice.
        assertEquals("{\"heatingsp\":61,\"coolingsp\":85,\"fanmode\":1,\"intertimeon\":5,\"intertimeoff\":15}",
                write.get("vacationmode_settings_write").toString());
        assertNotNull(find("Vacation: Pending", mainMenuItems()));
    }

    @Test
    public void vacationTakesTheThermostatsSetpointAndKeepsEditsThroughAnAppSwitch() {
        signInDemo();
        // Read before opening: the thermostat's own heat setpoint that the dialog steps toward.
        int heat = stat().overrideHeatSetpoint;
        openVacationWithNoneSet();

        // Heat through its dialog, stepped up from 60 to the thermostat's own heat setpoint.
        device.click(R.id.openHeatButton);
        // One press per degree from 60; if heat is 60 or below the loop does not run.
        for (int t = 60; t < heat; t++) {
            press(dialog().findViewById(R.id.setpointUpImageButton));
        }
        tapInDialog(R.id.confirmationButton);
        assertEquals("" + heat, text(R.id.heatTempTV));
        pickDate(device, R.id.right_ring_button, 2031, 3, 15, 18);

        // Leaving for another app and returning keeps the unsaved heat, return date and Reset
        // mode.
        device.leaveAndReturn();
        assertEquals("" + heat, text(R.id.heatTempTV));
        assertEquals("15", text(R.id.rightDetail));
        assertEquals("Reset", text(R.id.modeButtonTV));
    }

    @Test
    public void vacationDatesStayInOrder() {
        signInDemo();
        openVacationWithNoneSet();

        // Leave after return: return moves to a day after leave.
        pickDate(device, R.id.right_ring_button, 2031, 3, 15, 18);
        pickDate(device, R.id.left_ring_button, 2031, 3, 20, 8);
        // The return moves to the 21st, one day after the new leave on the 20th, so the span reads
        // "1 Day".
        assertEquals("21", text(R.id.rightDetail));
        assertEquals("1", text(R.id.middleMain));
        assertEquals("Day", text(R.id.middleDetail));

        // Return before leave: leave moves to a day before return.
        pickDate(device, R.id.right_ring_button, 2031, 3, 12, 18);
        // Leave moves to the 11th, the day before the return on the 12th.
        assertEquals("11", text(R.id.leftDetail));
        assertEquals("12", text(R.id.rightDetail));
    }

    @Test
    public void vacationEditsResetAndAVacationIsCancelled() {
        signInDemo();
        VacationActivity vacation = openVacationWithNoneSet();

        // Reset drops unsaved edits.
        press(vacation.findViewById(R.id.heatButtonUp));
        pickDate(device, R.id.right_ring_button, 2031, 3, 15, 18);
        assertEquals("Reset", text(R.id.modeButtonTV));
        device.click(R.id.modeButton);
        // Reset restores 60, a 1-day span and Off, and the Save item disappears.
        assertEquals("60", text(R.id.heatTempTV));
        assertEquals("1", text(R.id.middleMain));
        assertEquals("Off", text(R.id.modeButtonTV));
        assertNull(activityMenu(vacation, "Save"));

        // A saved vacation is pending; Cancel clears it.
        pickDate(device, R.id.right_ring_button, 2031, 3, 15, 18);
        vacation.onOptionsItemSelected(activityMenu(vacation, "Save"));
        tapInDialog(R.id.saveButton);
        // Reopening after the save shows the vacation as Pending.
        vacation = openVacation();
        assertEquals("Pending", text(R.id.modeButtonTV));
        vacation.onOptionsItemSelected(activityMenu(vacation, "Cancel"));
        assertTrue(device.screenText().contains("Cancel Vacation\nAre you sure you want to cancel vacation?"));
        // The cancel dialog also confirms through saveButton.
        tapInDialog(R.id.saveButton);
        device.top(AWLActivity.class);
        assertEquals(0, stat().vacationHoldStatus);
        // The cancel is queued as the string "1", and the stat's hold status drops to 0.
        assertEquals("1", queuedWrite("cancel_vacation_hold").get("cancel_vacation_hold").getAsString());
        assertNotNull(find("Vacation: Off", mainMenuItems()));
    }
}
