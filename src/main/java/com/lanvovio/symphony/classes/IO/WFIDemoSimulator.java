/*
 * Stands in for the server in demo mode, reading canned JSON from raw resources and feeding it
 * into the same handlers that live replies reach: the login handler, the field-notification
 * handler, and the weather client's forecast processing. A single instance is shared through
 * `manager()`, and its `demoMode` flag is read by other clients to choose the canned path. Each
 * stat generator stamps the template with the stat's `awlid` and `zone`, then fills in values that
 * are random or copied from the stat. Results are delivered either directly or through a
 * main-looper Handler, sometimes after a delay. Forecast timestamps are shifted so the canned
 * weather lines up with today.
 */
package com.lanvovio.symphony.classes.IO;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.model.WFILocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

public class WFIDemoSimulator {

    /**
     * Created eagerly when the class loads, and the constructor reads the application context.
     * `MyApplication` must therefore be ready before the first use of this class.
     */
    private static WFIDemoSimulator ourInstance = new WFIDemoSimulator();
    /**
     * Starts false. `WFIEnergyGraphClient` checks it to serve the canned graph instead of making a
     * network call.
     */
    public boolean demoMode = false;
    Context context;

    private WFIDemoSimulator() {
        context = MyApplication.getAppContext();
    }

    public static WFIDemoSimulator manager() {
        return ourInstance;
    }

    /**
     * Feeds the canned account into the same login handler a live reply uses, then schedules the
     * demo weather. A read or parse failure is only printed.
     */
    public void login() {
        try {
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_account);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            // `readLine` drops line breaks, so the file's lines are joined with no separator
            // before parsing.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            JsonParser parser = new JsonParser();
            // If the top-level JSON value is not an object, the cast throws, and the catch below
            // swallows it.
            JsonObject json = (JsonObject) parser.parse(total.toString());

            MyApplication.getInstance().statsAdapter.awlClient.handleLoginResponse(json);
            generateRandomWeather();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns `offset` to `offset + range - 1`, because `Math.random()` is below 1 and the cast
     * truncates; for example, `random(67, 8)` gives 67–74.
     */
    private int random(int offset, int range) {
        return (int) ((Math.random() * range) + offset);
    }

    public void generateRandomTempReadForStat(final WFIStat polled) {

        try {
            // The poll manager hands in a copy taken when polling started; the values to echo are
            // the stat's current ones.
            final WFIStat stat = MyApplication.getInstance().statsAdapter.statForAWLID(polled.AWLID, polled.zone);

            // Each call rereads the template from resources, so values changed on an earlier read
            // never leak into the next one.
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_temp_read);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            JsonParser parser = new JsonParser();
            JsonObject json = (JsonObject) parser.parse(total.toString());
            json.addProperty("awlid", stat.AWLID);
            json.addProperty("zone", stat.zone);

            JsonObject activeSettings = json.getAsJsonObject("activesettings");

            // Every demo read reports that the stat has no outside-air sensor.
            stat.hasOutsideAirSensor = false;
            // An unset mode means the stat has no readings yet, so random values are generated.
            // Otherwise the stat's current values are echoed back, so a demo poll reports what the
            // stat already holds.
            if (stat.statMode == WFIStat.STAT_UNSET_INT){
                //generate random values
                activeSettings.addProperty("activemode", random(0, 3));

                // Cooling setpoint is 67–74 and heating is always 3 below it; for example, 70
                // gives a heating setpoint of 67.
                int coolSP = random(67, 8);
                activeSettings.addProperty("coolingsp_read", coolSP);
                activeSettings.addProperty("tstatmode", random(0, 1));
                activeSettings.addProperty("vacationhold", random(0, 2));
                activeSettings.addProperty("heatingsp_read", coolSP - 3);

                // Room temperature 68–73, outdoor 67–72, humidity 35–40.
                json.addProperty("roomtemp", random(68, 6));
                json.addProperty("outdoorair", random(67, 6));
                json.addProperty("humidity", random(35, 6));

                int fanmode = random(0, 2);
                activeSettings.addProperty("fanmode_read", fanmode);
                // `fanmode` is 0 or 1. ECM speed (0–8) is randomized only for 1; for 0 the
                // template's value stays.
                if (fanmode > 0) {
                    json.addProperty("currentecmspeed", random(0, 9));
                }
            } else {
                activeSettings.addProperty("activemode", stat.statMode);
                activeSettings.addProperty("coolingsp_read", stat.overrideCoolSetpoint);
                activeSettings.addProperty("tstatmode", stat.scheduleMode);
                activeSettings.addProperty("vacationhold", stat.vacationHoldStatus);
                activeSettings.addProperty("heatingsp_read", stat.overrideHeatSetpoint);
                activeSettings.addProperty("fanmode_read", stat.fanMode);
                activeSettings.addProperty("intertimeoff_read", stat.overrideIntermittentOffTime);
                activeSettings.addProperty("intertimeon_read", stat.overrideIntermittentOnTime);
                activeSettings.addProperty("fanmode_read", stat.fanMode);

                json.addProperty("roomtemp", stat.roomTemp);
                json.addProperty("outdoorair", stat.outsideTemp);
                json.addProperty("humidity", stat.humidity);
                json.addProperty("currentecmspeed", stat.fanECMSpeed);
            }

            WFILog.addLogWithMessage(String.format("Generated Random Temp values: %s", total.toString()), "Informational");

            // Delivered synchronously, unlike the vacation and schedule reads, which are delayed.
            MyApplication.getInstance().statsAdapter.awlClient.acl.receivedAWLFieldNotification(stat.AWLID, stat.zone, json);

        } catch (Exception e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the template's `tid`, or 0 if anything throws. The vacation window runs from now to
     * seven days from now.
     */
    public int generateRandomVacationForStat(final WFIStat stat) {

        try {
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_vacation_read);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            JsonParser parser = new JsonParser();
            JsonObject json = (JsonObject) parser.parse(total.toString());

            JsonObject start = json.getAsJsonObject("vacationmode_start");
            JsonObject end = json.getAsJsonObject("vacationmode_end");

            // `getVacationEventWith` changes the object in place and returns it, so the `add`
            // calls below put the same objects back.
            start = getVacationEventWith(start, DateTime.now());
            end = getVacationEventWith(end, DateTime.now().plusDays(7));
            json.add("vacationmode_start", start);
            json.add("vacationmode_end", end);

            json.addProperty("awlid", stat.AWLID);
            json.addProperty("zone", stat.zone);

            // The loop walks an independent copy parsed from text, so adding and removing keys on
            // `json` does not disturb the iteration.
            JsonObject copy = (JsonObject) parser.parse(json.toString());

            // For a zoned stat, each key containing "vacation" is moved under a prefix; for
            // example, key `k` becomes `iz2_z1_k`.
            if (stat.zone > 0) {
                for (Map.Entry<String, JsonElement> entry : copy.entrySet()) {
                    if (entry.getKey().contains("vacation")) {
                        String key = "iz2_z1_" + entry.getKey();
                        json.add(key, entry.getValue());
                        json.remove(entry.getKey());
                    }
                }
            }

            final JsonObject finalJson = json;
            // The reply arrives on the main thread 1.5 s later, like a network round trip, while
            // the `tid` is returned at once.
            new android.os.Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApplication.getInstance().statsAdapter.awlClient.acl.receivedAWLFieldNotification(stat.AWLID, stat.zone, finalJson);
                }
            }, 1500);

            // If the template has no `tid`, `get` returns null, and the exception leads to a
            // return of 0; the delayed delivery has already been scheduled.
            return json.get("tid").getAsInt();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Overwrites the date fields with Joda values: month 1–12, 24-hour hour, minute 0–59.
     */
    private JsonObject getVacationEventWith(JsonObject base, DateTime date) {
        base.addProperty("month", date.getMonthOfYear());
        base.addProperty("day", date.getDayOfMonth());
        base.addProperty("year", date.getYear());
        base.addProperty("minute", date.getMinuteOfHour());
        base.addProperty("hour", date.getHourOfDay());

        return base;
    }

    /**
     * Works like the vacation read, but moves keys containing "day" under a zone-specific prefix;
     * for example, zone 2 turns key `k` into `iz2_z2_k`.
     */
    public int generateRandomScheduleForStat(final WFIStat stat) {

        try {
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_schedule_read);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            JsonParser parser = new JsonParser();
            JsonObject json = (JsonObject) parser.parse(total.toString());

            json.addProperty("awlid", stat.AWLID);
            json.addProperty("zone", stat.zone);

            JsonObject copy = (JsonObject) parser.parse(json.toString());

            if (stat.zone > 0) {
                for (Map.Entry<String, JsonElement> entry : copy.entrySet()) {
                    if (entry.getKey().contains("day")) {
                        String key = "iz2_z" + stat.zone + "_" + entry.getKey();
                        json.add(key, entry.getValue());
                        json.remove(entry.getKey());
                    }
                }
            }

            final JsonObject finalJson = json;
            new android.os.Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApplication.getInstance().statsAdapter.awlClient.acl.receivedAWLFieldNotification(stat.AWLID, stat.zone, finalJson);
                }
            }, 1500);

            return json.get("tid").getAsInt();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Fan power is random (6–42) only when the stat has none yet and its ECM speed is positive. A
     * power the stat already has is echoed back. In all other cases the template's values stay.
     * `totalunitpower` always mirrors `fanpower` when either is set.
     */
    public void generateRandomEnergyForStat(final WFIStat stat) {

        try {
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_energy_read);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

            JsonParser parser = new JsonParser();
            JsonObject json = (JsonObject) parser.parse(total.toString());

            json.addProperty("awlid", stat.AWLID);
            json.addProperty("zone", stat.zone);

            // Logs the template text as read, before any fan values are added.
            WFILog.addLogWithMessage(String.format("Generated Random Energy values: %s", total.toString()), "Informational");

            if (stat.fanPower == WFIStat.STAT_UNSET_INT && stat.fanECMSpeed > 0) {
                int fanpower = random(6, 37);
                json.addProperty("fanpower", fanpower);
                json.addProperty("totalunitpower", fanpower);
            } else if (stat.fanPower != WFIStat.STAT_UNSET_INT) {
                int fanpower = stat.fanPower;
                json.addProperty("fanpower", fanpower);
                json.addProperty("totalunitpower", fanpower);
            }

            final JsonObject finalJson = json;
            // Posted to the main looper with no delay, so delivery happens after the current
            // main-thread task finishes.
            new android.os.Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MyApplication.getInstance().statsAdapter.awlClient.acl.receivedAWLFieldNotification(stat.AWLID, stat.zone, finalJson);
                }
            });

        } catch (Exception e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Every location receives a forecast built from the same parsed template.
     */
    public void generateRandomWeather() {

        //delay weather by one second to simulate a network request
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //load base weather from raw
                try {
                    InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_forecast);
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    r.close();

                    JsonParser parser = new JsonParser();
                    JsonObject json = (JsonObject) parser.parse(total.toString());

                    //create weather for each location
                    for (WFILocation location : MyApplication.getInstance().statsAdapter.getLocationList()) {
                        //randomize weather
                        JSONObject demoForecast = randomizeWeather(json);
                        //process weather for location
                        MyApplication.getInstance().statsAdapter.weatherClient.processForecast(demoForecast, location);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Shifts the forecast timestamps; no weather value is changed. The passed object is changed in
     * place, so a second call on the same object sees "currently" already at today, gets `diff` 0,
     * and leaves the hourly and daily times as they are.
     */
    public JSONObject randomizeWeather(JsonObject demoForecast) {
        JSONObject object;
        try {
            DateTime today = new DateTime();

            //use current time to adjust current time and hourly forecast
            JsonObject currently = demoForecast.getAsJsonObject("currently");
            // Forecast times are in epoch seconds, and Joda takes milliseconds.
            long epoch = currently.get("time").getAsLong() * 1000;
            DateTime forecastData = new DateTime(epoch);
            // Whole calendar days between the template's day and today. For example, a template
            // dated ten days ago gives 10, and every hourly and daily entry moves forward ten days
            // while keeping its clock time.
            int diff = Days.daysBetween(forecastData.toLocalDate(), today.toLocalDate()).getDays();

            //now update the current time
            currently.addProperty("time", today.getMillis() / 1000);

            JsonArray hourlyArray = demoForecast.getAsJsonObject("hourly").getAsJsonArray("data");
            for (int x = 0; x < hourlyArray.size(); x++) {
                JsonObject hour = hourlyArray.get(x).getAsJsonObject();
                long time = hour.get("time").getAsLong() * 1000;
                DateTime hourTime = new DateTime(time);
                hour.addProperty("time", hourTime.plusDays(diff).getMillis() / 1000);
            }

            JsonArray weeklyArray = demoForecast.getAsJsonObject("daily").getAsJsonArray("data");
            for (int x = 0; x < weeklyArray.size(); x++) {
                JsonObject day = weeklyArray.get(x).getAsJsonObject();
                long time = day.get("time").getAsLong() * 1000;
                DateTime dayTime = new DateTime(time);
                day.addProperty("time", dayTime.plusDays(diff).getMillis() / 1000);
            }

            // The Gson tree is converted to org.json through its text form, because
            // `processForecast` takes a `JSONObject`.
            object = new JSONObject(demoForecast.toString());

        } catch (Exception e) {
            e.printStackTrace();
            // On any failure an empty object is returned, and callers still pass it on for
            // processing.
            object = new JSONObject();
        }

        return object;
    }
}
