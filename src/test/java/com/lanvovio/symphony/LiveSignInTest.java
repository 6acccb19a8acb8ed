/*
 * Drives the app through sign-in against the locally started thermostat service, using LiveSession
 * and a Device, then checks pages, error messages, sign-out, server changes and session handling.
 * Each test gets a fresh service from the rule and its own Device, and most begin with
 * live.signIn. Several end with assertPageFollowsTheService, which changes a room temperature in
 * the service, lets one poll pass and waits for the page to show it. live.server.loginRequests()
 * counts the sign-ins the service received, which separates checks the app makes itself from
 * requests that reach the server.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import com.lanvovio.symphony.classes.StatsData.WFIStat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in live against the stand-in service (stubs/server), signing out, server choice, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class LiveSignInTest {

    /**
     * JUnit runs before() ahead of each test and after() after it, so every test has its own
     * service, server choice and clock.
     */
    @Rule
    public LiveSession live = new LiveSession();

    /**
     * JUnit makes a new instance for each test method, so each test has a new Device.
     */
    private final Device device = new Device();

    @Test
    public void signInShowsOnePagePerThermostatWithItsReadings() {
        AWLActivity main = live.signIn(device);

        // Living Room, Upstairs zones 1 and 2, Cabin Loft
        assertEquals(4, main.pagerAdapter.getCount());
        // Page 2, Upstairs zone 2, shares the Upstairs gateway and its title is not checked; the
        // other titles come from the gateway names.
        assertEquals("Living Room", main.pagerAdapter.getPageTitle(0));
        assertEquals("Upstairs", main.pagerAdapter.getPageTitle(1));
        assertEquals("Cabin Loft", main.pagerAdapter.getPageTitle(3));
        // The activity title follows the pager's current page.
        assertEquals(main.pagerAdapter.getPageTitle(main.mPager.getCurrentItem()), main.title);
        // swiped to Upstairs zone 1: the room temperature the service stores comes over the socket
        main.mPager.setCurrentItem(1);
        WFIStat upstairs = main.pagerAdapter.listData.get(1);
        // 69 is the value the test expects the service to hold for Upstairs zone 1; it arrives
        // only after the swipe, so the wait allows 20000 ms.
        assertTrue(device.waitFor(20000, () -> upstairs.roomTemp == 69));
    }

    @Test
    public void wrongPasswordOrEmptyFieldStaysOnSignIn() {
        device.launch();
        LiveSession.typeCredentials(device, LiveSession.EMAIL, "not-the-password");
        // The wrong password reaches the service and is refused there; the login count of 1 below
        // confirms it went over the network.
        assertTrue(device.waitFor(5000, () -> device.screenText().contains("Invalid login ID or password")));
        device.top(LoginActivity.class);
        assertEquals(1, live.server.loginRequests());

        // An empty password is refused before any request: the message is checked at once without
        // waiting, and after a 1000 ms settle the count is still 1.
        LiveSession.typeCredentials(device, LiveSession.EMAIL, "");
        assertTrue(device.screenText().contains("Please enter your e-mail address and password."));
        device.settle(1000);
        assertEquals(1, live.server.loginRequests());
        device.top(LoginActivity.class);
    }

    @Test
    public void serverNotReachableShowsItsMessage() {
        // With the whole service stopped before launch, the sign-in request cannot connect; the
        // app reports this as no network and the sign-in screen stays on top.
        live.server.stop();
        device.launch();
        LiveSession.typeCredentials(device, LiveSession.EMAIL, LiveSession.PASSWORD);
        assertTrue(device.screenText(), device.waitFor(5000, () -> device.screenText().contains("Network not available")));
        device.top(LoginActivity.class);
    }

    @Test
    public void thermostatSocketNotReachableEndsTheProgressWithItsMessage() {
        // Only the thermostat socket is stopped: the login still succeeds (count 1), then the
        // socket connection fails, and the progress dialog must be dismissed when the message
        // shows.
        live.server.stopSocket();
        device.realTime = true;
        device.launch();
        LiveSession.typeCredentials(device, LiveSession.EMAIL, LiveSession.PASSWORD);
        assertTrue(device.screenText(), device.waitFor(10000, () -> device.screenText().contains("Connection Refused")));
        assertFalse(device.top(LoginActivity.class).progressDialog.isShowing());
        assertEquals(1, live.server.loginRequests());
    }

    @Test
    public void signOutClearsCredentialsAndSigningInAgainWorks() {
        AWLActivity main = live.signIn(device);
        // leaves from the last page, reached from another one
        main.mPager.setCurrentItem(2);
        device.settle(500);
        main.mPager.setCurrentItem(3);
        device.settle(500);
        device.signOut(main);

        device.top(LoginActivity.class);
        // Both credentials and session must be cleared, so the next launch cannot sign in without
        // the user.
        assertFalse(MyApplication.getInstance().customSetting.hasValidCredentials());
        assertFalse(MyApplication.getInstance().customSetting.hasValidSession());

        LiveSession.typeCredentials(device, LiveSession.EMAIL, LiveSession.PASSWORD);
        assertTrue(device.screenText(), device.waitFor(10000, () -> device.top() instanceof AWLActivity
                && ((AWLActivity) device.top()).pagerAdapter.getCount() == 4));
        // The new sign-in opens on the page left at sign-out, Cabin Loft zone 0, and its room
        // temperature still updates after a poll, here to 73.
        assertPageFollowsTheService((AWLActivity) device.top(), LiveSession.CABIN_LOFT, 0, 73);
    }

    @Test
    public void changingServerForcesNewLoginAgainstIt() {
        AWLActivity main = live.signIn(device);
        // Kept so the test can show that the later Development sign-in got a different session id.
        String firstSession = MyApplication.getInstance().customSetting.sessionid;

        // Choosing Production empties the pager and sends no login to the local service, so the
        // count stays 1.
        chooseServerInSettings(main, "Production");
        assertEquals("awl.production.invalid", MyApplication.getInstance().customSetting.serverName);
        assertEquals(0, main.pagerAdapter.getCount());
        assertEquals(1, live.server.loginRequests());

        // Switching back signs in again without the user; a second login request and a new session
        // id show it was a new login, not a restored session.
        chooseServerInSettings(main, "Development");
        assertTrue(device.screenText(), device.waitFor(10000, () -> main.pagerAdapter.getCount() == 4));
        assertEquals(2, live.server.loginRequests());
        assertNotEquals(firstSession, MyApplication.getInstance().customSetting.sessionid);

        // The screen turns before the user leaves it: the choice still counts.
        ((ListPreference) device.openSettings(main).findPreference("server")).setValue("Production");
        device.rotate();
        device.back();
        device.settle(1000);
        assertEquals("awl.production.invalid", MyApplication.getInstance().customSetting.serverName);
        assertEquals(0, main.pagerAdapter.getCount());
    }

    @Test
    public void expiredSessionSignsInAgainByItself() {
        AWLActivity main = live.signIn(device);
        String firstSession = MyApplication.getInstance().customSetting.sessionid;

        // The service forgets every session, so the app's next request is refused and it must sign
        // in again by itself; 66 can only reach the app once the new session works.
        live.server.forgetSessions();
        WFIStat shown = main.pagerAdapter.listData.get(main.mPager.getCurrentItem());
        live.server.setField(shown.AWLID, shown.zone, "roomtemp", 66);

        // signed in again by itself, its reads go on
        if (!device.waitFor(25000, () -> {
            // Looked up again by AWLID and zone on every check instead of using shown, so the
            // check still passes if the new sign-in replaced the stat objects.
            WFIStat now = MyApplication.getInstance().statsAdapter.statForAWLID(shown.AWLID, shown.zone);
            return now != null && now.roomTemp == 66;
        })) {
            // On timeout, the message collects the client's ready state, login flag, queue length
            // and both login counts.
            com.lanvovio.symphony.classes.IO.WFIAWLClient client = MyApplication.getInstance().statsAdapter.awlClient;
            throw new AssertionError(device.screenText() + "\nclient: " + client.readyState + " logged in " + client.isLoggedIn()
                    + ", queue " + client.awlRequests.size() + ", login count " + main.loginCount + ", sign-ins " + live.server.loginRequests());
        }
        // At least 2, not exactly 2, because the app may sign in more than once while it recovers.
        assertTrue(live.server.loginRequests() >= 2);
        assertNotEquals(firstSession, MyApplication.getInstance().customSetting.sessionid);
        assertEquals(4, main.pagerAdapter.getCount());
        device.top(AWLActivity.class);
        // 67 differs from the 66 already shown, so the helper can only pass on a reading from a
        // later poll.
        assertPageFollowsTheService(main, shown.AWLID, shown.zone, 67);
    }

    @Test
    public void launchWithSavedCredentialsSignsInWithoutSignInScreen() {
        // what an earlier run leaves saved: the credentials and a session this service run does not know
        com.lanvovio.symphony.classes.model.WFISetting saved = MyApplication.getInstance().customSetting;
        saved.userName = LiveSession.EMAIL;
        saved.password = LiveSession.PASSWORD;
        // A session id this service run never issued, so the first request that uses it is
        // refused.
        saved.sessionid = "0123456789abcdef0123456789abcdef";
        saved.userkey = "2001";
        saved.savedAWLID = LiveSession.UPSTAIRS;
        saved.savedZone = 1;
        saved.save();

        // An array so the lambda can write to it; it records whether the sign-in screen was on top
        // at any check during the wait.
        boolean[] sawSignIn = {false};
        device.realTime = true;
        device.launch();
        assertTrue(device.screenText(), device.waitFor(10000, () -> {
            sawSignIn[0] |= device.top() instanceof LoginActivity;
            return device.top() instanceof AWLActivity && ((AWLActivity) device.top()).pagerAdapter.getCount() == 4;
        }));
        assertFalse(sawSignIn[0]);
        // the unknown session was turned down and the saved credentials got a new one
        assertEquals(1, live.server.loginRequests());
        assertNotEquals("0123456789abcdef0123456789abcdef", saved.sessionid);
        // it opens on the saved page, Upstairs zone 1, and does again after leaving the app
        assertEquals(1, ((AWLActivity) device.top()).mPager.getCurrentItem());
        // Back leaves the app; the next launch must open on the same page again.
        device.back();
        AWLActivity main = (AWLActivity) device.launch();
        assertEquals(1, main.mPager.getCurrentItem());
        assertPageFollowsTheService(main, LiveSession.UPSTAIRS, 1, 72);
    }

    /** The page on screen shows the stat's readings and, after the next poll, a room temperature the service changed. */
    private void assertPageFollowsTheService(AWLActivity main, String awlid, int zone, int roomTemp) {
        // The gateway and zone are compared as one string, so a failure shows both expected and
        // actual.
        WFIStat stat = main.pagerAdapter.listData.get(main.mPager.getCurrentItem());
        assertEquals(awlid + " " + zone, stat.AWLID + " " + stat.zone);
        // Waits until heatTempTV no longer shows "--", meaning the first reading arrived, before
        // the service value is changed.
        assertTrue(device.screenText(), device.waitFor(10000, () -> !"--".equals(ThermostatLiveTest.text(LiveSession.shownPage(main).heatTempTV))));
        // Changed only after the first reading, so the new indoor value can only come from the
        // poll that untilNextPoll lets pass.
        live.server.setField(awlid, zone, "roomtemp", roomTemp);
        live.untilNextPoll(device);
        assertTrue(device.screenText(), device.waitFor(10000, () -> ThermostatLiveTest.text(LiveSession.shownPage(main).indoorTempTV).equals("" + roomTemp)));
    }

    private void chooseServerInSettings(AWLActivity main, String server) {
        ((ListPreference) device.openSettings(main).findPreference("server")).setValue(server);
        // Leaving settings applies the choice; the 1000 ms settle gives the resulting sign-in or
        // reset time to start.
        device.back();
        device.settle(1000);
    }
}
