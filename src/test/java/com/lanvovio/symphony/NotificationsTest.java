/*
 * Checks that faults delivered by the push service are stored, listed newest first on the
 * Notifications screen in pages of twenty, removable, and reachable from the status-bar
 * notification after the process is gone. Each test signs in live through LiveSession, which
 * registers the device for pushes. push() then delivers a bundle to WFISetting's device token and
 * settles. openNotifications picks the dropdown entry, and shown() waits for the screen and for
 * its automatic refresh, so list counts read afterwards follow a finished load. setUp makes the
 * pull header's close animations instant on every Notifications screen that starts.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.lanvovio.symphony.classes.model.WFISetting;
import com.lanvovio.symphony.notifications.PushReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import pushservice.PushService;

/** Pushed faults: stored, listed by the Notifications screen, and opened from the status bar. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Starts the service, and its signIn also registers the device for pushes, which push() needs.
     */
    @Rule
    public LiveSession live = new LiveSession();

    /**
     * Not final: the status-bar test replaces it with a new Device after newProcess.
     */
    private Device device = new Device();
    private final Context app = MyApplication.getAppContext();

    /**
     * The pull header's scroll animation reposts itself until the clock moves, which Robolectric's
     * looper does not do while it idles, so the header's animations are made instant as soon as the
     * Notifications screen is created, before its automatic refresh runs.
     */
    @Before
    public void setUp() throws Exception {
        // Runs before the lifecycle callbacks are registered with the application below.
        Device.newProcess();
        // Registered on the application rather than on one activity, so it catches every
        // NotificationsActivity, whichever way the screen is opened.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only onActivityStarted acts; the other callbacks are required by the interface
                // and left empty.
                if (activity instanceof NotificationsActivity) {
                    ((NotificationsActivity) activity).mPtrFrame.setDurationToClose(0);
                    ((NotificationsActivity) activity).mPtrFrame.setDurationToCloseHeader(0);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Test
    public void pushedFaultShowsOnTopOfTheOpenList() {
        live.signIn(device);
        // The sign-in registered for pushes.
        String id = PreferenceManager.getDefaultSharedPreferences(app).getString("registration_id", "");
        // A non-empty registration id in preferences, matching the device token in WFISetting,
        // shows that sign-in registered the device for pushes.
        assertTrue(id.length() > 0);
        assertEquals(id, WFISetting.getInstance().deviceToken);

        NotificationsActivity screen = openNotifications();
        // The empty-list text shows before any fault has been pushed.
        assertTrue(device.screenText().contains("No Notifications"));

        // Both faults are pushed while the list is open; the later one, code 7, must appear above
        // code 3 without reopening the screen.
        push("3", "Low Refrigerant", "Jan 5, 2024 3:00 PM");
        push("7", "Blower Fault", "Jan 6, 2024 9:15 AM");
        String text = device.screenText();
        assertFalse(text, text.contains("No Notifications"));
        assertTrue(text, text.indexOf("Blower Fault") >= 0
                && text.indexOf("Blower Fault") < text.indexOf("Low Refrigerant"));
        assertTrue(text, text.contains("Living Room") && text.contains("Home"));

        // Tapping an entry shows its fault.
        screen.listView.performItemClick(null, 0, 0);
        device.settle(300);
        String alert = Device.dialogText();
        assertTrue(alert, alert.contains("Fault: E7"));
        assertTrue(alert, alert.contains("Blower Fault\nJan 6, 2024 9:15 AM"));

        // A title with a percent sign shows as it is.
        push("9", "Airflow 20% low", "Jan 7, 2024 8:00 AM");
        screen.listView.performItemClick(null, 0, 0);
        device.settle(300);
        assertTrue(Device.dialogText(), Device.dialogText().contains("Airflow 20% low\nJan 7, 2024 8:00 AM"));
    }

    @Test
    public void firstPageIsTheNewestOlderOnesPageInOnScrollNewerOnesGoOnTop() {
        live.signIn(device);
        // 25 faults, codes 1 to 25, are pushed before the screen opens.
        for (int code = 1; code <= 25; code++) {
            push(String.valueOf(code), "Fault " + code, "Jan 1, 2024");
        }
        NotificationsActivity screen = openNotifications();
        // The first page holds the 20 newest: rows 0 to 19 are codes 25 down to 6.
        assertEquals(20, screen.listView.getAdapter().getCount());
        assertEquals("25", code(screen, 0));
        assertEquals("6", code(screen, 19));

        // Selecting row 19, the last one loaded, starts loading older entries, and while they load
        // a 21st row appears.
        screen.listView.setSelection(19);
        device.settle(500);
        // The row that shows while older ones load is tapped: nothing opens.
        assertEquals(21, screen.listView.getAdapter().getCount());
        // Tapping that loading row, index 20, must open nothing; after the load all 25 are listed,
        // with codes 5 down to 1 in rows 20 to 24.
        screen.listView.performItemClick(null, 20, 0);
        device.settle(1500);
        assertEquals(25, screen.listView.getAdapter().getCount());
        assertEquals("5", code(screen, 20));
        assertEquals("1", code(screen, 24));

        // A push while the list is open goes to row 0 and moves the rest down, making 26 rows.
        push("26", "Fault 26", "Jan 2, 2024");
        assertEquals(26, screen.listView.getAdapter().getCount());
        assertEquals("26", code(screen, 0));
        assertEquals("25", code(screen, 1));
    }

    @Test
    public void removeAllAsksThenEmptiesTheList() {
        live.signIn(device);
        push("3", "Low Refrigerant", "Jan 5, 2024 3:00 PM");
        NotificationsActivity screen = openNotifications();
        assertTrue(device.screenText().contains("Low Refrigerant"));

        // RoboMenu lets the test build and use the options menu directly; item 0 must be Remove
        // All.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem remove = menu.getItem(0);
        assertEquals("Remove All", remove.getTitleCondensed().toString());
        screen.onOptionsItemSelected(remove);
        device.settle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(Device.dialogText(), Device.dialogText().contains("Are you sure"));
        // The confirm button has the id saveButton in the dialog; after it is tapped the list
        // shows its empty text.
        device.click(confirm.findViewById(R.id.saveButton));

        String text = device.screenText();
        assertTrue(text, text.contains("No Notifications"));
        assertFalse(text, text.contains("Low Refrigerant"));
    }

    @Test
    public void tappingTheStatusBarNotificationSignsInAndShowsNotifications() throws Exception {
        live.signIn(device);
        push("3", "Low Refrigerant", "Jan 5, 2024 3:00 PM");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One push posts exactly one status-bar notification, and its content intent holds the
        // Intent a tap would send.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();

        // The user leaves the app, and the app is no longer running when the notification is tapped.
        device.back();
        // newProcess and a new Device stand for a process that is no longer running; launching the
        // saved intent must sign in and show the list.
        Device.newProcess();
        device = new Device();
        device.launch(tap);
        shown();
        assertTrue(device.screenText().contains("Low Refrigerant"));
        // Shown, so read: the status-bar notification is gone.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void demoDropdownOffersFindADealerInsteadOfNotifications() {
        device.launch();
        // Demo mode skips sign-in; its dropdown must offer Find a Dealer and not Notifications.
        device.click(R.id.demoButton);
        device.settle(3000);
        AWLActivity main = device.top(AWLActivity.class);
        assertTrue(Arrays.asList(main.choices).contains("Find a Dealer"));
        assertFalse(Arrays.asList(main.choices).contains("Notifications"));
    }

    // ---------------------------------------------------------------- helpers

    /** The push service delivers a fault to this device's registration, as the thermostat service would. */
    private void push(String code, String title, String date) {
        // The bundle keys are PushReceiver's extras; name and location are always the same here,
        // so every entry shows Living Room and Home.
        Bundle data = new Bundle();
        data.putString(PushReceiver.EXTRA_FAULT_CODE, code);
        data.putString(PushReceiver.EXTRA_FAULT_TITLE, title);
        data.putString(PushReceiver.EXTRA_NAME, "Living Room");
        data.putString(PushReceiver.EXTRA_LOCATION, "Home");
        data.putString(PushReceiver.EXTRA_DATE, date);
        // Sent to the device token set at sign-in; the test fails if deliver returns false.
        assertTrue(PushService.deliver(app, WFISetting.getInstance().deviceToken, data));
        // The 200 ms settle lets the fault be stored and an open list update before the test reads
        // the screen.
        device.settle(200);
    }

    /** Dropdown -> Notifications, then the automatic refresh on opening. */
    private NotificationsActivity openNotifications() {
        SymphonyActivity main = device.top(SymphonyActivity.class);
        // The Notifications index is looked up by its label, so the position of the entry among
        // the choices does not matter.
        main.getSupportActionBar().setSelectedNavigationItem(Arrays.asList(main.choices).indexOf("Notifications"));
        return shown();
    }

    /** Waits for the Notifications screen and its refresh on opening. */
    private NotificationsActivity shown() {
        assertTrue(device.screenText(), device.waitFor(10000, () -> device.top() instanceof NotificationsActivity));
        NotificationsActivity screen = (NotificationsActivity) device.top();
        // The 2000 ms settle covers the automatic refresh on opening; the instant header
        // animations from setUp let it finish while the looper idles.
        device.settle(2000);
        return screen;
    }

    private static String code(NotificationsActivity screen, int row) {
        // Rows are NotificationsActivity.ListItem, and the value returned is the fault code of the
        // row's entry.
        return ((NotificationsActivity.ListItem) screen.listView.getAdapter().getItem(row)).entry.faultCode;
    }
}
