/*
 * Holds one shared list of thermostat records and keeps it in step with the device server and a
 * weather service. Login fills the list from the account's locations and gateways, adding one
 * record per extra zone. Each incoming field message is flattened, matched to a record by id and
 * zone, and every value that differs from the stored one is written and announced with a named
 * notification. User edits store the new value, push that field's "update after" time 9 seconds
 * ahead so incoming readings cannot replace it meanwhile, and send the write on a background
 * thread. Weekly schedule field names are built once and used to decode and encode schedule
 * events.
 */
package com.lanvovio.symphony.classes.StatsData;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanvovio.symphony.classes.ADNotificationCenter;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.IO.WFIAPIClient;
import com.lanvovio.symphony.classes.IO.WFIAWLClient;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.IO.WFIEnergyGraphClient;
import com.lanvovio.symphony.classes.IO.WFIWeatherClient;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.model.WFIAccount;
import com.lanvovio.symphony.classes.model.WFIFault;
import com.lanvovio.symphony.classes.model.WFIGateway;
import com.lanvovio.symphony.classes.model.WFILocation;
import com.lanvovio.symphony.classes.model.WFISetting;
import com.lanvovio.symphony.classes.model.WeatherForecast;

import de.tavendo.autobahn.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFIStatsAdapter {
    /**
     * Milliseconds added to the current time by each change method; DateTime.plus(long) adds
     * milliseconds, so a gate set now opens 9 seconds later. Until then the matching received*
     * method drops incoming values for that field, and the value just set locally stays in place.
     */
    private static final int WAIT_FOR_NEW_VAL = 9000;
    /**
     * Built eagerly when the class loads, so the constructor below, including the listener
     * registration in setupClients, runs once for the whole process.
     */
    private static WFIStatsAdapter ourInstance = new WFIStatsAdapter();
    /**
     * The shared client instance; setupClients installs the listener that feeds every server
     * message into this adapter.
     */
    public WFIAWLClient awlClient = WFIAWLClient.getInstance();
    /**
     * Set by populateStatsFromAccount on each successful login and kept until the next one.
     */
    public WFIAccount account;
    public WFISetting customSetting;
    /**
     * Ordered records, one per gateway, plus one per extra zone of a multizone gateway, placed
     * directly after its master record. Lookups iterate a copy made by getTempListOfStats; reset,
     * populateStats and populateStatsFromAccount clear and refill this same list object.
     */
    public List<WFIStat> stats;
    /**
     * Created in setupClients with the weather listener; requestOutdoorAirFromInternet and
     * fillLocations' caller use it to fetch forecasts.
     */
    public WFIWeatherClient weatherClient;
    /**
     * Sunday first, so an index here equals the number getDayNum returns and the position of that
     * day in a record's schedule list.
     */
    public String[] days;
    /**
     * 28 names, 4 per day in day order, such as "sundayschedule1" to "saturdayschedule4"; the
     * fixed block of 4 per day is what lets getDayEventNum use index % 4.
     */
    public List<String> scheduleFieldNames;
    /**
     * 168 names: for each day, 6 zones of 4 events, such as "iz2_z2_mondayschedule3"; each (day,
     * zone) block is 4 long, so index % 4 is still the event number.
     */
    public List<String> zoneScheduleFieldNames;
    public String[] zoneDays;
    Thread pollThread;
    /**
     * Loop flag for the zone-count polling thread started by requestZoneCount; set true just
     * before start and set false by the thread once every zone count has arrived.
     */
    boolean runThread;
    /**
     * Loop flag for the type polling thread started by requestStatTypes, handled the same way as
     * runThread.
     */
    boolean runTypeThread;


    /**
     * Private so that getInstance is the only way in; runs once, from the static initialiser
     * above.
     */
    private WFIStatsAdapter() {
        customSetting = WFISetting.getInstance();
        setupClients();
        stats = new ArrayList<>();
        // Must be assigned before the two field-name lists below, because
        // getWeeklyScheduleFieldNames iterates this array and a null array in a for-each throws
        // NullPointerException.
        days = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        scheduleFieldNames = getWeeklyScheduleFieldNames(false);
        zoneScheduleFieldNames = getWeeklyScheduleFieldNames(true);
    }

    /**
     * Returns the one instance created when the class loaded; never null.
     */
    public static WFIStatsAdapter getInstance() {
        return ourInstance;
    }

    /**
     * Builds two listeners: the device listener is registered with awlClient, and the weather
     * listener goes into a new WFIWeatherClient stored in weatherClient. A second call replaces
     * both, so the previous weather client no longer reaches this adapter through the field.
     */
    public void setupClients() {
        WFIAWLClient.AWLClientListener acl = new WFIAWLClient.AWLClientListener() {

            // Forwards a socket close as "AWLServerDisconnected"; the code is sent as its enum
            // position (ordinal), not as a numeric close code, so receivers must compare against
            // that ordering.
            @Override
            public void socketClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
                JsonObject userInfo = new JsonObject();
                userInfo.addProperty("reason", reason);
                userInfo.addProperty("code", code.ordinal());
                ADNotificationCenter.defaultCenter().postNotificationName("AWLServerDisconnected", userInfo);
            }

            // Main intake for server field messages. It flattens nested groups into the top level,
            // works out the zone, finds the record, then checks each known key and passes the
            // parsed value to the matching received* method, which stores and notifies only on
            // change. Gated keys are skipped while that field's update-after time is still in the
            // future. Multizone keys are applied per zone, schedule fields are compared last, and
            // "AWLMessageReceived" with the message tid is posted at the end.
            @Override
            public void receivedAWLFieldNotification(String awlid, int zone, JsonObject data) {
                Log.v("received", data.toString());

                // Any exception below, such as a missing "tid", a decimal string given to
                // Integer.parseInt or a group that is not an object, ends processing here: fields
                // already applied keep their new values and the remaining ones, plus the final
                // "AWLMessageReceived", are skipped.
                try {
                    //parse out JSON
                    if (data.has("activesettings")) {
                        // Copies each entry of the nested group to the top level, replacing
                        // same-named top-level keys, then drops the group; for example
                        // {"activesettings":{"heatingsp_read":70},"tid":5} becomes
                        // {"tid":5,"heatingsp_read":70}. The checks below only look at top-level
                        // keys, so this step is what makes grouped fields visible to them.
                        JsonObject group = data.get("activesettings").getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : group.entrySet()) {
                            data.add(entry.getKey(), entry.getValue());
                        }
                        data.remove("activesettings");
                    }
                    // Same flattening for the zoned offsets group, and below for the plain one; a
                    // key present in more than one group ends with the value from the group
                    // flattened last.
                    if (data.has("iz2_temp_offsets_sensor_settings")) {
                        JsonObject group = data.get("iz2_temp_offsets_sensor_settings").getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : group.entrySet()) {
                            data.add(entry.getKey(), entry.getValue());
                        }
                        data.remove("iz2_temp_offsets_sensor_settings");
                    }
                    if (data.has("temp_offsets_sensor_settings")) {
                        JsonObject group = data.get("temp_offsets_sensor_settings").getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : group.entrySet()) {
                            data.add(entry.getKey(), entry.getValue());
                        }
                        data.remove("temp_offsets_sensor_settings");
                    }

                    // Starts from the zone the transport reported and replaces it with the zone
                    // named in any "iz2_z" key, so the last such key in iteration order wins. For
                    // "iz2_z3_roomtemp" the second underscore chunk is "z3" and its second
                    // character gives 3; only one digit is read, so "iz2_z12_x" would give 1.
                    int lastZone = zone;
                    int zonesInData = 0;
                    //zone changed if zone parsing has worked
                    for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                        String key = entry.getKey();
                        if (key.contains("iz2_z")) {
                            String[] chunks = key.split("_");
                            String zoneString = chunks[1];
                            // A key that contains "iz2_z" but whose second chunk has a non-digit
                            // second character makes parseInt throw, which drops the whole message
                            // through the catch below.
                            String zoneNumString = zoneString.substring(1, 2);
                            int zNum = Integer.parseInt(zoneNumString);
                            lastZone = zNum;
                            zonesInData++;
                        }
                    }

                    // statForAWLID falls back to any record with this id when no record has this
                    // zone, so a known id always finds a record; an unknown id ends the method
                    // here, and no "AWLMessageReceived" is posted for it.
                    WFIStat originalStat = statForAWLID(awlid, lastZone);
                    WFIStat stat = originalStat;
                    if (stat == null) {
                        return;
                    }
                    // Read up front because both notifications in this method carry it; a message
                    // without "tid" throws here, before any field is applied.
                    int tid = data.get("tid").getAsInt();
                    JsonObject userInfo = new JsonObject();
                    userInfo.addProperty("tid", tid);
                    if (stat == null) {
                        ADNotificationCenter.defaultCenter().postNotificationName("AWLMessageReceived", userInfo);
                    } else {
                        Log.v(stat.AWLID, "+" + stat.zone);


                        // Values read through getAsString and parsed work whether the server sends
                        // a JSON number or a numeric string; see receivedTStatType for how the raw
                        // code maps to a type.
                        if (data.has("awltstattype")) {
                            int type = Integer.parseInt(data.get("awltstattype").getAsString());
                            receivedTStatType(type, stat);
                        }
                        if (data.has("iz2_max_zones")) {
                            int zoneCount = Integer.parseInt(data.get("iz2_max_zones").getAsString());
                            receivedZoneCount(zoneCount, stat);
                        }
                        // Parsed as an integer, so a decimal string here throws; "tstatroomtemp"
                        // below is parsed as a double and truncated instead, for example 71.9
                        // gives 71.
                        if (data.has("roomtemp")) {
                            int temp = Integer.parseInt(data.get("roomtemp").getAsString());
                            receivedRoomTemp(temp, stat, "roomtemp");
                        }
                        if (data.has("tstatroomtemp")) {
                            Double temp = Double.parseDouble(data.get("tstatroomtemp").getAsString());
                            receivedRoomTemp(temp.intValue(), stat, "tstatroomtemp");
                        }
                        // Both humidity keys are reported under the field name "humidity", so
                        // listeners cannot tell which source changed it.
                        if (data.has("humidity")) {
                            int percent = data.get("humidity").getAsInt();
                            receivedHumidity(percent, stat, "humidity");
                        }
                        if (data.has("iz2_humidity")) {
                            int percent = data.get("iz2_humidity").getAsInt();
                            receivedHumidity(percent, stat, "humidity");
                        }
                        // Handled before the outdoor readings so a message that first reports the
                        // sensor can have its outdoor temperature accepted in the same pass; a
                        // value above 0 means a sensor is present.
                        if (data.has("outdoor_air_sensor")) {
                            int sensor = Integer.parseInt(data.get("outdoor_air_sensor").getAsString());
                            receivedOutdoorSensor(sensor, stat, "outdoor_air_sensor");
                        }
                        // Outdoor readings are taken only for records with a sensor. "outdoorair"
                        // and "tstatoutdoorairtemp" are rounded, for example 71.6 gives 72, while
                        // "iz2_outdoor_airtemp" is truncated, giving 71.
                        if (stat.hasOutsideAirSensor && data.has("outdoorair")) {
                            int temp = (int) Math.round(data.get("outdoorair").getAsDouble());
                            receivedOutdoorTemp(temp, stat, "outdoorair");
                        }
                        if (stat.hasOutsideAirSensor && data.has("iz2_outdoor_airtemp")) {
                            int temp = (int) (data.get("iz2_outdoor_airtemp").getAsDouble());
                            receivedOutdoorTemp(temp, stat, "iz2_outdoor_airtemp");
                        }
                        // Reported under "outdoorair", so listeners see one field name for either
                        // source.
                        if (stat.hasOutsideAirSensor && data.has("tstatoutdoorairtemp")) {
                            int temp = (int) Math.round(data.get("tstatoutdoorairtemp").getAsDouble());
                            receivedOutdoorTemp(temp, stat, "outdoorair");
                        }
                        if (data.has("actualcompressorspeed")) {
                            int speed = (int) Math.round(data.get("actualcompressorspeed").getAsDouble());
                            receivedCompressorSpeed(speed, stat, "actualcompressorspeed");
                        }
                        if (data.has("currentecmspeed")) {
                            // Parsed as a float and rounded with Math.round, so "2.5" gives 3 and
                            // "2.4" gives 2.
                            int speed = Math.round(Float.parseFloat(data.get("currentecmspeed").getAsString()));
                            receivedFanSpeed(speed, stat, "currentecmspeed");
                        }
                        // The same key is handled again further down with getAsInt; by then the
                        // stored value already matches, so that second pass posts nothing.
                        if (data.has("modeofoperation")) {
                            int mode = Integer.parseInt(data.get("modeofoperation").getAsString());
                            receivedCurrentMode(mode, stat, "modeofoperation");
                        }
                        if (data.has("fancurrent")) {
                            int fanOn = data.get("fancurrent").getAsInt();
                            receivedCurrentFan(fanOn, stat, "fancurrent");
                        }
                        // The nested flags object is passed whole; receivedAlertFlags reads its
                        // three known keys and notifies under each flag's own name.
                        if (data.has("accessory_alerts")) {
                            JsonObject flags = data.get("accessory_alerts").getAsJsonObject();
                            receivedAlertFlags(flags, stat, "accessory_alerts");
                        }
                        if (data.has("homeautomationalarm1")) {
                            int option = data.get("homeautomationalarm1").getAsInt();
                            receivedHomeAutomationAlarm1(option, stat, "homeautomationalarm1");
                        }
                        if (data.has("homeautomationalarm2")) {
                            int option = data.get("homeautomationalarm2").getAsInt();
                            receivedHomeAutomationAlarm2(option, stat, "homeautomationalarm2");
                        }
                        // Both values sit inside the nested "lockoutstatus" object; the status
                        // code replaces the record's fault through receivedFaultCode.
                        if (data.has("lockoutstatus")) {
                            JsonObject lockoutstatus = data.getAsJsonObject("lockoutstatus");
                            if (lockoutstatus.has("lockedout")) {
                                int faultCode = Integer.parseInt(lockoutstatus.get("lockedout").getAsString());
                                receivedLockout(faultCode, stat, "lockedout");
                            }
                            if (lockoutstatus.has("lockoutstatuscode")) {
                                int faultCode = Integer.parseInt(lockoutstatus.get("lockoutstatuscode").getAsString());
                                receivedFaultCode(faultCode, stat, "lockoutstatuscode");
                            }
                        }
                        // Gate checked here and again inside receivedCoolSetpoint; while the
                        // user's new setpoint is within its 9 second window the server value is
                        // not even parsed.
                        if (data.has("coolingsp_read")) {
                            if (stat.updateCoolAfter.isBefore(new DateTime())) {
                                int temp = Integer.parseInt(data.get("coolingsp_read").getAsString());
                                receivedCoolSetpoint(temp, stat, "coolingsp_read");
                            }
                        }
                        if (data.has("heatingsp_read")) {
                            if (stat.updateHeatAfter.isBefore(new DateTime())) {
                                int temp = Integer.parseInt(data.get("heatingsp_read").getAsString());
                                receivedHeatSetpoint(temp, stat, "heatingsp_read");
                            }
                        }
                        // The thermostat-reported setpoints are not gated here, but
                        // receivedHeatSetpoint and receivedCoolSetpoint apply the same gate
                        // themselves; they are reported under the "_read" field names.
                        if (data.has("tstatheatingsetpoint")) {

                            int temp = Integer.parseInt(data.get("tstatheatingsetpoint").getAsString());
                            receivedHeatSetpoint(temp, stat, "heatingsp_read");

                        }
                        if (data.has("tstatcoolingsetpoint")) {
                            int temp = Integer.parseInt(data.get("tstatcoolingsetpoint").getAsString());
                            receivedCoolSetpoint(temp, stat, "coolingsp_read");
                        }
                        // The selected mode (statMode), gated by the time set in changeMode; the
                        // running mode comes from "modeofoperation" instead.
                        if (data.has("activemode")) {
                            if (stat.updateModeAfter.isBefore(new DateTime())) {
                                int mode = data.get("activemode").getAsInt();
                                receivedMode(mode, stat, "activemode");
                            }
                        }
                        if (data.has("fanmode_read")) {
                            if (stat.updateFanModeAfter.isBefore(new DateTime())) {
                                int mode = data.get("fanmode_read").getAsInt();
                                receivedFanMode(mode, stat, "fanmode_read");
                            }
                        }
                        // Off and on times share one gate, set by changeIntFantimes, because both
                        // are written together.
                        if (data.has("intertimeoff_read")) {
                            if (stat.updateIntFanTimesAfter.isBefore(new DateTime())) {
                                int minutes = data.get("intertimeoff_read").getAsInt();
                                receivedIntFanOff(minutes, stat, "intertimeoff_read");
                            }
                        }
                        if (data.has("intertimeon_read")) {
                            if (stat.updateIntFanTimesAfter.isBefore(new DateTime())) {
                                int minutes = data.get("intertimeon_read").getAsInt();
                                receivedIntFanOn(minutes, stat, "intertimeon_read");
                            }
                        }
                        if (data.has("tstatmode")) {
                            if (stat.updateScheduleModeAfter.isBefore(new DateTime())) {
                                int mode = data.get("tstatmode").getAsInt();
                                receivedScheduleMode(mode, stat, "tstatmode");
                            }
                        }
                        // Both override keys feed the same method and share the gate that
                        // clearOverride sets; only the value 1 counts as enabled.
                        if (data.has("temporaryoverride")) {
                            if (stat.updateClearOverrideAfter.isBefore(new DateTime())) {
                                int override = data.get("temporaryoverride").getAsInt();
                                receivedTempOverride(override, stat, "temporaryoverride");
                            }
                        }
                        if (data.has("temp_override")) {
                            if (stat.updateClearOverrideAfter.isBefore(new DateTime())) {
                                int override = data.get("temp_override").getAsInt();
                                receivedTempOverride(override, stat, "temporaryoverride");
                            }
                        }
                        // Only 1 counts as on; 0 and any other value turn the hold off.
                        if (data.has("permanenthold")) {
                            if (stat.updatePermHoldAfter.isBefore(new DateTime())) {
                                int permHold = data.get("permanenthold").getAsInt();
                                boolean isOn = false;
                                if (permHold == 1) {
                                    isOn = true;
                                }
                                receivedPermanentHold(isOn, stat, "permanenthold");
                            }
                        }
                        if (data.has("modeofoperation")) {
                            int mode = data.get("modeofoperation").getAsInt();
                            receivedCurrentMode(mode, stat, "modeofoperation");
                        }
                        // Power readings go through Integer.parseInt, so a decimal string such as
                        // "12.5" throws and ends processing of this message.
                        if (data.has("looppumppower")) {
                            int watts = Integer.parseInt(data.get("looppumppower").getAsString());
                            receivedLoopPumpPower(watts, stat, "looppumppower");
                        }
                        if (data.has("auxpower")) {
                            int watts = Integer.parseInt(data.get("auxpower").getAsString());
                            receivedAuxPower(watts, stat, "auxpower");
                        }
                        if (data.has("compressorpower")) {
                            int watts = Integer.parseInt(data.get("compressorpower").getAsString());
                            receivedCompressorPower(watts, stat, "compressorpower");
                        }
                        if (data.has("fanpower")) {
                            int watts = Integer.parseInt(data.get("fanpower").getAsString());
                            receivedFanPower(watts, stat, "fanpower");
                        }
                        if (data.has("totalunitpower")) {
                            int watts = Integer.parseInt(data.get("totalunitpower").getAsString());
                            receivedTotalPower(watts, stat, "totalunitpower");
                        }
                        // Two keys with different handling: "vacationhold" updates this record,
                        // while "vacation_hold_status" is passed under its own name, which makes
                        // receivedVacationHold copy the value to every zone record of this id
                        // instead of this one.
                        if (data.has("vacationhold")) {
                            if (stat.updateVacationHoldAfter.isBefore(new DateTime())) {
                                int hold = data.get("vacationhold").getAsInt();
                                receivedVacationHold(hold, stat, "vacationhold");
                            }
                        }
                        if (data.has("vacation_hold_status")) {
                            if (stat.updateVacationHoldAfter.isBefore(new DateTime())) {
                                int hold = data.get("vacation_hold_status").getAsInt();
                                receivedVacationHold(hold, stat, "vacation_hold_status");
                            }
                        }
                        // Each start or end object needs year, month, day, hour and minute; a
                        // missing key throws and ends processing.
                        if (data.has("vacationmode_start")) {
                            receivedVacationEvent(data.get("vacationmode_start").getAsJsonObject(), stat, "vacationmode_start");
                        }
                        if (data.has("vacationmode_end")) {
                            receivedVacationEvent(data.get("vacationmode_end").getAsJsonObject(), stat, "vacationmode_end");
                        }
                        if (data.has("vacationmode_settings")) {
                            receivedVacationSettings(data.get("vacationmode_settings").getAsJsonObject(), stat, "vacationmode_settings");
                        }
                        // Zone 1's vacation keys are applied to the matched record, which for a
                        // multizone system is normally zone 1, the master.
                        if (data.has("iz2_z1_vacationmode_start")) {
                            receivedVacationEvent(data.get("iz2_z1_vacationmode_start").getAsJsonObject(), stat, "vacationmode_start");
                        }
                        if (data.has("iz2_z1_vacationmode_end")) {
                            receivedVacationEvent(data.get("iz2_z1_vacationmode_end").getAsJsonObject(), stat, "vacationmode_end");
                        }
                        if (data.has("iz2_z1_vacationmode_settings")) {
                            receivedVacationSettings(data.get("iz2_z1_vacationmode_settings").getAsJsonObject(), stat, "vacationmode_settings");
                        }
                        // The key is "iz2_z1_vacationmode_settings": zone 1's vacation settings
                        // are copied into every zone record 1 to zoneCount, each of which then
                        // posts its own change notification.
                        String key = String.format("iz2_z%d_%s", 1, "vacationmode_settings");
                        if (data.has(key)) {
                            for (int x = 1; x <= stat.zoneCount; x++) {
                                WFIStat tempstat = statForAWLID(stat.AWLID, x);
                                receivedVacationSettings(data.get(key).getAsJsonObject(), tempstat, "vacationmode_settings");
                            }
                        }
                        // Per-zone pass for multizone systems: for each zone i the zone's grouped
                        // settings are flattened, the zone record is found, and every "iz2_z<i>_"
                        // key is applied to that record with its own gates.
                        if (stat.zoneCount > 0) {
                            for (int i = 1; i <= stat.zoneCount; i++) {
                                key = String.format("iz2_z%d_%s", i, "activesettings");
                                if (data.has(key)) {
                                    // The group's entries are copied to the top level and nothing
                                    // removes them, so a key from one zone's group stays visible
                                    // to the unprefixed checks made for later zones in this loop.
                                    JsonObject group = data.get(key).getAsJsonObject();
                                    for (Map.Entry<String, JsonElement> entry : group.entrySet()) {
                                        key = entry.getKey();
                                        data.add(key, group.get(key));
                                    }
                                    data.remove("activesettings");
                                }
                                // Uses the same fallback lookup, so a zone without its own record
                                // resolves to another record of this id.
                                WFIStat zoneStat = statForAWLID(stat.AWLID, i);
                                if (zoneStat != null) {
                                    // These unprefixed keys carry one value for the whole system,
                                    // so the same humidity and outdoor temperature are written
                                    // into each zone record.
                                    if (data.has("iz2_humidity")) {
                                        int percent = data.get("iz2_humidity").getAsInt();
                                        receivedHumidity(percent, zoneStat, "humidity");
                                    }
                                    key = "iz2_outdoor_airtemp";
                                    if (zoneStat.hasOutsideAirSensor && data.has(key)) {
                                        int temp = data.get(key).getAsInt();
                                        receivedOutdoorTemp(temp, zoneStat, "outdoorair");
                                    }
                                    // Applied to each zone under the name "vacationhold", which
                                    // takes the single-record path with that zone's own gate.
                                    key = "vacation_hold_status";
                                    if (data.has(key)) {
                                        if (zoneStat.updateVacationHoldAfter.isBefore(new DateTime())) {
                                            int hold = data.get(key).getAsInt();
                                            receivedVacationHold(hold, zoneStat, "vacationhold");
                                        }
                                    }
                                    // Applies the zone's schedule mode to stat, the record the
                                    // message matched, using stat's gate; the blocks further down
                                    // apply the same key to the zone record itself.
                                    String kScheduleModeZoneRead = String.format("iz2_z%d_%s", i, "tstatmode");
                                    if (data.has(kScheduleModeZoneRead)) {
                                        if (stat.updateScheduleModeAfter.isBefore(new DateTime())) {
                                            int mode = data.get(kScheduleModeZoneRead).getAsInt();
                                            receivedScheduleMode(mode, stat, "tstatmode");
                                        }
                                    }
                                    // The system-wide alert flags go to stat on every pass of the
                                    // loop; after the first pass the values match and nothing more
                                    // is posted.
                                    if (data.has("iz2_accessory_alerts")) {
                                        JsonObject flags = data.get("iz2_accessory_alerts").getAsJsonObject();
                                        receivedAlertFlags(flags, stat, "accessory_alerts");
                                    }
                                    key = String.format("iz2_z%d_%s", i, "tstatmode");
                                    if (data.has(key)) {
                                        if (zoneStat.updateScheduleModeAfter.isBefore(new DateTime())) {
                                            int mode = data.get(key).getAsInt();
                                            receivedScheduleMode(mode, zoneStat, "tstatmode");
                                        }
                                    }
                                    // Zone vacation dates are stored on stat; with zoneCount above
                                    // 0, receivedVacationEvent then notifies every zone record.
                                    key = String.format("iz2_z%d_%s", i, "vacationmode_start");
                                    if (data.has(key)) {
                                        receivedVacationEvent(data.get(key).getAsJsonObject(), stat, "vacationmode_start");
                                    }
                                    key = String.format("iz2_z%d_%s", i, "vacationmode_end");
                                    if (data.has(key)) {
                                        receivedVacationEvent(data.get(key).getAsJsonObject(), stat, "vacationmode_end");
                                    }
                                    key = String.format("iz2_z%d_%s", i, "roomtemp");
                                    if (data.has(key)) {
                                        int roomtemp = data.get(key).getAsInt();
                                        receivedRoomTemp(roomtemp, zoneStat, "roomtemp");
                                    }

                                    // The zone's selected mode is taken only while the zone
                                    // record's currentMode still holds STAT_UNSET_INT, as it does
                                    // after resetStat, on top of the usual gate.
                                    key = String.format("iz2_z%d_%s", i, "activemode");
                                    if (data.has(key)) {
                                        if (zoneStat.updateModeAfter.isBefore(new DateTime())) {
                                            if (zoneStat.currentMode == WFIStat.STAT_UNSET_INT) {
                                                int mode = data.get(key).getAsInt();
                                                receivedMode(mode, zoneStat, "activemode");
                                            }
                                        }
                                    }

                                    key = String.format("iz2_z%d_%s", i, "coolingsp_read");
                                    if (data.has(key)) {
                                        if (zoneStat.updateCoolAfter.isBefore(new DateTime())) {
                                            int temp = data.get(key).getAsInt();
                                            receivedCoolSetpoint(temp, zoneStat, "coolingsp_read");
                                        }
                                    }
                                    key = String.format("iz2_z%d_%s", i, "heatingsp_read");
                                    if (data.has(key)) {
                                        if (zoneStat.updateHeatAfter.isBefore(new DateTime())) {
                                            int temp = data.get(key).getAsInt();
                                            receivedHeatSetpoint(temp, zoneStat, "heatingsp_read");
                                        }
                                    }
                                    key = String.format("iz2_z%d_%s", i, "fanmode_read");
                                    if (data.has(key)) {
                                        if (zoneStat.updateFanModeAfter.isBefore(new DateTime())) {
                                            int mode = data.get(key).getAsInt();
                                            receivedFanMode(mode, zoneStat, "fanmode_read");
                                        }
                                    }
                                    key = String.format("iz2_z%d_%s", i, "intertimeoff_read");
                                    if (data.has(key)) {
                                        if (zoneStat.updateIntFanTimesAfter.isBefore(new DateTime())) {
                                            int minutes = data.get(key).getAsInt();
                                            receivedIntFanOff(minutes, zoneStat, "intertimeoff_read");
                                        }
                                    }
                                    key = String.format("iz2_z%d_%s", i, "tstatmode");
                                    if (data.has(key)) {
                                        if (zoneStat.updateScheduleModeAfter.isBefore(new DateTime())) {
                                            int mode = data.get(key).getAsInt();
                                            receivedScheduleMode(mode, zoneStat, "tstatmode");
                                        }
                                    }
                                    key = String.format("iz2_z%d_%s", i, "temporaryoverride");
                                    if (data.has(key)) {
                                        if (zoneStat.updateClearOverrideAfter.isBefore(new DateTime())) {
                                            int override = data.get(key).getAsInt();
                                            receivedTempOverride(override, zoneStat, "temporaryoverride");
                                        }
                                    }
                                }

                            }

                        }
                        // Schedule fields are compared only on the matched record, only after its
                        // schedule gate has passed and while no schedule edit is open. Non-IZ2
                        // systems use the plain day names and IZ2 systems the zone-prefixed ones.
                        // Each present field is decoded and compared, and any change leads to a
                        // single "schedule_change" notification after the loop.
                        boolean scheduleSame = true;
                        if (originalStat.updateScheduleAfter.isBefore(new DateTime()) && !originalStat.editingSchedule) {
                            if (originalStat.stayType != WFIConstants.STAT_TYPE_IZ2) {
                                for (String scheduleName
                                        : scheduleFieldNames) {

                                    if (data.has(scheduleName)) {
                                        JsonObject eventDetails = data.get(scheduleName).getAsJsonObject();
                                        if (setDayEvent(scheduleName, eventDetails, originalStat.schedule)) {
                                            scheduleSame = false;
                                        }
                                    }
                                }
                            } else {
                                for (String scheduleName
                                        : zoneScheduleFieldNames) {

                                    // The zone number in the name does not pick a record: every
                                    // zone's event for a given day and slot lands in
                                    // originalStat.schedule at the same position, so in list order
                                    // zone 6 is written last.
                                    if (data.has(scheduleName)) {
                                        JsonObject eventDetails = data.get(scheduleName).getAsJsonObject();
                                        if (setZoneDayEvent(scheduleName, eventDetails, originalStat.schedule)) {
                                            scheduleSame = false;
                                        }
                                    }
                                }
                            }

                        }
                        if (!scheduleSame) {
                            sendChangeNotificationForStat(originalStat, "schedule_change");
                            Log.v("schedule change", originalStat.AWLID + ":" + originalStat.zone);
                        }
                        if (originalStat.fault.faultCode == WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
                        }
                        // Posted after all fields are applied, so a listener waiting on this tid
                        // reads records that already hold the new values.
                        JsonObject n = new JsonObject();
                        n.addProperty("tid", tid);
                        ADNotificationCenter.defaultCenter().postNotificationName("AWLMessageReceived", n);


                    }
                } catch (Exception e) {
                    // Logs and prints the exception; nothing is rethrown, so the socket listener
                    // keeps running for later messages.
                    Log.e("AWLMSGJSON Exception", e.toString());
                    e.printStackTrace();
                }
            }

            // On an "AWL Not Available" error the matched record, or zones 1 to zoneCount of a
            // multizone system, is marked not connected. The tid is then read whether sent as a
            // number or a string and both notifications are posted. A missing "tid" throws
            // NullPointerException out of this method.
            @Override
            public void receivedAWLErrorNotification(String awl, int zone, JsonObject data, String error) {
                WFIStat stat = statForAWLID(awl, zone);
                if (error.contains("AWL Not Available")) {
                    if (stat != null) {
                        int zoneCount = stat.zoneCount;
                        if (zoneCount > 0) {
                            for (int z = 1; z <= zoneCount; z++) {
                                stat = statForAWLID(awl, z);
                                sendAWLNotAvailableNotification(stat);

                            }
                        } else {
                            sendAWLNotAvailableNotification(stat);
                        }

                    }

                }

                JsonPrimitive prim = data.get("tid").getAsJsonPrimitive();
                int tid = -1;
                if (prim.isNumber()) {
                    tid = prim.getAsInt();
                } else {
                    tid = Integer.parseInt(prim.getAsString());
                }
                JsonObject n = new JsonObject();
                n.addProperty("tid", tid);
                ADNotificationCenter.defaultCenter().postNotificationName("AWLMessageReceived", n);

                JsonObject userInfo = new JsonObject();
                userInfo.addProperty("reason", error);

                ADNotificationCenter.defaultCenter().postNotificationName("AWLErrorMessageReceived", userInfo);
            }

            // Does nothing when the record has no fault object or is already marked not connected,
            // so repeated errors notify once. resetStat runs before the fault is replaced because
            // it skips records whose fault is already "not connected"; reversing the two steps
            // would leave the old values in place.
            public void sendAWLNotAvailableNotification(WFIStat stat) {
                if (stat.fault != null) {
                    if (stat.fault.faultCode != WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
                        resetStat(stat);
                        stat.fault = WFIFault.getFault(WFIFault.FAULT_CODE_AWL_NOT_CONNECTED);
                        sendChangeNotificationForStat(stat, "lockoutstatuscode");
                    }
                }
            }

            // Records are rebuilt before "AWLLoginSuccess" is posted, so listeners of that
            // notification find the new list.
            @Override
            public void receivedAWLLoginSuccess(WFIAccount account) {
                populateStatsFromAccount(account);
                loginSuccess();
            }

            @Override
            public void receivedAWLLoginFailed(String userInfo) {
                loginFailed(userInfo);
            }
        };

        // Matches records by location description against the forecast name; several records at
        // one location are each updated and notified. Temperatures are cast to int, so 71.8 gives
        // 71, and the forecast object is stored only when that integer differs from the record's
        // outsideTemp.
        WFIWeatherClient.WeatherListener wl = new WFIWeatherClient.WeatherListener() {
            @Override
            public void didReceiveWeather(String name, WeatherForecast weatherForecast) {
                for (WFIStat stat : stats) {
                    if (stat.location.description.equals(name)) {
                        if (stat.outsideTemp != (int) weatherForecast.currentTemp) {
                            stat.outsideTemp = (int) weatherForecast.currentTemp;

                            stat.location.weather = weatherForecast;
                            sendChangeNotificationForStat(stat, "outdoorair");
                        }
                    }
                }
            }
        };

        weatherClient = new WFIWeatherClient(wl);
        awlClient.setListener(acl);

    }

    /**
     * Empties the list and tells listeners; the account and clients stay as they are.
     */
    public void reset() {
        stats.clear();
        sendStatsChangedNotification();
    }

    /**
     * Replaces all records with one blank record carrying only a name, and notifies.
     */
    public void populateStats(String name) {
        stats.clear();
        WFIStat stat = new WFIStat();
        stat.name = name;
        stats.add(stat);
        sendStatsChangedNotification();
    }

    public void sendStatsChangedNotification() {
        ADNotificationCenter.defaultCenter().postNotificationName("AWLStatsChanged");
    }

    public void loginSuccess() {
        ADNotificationCenter.defaultCenter().postNotificationName("AWLLoginSuccess");
    }

    /**
     * Posts the reason and also writes it to the app log at the "Informational" level.
     */
    public void loginFailed(String error) {
        JsonObject n = new JsonObject();
        n.addProperty("reason", error);
        ADNotificationCenter.defaultCenter().postNotificationName("AWLLoginFailed", n);
        WFILog.addLogWithMessage("AWL Login Failed: " + error, "Informational");
    }


    /**
     * Rebuilds the record list in three steps: one record per gateway of each location, then zone
     * records added after each multizone master, then the first 30 kept. The gateway type code
     * maps to a type: 200 and up give 5, 100 to 103 give 0 to 3, 0 gives 0, 121 gives 21, and any
     * other code is left as STAT_UNSET_INT so requestStatTypes can ask for it.
     */
    public void populateStatsFromAccount(WFIAccount account) {
        this.account = account;
        //use locations to start, and create a stat for every gateway in them
        List<WFIStat> newStats = new ArrayList<WFIStat>(10);
        for (WFILocation location : account.locations) {
            for (WFIGateway gateway : location.gateways) {
                WFIStat newStat = new WFIStat();
                newStat.AWLID = gateway.gwid;
                newStat.zoneCount = gateway.maxZones;
                newStat.name = gateway.description;
                newStat.location = location;
                newStat.abcType = gateway.abcType;
                newStat.blowerType = gateway.blowerType;
                int statCode = gateway.awltstattype;
                if (statCode >= 200) {
                    newStat.stayType = 5;
                } else if (statCode >= 100 && statCode <= 103) {
                    newStat.stayType = statCode - 100;
                } else if (statCode == 0) {
                    newStat.stayType = 0;
                } else if (statCode == 121) {
                    newStat.stayType = 21;
                } else {
                    newStat.stayType = WFIStat.STAT_UNSET_INT;
                }
                newStats.add(newStat);
            }
        }

        //CALC zone count and create other stats
        for (int i = newStats.size() - 1; i >= 0; i--) {
            WFIStat masterStat = newStats.get(i);
            if (masterStat.zoneCount == 1) {
                masterStat.zoneCount = 1;
            } else if (masterStat.zoneCount > 1) {
                masterStat.zone = 1;
                for (int zone = 2; zone <= masterStat.zoneCount; zone++) {
                    WFIStat subStat = new WFIStat();
                    subStat.AWLID = masterStat.AWLID;
                    subStat.zone = zone;
                    subStat.name = masterStat.name;
                    subStat.location = masterStat.location;
                    subStat.stayType = masterStat.stayType;
                    subStat.zoneCount = masterStat.zoneCount;
                    subStat.abcType = masterStat.abcType;
                    subStat.blowerType = masterStat.blowerType;
                    newStats.add(i + zone - 1, subStat);
                }
            }
        }
        //we have the stats now, keep at most 30
        stats.clear();
        for (int x = 0; x < newStats.size(); x++) {
            if (x > 29) {
                break;
            } else {
                stats.add(newStats.get(x));
            }
        }

        sendStatsChangedNotification();

        // No weather lookup in demo mode; requestOutdoorAirFromInternet also checks this and the
        // login state itself.
        if (!WFIDemoSimulator.manager().demoMode) {
            requestOutdoorAirFromInternet();
        }
    }

    /**
     * Returns the first record with this id, which for a multizone system is its master, since
     * zone records follow it; null when none matches.
     */
    public WFIStat statForAWLID(String awlid) {
        List<WFIStat> tempStats = getTempListOfStats();
        for (WFIStat stat : tempStats) {
            if (stat.AWLID.equals(awlid)) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Exact id and zone match first; otherwise the first record with this id, so asking zone 0 of
     * a multizone system returns its master; null only when the id is unknown.
     */
    public WFIStat statForAWLID(String awlid, int zone) {
        List<WFIStat> tempStats = getTempListOfStats();
        for (WFIStat stat : tempStats) {
            if (stat.AWLID.equals(awlid) && stat.zone == zone) {
                return stat;
            }
        }
        // no exact zone match, fall back to any stat of this AWL
        for (WFIStat stat : tempStats) {
            if (stat.AWLID.equals(awlid)) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Compares with equals; when nothing matches it returns 0, the same value as a match at the
     * first position.
     */
    public int indexForStat(WFIStat stat) {
        List<WFIStat> tempStats = getTempListOfStats();
        for (int i = 0; i < tempStats.size(); i++) {
            WFIStat tmpStat = tempStats.get(i);
            if (tmpStat.equals(stat)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Exact id and zone only, with no fallback; -1 when not found.
     */
    public int indexForStatWithAWL(String awlid, int zone) {
        List<WFIStat> tempStats = getTempListOfStats();
        for (int i = 0; i < tempStats.size(); i++) {
            WFIStat tmpStat = tempStats.get(i);
            if (tmpStat.AWLID.equals(awlid) && tmpStat.zone == zone) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new list holding the current records; lookups iterate this copy rather than stats
     * itself.
     */
    public List<WFIStat> getTempListOfStats() {
        List<WFIStat> tempStats = new ArrayList<WFIStat>(this.stats.size());
        tempStats.addAll(this.stats);
        return tempStats;
    }

    /**
     * For id "A1" and zone 2 this gives "FieldChangedA1:2".
     */
    public String getAWLFieldChangeEventName(String awlid, int zone) {
        return String.format("FieldChanged%s:%d", awlid, zone);
    }

    public String getAWLFaultChangeEventName(String awlid, int zone) {
        return String.format("FaultChanged%s:%d", awlid, zone);
    }

    /**
     * Posts "AWLFieldChange" with the record's id, its zone and the field name, which is how every
     * received* and change path tells the UI what moved.
     */
    public void sendChangeNotificationForStat(WFIStat stat, String fieldName) {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("awlid", stat.AWLID);
        userInfo.addProperty("zone", stat.zone);
        userInfo.addProperty("field_name", fieldName);
        ADNotificationCenter.defaultCenter().postNotificationName("AWLFieldChange", userInfo);
    }

    /**
     * Notifies zones 1 to zoneCount through the fallback lookup; with zoneCount 0 nothing is sent.
     */
    public void sendChangeNotificationForStatZones(WFIStat stat, String fieldName) {
        for (int x = 1; x <= stat.zoneCount; x++) {
            WFIStat zoned = statForAWLID(stat.AWLID, x);
            sendChangeNotificationForStat(zoned, fieldName);
        }
    }

    /**
     * Asks the server for the type of each record still unset, then polls every 100 ms on a new
     * thread until every record has a type and calls requestZoneCount. The loop ends only then or
     * on a throwable, so it keeps running while any type stays unset.
     */
    public void requestStatTypes() {
        for (WFIStat stat : stats) {
            if (stat.stayType == WFIStat.STAT_UNSET_INT) {
                awlClient.requestStatType(stat.AWLID, 0);
            }
        }

        Thread background = new Thread(new Runnable() {
            public void run() {
                try {
                    while (runTypeThread) {
                        if (statsHaveTypes()) {
                            requestZoneCount();
                            runTypeThread = false;
                        }
                        Thread.sleep(100);
                    }
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        runTypeThread = true;

        background.start();
    }

    /**
     * Asks for the zone count of each IZ2 record whose zone is 0. With none, listeners are told at
     * once; otherwise a thread polls every 100 ms until statsHaveZoneCounts holds, then runs
     * populateMissingZones and notifies.
     */
    public void requestZoneCount() {
        boolean hasZones = false;
        for (WFIStat stat : stats) {
            if (stat.stayType == WFIConstants.STAT_TYPE_IZ2 && stat.zone == 0) {
                awlClient.requestZoneCount(stat.AWLID, 0);
                hasZones = true;
            }
        }
        if (!hasZones) {
            sendStatsChangedNotification();
        } else {
            Thread background = new Thread(new Runnable() {
                public void run() {
                    try {
                        while (runThread) {
                            if (statsHaveZoneCounts()) {
                                populateMissingZones();
                                sendStatsChangedNotification();
                                runThread = false;
                            }
                            Thread.sleep(100);
                        }
                    } catch (Throwable t) {
                        // just end the background thread
                        t.printStackTrace();
                    }
                }
            });
            runThread = true;

            background.start();
        }
    }

    public void populateMissingZones() {
        for (int statIndex = stats.size() - 1; statIndex > 0; statIndex--) {
            WFIStat masterStat = stats.get(statIndex);
            if (masterStat.stayType == WFIConstants.STAT_TYPE_IZ2 && masterStat.zone == 0) {
                for (int zone = masterStat.zoneCount; zone > 2; zone--) {
                    WFIStat newStat = new WFIStat();
                }
            }
        }
    }

    /**
     * False as soon as any record's type is STAT_UNSET_INT; true for an empty list.
     */
    public boolean statsHaveTypes() {
        boolean done = true;
        for (WFIStat stat : stats) {
            if (stat.stayType == WFIStat.STAT_UNSET_INT) {
                done = false;
                return done;
            }
        }
        return done;
    }

    /**
     * True once no IZ2 record with zone 0 still has zoneCount 0; receivedZoneCount fills the
     * counts as replies arrive, unless the record is marked not connected.
     */
    public boolean statsHaveZoneCounts() {
        boolean done = true;
        for (WFIStat stat : stats) {
            if (stat.stayType == WFIConstants.STAT_TYPE_IZ2 && stat.zone == 0 && stat.zoneCount == 0) {
                done = false;
                return done;
            }
        }
        return done;
    }

    /**
     * Concatenates the per-day lists in the order of days, which is the order getDayEventNum and
     * getZoneDayEventNum rely on.
     */
    public List<String> getWeeklyScheduleFieldNames(boolean zoned) {

        List<String> result = new ArrayList<String>();
        if (!zoned) {
            for (String day : days) {
                List<String> daySchedule = getDayScheduleFieldName(day);
                for (String name
                        : daySchedule) {
                    result.add(name);
                }
            }
        } else {
            for (String day : days) {
                List<String> daySchedule = getZoneDayScheduleFieldName(day);
                for (String name
                        : daySchedule) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Name of the first record with this id, or null when there is none.
     */
    public String getTitleForAWLID(String awlid) {
        for (WFIStat stat : stats) {
            if (stat.AWLID.equals(awlid)) {
                return stat.name;
            }
        }
        return null;
    }

    /**
     * Four names per day, for example "mondayschedule1" to "mondayschedule4".
     */
    public List<String> getDayScheduleFieldName(String day) {
        List<String> result = new ArrayList<String>();
        for (int i = 1; i < 5; i++) {
            result.add(day.toLowerCase() + "schedule" + i);
        }
        return result;
    }

    /**
     * Zones 1 to 6, each with events 1 to 4, for example "iz2_z2_mondayschedule3"; 24 names per
     * day.
     */
    public List<String> getZoneDayScheduleFieldName(String day) {
        List<String> result = new ArrayList<String>();
        for (int z = 1; z < 7; z++) {
            for (int i = 1; i < 5; i++) {
                result.add("iz2_z" + z + "_" + day.toLowerCase() + "schedule" + i);
            }
        }

        return result;
    }

    /**
     * Builds one request object with the 4 event fields for one day; dayOfWeek indexes days, so 0
     * is Sunday, and a value outside 0 to 6 throws before the try. Start time is minutes past
     * midnight: 6:30 gives 6 * 60 + 30 = 390. With fewer than 4 events the index error is caught
     * and the object holds only the events added before it.
     */
    public JsonObject getScheduleDayRequestFieldsWithDayOfWeek(int dayOfWeek, int scheduleMode, List<WFIStatScheduleEvent> events) {
        JsonObject dictRequest = new JsonObject();
        String dayName = days[dayOfWeek];
        List<String> eventNames = getDayScheduleFieldName(dayName);
        try {
            for (int i = 0; i < eventNames.size(); i++) {
                JsonObject eventFields = new JsonObject();
                WFIStatScheduleEvent event = events.get(i);
                String eventName = eventNames.get(i);
                eventFields.addProperty("starttime", event.hour * 60 + event.getMinute());
                eventFields.addProperty("heatingsp", event.heatingSetpoint);
                eventFields.addProperty("coolingsp", event.coolingSetpoint);
                eventFields.addProperty("fanmode", event.fanMode);
                eventFields.addProperty("intertimeon", event.intermittentOnTime);
                eventFields.addProperty("intertimeoff", event.intermittentOfftime);
                dictRequest.add(eventName, eventFields);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dictRequest;
    }

    /**
     * Reverses the start-time encoding: 390 gives minute 390 % 60 = 30 and hour (390 - 30) / 60 =
     * 6. Any missing key or wrong type makes the method return null instead of a partly filled
     * event.
     */
    public WFIStatScheduleEvent decodeEvent(JsonObject details) {
        WFIStatScheduleEvent event = null;
        try {
            event = new WFIStatScheduleEvent();
            event.coolingSetpoint = details.get("coolingsp").getAsInt();
            event.fanMode = details.get("fanmode").getAsInt();
            event.heatingSetpoint = details.get("heatingsp").getAsInt();
            event.intermittentOfftime = details.get("intertimeoff").getAsInt();
            event.intermittentOnTime = details.get("intertimeon").getAsInt();
            int minutesPastMidnight = details.get("starttime").getAsInt();
            event.setMinute(minutesPastMidnight % 60);
            event.hour = (minutesPastMidnight - event.getMinute()) / 60;
        } catch (Exception e) {
            e.printStackTrace();
            event = null;
        }


        return event;
    }

    /**
     * Finds the day and the slot from the field name, decodes the new event, and replaces the
     * stored one at the same slot when equals says they differ. An unknown name gives -1 for both
     * and the list access throws; returns true only when a replacement happened.
     */
    public boolean setDayEvent(String eventName, JsonObject details, final List<WFIStatScheduleDay> schedule) {
        boolean eventChanged = false;
        int dayOfWeek = getDayEventDay(eventName);
        int eventNum = getDayEventNum(eventName);
        final WFIStatScheduleDay daySchedule = schedule.get(dayOfWeek);
        WFIStatScheduleEvent newEvent = decodeEvent(details);
        WFIStatScheduleEvent exisitingEvent = daySchedule.events.get(eventNum);

        if (!newEvent.equals(exisitingEvent)) {
            daySchedule.events.remove(exisitingEvent);
            daySchedule.events.add(eventNum, newEvent);
            eventChanged = !eventChanged;
        }
        return eventChanged;
    }

    /**
     * Compares the seven event values one by one and overwrites the slot in place when any
     * differs; the zone in the name is ignored, so every zone maps onto the same day and slot.
     */
    public boolean setZoneDayEvent(String eventName, JsonObject details, final List<WFIStatScheduleDay> schedule) {
        boolean eventChanged = false;
        int dayOfWeek = getZoneDayEventDay(eventName);
        int eventNum = getZoneDayEventNum(eventName);
        final WFIStatScheduleDay daySchedule = schedule.get(dayOfWeek);
        WFIStatScheduleEvent newEvent = decodeEvent(details);
        WFIStatScheduleEvent exisitingEvent = daySchedule.events.get(eventNum);

        if (newEvent.coolingSetpoint != exisitingEvent.coolingSetpoint || newEvent.heatingSetpoint != exisitingEvent.heatingSetpoint || newEvent.fanMode != exisitingEvent.fanMode || newEvent.intermittentOfftime != exisitingEvent.intermittentOfftime || newEvent.intermittentOnTime != exisitingEvent.intermittentOnTime || newEvent.getMinute() != exisitingEvent.getMinute() || newEvent.hour != exisitingEvent.hour) {
            daySchedule.events.set(eventNum, newEvent);
            eventChanged = true;
        }
        return eventChanged;
    }

    /**
     * Each day owns 4 consecutive names, so the remainder is the 0-based slot: "tuesdayschedule2"
     * sits at index 9 and gives 9 % 4 = 1. Returns -1 for unknown names.
     */
    public int getDayEventNum(String eventName) {
        for (int j = 0; j < scheduleFieldNames.size(); j++) {
            if (scheduleFieldNames.get(j).equals(eventName)) {
                return j % 4;
            }
        }
        return -1;
    }

    /**
     * Only names in the plain list get a day; the day comes from getDayNum's text search,
     * otherwise -1.
     */
    public int getDayEventDay(String eventName) {
        for (int i = 0; i < scheduleFieldNames.size(); i++) {
            if (scheduleFieldNames.get(i).equals(eventName)) {
                return getDayNum(eventName);
            }
        }
        return -1;
    }

    /**
     * Each (day, zone) block is 4 long, so "iz2_z2_sundayschedule3" sits at index 6 (zone 1 is 0
     * to 3) and gives 6 % 4 = 2.
     */
    public int getZoneDayEventNum(String eventName) {
        for (int j = 0; j < zoneScheduleFieldNames.size(); j++) {
            if (zoneScheduleFieldNames.get(j).equals(eventName)) {
                return j % 4;
            }
        }
        return -1;
    }

    public int getZoneDayEventDay(String eventName) {
        for (int i = 0; i < zoneScheduleFieldNames.size(); i++) {
            if (zoneScheduleFieldNames.get(i).equals(eventName)) {
                return getDayNum(eventName);
            }
        }
        return -1;
    }

    /**
     * Case-insensitive substring search in week order, returning the days index; -1 when no day
     * name appears.
     */
    public int getDayNum(String string) {
        string = string.toLowerCase();
        if (string.contains("sunday")) {
            return 0;
        }
        if (string.contains("monday")) {
            return 1;
        }
        if (string.contains("tuesday")) {
            return 2;
        }
        if (string.contains("wednesday")) {
            return 3;
        }
        if (string.contains("thursday")) {
            return 4;
        }
        if (string.contains("friday")) {
            return 5;
        }
        if (string.contains("saturday")) {
            return 6;
        }
        return -1;
    }

    /**
     * Stores the setpoint and opens a 9 second gate before the write, so the next readings do not
     * undo it. With vacation hold on, all vacation values are sent with the new cooling setpoint,
     * reading the other fields from stat when the thread runs; otherwise only the cooling setpoint
     * is written. The hold state is fixed when the call is made.
     */
    public void changeCoolSetpoint(int temp, final WFIStat stat) {
        stat.updateCoolAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.overrideCoolSetpoint = temp;
        final boolean hold = stat.vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_ON;

        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    if (hold) {
                        awlClient.setVacationSettingsForAWL(stat.AWLID, stat.zone, temp, stat.overrideHeatSetpoint, stat.fanMode, stat.overrideIntermittentOnTime, stat.overrideIntermittentOffTime, 1750);
                    } else {
                        awlClient.setCoolingSetPoint(stat.AWLID, stat.zone, temp);
                    }
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * Same as changeCoolSetpoint for the heating setpoint; in hold mode the current cooling
     * setpoint is sent alongside it.
     */
    public void changeHeatSetpoint(int temp, final WFIStat stat) {

        stat.updateHeatAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.overrideHeatSetpoint = temp;
        final boolean hold = stat.vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_ON;

        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    if (hold) {
                        awlClient.setVacationSettingsForAWL(stat.AWLID, stat.zone, stat.overrideCoolSetpoint, temp, stat.fanMode, stat.overrideIntermittentOnTime, stat.overrideIntermittentOffTime, 1750);
                    } else {
                        awlClient.setHeatingSetPoint(stat.AWLID, stat.zone, temp);
                    }
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * Id and zone are copied before the thread starts, so the write goes to the record as it was
     * when the call was made.
     */
    public void changeMode(int statMode, final WFIStat stat) {
        stat.updateModeAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.statMode = statMode;
        final String awlid = stat.AWLID;
        final int zone = stat.zone;

        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    awlClient.setMode(awlid, zone, statMode);
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * Stores the fan mode and gates it; in vacation hold the fan mode is sent within the full
     * vacation settings, otherwise by itself.
     */
    public void changeFanMode(int fanMode, final WFIStat stat) {
        stat.updateFanModeAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.fanMode = fanMode;
        final boolean hold = stat.vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_ON;

        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    if (hold) {
                        awlClient.setVacationSettingsForAWL(stat.AWLID, stat.zone, stat.overrideCoolSetpoint, stat.overrideHeatSetpoint, fanMode, stat.overrideIntermittentOnTime, stat.overrideIntermittentOffTime, 1750);
                    } else {
                        awlClient.setFanMode(stat.AWLID, stat.zone, fanMode);
                    }
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * Stores the schedule mode and gates it; received tstatmode values are then skipped by the
     * field handler for 9 seconds.
     */
    public void setScheduleMode(int scheduleMode, final WFIStat stat) {
        stat.updateScheduleModeAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.scheduleMode = scheduleMode;
        final String awlid = stat.AWLID;
        final int zone = stat.zone;

        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    awlClient.setScheduleMode(awlid, zone, scheduleMode);
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * For a zone record every key is renamed and the request goes to zone 0: key "mondayschedule1"
     * for zone 2 becomes "iz2_z2_mondayschedule1_write". Zone 0 records send the request
     * unchanged. Unlike the other change methods this runs on the calling thread.
     */
    public void setSchedule(JsonObject request, final WFIStat stat) {
        int zone = stat.zone;
        if (zone > 0) {
            JsonObject temp = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
                String key = entry.getKey();
                String newKey = "iz2_z" + zone + "_" + key + "_write";
                temp.add(newKey, request.get(key));
            }
            request = temp;
            zone = 0;
        }
        stat.updateScheduleAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        awlClient.multipleUpdateAWL(stat.AWLID, zone, request, 0);
    }

    /**
     * All values are copied before the thread starts. With vacation hold on, the times go out
     * inside the vacation settings; otherwise an IZ2 zone record uses prefixed keys with string
     * values sent to zone 0, such as "iz2_z3_intertimeon_write" for zone 3, and other records use
     * plain keys with numbers for their own zone.
     */
    public void changeIntFantimes(int fanOn, int fanOff, final WFIStat stat) {
        stat.updateIntFanTimesAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.overrideIntermittentOffTime = fanOff;
        stat.overrideIntermittentOnTime = fanOn;
        final String awlid = stat.AWLID;
        final int zone = stat.zone;
        final int coolSP = stat.overrideCoolSetpoint;
        final int heatSP = stat.overrideHeatSetpoint;
        final int fanMode = stat.fanMode;
        final int statType = stat.stayType;
        final int vacationHoldStatus = stat.vacationHoldStatus;
        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    if (vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_ON) {
                        awlClient.setVacationSettingsForAWL(awlid, zone, coolSP, heatSP, fanMode, fanOn, fanOff, 9000);
                    } else {
                        JsonObject request = new JsonObject();
                        int r_zone = zone;
                        if (zone > 0 && statType == WFIConstants.STAT_TYPE_IZ2) {
                            request.addProperty("iz2_z" + zone + "_intertimeon_write", "" + fanOn);
                            request.addProperty("iz2_z" + zone + "_intertimeoff_write", "" + fanOff);
                            r_zone = 0;
                        } else {
                            request.addProperty("intertimeon_write", fanOn);
                            request.addProperty("intertimeoff_write", fanOff);
                        }
                        awlClient.multipleUpdateAWL(awlid, r_zone, request, 1750);
                    }

                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * Acts only while the alert is set: clears it locally, then opens the air filter gate so
     * receivedAlertFlags ignores the flag for 9 seconds while the clear is sent.
     */
    public void clearAirFilter(final WFIStat stat) {
        //set the flag that the filter has been checked
        if (stat.airFilterAlert) {
            stat.airFilterAlert = false;
            stat.updateAirFilterAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
            //send the update to the server
            final String awlid = stat.AWLID;
            final int zone = stat.zone;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        awlClient.clearAirFilterAlertForAWL(awlid, zone);
                    } catch (Throwable t) {
                        // just end the background thread
                        t.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * All three gates are set first, then only one hold is cleared, in priority order: vacation
     * hold when on or pending, else permanent hold, else temporary override. With both a permanent
     * hold and an override set, one call clears the hold and a second call the override.
     */
    public void clearOverride(final WFIStat stat) {
        stat.updateClearOverrideAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.updatePermHoldAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.updateVacationHoldAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        //first check if these exist - then clear, don't create them if the dont

        //send the update to the server
        final String awlid = stat.AWLID;
        final int zone = stat.zone;
        int vacationHoldStatus = stat.vacationHoldStatus;

        if (vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_ON || vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_PENDING) {
            stat.vacationHoldStatus = 0;
            //vacation hold set or running, cancel
            Thread bg = new Thread(new Runnable() {
                public void run() {
                    try {
                        awlClient.clearVacationHoldForAWL(awlid, zone);
                    } catch (Throwable t) {
                        // just end the background thread
                        t.printStackTrace();
                    }
                }
            });
            bg.start();
        } else {
            if (stat.permenantHold) {
                stat.permenantHold = false;
                //send update to server
                Thread bg = new Thread(new Runnable() {
                    public void run() {
                        try {
                            awlClient.clearPermHoldForAWL(awlid, zone);
                        } catch (Throwable t) {
                            // just end the background thread
                            t.printStackTrace();
                        }
                    }
                });
                bg.start();
            } else {
                if (stat.tempOverrideEnabled) {
                    stat.tempOverrideEnabled = false;
                    Thread bg = new Thread(new Runnable() {
                        public void run() {
                            try {
                                awlClient.clearTempHoldForAWL(awlid, zone);
                            } catch (Throwable t) {
                                // just end the background thread
                                t.printStackTrace();
                            }
                        }
                    });
                    bg.start();
                }
            }
        }
    }

    /**
     * Marks the hold locally and sends it with the record's current override heating and cooling
     * setpoints, captured before the thread starts.
     */
    public void setPermHold(final WFIStat stat) {
        stat.updatePermHoldAfter = new DateTime().plus(WAIT_FOR_NEW_VAL);
        stat.permenantHold = true;
        final int overrideHeatSP = stat.overrideHeatSetpoint;
        final int overrideCoolSP = stat.overrideCoolSetpoint;
        final String awlid = stat.AWLID;
        final int zone = stat.zone;
        Thread bg = new Thread(new Runnable() {

            public void run() {
                try {
                    JsonObject request = new JsonObject();
                    JsonObject values = new JsonObject();
                    values.addProperty("heatingsp", overrideHeatSP);
                    values.addProperty("coolingsp", overrideCoolSP);
                    request.add("permanenthold_write", values);
                    awlClient.multipleUpdateAWL(awlid, zone, request, 1750);
                } catch (Throwable t) {
                    // just end the background thread
                    t.printStackTrace();
                }
            }
        });
        bg.start();
    }

    /**
     * Each location takes the entry whose "name" is its description. getString throws on a missing
     * key. Fields set before that key stay set for that entry, and the loop moves on.
     */
    public List<WFILocation> fillLocations(JSONArray data) {
        // These are the same location objects the records hold, so fields written below show in
        // every record at that location.
        List<WFILocation> list = getLocationList();
        for (WFILocation location : list) {
            for (int x = 0; x < data.length(); x++) {
                try {
                    JSONObject object = data.getJSONObject(x);
                    if (!object.getString("name").equals(location.description)) continue;
                    location.description = object.getString("name");
                    // String concatenation accepts any JSON type, so a number such as 40.1 becomes
                    // "40.1".
                    location.latitude = "" + (object.get("latitude"));
                    location.longitude = "" + (object.get("longitude"));
                    location.state = object.getString("state");
                    location.zipCode = object.getString("postalcode");
                    location.city = object.getString("city");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Distinct locations by equals, in record order.
     */
    public List<WFILocation> getLocationList() {
        List<WFILocation> locations = new ArrayList<WFILocation>();
        for (WFIStat stat : stats) {
            if (!locations.contains(stat.location)) {
                locations.add(stat.location);
            }
        }
        return locations;
    }

    /**
     * Runs only outside demo mode and while logged in. When any record's location has both
     * coordinates as empty strings, the location details are fetched first through WFIAPIClient;
     * otherwise forecasts are requested for the distinct locations. A null coordinate does not
     * trigger the lookup.
     */
    public void requestOutdoorAirFromInternet() {
        if (!WFIDemoSimulator.manager().demoMode) {

            List<WFILocation> locations = new ArrayList<WFILocation>();

            if (awlClient.isLoggedIn()) {
                boolean lookup = false;
                for (WFIStat stat : stats) {
                    if (stat.location.latitude != null && stat.location.latitude.length() < 1 && stat.location.longitude != null && stat.location.longitude.length() < 1) {
                        lookup = true;
                    }
                    if (!locations.contains(stat.location)) {
                        locations.add(stat.location);
                    }
                }
                if (lookup) {
                    WFIAPIClient.getLocations(this, weatherClient);
                } else {
                    weatherClient.getForecast(locations);
                }

            }
        }
    }

    /**
     * Linear search with equals; -1 when absent or when reading an entry throws.
     */
    public int getIndexFromArray(Object o, JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                Object obj = array.get(i);
                if (obj.equals(o)) {
                    return i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return -1;
    }

    /**
     * Counts are ignored while the record is marked not connected.
     */
    public void receivedZoneCount(int zoneCount, final WFIStat stat) {
        if (stat.fault.faultCode != WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
            stat.zoneCount = zoneCount;
        }
    }

    /**
     * Maps the raw server code: 200 and up give 5; 101, 102 and 103 give 1 to 3; 121 gives 21;
     * anything else, including 100 and codes below 100, gives 0, where the login mapping would
     * leave STAT_UNSET_INT for unknown codes.
     */
    public void receivedTStatType(int rawType, WFIStat stat) {
        int newtype = 0;
        if (rawType >= 200) {
            newtype = 5;
        } else if (rawType >= 100) {
            int subType = rawType - 100;
            if (subType == 1) {
                newtype = 1;
            } else if (subType == 2) {
                newtype = 2;
            } else if (subType == 3) {
                newtype = 3;
            } else if (subType == 21) {
                newtype = 21;
            }
        }
        if (stat.stayType != newtype) {
            stat.stayType = newtype;
        }
    }

    /**
     * Like most received* methods below, stores and notifies only when the value differs, so
     * repeated readings post nothing.
     */
    public void receivedRoomTemp(int temp, final WFIStat stat, String fieldName) {
        if (stat.roomTemp != temp) {
            stat.roomTemp = temp;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedHumidity(int percent, final WFIStat stat, String fieldName) {
        if (stat.humidity != percent) {
            stat.humidity = percent;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * A reading of exactly 0 is never stored, so the previous outdoor temperature stays.
     */
    public void receivedOutdoorTemp(int temp, final WFIStat stat, String fieldName) {
        if (stat.outsideTemp != temp) {
            if (temp != 0) {
                stat.outsideTemp = temp;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    /**
     * Any value above 0 means a sensor is present; the flag decides whether the field handler
     * takes outdoor readings.
     */
    public void receivedOutdoorSensor(int sensor, final WFIStat stat, String fieldName) {
        boolean hasOutsideAirSensor = sensor > 0;
        if (stat.hasOutsideAirSensor != hasOutsideAirSensor) {
            stat.hasOutsideAirSensor = hasOutsideAirSensor;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * Each known flag is read separately and notified under its own name, not fieldName. The air
     * filter flag is nonzero-means-on and stays gated after clearAirFilter.
     */
    public void receivedAlertFlags(JsonObject flags, final WFIStat stat, String fieldName) {
        if (flags.has("air_cleaner")) {
            boolean alert = flags.get("air_cleaner").getAsBoolean();
            if (stat.airCleanerAlert != alert) {
                stat.airCleanerAlert = alert;
                sendChangeNotificationForStat(stat, "air_cleaner");
            }
        }
        if (flags.has("air_filter")) {
            boolean airFilterAlert = flags.get("air_filter").getAsInt() != 0;
            if (stat.airFilterAlert != airFilterAlert) {
                if (stat.updateAirFilterAfter.isBefore(new DateTime())) {
                    stat.airFilterAlert = airFilterAlert;
                    sendChangeNotificationForStat(stat, "air_filter");
                }
            }
        }
        if (flags.has("humidifier")) {
            boolean alert = flags.get("humidifier").getAsBoolean();
            if (stat.humidifierAlert != alert) {
                stat.humidifierAlert = alert;
                sendChangeNotificationForStat(stat, "humidifier");
            }
        }
    }

    public void receivedCompressorSpeed(int speed, final WFIStat stat, String fieldName) {
        if (stat.compressorSpeed != speed) {
            stat.compressorSpeed = speed;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedFanSpeed(int speed, final WFIStat stat, String fieldName) {
        if (stat.fanECMSpeed != speed) {
            stat.fanECMSpeed = speed;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedCurrentMode(int mode, final WFIStat stat, String fieldName) {
        if (stat.currentMode != mode) {
            stat.currentMode = mode;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedCurrentFan(int isOn, final WFIStat stat, String fieldName) {
        if (stat.currentFan != isOn) {
            stat.currentFan = isOn;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * Replaces the whole fault object from WFIFault.getFault; the record must already have a fault
     * object to compare against.
     */
    public void receivedFaultCode(int faultCode, final WFIStat stat, String fieldName) {
        if (stat.fault.faultCode != faultCode) {
            stat.fault = WFIFault.getFault(faultCode);
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedHomeAutomationAlarm1(int option, final WFIStat stat, String fieldName) {
        if (stat.homeAutomationAlarm1 != option) {
            stat.homeAutomationAlarm1 = option;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedHomeAutomationAlarm2(int option, final WFIStat stat, String fieldName) {
        if (stat.homeAutomationAlarm2 != option) {
            stat.homeAutomationAlarm2 = option;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedLockout(int lockout, final WFIStat stat, String fieldName) {
        if (stat.lockedOut != lockout) {
            stat.lockedOut = lockout;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * Both the change check and the gate are needed: the field handler calls this without a gate
     * for "tstatcoolingsetpoint".
     */
    public void receivedCoolSetpoint(int temp, final WFIStat stat, String fieldName) {
        if (stat.overrideCoolSetpoint != temp) {
            if (stat.updateCoolAfter.isBefore(new DateTime())) {
                stat.overrideCoolSetpoint = temp;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    public void receivedHeatSetpoint(int temp, final WFIStat stat, String fieldName) {
        if (stat.overrideHeatSetpoint != temp) {

            if (stat.updateHeatAfter.isBefore(new DateTime())) {
                stat.overrideHeatSetpoint = temp;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    public void receivedMode(int mode, final WFIStat stat, String fieldName) {
        if (stat.statMode != mode) {
            if (stat.updateModeAfter.isBefore(new DateTime())) {
                stat.statMode = mode;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    public void receivedFanMode(int mode, final WFIStat stat, String fieldName) {
        if (stat.fanMode != mode) {
            if (stat.updateFanModeAfter.isBefore(new DateTime())) {
                stat.fanMode = mode;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    /**
     * Only 1 counts as enabled; the gate is the one set by clearOverride.
     */
    public void receivedTempOverride(int isOn, final WFIStat stat, String fieldName) {
        boolean tempOverrideEnabled = isOn == 1;
        if (stat.tempOverrideEnabled != tempOverrideEnabled) {
            if (stat.updateClearOverrideAfter.isBefore(new DateTime())) {
                stat.tempOverrideEnabled = tempOverrideEnabled;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    /**
     * No gate here; the field handler checks updatePermHoldAfter before calling.
     */
    public void receivedPermanentHold(boolean isOn, final WFIStat stat, String fieldName) {
        if (stat.permenantHold != isOn) {
            stat.permenantHold = isOn;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * "vacationhold" updates this record through its gate. "vacation_hold_status" instead sets
     * zones 1 to zoneCount found by lookup, without gates, notifying each as "vacationhold"; with
     * zoneCount 0 nothing changes. Any other field name is ignored.
     */
    public void receivedVacationHold(int hold, final WFIStat stat, String fieldName) {
        if (fieldName.equals("vacationhold")) {
            if (stat.vacationHoldStatus != hold) {
                if (stat.updateVacationHoldAfter.isBefore(new DateTime())) {
                    stat.vacationHoldStatus = hold;
                    sendChangeNotificationForStat(stat, fieldName);
                }
            }
        } else if (fieldName.equals("vacation_hold_status")) {
            if (stat.zoneCount > 0) {
                for (int x = 1; x <= stat.zoneCount; x++) {
                    WFIStat zoned = statForAWLID(stat.AWLID, x);
                    if (zoned.vacationHoldStatus != hold) {
                        zoned.vacationHoldStatus = hold;
                        sendChangeNotificationForStat(zoned, "vacationhold");
                    }
                }
            }

        }
    }

    /**
     * Stored in watts as received; notifies only on change.
     */
    public void receivedLoopPumpPower(int wattage, WFIStat stat, String fieldName) {
        if (stat.loopPower != wattage) {
            stat.loopPower = wattage;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedAuxPower(int wattage, WFIStat stat, String fieldName) {
        if (stat.auxPower != wattage) {
            stat.auxPower = wattage;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedCompressorPower(int wattage, WFIStat stat, String fieldName) {
        if (stat.compressorPower != wattage) {
            stat.compressorPower = wattage;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedFanPower(int wattage, WFIStat stat, String fieldName) {
        if (stat.fanPower != wattage) {
            stat.fanPower = wattage;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    public void receivedTotalPower(int wattage, WFIStat stat, String fieldName) {
        if (stat.totalUnitPower != wattage) {
            stat.totalUnitPower = wattage;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * Builds a date from five required keys by formatting them and parsing with a month/day/year
     * pattern in the default time zone. Start and end are told apart by field name, the zone 1
     * names included. When the date is new or differs, every zone is notified for a multizone
     * record, otherwise the record alone.
     */
    public void receivedVacationEvent(JsonObject data, final WFIStat stat, String fieldName) {
        int year, month, day, hour, minute;
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm");

        year = data.get("year").getAsInt();
        month = data.get("month").getAsInt();
        hour = data.get("hour").getAsInt();
        minute = data.get("minute").getAsInt();
        day = data.get("day").getAsInt();
        DateTime date = formatter.parseDateTime(String.format("%d/%d/%d %d:%d", month, day, year, hour, minute));

        if (fieldName.equals("vacationmode_start") || fieldName.equals("iz2_z1_vacationmode_start")) {
            if (stat.vacationStartDateTime == null || !stat.vacationStartDateTime.equals(date)) {
                stat.vacationStartDateTime = date;
                if (stat.zoneCount > 0) {
                    sendChangeNotificationForStatZones(stat, fieldName);
                } else {
                    sendChangeNotificationForStat(stat, fieldName);
                }

            }
        } else if (fieldName.equals("vacationmode_end") || fieldName.equals("iz2_z1_vacationmode_end")) {
            if (stat.vacationEndDateTime == null || !stat.vacationEndDateTime.equals(date)) {
                stat.vacationEndDateTime = date;
                if (stat.zoneCount > 0) {
                    sendChangeNotificationForStatZones(stat, fieldName);
                } else {
                    sendChangeNotificationForStat(stat, fieldName);
                }

            }
        }
    }

    /**
     * All five keys are required. The fan mode goes into stat.vacationFanMode, and any change in the five
     * values sends one notification.
     */
    public void receivedVacationSettings(JsonObject data, final WFIStat stat, String fieldName) {
        int coolSP, heatSP, intTimeOff, intTimeOn, fanMode;
        coolSP = data.get("coolingsp").getAsInt();
        heatSP = data.get("heatingsp").getAsInt();
        intTimeOff = data.get("intertimeoff").getAsInt();
        intTimeOn = data.get("intertimeon").getAsInt();
        fanMode = data.get("fanmode").getAsInt();
        if (coolSP != stat.vacationCoolSetpoint || heatSP != stat.vacationHeatSetpoint || intTimeOff != stat.vacationIntermittentOffTime || intTimeOn != stat.vacationIntermittentOnTime || fanMode != stat.vacationFanMode) {
            stat.vacationCoolSetpoint = coolSP;
            stat.vacationHeatSetpoint = heatSP;
            stat.vacationIntermittentOffTime = intTimeOff;
            stat.vacationIntermittentOnTime = intTimeOn;
            stat.vacationFanMode = fanMode;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * On and off times are stored one at a time, each behind the shared intermittent fan gate.
     */
    public void receivedIntFanOn(int minutes, final WFIStat stat, String fieldName) {
        if (stat.overrideIntermittentOnTime != minutes) {
            if (stat.updateIntFanTimesAfter.isBefore(new DateTime())) {
                stat.overrideIntermittentOnTime = minutes;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    public void receivedIntFanOff(int minutes, final WFIStat stat, String fieldName) {
        if (stat.overrideIntermittentOffTime != minutes) {
            if (stat.updateIntFanTimesAfter.isBefore(new DateTime())) {
                stat.overrideIntermittentOffTime = minutes;
                sendChangeNotificationForStat(stat, fieldName);
            }
        }
    }

    /**
     * No gate here; the field handler checks updateScheduleModeAfter before calling.
     */
    public void receivedScheduleMode(int mode, final WFIStat stat, String fieldName) {
        if (stat.scheduleMode != mode) {
            stat.scheduleMode = mode;
            sendChangeNotificationForStat(stat, fieldName);
        }
    }

    /**
     * Looks up the record by id alone, then reads the "Data" array under "Result" for the yearly,
     * weekly and daily sections; a missing key throws JSONException to the caller. Each period is
     * built only while that field is still null. Each holder receives element 0 and then every
     * element, so [a, b, c] becomes [a, a, b, c].
     */
    public void receivedEnergyGraphData(String AWLID, JSONObject data, WFIEnergyGraphClient.WFIEnergyGraphClientCallback callback) throws JSONException {
        WFIStat stat = statForAWLID(AWLID);
        JSONArray yearArray = data.getJSONObject("yearly").getJSONObject("Result").getJSONArray("Data");
        JSONArray weekArray = data.getJSONObject("weekly").getJSONObject("Result").getJSONArray("Data");
        JSONArray dayArray = data.getJSONObject("daily").getJSONObject("Result").getJSONArray("Data");
        if (stat.yearData == null) {
            JSONArray yearHolder = new JSONArray();
            yearHolder.put(yearArray.get(0));
            for (int i = 0; i < yearArray.length(); i++) {
                yearHolder.put(yearArray.get(i));
            }
            stat.yearData = new WFIStatEnergyGraphData(yearHolder, WFIStatEnergyGraphData.Type.YEAR);
        }
        if (stat.weekData == null) {
            JSONArray weekHolder = new JSONArray();
            weekHolder.put(weekArray.get(0));
            for (int i = 0; i < weekArray.length(); i++) {
                weekHolder.put(weekArray.get(i));
            }
            stat.weekData = new WFIStatEnergyGraphData(weekHolder, WFIStatEnergyGraphData.Type.WEEK);
        }
        if (stat.dayData == null) {
            JSONArray dayHolder = new JSONArray();
            dayHolder.put(dayArray.get(0));
            for (int i = 0; i < dayArray.length(); i++) {
                dayHolder.put(dayArray.get(i));

            }
            stat.dayData = new WFIStatEnergyGraphData(dayHolder, WFIStatEnergyGraphData.Type.DAY);
        }

    }

    /**
     * Skipped for records already marked not connected. Otherwise live readings, modes, setpoints
     * and vacation values go back to STAT_UNSET_INT or null, and every update gate is set to now
     * so the next readings are accepted. Alert flags, power readings, outsideTemp and the air
     * filter gate are not touched.
     */
    public void resetStat(WFIStat stat) {
        if (stat.fault.faultCode != WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
            stat.currentMode = WFIStat.STAT_UNSET_INT;
            stat.currentFan = WFIStat.STAT_UNSET_INT;
            stat.roomTemp = WFIStat.STAT_UNSET_INT;
            stat.humidity = WFIStat.STAT_UNSET_INT;
            stat.scheduleMode = WFIStat.STAT_UNSET_INT;
            stat.statMode = WFIStat.STAT_UNSET_INT;
            stat.fanMode = WFIStat.STAT_UNSET_INT;
            stat.overrideCoolSetpoint = WFIStat.STAT_UNSET_INT;
            stat.overrideHeatSetpoint = WFIStat.STAT_UNSET_INT;
            stat.vacationHoldStatus = WFIStat.STAT_UNSET_INT;
            stat.vacationStartDateTime = null;
            stat.vacationEndDateTime = null;
            stat.vacationCoolSetpoint = WFIStat.STAT_UNSET_INT;
            stat.vacationHeatSetpoint = WFIStat.STAT_UNSET_INT;
            stat.vacationFanMode = WFIStat.STAT_UNSET_INT;
            stat.vacationIntermittentOffTime = WFIStat.STAT_UNSET_INT;
            stat.vacationIntermittentOnTime = WFIStat.STAT_UNSET_INT;
            stat.updateHeatAfter = new DateTime();
            stat.updateCoolAfter = new DateTime();
            stat.updateModeAfter = new DateTime();
            stat.updateFanModeAfter = new DateTime();
            stat.updateScheduleModeAfter = new DateTime();
            stat.updateScheduleAfter = new DateTime();
            stat.updateIntFanTimesAfter = new DateTime();
            stat.updateClearOverrideAfter = new DateTime();
            stat.updatePermHoldAfter = new DateTime();
            stat.updateVacationHoldAfter = new DateTime();
        }
    }

}
