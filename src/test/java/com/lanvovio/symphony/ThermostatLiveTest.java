/*
 * Checks the thermostat screen against the service that LiveSession runs: the readings it shows,
 * and writes that reach the service. Each test signs in live, dismisses any start-up dialogs and
 * waits for the page to fill. It then either changes fields on live.server and waits for a poll
 * with untilNextPoll, or taps controls and reads the fields back from the server. waitReal polls a
 * condition in real time for up to 10 s. closeApp stops WFIPollManager polling after every test so
 * that polls do not run into the next test.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lanvovio.symphony.classes.IO.WFIPollManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The thermostat screen against the stand-in service (signed in live): status from the service's
 * data, and setpoint, mode and fan writes that reach the service and come back in the next read.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermostatLiveTest {

    @Rule
    public LiveSession live = new LiveSession();

    /**
     * Set only in signIn, so it stays null if a test fails first; closeApp checks for that.
     */
    private Device device;
    private AWLActivity main;

    @After
    public void closeApp() {
        // Polling is stopped before the device closes its screens.
        WFIPollManager.getInstance().stopAllPolling();
        if (device != null) {
            device.close();
        }
    }

    private void signIn() {
        device = new Device();
        main = live.signIn(device);
        // After 1 s, every dialog shown so far is dismissed so that later taps reach the page.
        device.settle(1000);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // The heat label shows "--" until the first read, so a change away from it marks the page
        // as filled.
        assertTrue(waitReal(() -> main.currentFragment != null && !"--".equals(text(main.currentFragment.heatTempTV))));
    }

    /** Runs the app (in real time, as signed in live) until the condition holds. */
    private boolean waitReal(BooleanSupplier condition) {
        // Returns false after 10000 ms without the condition, and each caller asserts the result.
        return device.waitFor(10000, condition);
    }

    private int serviceInt(String name) {
        JsonElement value = live.server.field(LiveSession.LIVING_ROOM, 0, name);
        // An absent field gives −1000, which matches none of the expected values, so waitReal
        // keeps waiting.
        return value == null ? -1000 : value.getAsInt();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    private AWLFragment page() {
        return main.currentFragment;
    }

    @Test
    public void statusShowsTheServicesReadings() {
        signIn();
        // These values are the LIVING_ROOM data the server starts with.
        assertEquals("Living Room", main.title);
        assertEquals("71", text(page().indoorTempTV));
        assertEquals("42%", text(page().humidityTV));
        assertEquals("68", text(page().heatTempTV));
        assertEquals("75", text(page().coolTempTV));
        assertEquals("Auto", text(page().modeButtonTV));
        assertEquals("Auto", text(page().fanButtonTV));

        // The service changes first; untilNextPoll then lets the app's next read bring the change
        // in.
        live.server.setField(LiveSession.LIVING_ROOM, 0, "roomtemp", 74);
        live.server.setField(LiveSession.LIVING_ROOM, 0, "heatingsp_read", 66);
        live.untilNextPoll(device);
        assertTrue(waitReal(() -> "74".equals(text(page().indoorTempTV))));
        assertTrue(waitReal(() -> "66".equals(text(page().heatTempTV))));
    }

    @Test
    public void setpointModeAndFanWritesReachTheServiceAndReadBack() {
        signIn();
        // From the starting 68 heat and 75 cool, one tap each gives 69 and 74 on the service.
        device.click(page().heatUp);
        assertTrue(waitReal(() -> serviceInt("heatingsp_read") == 69));
        device.click(page().coolDown);
        assertTrue(waitReal(() -> serviceInt("coolingsp_read") == 74));

        device.click(page().modeButton);
        device.click(ShadowDialog.getLatestDialog().findViewById(R.id.coolButton));
        // Cool is written as activemode 2 and Continuous as fanmode_read 1.
        assertTrue(waitReal(() -> serviceInt("activemode") == 2));

        device.click(page().fanButton);
        device.click(ShadowDialog.getLatestDialog().findViewById(R.id.continuousButton));
        assertTrue(waitReal(() -> serviceInt("fanmode_read") == 1));

        // The next read, after the 9 s in which read-backs of a change are ignored, shows the
        // service's values.
        live.server.setField(LiveSession.LIVING_ROOM, 0, "roomtemp", 73);
        live.untilNextPoll(device);
        assertTrue(waitReal(() -> "73".equals(text(page().indoorTempTV))));
        // The setpoints, mode and fan show what the taps set, now as read back from the service.
        assertEquals("69", text(page().heatTempTV));
        assertEquals("74", text(page().coolTempTV));
        assertEquals("Cool", text(page().modeButtonTV));
        assertEquals("Continuous", text(page().fanButtonTV));
    }

    @Test
    public void thermostatBackOnlineShowsItsReadingsAgain() {
        signIn();
        // While the thermostat is offline, humidity shows N/A and the heat setpoint shows "--".
        live.server.setOnline(LiveSession.LIVING_ROOM, false);
        live.untilNextPoll(device);
        assertTrue(waitReal(() -> "N/A".equals(text(page().humidityTV)) && "--".equals(text(page().heatTempTV))));

        live.server.setOnline(LiveSession.LIVING_ROOM, true);
        live.server.setField(LiveSession.LIVING_ROOM, 0, "roomtemp", 70);
        live.untilNextPoll(device);
        assertTrue(waitReal(() -> "70".equals(text(page().indoorTempTV))));
        // Back online, the earlier readings (42%, 68, 75) return along with the new room
        // temperature.
        assertEquals("42%", text(page().humidityTV));
        assertEquals("68", text(page().heatTempTV));
        assertEquals("75", text(page().coolTempTV));
    }
}
