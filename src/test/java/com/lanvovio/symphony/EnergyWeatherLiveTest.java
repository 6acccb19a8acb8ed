/*
 * Drives the signed-in app against a local thermostat server that the LiveSession rule owns,
 * reading the same screens as the demo tests through EnergyWeatherTest's static helpers. Each test
 * gets a fresh Device, signs in with live.signIn and swipes to "Living Room" before it touches any
 * screen. Tests change server state through live.server, for example a stored field or the known
 * sessions. They then wait with device.settle or device.waitFor until the app's next poll or fetch
 * shows the change. The weather test moves the Joda clock so the forecast hours fall on a known
 * local time at each location.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.lanvovio.symphony.classes.model.WFILocation;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Energy use and the energy graph signed in live against the thermostat-service stand-in: the energy
 * read over its socket and GET /fetch.php from its stored daily records (stubs/server/data); the
 * weather from the forecast stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyWeatherLiveTest {

    /**
     * The rule's server must be up before newProcess runs, since both signIn and the server edits
     * in the tests go through it.
     */
    @Rule
    public LiveSession live = new LiveSession();

    private Device device;
    private AWLActivity main;

    /**
     * Order matters here: signIn needs the new device, and showPage needs the main activity that
     * signIn returns.
     */
    @Before
    public void newProcess() {
        device = new Device();
        main = live.signIn(device);
        EnergyWeatherTest.showPage(device, main, "Living Room");
    }

    @After
    public void closeApp() {
        // device is null only if its constructor threw, so the guard keeps an earlier failure from
        // turning into a NullPointerException here.
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void energyUseReadsTheThermostat() {
        CurrentEnergyActivity energy = EnergyWeatherTest.openEnergyUse(device, main);
        // A second of settling lets the first energy read arrive before energyRows binds every
        // grid row.
        device.settle(1000);
        Map<String, String> shown = EnergyWeatherTest.energyRows(energy);
        // thermostats.json, Living Room: compressor 1450, fan 180, aux 0, loop pump 120, total 1750.
        assertEquals("1450 W", shown.get("Compressor"));
        assertEquals("180 W", shown.get("Fan Motor"));
        assertEquals("0 W", shown.get("Auxiliary Electric Heat"));
        assertEquals("120 W", shown.get("Loop Pump"));
        assertEquals("1750 W", shown.get("Total Energy"));

        // The compressor speeds up: the next energy poll shows it.
        live.server.setField(LiveSession.LIVING_ROOM, 0, "compressorpower", 2100);
        // 8.5 s is longer than one poll interval, so at least one poll reads the new compressor
        // power; visibleEnergyRows reads the attached rows, which only a rebind after that poll
        // can change.
        device.settle(8500);
        assertEquals("2100 W", EnergyWeatherTest.visibleEnergyRows(energy).get("Compressor"));
    }

    @Test
    public void energyGraphFromFetch() {
        // tapViewGraph looks up the energy screen's grid, so Energy Use must be open before
        // openGraph.
        EnergyWeatherTest.openEnergyUse(device, main);
        EnergyGraphActivity graph = EnergyWeatherTest.openGraph(device);

        // energy.json: daily records up to 15 June 2025, so the year runs June 2024 .. June 2025.
        assertEquals(Arrays.asList("Jun", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", "Jan", "Feb", "Mar",
                "Apr", "May", "Jun", "Avg", "Total"), graph.stat.yearData.xVals);
        // tapLastBar scans from the chart's right edge, so in the year view the first bar it hits
        // is the Total slot.
        assertEquals("Total (kWh)", EnergyWeatherTest.tapLastBar(device, graph).get("month"));

        // The week range has no Total slot, so its rightmost bar is Avg.
        device.click(R.id.week_button);
        assertEquals("Avg (kWh)", EnergyWeatherTest.tapLastBar(device, graph).get("month"));

        // The last stored day: TotalCool1 7.5, TotalCool2 11.7, fan 2.1.
        device.click(R.id.day_button);
        Map<String, String> today = EnergyWeatherTest.tapLastBar(device, graph);
        assertEquals("Today (kWh)", today.get("month"));
        assertEquals("7.50", today.get("Cooling Part"));
        assertEquals("11.70", today.get("Cooling Full"));
        // 21.30 is 7.5 + 11.7 + 2.1, part-load cooling plus full-load cooling plus fan.
        assertEquals("21.30", today.get("Total"));
    }

    @Test
    public void failedFetchShowsEnergyGraphError() {
        EnergyWeatherTest.openEnergyUse(device, main);
        // The service no longer knows the session: fetch.php answers 403.
        live.server.forgetSessions();
        // With the sessions gone, the graph fetch started by this tap is the request that fails.
        EnergyWeatherTest.tapViewGraph(device);
        // The result of waitFor is not checked here: if the error never appears, the assertions
        // below fail and print the whole screen text.
        device.waitFor(5000, () -> device.screenText().contains("Energy Graph Error"));
        // The error is expected over the energy screen, because no graph screen opens when the
        // fetch fails.
        device.top(CurrentEnergyActivity.class);
        String screen = device.screenText();
        assertTrue(screen, screen.contains("Energy Graph Error"));
        assertTrue(screen, screen.contains("Please check your network connection."));
    }

    @Test
    public void outdoorTemperatureAndWeatherScreenFromTheForecastService() {
        // The stand-in lays forecasts.json's hours on today at each location; the app's clock reads
        // noon at Home (UTC-5), 11:00 at the Cabin (UTC-6).
        ZoneOffset home = ZoneOffset.ofHours(-5);
        // The offset is the target instant minus the real time, so Joda's clock reads 12:00 today
        // at UTC-5. If the real time is 10:00 at UTC-5, the offset is +2 h. The same instant is
        // 11:00 at UTC-6, which is why the Cabin shows a different hour.
        DateTimeUtils.setCurrentMillisOffset(LocalDate.now(home).atTime(12, 0).toEpochSecond(home) * 1000 - System.currentTimeMillis());
        EnergyWeatherTest.showPage(device, main, "Cabin Loft");
        // waitFor reports whether the condition came true within the timeout, so the assertion
        // fails if the page never shows that reading.
        assertTrue(device.waitFor(10000, () -> "26".equals(outdoor())));
        EnergyWeatherTest.showPage(device, main, "Upstairs");
        assertTrue(device.waitFor(10000, () -> "46".equals(outdoor())));

        // The right ring button on the current page opens the weather screen for that page's
        // location.
        device.click(main.currentFragment.getView().findViewById(R.id.right_ring_button));
        device.settle(500);
        ListView list = (ListView) device.top(WeatherActivity.class).findViewById(android.R.id.list);
        assertEquals("Home", EnergyWeatherTest.text(EnergyWeatherTest.row(list, 0), R.id.locationView));
        // Row 0 is the location header, row 1 the current reading with today's low and high, row 2
        // the hourly strip, and rows 3 onwards one day each.
        assertEquals("46°", EnergyWeatherTest.text(EnergyWeatherTest.row(list, 1), R.id.currentTempView));
        assertEquals("33° / 48°", EnergyWeatherTest.text(EnergyWeatherTest.row(list, 1), R.id.highLowView));
        // the 24 hours from 1PM (47°F), then the seven days after today
        ViewGroup hours = (ViewGroup) ((ViewGroup) EnergyWeatherTest.row(list, 2).findViewById(R.id.hourlyListView)).getChildAt(0);
        // The strip's first child holds one column per hour, which gives 24 columns.
        assertEquals(24, hours.getChildCount());
        assertEquals("1PM", EnergyWeatherTest.text(hours.getChildAt(0), R.id.timeView));
        assertEquals("47°", EnergyWeatherTest.text(hours.getChildAt(0), R.id.tempView));
        // The count is 3 fixed rows, then 7 days, then 1 footer.
        assertEquals(3 + 7 + 1, list.getAdapter().getCount());
        assertEquals(new DateTime().plusDays(1).dayOfWeek().getAsText(java.util.Locale.getDefault()),
                EnergyWeatherTest.text(EnergyWeatherTest.row(list, 3), R.id.dayView));
        assertEquals("36° / 43°", EnergyWeatherTest.text(EnergyWeatherTest.row(list, 3), R.id.highLowView));
    }

    /** Locations without a position are looked up: each gets its own place back, not the last one listed. */
    @Test
    public void locationsWithoutPositionAreLookedUpEachItsOwn() {
        // The test edits the adapter's own location objects, so clearing their positions makes the
        // adapter look them up again and lets the test read the results in place.
        List<WFILocation> locations = main.statsAdapter.getLocationList();
        for (WFILocation location : locations) {
            location.latitude = "";
            location.longitude = "";
        }
        // This request starts the lookups; the wait then holds until both the first and the second
        // location have a latitude again.
        main.statsAdapter.requestOutdoorAirFromInternet();
        assertTrue(device.waitFor(10000, () -> !locations.get(0).latitude.isEmpty() && !locations.get(1).latitude.isEmpty()));
        assertEquals("Home", locations.get(0).description);
        assertEquals("39.7684", locations.get(0).latitude);
        assertEquals("Indianapolis", locations.get(0).city);
        assertEquals("Cabin", locations.get(1).description);
        assertEquals("-89.4012", locations.get(1).longitude);
    }

    /**
     * The view is looked up again on every call, because currentFragment changes after each swipe.
     */
    private String outdoor() {
        return ((TextView) main.currentFragment.getView().findViewById(R.id.rightMain)).getText().toString();
    }
}
