/*
 * Runs the app under Robolectric as a command: it picks a server, launches, optionally signs in,
 * and after each step prints the screen's text and saves a PNG of the top window. start decides
 * whether the local standin.ThermostatService must run for the chosen server and always stops it
 * in a finally block. run does the app steps, and show renders each screen. It reads the system
 * properties start.server, start.email, start.password, start.demo and screen.dir.
 */
package com.lanvovio.symphony;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app as a device would and prints what the screen
 * shows, then writes a PNG of it. Optional system properties act as the user:
 * start.server (a server name from the settings list), start.email + start.password (sign in),
 * start.demo=true (tap the demo button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Empty when unset, which leaves the saved server setting alone.
        String server = System.getProperty("start.server", "");
        // The Development server is the stand-in thermostat service (stubs/server) on this machine.
        standin.ThermostatService standIn = null;
        // Only the server named by dev_sever_name starts the local service; any other name starts
        // nothing.
        if (server.equals(MyApplication.getAppContext().getString(R.string.dev_sever_name))) {
            standIn = standin.ThermostatService.start();
        }
        try {
            run(server);
        } finally {
            // Runs even when run throws, so the service never outlives the command.
            if (standIn != null) {
                standIn.stop();
            }
        }
    }

    private void run(String server) throws Exception {
        if (server.length() > 0) {
            // commit writes synchronously, so load reads the new server before the app launches.
            android.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                    .edit().putString("server", server).commit();
            MyApplication.getInstance().customSetting.load();
        }

        Device device = new Device();
        device.launch();
        // 2000 ms for the first screen before its picture.
        device.settle(2000);
        show(device);

        // Sign-in happens only when the login screen is on top; otherwise the first picture is the
        // last.
        if (device.top() instanceof LoginActivity) {
            String email = System.getProperty("start.email", "");
            // Boolean.getBoolean is true only when the property is "true"; the demo takes
            // precedence over an email.
            if (Boolean.getBoolean("start.demo")) {
                device.click(R.id.demoButton);
            } else if (email.length() > 0) {
                ((android.widget.EditText) device.top().findViewById(R.id.emailEditText)).setText(email);
                ((android.widget.EditText) device.top().findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
                device.click(R.id.signInButton);
            } else {
                // Neither demo nor email: stop after the first picture.
                return;
            }
            // 6000 ms for sign-in to finish before the second picture.
            device.settle(6000);
            show(device);
        }
    }

    private static void show(Device device) throws Exception {
        System.out.println("==== screen ====");
        System.out.print(device.screenText());
        // The decor view covers the whole window of the top activity.
        View root = device.top().getWindow().getDecorView();
        // A window that has not been laid out has zero size; its text is still printed, but no
        // picture is written.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named after the activity class, for example screen-LoginActivity.png, so a second
            // picture of the same activity overwrites the first.
            String file = System.getProperty("screen.dir", ".") + "/screen-" + device.top().getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless; the quality value 100 has no effect for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(picture: " + file + ")");
        }
    }
}
