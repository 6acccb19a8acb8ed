/*
 * Signs in to the live session, opens Schedule or Vacation from the current page's options menu,
 * edits through the same views a user touches and saves. Each test then polls the session server
 * until the write lands, and reopens the screen to check that the server's values are shown. The
 * LiveSession rule and the Device are shared by every helper, and main is only set once signIn has
 * run. The four-event test seeds the server before signing in so that the app's first read already
 * carries the change.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvovio.symphony.classes.IO.WFIAWLClient;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Schedule and vacation saved live to the stand-in thermostat service (stubs/server) and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleVacationLiveTest {

    /**
     * The rule owns the server session; stored and setField always address the LIVING_ROOM
     * thermostat at index 0.
     */
    @Rule
    public LiveSession live = new LiveSession();

    /**
     * A new Device is built with each test instance and closed in closeApp.
     */
    private final Device device = new Device();
    private AWLActivity main;

    @After
    public void closeApp() {
        // The joda clock is static, so the 10 s offset set by the group schedule test would
        // otherwise carry over into later tests.
        DateTimeUtils.setCurrentMillisSystem();
        device.close();
    }

    private void signIn() {
        main = live.signIn(device);
        // Let the first reads of every thermostat be answered, so a request does not wait behind
        // them past its timeout (pollAll asks for them all 2 s after sign-in).
        device.settle(3000);
        // Waits up to 20 s for the client's request queue to drain; sign-in fails the test if it
        // never empties.
        assertTrue(device.waitFor(20000, () -> WFIAWLClient.getInstance().awlRequests.isEmpty()));
        device.settle(500);
        // Dismisses whatever sign-in showed, so later dialog lookups and screen text see only the
        // dialogs the test opens.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /** Living Room: the first page, a thermostat without zones. */
    private JsonElement stored(String field) {
        return live.server.field(LiveSession.LIVING_ROOM, 0, field);
    }

    private boolean opened(Class<?> screen) {
        // True once the top activity is an instance of screen within 10 s, false on timeout;
        // callers assert it and print the screen text.
        return device.waitFor(10000, () -> screen.isInstance(device.top()));
    }

    private void mainMenu(String startsWith, Class<?> screen) {
        // Menus are rebuilt each time because item titles carry the current state, such as
        // "Vacation: Pending".
        AWLFragment page = (AWLFragment) main.pagerAdapter.getFragment(main.mPager.getCurrentItem());
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        page.onCreateOptionsMenu(menu, main.getMenuInflater());
        page.onOptionsItemSelected(item(menu, startsWith));
        assertTrue(device.screenText(), opened(screen));
        // Gives the opened screen 1.5 s to have its read answered, then closes any dialog it
        // showed on arrival.
        device.settle(1500);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns the first item whose title starts with the prefix; it throws rather than returning
     * null, so a missing item fails with its prefix named.
     */
    private static MenuItem item(RoboMenu menu, String startsWith) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(startsWith)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No menu item " + startsWith);
    }

    private void saveFromMenu(SymphonyActivity activity) {
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(item(menu, "Save"));
        device.settle(300);
    }

    private void tapRow(ListView list, int position, Class<?> screen) {
        // getChildAt takes an index among visible children, so the position is offset by the first
        // visible one; for an off-screen row it is null and a fresh adapter view is clicked
        // instead.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertTrue(device.screenText(), opened(screen));
    }

    /** Schedule list rows: 3 Weekdays, 7 Tuesday. */
    private void openDay(int row) {
        ScheduleActivity schedule = device.top(ScheduleActivity.class);
        ListView list = ((ScheduleFragment) schedule.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        tapRow(list, row, ScheduleDayActivity.class);
    }

    @Test
    public void groupScheduleIsWrittenToEveryDayAndReadBack() {
        signIn();
        mainMenu("Schedule: ", ScheduleActivity.class);
        // The service's thermostat runs 2 events a day.
        assertEquals(1, device.top(ScheduleActivity.class).selectedScheduleMode);

        // Row 3 is Weekdays, which shows Monday's events for the group.
        openDay(3);
        ScheduleDayActivity day = device.top(ScheduleDayActivity.class);
        assertEquals(2, day.listView.getAdapter().getCount());
        String screen = device.screenText();
        // Each event shows its time, fan, heat and cool, followed here by the next event's time.
        assertTrue(screen, screen.contains("6:00 AM\nFan: Auto\n70\n75\n8:00 AM"));
        tapRow(day.listView, 0, ScheduleEventActivity.class);
        device.click(R.id.modeButton);
        TimePickerDialog picker = (TimePickerDialog) ScheduleVacationTest.dialog();
        // 6:30 is 6 × 60 + 30 = 390 minutes, the starttime checked on the server below.
        picker.updateTime(6, 30);
        device.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        device.back();
        saveFromMenu(day);
        device.top(ScheduleActivity.class);

        String[] weekdays = {"monday", "tuesday", "wednesday", "thursday", "friday"};
        // The group save sends all weekdays in one write, so it waits only on Friday's field and
        // then checks the rest directly.
        assertTrue(device.waitFor(5000, () -> stored("fridayschedule1").getAsJsonObject().get("starttime").getAsInt() == 390));
        for (String weekday : weekdays) {
            assertEquals(390, stored(weekday + "schedule1").getAsJsonObject().get("starttime").getAsInt());
        }
        // The weekend keeps its own 8:00 AM start.
        assertEquals(480, stored("sundayschedule1").getAsJsonObject().get("starttime").getAsInt());
        assertEquals(480, stored("saturdayschedule1").getAsJsonObject().get("starttime").getAsInt());

        // Read back once the app takes the service's values again (9 s after a write): Tuesday's
        // second event changed at the thermostat meanwhile.
        JsonObject second = stored("tuesdayschedule2").getAsJsonObject();
        // 510 is 8 × 60 + 30, shown as 8:30 AM.
        second.addProperty("starttime", 510);
        live.server.setField(LiveSession.LIVING_ROOM, 0, "tuesdayschedule2", second);
        // Ten seconds is past the 9 s window, so reopening Tuesday takes the server's changed
        // second event.
        DateTimeUtils.setCurrentMillisOffset(10000);
        openDay(7);
        screen = device.screenText();
        // Tuesday shows its first event at 6:30 from the group save and its second at 8:30 from
        // the server.
        assertTrue(screen, screen.contains("6:30 AM\nFan: Auto\n70\n75\n8:30 AM"));
    }

    @Test
    public void fourEventsShowEachEventWhenTwoShareATime() {
        // Tuesday's third event, unused in 2 event mode, has the second's time (8:00 AM) at the thermostat.
        JsonObject third = stored("tuesdayschedule3").getAsJsonObject();
        // 480 minutes is 8:00 AM, the same start as Tuesday's second event.
        third.addProperty("starttime", 480);
        live.server.setField(LiveSession.LIVING_ROOM, 0, "tuesdayschedule3", third);
        signIn();
        mainMenu("Schedule: ", ScheduleActivity.class);
        // Four-event mode makes the third event visible.
        device.click(R.id.buttonFour);
        openDay(7);
        String screen = device.screenText();
        // Both 8:00 AM events are listed as separate rows, the third with 64/81 and the second
        // with 70/75.
        assertTrue(screen, screen.contains("8:00 AM\nFan: Auto\n64\n81\n8:00 AM\nFan: Auto\n70\n75"));
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    @Test
    public void vacationIsWrittenAndReadBack() {
        signIn();
        mainMenu("Vacation: ", VacationActivity.class);
        VacationActivity vacation = device.top(VacationActivity.class);
        // The server's thermostat starts with no vacation and a heat setpoint of 60.
        assertEquals("Off", text(R.id.modeButtonTV));
        assertEquals("60", text(R.id.heatTempTV));

        // Leave is 10 March 2031 at 8:00 and return is 15 March at 18:00; pickDate takes a 1-based
        // month.
        ScheduleVacationTest.pickDate(device, R.id.left_ring_button, 2031, 3, 10, 8);
        ScheduleVacationTest.pickDate(device, R.id.right_ring_button, 2031, 3, 15, 18);
        long t = SystemClock.uptimeMillis();
        View heatUp = vacation.findViewById(R.id.heatButtonUp);
        // One press steps the heat from 60 to 61, the heatingsp checked on the server.
        heatUp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        heatUp.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        saveFromMenu(vacation);
        // Save only asks; the dialog's saveButton confirms it.
        device.click(ScheduleVacationTest.dialog().findViewById(R.id.saveButton));
        device.top(AWLActivity.class);

        // The server stores the month 1-based with minute 0, matching the dates picked above.
        JsonElement start = JsonParser.parseString("{\"year\":2031,\"month\":3,\"day\":10,\"hour\":8,\"minute\":0}");
        assertTrue(device.waitFor(5000, () -> start.equals(stored("vacationmode_start"))));
        assertEquals(JsonParser.parseString("{\"year\":2031,\"month\":3,\"day\":15,\"hour\":18,\"minute\":0}"),
                stored("vacationmode_end"));
        assertEquals(61, stored("vacationmode_settings").getAsJsonObject().get("heatingsp").getAsInt());
        assertEquals(1, stored("vacationhold").getAsInt());

        // Read back: the screen shows the service's vacation.
        device.settle(1000);
        // After the save the menu item is titled "Vacation: Pending", so matching on it also
        // checks that title.
        mainMenu("Vacation: Pending", VacationActivity.class);
        assertEquals("Mar", text(R.id.leftMain));
        assertEquals("10", text(R.id.leftDetail));
        assertEquals("15", text(R.id.rightDetail));
        // 15 − 10 gives 5 days.
        assertEquals("5", text(R.id.middleMain));
        assertEquals("61", text(R.id.heatTempTV));
        assertEquals("Pending", text(R.id.modeButtonTV));
    }
}
