/*
 * Sets up each live test against a locally started thermostat service and gives the tests helpers
 * that act on a Device. before() prepares a new install, starts the service and points the app's
 * server setting at it. after() restores the system clock, stops polling, closes the app's AWL
 * client and stops the service. signIn drives the sign-in screen and waits for the pager to fill,
 * untilNextPoll empties the request queue and then moves the Joda clock and the main looper ahead
 * by 16 s, and shownPage finds the fragment for the pager's current stat. clockOffset is the only
 * state kept between calls within one test.
 */
package com.lanvovio.symphony;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.lanvovio.symphony.classes.IO.WFIAWLClient;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.StatsData.WFIStat;

import java.time.Duration;

import org.joda.time.DateTimeUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowChoreographer;

import standin.ThermostatService;

/**
 * Live sign-in for tests: as a JUnit rule it starts the stand-in thermostat service (stubs/server,
 * a fresh copy of its data) before each test, chooses the "Development" server that points at it,
 * and stops it afterwards.
 *
 *   @Rule public LiveSession live = new LiveSession();
 *   AWLActivity main = live.signIn(device);          // launch, sign in as OWNER, wait for the pages
 *   live.server.field(gwid, zone, "heatingsp_read");  // what the service stores now
 */
public class LiveSession extends ExternalResource {

    /**
     * The account the service accepts; typeCredentials and the tests type these into the sign-in
     * screen.
     */
    public static final String EMAIL = "owner@example.com";
    public static final String PASSWORD = "warm-house-42";
    /** The account's gateways (stubs/server/data/accounts.json): Living Room, Upstairs (zones 1, 2), Cabin Loft. */
    public static final String LIVING_ROOM = "001EC0A10001";
    public static final String UPSTAIRS = "001EC0A10002";
    public static final String CABIN_LOFT = "001EC0A10003";

    /**
     * Assigned in before() and stopped in after(); public so tests can read and change what the
     * service stores and counts, for example loginRequests().
     */
    public ThermostatService server;
    /**
     * Total milliseconds the Joda clock has been moved ahead in this test: untilNextPoll adds
     * 16000 each time, so two calls leave it 32000 ahead. after() returns the clock to system
     * time, and each test's new rule instance starts this at zero.
     */
    private long clockOffset;

    @Override
    protected void before() throws Exception {
        // Runs before the service starts and before the server preference is written, so the
        // server choice below goes into the new install.
        Device.newInstall();

        server = ThermostatService.start();
        // The dev_sever_name string is the server name stored in the "server" preference, the
        // choice the class comment ties to the started service.
        chooseServer(MyApplication.getAppContext().getString(R.string.dev_sever_name));
    }

    @Override
    protected void after() {
        // Undoes any offset untilNextPoll set, so later tests read real time.
        DateTimeUtils.setCurrentMillisSystem();
        // Polling stops and the client closes before the service stops, so no poll is left aimed
        // at a service that is gone.
        WFIPollManager.getInstance().stopAllPolling();
        MyApplication.getInstance().statsAdapter.awlClient.close();
        server.stop();
    }

    /** Stores the "server" preference and reloads the settings, as the settings screen does. */
    public static void chooseServer(String name) {
        // commit() writes before it returns, so load() on the next line reads the new server name.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putString("server", name).commit();
        MyApplication.getInstance().customSetting.load();
    }

    /** Types e-mail and password into the sign-in screen on top and taps Sign In. */
    public static void typeCredentials(Device device, String email, String password) {
        ((EditText) device.top(LoginActivity.class).findViewById(R.id.emailEditText)).setText(email);
        ((EditText) device.top().findViewById(R.id.passwordEditText)).setText(password);
        // The first lookup fails unless the sign-in screen is on top; the second reuses that top
        // activity for the password field.
        device.click(R.id.signInButton);
    }

    /** Launches the app, signs in with the stand-in's account and waits until the thermostat pages show. */
    public AWLActivity signIn(Device device) {
        // Set before launch, so both the launch and the wait below run in real-time mode.
        device.realTime = true;
        device.launch();
        // Started for a result by AWLActivity, the sign-in screen is not its task's root, as on a
        // device (Robolectric takes every activity for a task root).
        shadowOf(device.top(LoginActivity.class)).setIsTaskRoot(false);
        typeCredentials(device, EMAIL, PASSWORD);
        // Succeeds only once the main activity is on top and its pager has at least one page;
        // after 10000 ms the failure message carries the visible screen text.
        if (!device.waitFor(10000, () -> device.top() instanceof AWLActivity
                && ((AWLActivity) device.top()).pagerAdapter.getCount() > 0)) {
            throw new AssertionError("Not signed in:\n" + device.screenText());
        }
        return (AWLActivity) device.top();
    }

    /**
     * Lets the time until the next status poll pass, the app's clock for read-back windows included.
     * First every request gets its answer: a poll's read while an equal read still waits in the
     * queue is dropped as a duplicate, and the next poll would be 15 s away.
     */
    public void untilNextPoll(Device device) {
        // The queue must be empty first; otherwise the poll fired below could be dropped as a
        // duplicate, and the next poll would come 15 s later.
        if (!device.waitFor(10000, () -> WFIAWLClient.getInstance().awlRequests.isEmpty())) {
            throw new AssertionError("Requests still waiting: " + WFIAWLClient.getInstance().awlRequests);
        }
        // 16000 ms is one second past the 15 s poll period, so one poll becomes due. The Joda
        // offset keeps the app's read-back clock in step with the looper.
        clockOffset += 16000;
        DateTimeUtils.setCurrentMillisOffset(clockOffset);
        // The choreographer is paused only for the jump, so the 16 s idle does not drive frame
        // callbacks, and it resumes for the test's later waits.
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16000));
        ShadowChoreographer.setPaused(false);
    }

    /** The thermostat page on screen: the pager's page that shows the stat at its current item. */
    public static AWLFragment shownPage(AWLActivity main) {
        // Pages are matched by zone and AWLID, not by position, and only added fragments count.
        // With item 1 current (Upstairs zone 1), a fragment for Upstairs zone 2 has the same AWLID
        // but a different zone, so it is skipped.
        WFIStat current = main.pagerAdapter.listData.get(main.mPager.getCurrentItem());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AWLFragment && fragment.isAdded() && ((AWLFragment) fragment).stat.zone == current.zone
                    && ((AWLFragment) fragment).stat.AWLID.equals(current.AWLID)) {
                return (AWLFragment) fragment;
            }
        }
        throw new AssertionError("No page shows " + current.name);
    }
}
