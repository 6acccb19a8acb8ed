/*
 * Robolectric tests of the dealer search, reached from demo mode's dropdown, against a server run
 * by the LiveSession rule. Searches go by zip, by city and state, or by a simulated GPS fix. The
 * tests check the list, the Call and Drive chooser built from WFIFanAlert, and the form's own
 * checks before any request. The helpers sign in, type into fields, fire the Search menu action
 * and wait for either the list or the empty result.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Find a Dealer (demo mode's dropdown): the form asks the stand-in's getnearbydealers.php by zip,
 * by city and state or by the current location, and the list offers Call and Drive.
 */
@RunWith(RobolectricTestRunner.class)
public class DealerTest {

    /** The Development server (the stand-in) is chosen before the demo sign-in, so the search reaches it. */
    @Rule
    public LiveSession live = new LiveSession();

    /**
     * A new Device per test, so the activity stack and the record of intents that left the app
     * start empty.
     */
    private final Device device = new Device();

    @Test
    public void byZipListsNearbyDealersAndOffersCallAndDrive() {
        DealerForm form = openForm();
        // type focuses the field first, because the form's checks look at which field is focused.
        type(form.zipEditText, "46204");
        search(form);
        waitForAnswer();

        DealerListActivity list = device.top(DealerListActivity.class);
        String screen = device.screenText();
        assertTrue(screen, screen.contains("Nearby Dealers"));
        assertTrue(screen, screen.contains("Circle City Geothermal\n410 Meridian St\nIndianapolis, IN 46204"));
        // Three rows come back for this zip, and the first lies 0.1 mile away.
        assertEquals(3, list.listView.getAdapter().getCount());   // within the stand-in's 100 miles
        assertTrue(screen, screen.contains("0.1 mi"));
        // The server counts searches that arrived over plain HTTP, and none may have.
        assertEquals(0, live.server.plainDealerSearches());   // the searched place goes over TLS only

        // Tapping a row opens WFIFanAlert relabelled for the dealer, and intermittentButton
        // carries the Call label.
        tapRow(list, 0);
        device.click(ShadowDialog.getLatestDialog().findViewById(R.id.intermittentButton));   // Call
        // The dial intent is for another app, so Device adds it to leftApp, and the newest entry
        // is the one just sent.
        Intent dial = device.leftApp.get(device.leftApp.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:317-555-0140", dial.getDataString());

        tapRow(list, 0);
        Dialog choice = ShadowDialog.getLatestDialog();
        // The Drive button's label carries the same distance as the row.
        assertTrue(device.screenText().contains("Drive 0.1 mi"));
        // Drive names a maps app, which this device lacks, so the intent is read before the device runs on.
        choice.findViewById(R.id.autoButton).performClick();
        Intent drive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, drive.getAction());
        assertEquals("geo:0,0?q=410 Meridian St Indianapolis, IN 46204", drive.getData().toString());
    }

    @Test
    public void byCityAndState() {
        DealerForm form = openForm();
        type(form.cityEditText, "madison");
        type(form.stateEditText, "wi");
        search(form);
        waitForAnswer();

        DealerListActivity list = device.top(DealerListActivity.class);
        assertEquals(2, list.listView.getAdapter().getCount());
        assertTrue(device.screenText(), device.screenText().startsWith(
                "[DealerListActivity] Nearby Dealers\nCapitol Loop Heating\n5 State St\nMadison, WI 53703"));

        // Drive asks the maps app for the whole address, its suite mark included.
        tapRow(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.autoButton).performClick();
        Intent drive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the scheme-specific part is compared, which is the whole address passed as the
        // query after the 0,0 origin.
        assertEquals("0,0?q=700 Lake Dr #3 Milwaukee, WI 53202", drive.getData().getSchemeSpecificPart());
    }

    @Test
    public void byCurrentLocation() {
        // Location permission is granted and a fix is pushed into the shadow LocationManager
        // before the form opens, so the button finds a location at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4167);
        here.setLongitude(-86.8753);
        // A current timestamp keeps the fix from looking old.
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);

        openForm();
        device.click(R.id.currentLocationButton);
        waitForAnswer();
        assertTrue(device.screenText(), device.screenText().contains("Wabash Comfort Systems\n12 River Rd\nLafayette, IN 47901"));
        // The location search also went over TLS only.
        assertEquals(0, live.server.plainDealerSearches());
    }

    @Test
    public void noDealersNearTheZip() {
        DealerForm form = openForm();
        type(form.zipEditText, "59801");
        search(form);
        waitForAnswer();
        // With no dealers the form stays on top, which top(DealerForm.class) asserts, and shows
        // the message there.
        device.top(DealerForm.class);
        assertTrue(device.screenText(), device.screenText().contains("No Dealers Found"));
    }

    /** The form's own checks: an empty form is refused, a city needs a state and the reverse. */
    @Test
    public void formChecksBeforeAsking() {
        DealerForm form = openForm();
        // Nothing typed and no field focused.
        search(form);
        // An empty form puts the error on the zip field, because a zip alone would be enough.
        assertEquals("Must set state & city or zip", String.valueOf(form.zipEditText.getError()));

        type(form.cityEditText, "Carmel");
        search(form);
        // A city without a state flags the state field.
        assertEquals("State cannot be empty", String.valueOf(form.stateEditText.getError()));

        type(form.cityEditText, "");
        type(form.stateEditText, "IN");
        search(form);
        // A state without a city flags the city field.
        assertEquals("City cannot be empty", String.valueOf(form.cityEditText.getError()));

        type(form.stateEditText, "");
        search(form);
        // Clearing both brings back the first error, so the checks never accept a half-filled
        // pair.
        assertEquals("Must set state & city or zip", String.valueOf(form.zipEditText.getError()));
        // None of the four refusals started an activity, so no request left the form.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        device.top(DealerForm.class);
    }

    // ---------------------------------------------------------------- helpers

    /** Demo sign-in, then the dropdown's Find a Dealer. */
    private DealerForm openForm() {
        device.launch();
        device.click(R.id.demoButton);
        device.settle(3000);
        AWLActivity main = device.top(AWLActivity.class);
        // The dropdown is driven by the position of "Find a Dealer" in the activity's choices
        // array, so reordering the menu does not break the test.
        main.getSupportActionBar().setSelectedNavigationItem(Arrays.asList(main.choices).indexOf("Find a Dealer"));
        device.settle(500);
        return device.top(DealerForm.class);
    }

    /** Taps into the field and types (Robolectric's activity keeps its own record of the focused view). */
    private static void type(EditText field, String text) {
        field.requestFocus();
        shadowOf((android.app.Activity) field.getContext()).setCurrentFocus(field);
        field.setText(text);
    }

    /** The action bar's Search. */
    private void search(DealerForm form) {
        // No menu is inflated. A bare item titled Search is handed straight to
        // onOptionsItemSelected, and the settle lets the form's checks and any request run.
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle("Search");
        form.onOptionsItemSelected(item);
        device.settle(300);
    }

    private void waitForAnswer() {
        // The result of waitFor is ignored. On a timeout, the assertion on top() that follows
        // fails instead.
        device.waitFor(5000, () -> device.top() instanceof DealerListActivity || device.screenText().contains("No Dealers Found"));
    }

    private void tapRow(DealerListActivity list, int position) {
        ListView view = list.listView;
        // performItemClick calls the list's item listener directly with the row's own id, as a tap
        // would. The settle lets the chooser dialog appear.
        view.performItemClick(view.getChildAt(position), position, view.getAdapter().getItemId(position));
        device.settle(300);
    }
}
