/*
 * Checks that the Settings screen's units, account, help, build and AWL-id preferences change what
 * the app shows or sends out. Each test signs in (demo, or live through LiveSession), opens
 * Settings from the current AWLActivity and taps preference rows by key through tap. It then goes
 * back and re-reads main from the device's top activity, so later checks read the activity now
 * shown. Expected temperatures are built by temps from the WFIStat on screen, so they follow the
 * demo's readings rather than fixed numbers.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.lanvovio.symphony.classes.StatsData.WFIStat;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Settings screen (dropdown -> Settings): units, account, help, build, and the AWL id on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * As a JUnit rule it wraps every test here, but only accountHelpAndBuildItems signs in through
     * it; the other tests take the demo path.
     */
    @Rule
    public LiveSession live = new LiveSession();

    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * Device.
     */
    private final Device device = new Device();
    /**
     * Reassigned after every return from Settings, because fields must be read from the activity
     * currently on top.
     */
    private AWLActivity main;

    @Test
    public void unitsSwitchEveryMainScreenTemperatureBothWays() {
        signInDemo();
        // Captured once and reused for both expectations. temps passes these values through
        // unchanged for Fahrenheit and converts them for Celsius, so they are held in Fahrenheit.
        WFIStat stat = main.currentFragment.stat;

        // Celsius first, so a room reading of 72 must now show as 22.
        chooseUnits("Celsius");
        assertEquals(temps(stat, false), shownTemps());

        chooseUnits("Fahrenheit");
        assertEquals(temps(stat, true), shownTemps());
    }

    @Test
    public void accountHelpAndBuildItems() {
        // A live sign-in rather than the demo, so the username summary can be compared with
        // LiveSession.EMAIL.
        main = live.signIn(device);
        SettingsFragment settings = openSettings();
        assertEquals(LiveSession.EMAIL, settings.findPreference("username").getSummary().toString());
        assertEquals("Build 47", settings.findPreference("build").getTitle().toString());
        assertEquals("Version 1.1.2", settings.findPreference("version").getTitle().toString());

        // The support row sends an intent out of the app; the last entry of device.leftApp is read
        // as the one this tap sent.
        tap(settings, "support");
        Intent browser = device.leftApp.get(device.leftApp.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8444/support", browser.getDataString());
    }

    @Test
    public void showAwlIdPutsTheIdOnTheMainScreenAndTakesItOff() {
        signInDemo();
        // With the preference off, the top-left label is empty.
        assertEquals("", main.currentFragment.topLeftTV.getText().toString());

        // The show_awl_id row toggles the preference. Going back lets the main screen show the new
        // value, and main is fetched again because of that.
        tap(openSettings(), "show_awl_id");
        device.back();
        main = device.top(AWLActivity.class);
        assertEquals(main.currentFragment.stat.AWLID, main.currentFragment.topLeftTV.getText().toString());

        // and off again (the preference outlives the test, as it outlives a sign-out)
        tap(openSettings(), "show_awl_id");
        device.back();
        main = device.top(AWLActivity.class);
        assertEquals("", main.currentFragment.topLeftTV.getText().toString());
    }

    /** Whole degrees both ways, rounded to the nearest. */
    @Test
    public void unitConversionBothWays() {
        // Worked values: 72 F is 22.2 C, so 22; 73 F is 22.8 C, which rounds up to 23; −40 is the
        // same in both scales; 22 C is 71.6 F, so 72; 23 C is 73.4 F, so 73.
        assertEquals(22, WFIStat.fahrenheitToCelsius(72));
        assertEquals(23, WFIStat.fahrenheitToCelsius(73));
        assertEquals(0, WFIStat.fahrenheitToCelsius(32));
        assertEquals(-40, WFIStat.fahrenheitToCelsius(-40));
        assertEquals(72, WFIStat.celsiusToFahrenheit(22));
        assertEquals(73, WFIStat.celsiusToFahrenheit(23));
        assertEquals(32, WFIStat.celsiusToFahrenheit(0));
        assertEquals(212, WFIStat.celsiusToFahrenheit(100));
    }

    // ---------------------------------------------------------------- helpers

    private void signInDemo() {
        // Launch, tap the demo button, then allow 3000 ms for the demo sign-in to reach the main
        // screen.
        device.launch();
        device.click(R.id.demoButton);
        device.settle(3000);
        main = device.top(AWLActivity.class);
    }

    private SettingsFragment openSettings() {
        // device.openSettings returns a PreferenceFragment; the cast relies on the Settings screen
        // being a SettingsFragment.
        return (SettingsFragment) device.openSettings(main);
    }

    /** Settings -> Temperature Units -> the entry, and back to the main screen. */
    private void chooseUnits(String entry) {
        // The degrees row opens a list dialog, which ShadowDialog reports as the latest dialog.
        tap(openSettings(), "degrees");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item index comes from the fixed order Fahrenheit, Celsius, which must match the
        // dialog's entries. Any other name gives −1.
        shadowOf(list).clickOnItem(Arrays.asList("Fahrenheit", "Celsius").indexOf(entry));
        // 300 ms for the choice to be stored before going back.
        device.settle(300);
        device.back();
        main = device.top(AWLActivity.class);
    }

    /** Taps the row of the preference in the settings list. */
    private void tap(SettingsFragment settings, String key) {
        // Positions in the root adapter are used directly as list-view positions for
        // performItemClick.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Only rows that are Preferences are matched, by key.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // The null view is accepted because only position and id are passed to the click.
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
                device.settle(300);
                return;
            }
        }
        // A key with no row fails the test and names the key.
        throw new AssertionError("No preference " + key);
    }

    /** Indoor, outdoor, heat and cool as the main screen shows them. */
    private String shownTemps() {
        AWLFragment page = main.currentFragment;
        // Same order and single-space joins as temps, so the two strings can be compared whole.
        return page.indoorTempTV.getText() + " " + page.outdoorTempTV.getText() + " "
                + page.heatTempTV.getText() + " " + page.coolTempTV.getText();
    }

    private static String temps(WFIStat stat, boolean fahrenheit) {
        // Room, outside, heat override, cool override, in the same order as shownTemps.
        int[] f = {stat.roomTemp, stat.getOutsideTemp(), stat.overrideHeatSetpoint, stat.overrideCoolSetpoint};
        StringBuilder text = new StringBuilder();
        for (int t : f) {
            // A space goes only between entries. For example, 72, 50, 68 and 75 in Celsius become
            // "22 10 20 24" (75 F is 23.9 C, so 24).
            text.append(text.length() > 0 ? " " : "").append(fahrenheit ? t : WFIStat.fahrenheitToCelsius(t));
        }
        return text.toString();
    }
}
