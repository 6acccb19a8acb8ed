/*
 * Runs the app in demo mode from a fresh process and checks the energy use grid, the energy graph
 * and the weather screens against the app's bundled demo raw files. Most tests sign in with
 * signInDemo and swipe to a page with showPage, then work the screens through the static helpers;
 * EnergyWeatherLiveTest reuses those helpers against a live server. The Joda clock is set in
 * @Before and reset in @After, so "now", today's forecast hours and "tomorrow" do not depend on
 * when the test runs. The graph-building rules are also tested directly: synthetic records go into
 * WFIStatsAdapter.receivedEnergyGraphData, and the resulting bars are found by their x position.
 */
package com.lanvovio.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatEnergyGraphData;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Energy use, energy graph and weather in demo mode, from the app's start: the demo account's raw
 * energy read, energy graph and forecast files.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyWeatherTest {

    /**
     * Set only by signInDemo, so tests that never sign in leave it null, and closeApp checks for
     * that.
     */
    private Device device;
    private AWLActivity main;

    /**
     * A new process each test. The demo forecast's hours are those of one day at UTC-4, moved to
     * today: the clock reads noon there (16:00 UTC) so the forecast is current whenever the test runs.
     */
    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
        // The start of today in UTC plus 16 h is 16:00 UTC, which is noon at UTC-4. On a run at
        // 09:30 UTC the offset comes out at +6.5 h.
        long noon = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay().plusHours(16).getMillis();
        DateTimeUtils.setCurrentMillisOffset(noon - System.currentTimeMillis());
    }

    /** Closes the screens the test left open, as the system would when the process ends. */
    @After
    public void closeApp() {
        if (device != null) {
            device.close();
        }
        // Joda's clock offset is static and global, so it is reset here; without this, later tests
        // would run at the pinned time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    // ---- jobs ----

    @Test
    public void energyUseShowsThePolledWatts() {
        signInDemo();
        showPage("Main Floor");
        CurrentEnergyActivity energy = openEnergyUse();
        WFIStat stat = energy.stat;
        assertEquals("Main Floor", stat.name);

        Map<String, String> shown = energyRows(energy);
        // demo_energy_read: compressor 1850, aux 0, loop pump 210; fan (and total) as the demo fan runs.
        assertEquals("1850 W", shown.get("Compressor"));
        // Fan and total change as the demo fan runs, so they are compared with the stat's own
        // values rather than with fixed numbers.
        assertEquals(stat.fanPower + " W", shown.get("Fan Motor"));
        assertEquals("0 W", shown.get("Auxiliary Electric Heat"));
        assertEquals("210 W", shown.get("Loop Pump"));
        assertEquals(stat.totalUnitPower + " W", shown.get("Total Energy"));
        assertTrue(stat.fanPower > 0);
        // The View Graph row also has an energy text view, left empty, so energyRows includes it
        // with "".
        assertEquals("", shown.get("View Graph"));

        // The next poll (8 s) brings new values to the rows on screen.
        stat.compressorPower = 0;
        // compressorPower was zeroed on the stat itself, so seeing 1850 W again after more than
        // one poll interval shows that the poll rewrote it from the demo read.
        device.settle(8500);
        assertEquals("1850 W", visibleEnergyRows(energy).get("Compressor"));
    }

    @Test
    public void energyGraphShowsYearWeekDayAndABarsBreakdown() {
        signInDemo();
        showPage("Main Floor");
        openEnergyUse();
        EnergyGraphActivity graph = openGraph();
        assertEquals("My Energy Use", graph.titleTextView.getText().toString());

        // Year (first shown): 13 months of demo_energy_graph2, then Avg and Total; the last bar is the total.
        assertTrue(graph.notesTextView.getText().toString().contains("past 12 months"));
        // There are 16 labels: slot 0 repeats the first month, the 13 records take slots 1 to 13,
        // and Avg and Total follow.
        assertEquals(Arrays.asList("Jun", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", "Jan", "Feb", "Mar",
                "Apr", "May", "Jun", "Avg", "Total"), graph.stat.yearData.xVals);
        // Total skips the first record, so sumOfDemo starts at index 1, giving the twelve months
        // from the second record to the last.
        Map<String, String> popup = tapLastBar(graph);
        assertEquals("Total (kWh)", popup.get("month"));
        // The 12 months after the first: stage 1 (part load) cooling of 7/2016 .. 6/2017.
        assertEquals(sumOfDemo("yearly", "TotalCool1", 1), popup.get("Cooling Part"));

        device.click(R.id.week_button);
        assertTrue(graph.notesTextView.getText().toString().contains("past 7 days"));
        popup = tapLastBar(graph);
        // The week has no Total slot, so the rightmost bar the scan finds is Avg.
        assertEquals("Avg (kWh)", popup.get("month"));

        device.click(R.id.day_button);
        popup = tapLastBar(graph);
        // demo daily record: TotalCool1 (part load) 2.9, TotalCool2 (full load) 5.4, fan 1.0.
        assertEquals("Today (kWh)", popup.get("month"));
        assertEquals("2.90", popup.get("Cooling Part"));
        assertEquals("5.40", popup.get("Cooling Full"));
        assertEquals("1.00", popup.get("Fan"));
        // 9.30 is 2.90 + 5.40 + 1.00, so the total is the sum of both cooling stages and the fan.
        assertEquals("9.30", popup.get("Total"));

        // Done closes the graph; the next line expects the energy screen back on top.
        device.click(R.id.done_button);
        device.top(CurrentEnergyActivity.class);
    }

    @Test
    public void weatherScreenShowsTheDemoForecast() {
        signInDemo();
        showPage("Main Floor");
        device.click(main.currentFragment.getView().findViewById(R.id.right_ring_button));
        device.settle(500);
        device.top(WeatherActivity.class);
        // After device.top(WeatherActivity.class), device.top() is the weather screen, whose list
        // holds every row.
        ListView list = (ListView) device.top().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        assertNotNull(rows);

        View header = row(list, 0);
        assertEquals("Home", text(header, R.id.locationView));
        assertEquals("Indianapolis IN, 46204", text(header, R.id.cityView));

        // Noon at the forecast: the 12:00 hour is 81.07°F, "partly-cloudy-day"; today 64.52 / 85.37.
        View current = row(list, 1);
        // The hour's 81.07°F is shown as 81°.
        assertEquals("81°", text(current, R.id.currentTempView));
        // Whole degrees drop the fraction: 64.52 shows as 64, not 65, and 85.37 as 85.
        assertEquals("64° / 85°", text(current, R.id.highLowView));
        assertIcon("\ue607", current);

        // The strip: the 24 hours from 1PM.
        HListView strip = (HListView) row(list, 2).findViewById(R.id.hourlyListView);
        ViewGroup columns = (ViewGroup) strip.getChildAt(0);
        // The strip starts with the hour after the pinned noon, so it runs from 1PM to 12PM the
        // next day, which makes 24 columns.
        assertEquals(24, columns.getChildCount());
        assertEquals("1PM", text(columns.getChildAt(0), R.id.timeView));
        assertEquals("82°", text(columns.getChildAt(0), R.id.tempView));
        assertEquals("12PM", text(columns.getChildAt(23), R.id.timeView));
        assertIcon("\ue607", columns.getChildAt(0));

        // The days after today, then the footer.
        assertEquals(3 + 7 + 1, rows.getCount());
        View tomorrow = row(list, 3);
        // The expected day name uses Joda's clock, which carries the pinned offset, so it is the
        // same "tomorrow" the app computes.
        assertEquals(new DateTime().plusDays(1).dayOfWeek().getAsText(java.util.Locale.getDefault()), text(tomorrow, R.id.dayView));
        assertEquals("63° / 79°", text(tomorrow, R.id.highLowView));
        assertIcon("\ue611", tomorrow); // rain
    }

    @Test
    public void mainScreenOutdoorTemperatureComesFromTheWeather() {
        signInDemo();
        // Both demo locations get the demo forecast; the demo reads' "outdoorair" (random from 67) is
        // not used without a sensor: the forecast's hour (81.07°F at noon) is shown.
        for (String name : new String[] { "Main Floor", "Radiant Floor" }) {
            showPage(name);
            // No outside-air sensor, so the shown reading must come from the forecast and not from
            // the demo read's value.
            assertFalse(main.currentFragment.stat.hasOutsideAirSensor);
            // The page name is the assertion message, so a failure shows which location was wrong.
            assertEquals(name, "81", ((TextView) main.currentFragment.getView().findViewById(R.id.rightMain)).getText().toString());
        }
    }

    // ---- rules these rest on ----

    @Test
    public void hydroUnitShowsLoadPumpInsteadOfFan() {
        signInDemo();
        showPage("Radiant Floor");
        CurrentEnergyActivity energy = openEnergyUse();
        // This confirms that the page really is the hydro case before the rows are checked for
        // Load Pump instead of Fan Motor.
        assertTrue(energy.stat.isHydroStat());
        Map<String, String> shown = energyRows(energy);
        assertTrue(shown.containsKey("Load Pump"));
        assertFalse(shown.containsKey("Fan Motor"));
    }

    /** Each range from a small known input: a label per bar slot, Avg (and Total) from the records after the first. */
    @Test
    public void graphDataForEachRange() throws Exception {
        // 13 monthly records from January 2016 and 8 daily ones, with TotalCool1 counting up from
        // 1.
        WFIStat stat = graphs(records("M", 13), records("D", 8));

        // Year: Jan 2016 .. Jan 2017 with TotalCool1 = 1..13; slot 0 is an empty bar.
        WFIStatEnergyGraphData year = stat.yearData;
        // 13 record slots after slot 0, plus Avg and Total, make 16 labels; slot 0 repeats the
        // first label and has no bar.
        assertEquals(16, year.xVals.size());
        assertEquals("Jan", year.xVals.get(1));
        assertEquals("Feb", year.xVals.get(2));
        assertEquals("Avg", year.xVals.get(14));
        assertEquals("Total", year.xVals.get(15));
        assertBarsAtLabels(year);
        // Label i sits at x = 3·i, so x = 3 is slot 1, the first record, whose TotalCool1 is 1.
        assertEquals(1f, barAt(year, 0, 3 * 1).getYVals()[0], 0.001f);
        // Avg and Total leave out the first record: 2 + … + 13 = 90, and the average is 90 / 12 =
        // 7.5.
        float total = 2 + 3 + 4 + 5 + 6 + 7 + 8 + 9 + 10 + 11 + 12 + 13;
        assertEquals(total, barAt(year, 0, 3 * 15).getYVals()[0], 0.001f);
        assertEquals(total / 12, barAt(year, 0, 3 * 14).getYVals()[0], 0.001f);

        // Week: 8 days (Fri 1 Jan 2016 ..) with TotalCool1 = 1..8, the average of the last 7 after them.
        WFIStatEnergyGraphData week = stat.weekData;
        // 1 January 2016 is a Friday. Slot 0 repeats it, the 8 records fill slots 1 to 8 (Friday
        // to Friday), and Avg is slot 9; the week has no Total.
        assertEquals(Arrays.asList("Friday", "Friday", "Saturday", "Sunday", "Monday", "Tuesday", "Wednesday",
                "Thursday", "Friday", "Avg"), week.xVals);
        assertBarsAtLabels(week);
        // The average covers records 2 to 8: 35 / 7 = 5.
        assertEquals((2 + 3 + 4 + 5 + 6 + 7 + 8) / 7f, barAt(week, 0, 3 * 9).getYVals()[0], 0.001f);

        // Day: one cool and one heat bar around x = 1 with the record's values.
        WFIStatEnergyGraphData day = stat.dayData;
        // Index 1 of each day set is the one record's bar; index 0 belongs to slot 0.
        BarEntry cool = ((BarDataSet) day.dataSets.get(0)).getValues().get(1);
        BarEntry heat = ((BarDataSet) day.dataSets.get(1)).getValues().get(1);
        // In the day range the cool and heat bars sit at x = 0.9 and 1.1, 0.1 either side of x =
        // 1, unlike the ±0.4 offsets around 3·slot in the other ranges.
        assertEquals(0.9f, cool.getX(), 0.001f);
        assertEquals(1.1f, heat.getX(), 0.001f);
        assertEquals(1f, cool.getYVals()[0], 0.001f);
        // records() sets only TotalElectricHeat to 0.5 among the heat fields, so the heat bar's
        // third stacked value is the electric heat.
        assertEquals(0.5f, heat.getYVals()[2], 0.001f);
    }

    /**
     * Past 14 months (or 9 days) the oldest records get no bar: Avg and Total still take the slots
     * under their labels, after the 13 (8) bars of the records shown.
     */
    @Test
    public void graphDataPastFourteenMonthsAndNineDays() throws Exception {
        // 16 months and 9 days are more than one range can show, so the oldest records get no
        // slot.
        WFIStat stat = graphs(records("M", 16), records("D", 9));
        WFIStatEnergyGraphData year = stat.yearData;
        // 16 months run from January 2016 to April 2017. Slots 1 to 13 hold the last 13 records,
        // so slot 12 is March and slot 13 is April 2017, followed by Avg and Total.
        assertEquals(Arrays.asList("Mar", "Apr", "Avg", "Total"), year.xVals.subList(12, 16));
        assertBarsAtLabels(year);
        // Avg and Total of the records after the first: TotalCool1 2..16.
        assertEquals(135f, barAt(year, 0, 3 * 15).getYVals()[0], 0.001f);
        assertEquals(135f / 15, barAt(year, 0, 3 * 14).getYVals()[0], 0.001f);
        // Slot 13 (x = 39) holds the newest record, whose TotalCool1 is 16.
        assertEquals(16f, barAt(year, 0, 3 * 13).getYVals()[0], 0.001f);

        WFIStatEnergyGraphData week = stat.weekData;
        assertEquals("Avg", week.xVals.get(9));
        assertBarsAtLabels(week);
        // The average uses all 8 days after the first, including the day with no bar: (2 + … + 9)
        // / 8 = 44 / 8 = 5.5.
        assertEquals(44f / 8, barAt(week, 0, 3 * 9).getYVals()[0], 0.001f);
        // Slot 8 (x = 24) is the newest day, whose TotalCool1 is 9.
        assertEquals(9f, barAt(week, 0, 3 * 8).getYVals()[0], 0.001f);
    }

    /** A forecast without its hours still gives the outdoor temperature: its current reading. */
    @Test
    public void outdoorTemperatureWithoutHourlyForecastIsTheCurrentReading() throws Exception {
        signInDemo();
        showPage("Main Floor");
        WFIStat stat = main.currentFragment.stat;
        // The demo forecast is read from the raw resource, then edited so that only the
        // "currently" reading is left to give a temperature.
        JSONObject forecast = new JSONObject(new String(readAll(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.demo_forecast)), "UTF-8"));
        forecast.remove("hourly");
        forecast.getJSONObject("currently").put("temperature", 55.4);
        // processForecast is called directly with the edited JSON for this page's location, so no
        // network fetch is involved.
        main.statsAdapter.weatherClient.processForecast(forecast, stat.location);
        // hourlyForecasts turning null shows that the edited forecast has been applied to the
        // location's weather.
        assertTrue(device.waitFor(5000, () -> stat.location.weather.hourlyForecasts == null));
        device.settle(500);
        // The current 55.4°F is shown as 55.
        assertEquals("55", ((TextView) main.currentFragment.getView().findViewById(R.id.rightMain)).getText().toString());
    }

    // ---- helpers ----

    private void signInDemo() {
        device = new Device();
        main = device.signInDemo();
    }

    private void showPage(String name) {
        showPage(device, main, name);
    }

    /** Swipes to the thermostat of that name. */
    static void showPage(Device device, AWLActivity main, String name) {
        // Pages are matched by their stat name in the pager's list; the first match is shown.
        for (int i = 0; i < main.pagerAdapter.getCount(); i++) {
            if (main.pagerAdapter.listData.get(i).name.equals(name)) {
                main.mPager.setCurrentItem(i);
                // Settling lets the pager switch and update currentFragment before the name check.
                device.settle(1000);
                assertEquals(name, main.currentFragment.stat.name);
                return;
            }
        }
        // Reached only when no page has that name, so the test fails naming the page it looked
        // for.
        throw new AssertionError("No page " + name);
    }

    private CurrentEnergyActivity openEnergyUse() {
        return openEnergyUse(device, main);
    }

    /** The overflow item "Energy Use", as the page builds it. */
    static CurrentEnergyActivity openEnergyUse(Device device, AWLActivity main) {
        // A fresh menu is filled by the current fragment, just as its overflow menu would be, so
        // the item is the one the page really offers.
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        main.currentFragment.onCreateOptionsMenu(menu, main.getMenuInflater());
        MenuItem energyItem = null;
        // The loop does not stop at a match, so with duplicate titles the last "Energy Use" item
        // wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Energy Use")) {
                energyItem = menu.getItem(i);
            }
        }
        assertNotNull("No Energy Use item", energyItem);
        // Selecting the item opens the energy screen; after a second of settling, device.top
        // returns it as CurrentEnergyActivity.
        main.currentFragment.onOptionsItemSelected(energyItem);
        device.settle(1000);
        return device.top(CurrentEnergyActivity.class);
    }

    private EnergyGraphActivity openGraph() {
        return openGraph(device);
    }

    /** Taps "View Graph", the last row of the energy grid, and waits for the graph. */
    static EnergyGraphActivity openGraph(Device device) {
        tapViewGraph(device);
        device.waitFor(5000, () -> device.top() instanceof EnergyGraphActivity);
        return device.top(EnergyGraphActivity.class);
    }

    static void tapViewGraph(Device device) {
        GridView grid = (GridView) device.top(CurrentEnergyActivity.class).findViewById(R.id.gridView);
        // View Graph is the adapter's last position; its view is built from the adapter and passed
        // to performItemClick, so the grid's item listener runs as it would for a real tap.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, 0);
        device.settle(500);
    }

    /** Title to watts of every grid row, as the grid binds them. */
    static Map<String, String> energyRows(CurrentEnergyActivity energy) {
        GridView grid = (GridView) energy.findViewById(R.id.gridView);
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with no view to reuse binds every position, including rows off screen, so
            // these values come from the data at call time rather than from what is drawn.
            View row = grid.getAdapter().getView(i, null, grid);
            // Only rows that have an energy text view are kept; rows without one are left out of
            // the map.
            if (row.findViewById(R.id.energyView) != null) {
                rows.put(text(row, R.id.titleView), text(row, R.id.energyView));
            }
        }
        return rows;
    }

    /** Title to watts of the grid rows on screen. */
    static Map<String, String> visibleEnergyRows(CurrentEnergyActivity energy) {
        GridView grid = (GridView) energy.findViewById(R.id.gridView);
        Map<String, String> rows = new LinkedHashMap<>();
        // Only the grid's attached children are read, so a value shows up here only after the grid
        // has rebound the rows on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (row.findViewById(R.id.energyView) != null) {
                rows.put(text(row, R.id.titleView), text(row, R.id.energyView));
            }
        }
        return rows;
    }

    private Map<String, String> tapLastBar(EnergyGraphActivity graph) {
        return tapLastBar(device, graph);
    }

    /** Taps the chart from its right edge leftwards until a bar opens the breakdown; returns the breakdown. */
    static Map<String, String> tapLastBar(Device device, EnergyGraphActivity graph) {
        BarChart chart = graph.mChart;
        // The chart must have been laid out; with zero width the scan loop would never run.
        assertTrue(chart.getWidth() > 0);
        float y = chart.getHeight() / 2f;
        // The scan taps at mid-height every 2 px from the right edge, a press and then a release
        // 50 ms later, and stops once the popup shows. If it reaches x = 0 without a popup, the
        // assertion below fails.
        for (int x = chart.getWidth() - 1; x >= 0 && !graph.currentPopupWindow.isShowing(); x -= 2) {
            long t = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // A short settle lets the popup bind its texts before they are read.
        device.settle(100);
        assertTrue("No bar opened its breakdown", graph.currentPopupWindow.isShowing());
        View popup = graph.currentPopupWindow.getContentView();
        Map<String, String> shown = new LinkedHashMap<>();
        shown.put("month", text(popup, R.id.month_text_view));
        shown.put("Cooling Part", text(popup, R.id.cooling_part_number_text_view));
        shown.put("Cooling Full", text(popup, R.id.cooling_full_number_text_view));
        shown.put("Fan", text(popup, R.id.fan_number_text_view));
        shown.put("Total", text(popup, R.id.total_number_text_view));
        return shown;
    }

    /**
     * Adds up field over the range's Data array from index from to the end, formatted to two
     * decimals like the popup; from = 1 leaves out the first record, as Avg and Total do.
     */
    private static String sumOfDemo(String range, String field, int from) {
        try {
            java.io.InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.demo_energy_graph2);
            JSONArray data = new JSONObject(new String(readAll(in), "UTF-8")).getJSONObject(range)
                    .getJSONObject("Result").getJSONArray("Data");
            float sum = 0;
            for (int i = from; i < data.length(); i++) {
                sum += (float) data.getJSONObject(i).getDouble(field);
            }
            return String.format("%.2f", sum);
        } catch (Exception e) {
            // Parse or read errors become assertion failures, so a broken raw file fails the test
            // that needs it.
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** count records from 1/1/2016, a month or a day apart: TotalCool1 = 1..count, TotalElectricHeat 0.5, others 0. */
    private static JSONArray records(String step, int count) throws Exception {
        JSONArray array = new JSONArray();
        // Dates are written as M/d/yyyy, for example 1/1/2016, then 2/1/2016 for monthly steps or
        // 1/2/2016 for daily steps.
        DateTime date = new DateTime(2016, 1, 1, 0, 0);
        for (int i = 0; i < count; i++) {
            array.put(new JSONObject().put("SummaryDate", date.toString("M/d/yyyy"))
                    .put("TotalCool1", i + 1).put("TotalCool2", 0).put("TotalFanCooling", 0).put("TotalFanHeating", 0)
                    .put("TotalHeat1", 0).put("TotalHeat2", 0).put("TotalElectricHeat", 0.5));
            // "M" steps by a month; any other value steps by a day.
            date = step.equals("M") ? date.plusMonths(1) : date.plusDays(1);
        }
        return array;
    }

    /** A new stat's year, week and day graphs from a fetch reply with these records, as the adapter builds them. */
    private static WFIStat graphs(JSONArray year, JSONArray week) throws Exception {
        WFIStat stat = new WFIStat();
        // The stat is added to the shared adapter with the same AWLID that the reply is delivered
        // under, which is how receivedEnergyGraphData finds the stat to fill.
        stat.AWLID = "GRAPH";
        WFIStatsAdapter.getInstance().stats.add(stat);
        // The day range always gets a single daily record, whatever the year and week inputs are.
        WFIStatsAdapter.getInstance().receivedEnergyGraphData("GRAPH", new JSONObject().put("yearly", result(year))
                .put("weekly", result(week)).put("daily", result(records("D", 1))), null);
        return stat;
    }

    private static JSONObject result(JSONArray data) throws Exception {
        return new JSONObject().put("Result", new JSONObject().put("Data", data));
    }

    /** Labels sit at x = 3 * index; each labelled slot after 0 has its cool bar at -0.4 and heat bar at +0.4. */
    private static void assertBarsAtLabels(WFIStatEnergyGraphData data) {
        // Slot 0 is skipped because it carries no bars.
        for (int slot = 1; slot < data.xVals.size(); slot++) {
            assertNotNull("no cool bar under " + data.xVals.get(slot), barAt(data, 0, 3 * slot));
            assertNotNull("no heat bar under " + data.xVals.get(slot), barAt(data, 1, 3 * slot));
        }
    }

    private static BarEntry barAt(WFIStatEnergyGraphData data, int set, float slotX) {
        List<BarEntry> entries = ((BarDataSet) data.dataSets.get(set)).getValues();
        for (BarEntry e : entries) {
            // The tolerance is half a unit around the slot's x, so the cool bar at -0.4 and the
            // heat bar at +0.4 both match 3·slot within their own set; the first match is
            // returned, and null means no bar.
            if (Math.abs(e.getX() - slotX) < 0.5f) {
                return e;
            }
        }
        return null;
    }

    static View row(ListView list, int position) {
        // The row is built fresh for that position, so rows that are not on screen can be read
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A weather icon: its meteocons glyph, in the meteocons font. */
    private static void assertIcon(String glyph, View row) {
        // The icon's text must equal the given glyph exactly, and a typeface must be set on the
        // icon view.
        TextView icon = (TextView) row.findViewById(R.id.iconView);
        assertEquals(glyph, icon.getText().toString());
        assertNotNull(icon.getTypeface());
    }
}
