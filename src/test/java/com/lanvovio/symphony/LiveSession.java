package com.lanvovio.symphony;

import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lanvovio.symphony.classes.IO.WFIPollManager;

import org.junit.rules.ExternalResource;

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

    public static final String EMAIL = "owner@example.com";
    public static final String PASSWORD = "warm-house-42";
    /** The account's gateways (stubs/server/data/accounts.json): Living Room, Upstairs (zones 1, 2), Cabin Loft. */
    public static final String LIVING_ROOM = "001EC0A10001";
    public static final String UPSTAIRS = "001EC0A10002";
    public static final String CABIN_LOFT = "001EC0A10003";

    public ThermostatService server;

    @Override
    protected void before() throws Exception {
        Device.newInstall();

        server = ThermostatService.start();
        chooseServer(MyApplication.getAppContext().getString(R.string.dev_sever_name));
    }

    @Override
    protected void after() {
        WFIPollManager.getInstance().stopAllPolling();
        MyApplication.getInstance().statsAdapter.awlClient.close();
        server.stop();
    }

    /** Stores the "server" preference and reloads the settings, as the settings screen does. */
    public static void chooseServer(String name) {
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putString("server", name).commit();
        MyApplication.getInstance().customSetting.load();
    }

    /** Types e-mail and password into the sign-in screen on top and taps Sign In. */
    public static void typeCredentials(Device device, String email, String password) {
        ((EditText) device.top(LoginActivity.class).findViewById(R.id.emailEditText)).setText(email);
        ((EditText) device.top().findViewById(R.id.passwordEditText)).setText(password);
        device.click(R.id.signInButton);
    }

    /** Launches the app, signs in with the stand-in's account and waits until the thermostat pages show. */
    public AWLActivity signIn(Device device) {
        device.realTime = true;
        device.launch();
        // Started for a result by AWLActivity, the sign-in screen is not its task's root, as on a
        // device (Robolectric takes every activity for a task root).
        shadowOf(device.top(LoginActivity.class)).setIsTaskRoot(false);
        typeCredentials(device, EMAIL, PASSWORD);
        if (!device.waitFor(10000, () -> device.top() instanceof AWLActivity
                && ((AWLActivity) device.top()).pagerAdapter.getCount() > 0)) {
            throw new AssertionError("Not signed in:\n" + device.screenText());
        }
        return (AWLActivity) device.top();
    }
}
