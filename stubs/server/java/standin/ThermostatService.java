// Stand-in for the thermostat service the app talks to: its admin API (HTTPS, and plain HTTP for the
// dealer search) and its AWL WebSocket server (WSS) that reads and writes the thermostats. The real
// service commands other machines and is not rebuilt; this one does the same work on its own small data
// in stubs/server/data (accounts, per gateway and zone thermostat fields, daily energy records, dealers,
// the offered build), loaded afresh at every start so one run's changes never reach the next.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The service: start() listens on localhost, WSS on AWL_PORT and HTTPS + HTTP on WEB_PORT (the "dev"
 * server strings of the app point there), and starts the forecast stand-in (ForecastService) with it.
 * Tests use forgetSessions(), field() and setField().
 */
public class ThermostatService {

    /**
     * start builds the service from the data folder, and open loads every JSON file before binding
     * the web, WSS and forecast ports, retrying every 250 ms for up to three minutes while a port
     * is taken. A login adds a random 32-hex-digit session id to sessions, which WebPort checks by
     * cookie or posted data. Field reads and writes go through locate: an iz2_zN_ prefix picks
     * zone N, and lookup falls back from the zone to zone 0 and into the GROUPS objects. write
     * maps each _write name onto its stored _read or bare field, and coerce keeps the stored type.
     */
    public static final int AWL_PORT = 8443;
    public static final int WEB_PORT = 8444;
    static final String KEYSTORE = "standin.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    /** Groups the socket reads whole; their members are written one by one. */
    static final Set<String> GROUPS = new HashSet<>(Arrays.asList(
            "activesettings", "temp_offsets_sensor_settings", "iz2_temp_offsets_sensor_settings"));
    static final Pattern ZONED = Pattern.compile("(iz2_z(\\d)_)(.+)");

    final File dir;
    JsonArray accounts;
    JsonObject gateways;
    JsonObject energy;
    JsonObject dealers;
    JsonObject build;
    JsonArray forecasts;
    /** sessionid → the account that logged in with it. */
    final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    final java.util.concurrent.atomic.AtomicInteger loginRequests = new java.util.concurrent.atomic.AtomicInteger();
    final java.util.concurrent.atomic.AtomicInteger plainDealerSearches = new java.util.concurrent.atomic.AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private AwlSocket awl;
    private WebPort web;
    private WebPort weather;

    ThermostatService(File dir) {
        this.dir = dir;
    }

    /** Loads the data from stubs/server (or -Dstandin.dir) and starts listening. */
    public static ThermostatService start() throws Exception {
        ThermostatService service = new ThermostatService(new File(System.getProperty("standin.dir", "stubs/server")));
        try {
            service.open();
        } catch (Exception e) {
            service.stop();
            throw e;
        }
        return service;
    }

    void open() throws Exception {
        accounts = load("accounts.json").getAsJsonArray("accounts");
        gateways = load("thermostats.json").getAsJsonObject("gateways");
        energy = load("energy.json");
        dealers = load("dealers.json");
        build = load("build.json");
        forecasts = load("forecasts.json").getAsJsonArray("forecasts");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, KEYSTORE))) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        // The ports are fixed (the app's dev server strings name them): while another run on this
        // machine holds them, wait for it to let go.
        long deadline = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                web = new WebPort(this, ssl, WEB_PORT);
                awl = new AwlSocket(this, ssl, AWL_PORT);
                weather = new WebPort(this, ssl, ForecastService.PORT);
                return;
            } catch (java.net.BindException e) {
                stop();
                web = null;
                awl = null;
                weather = null;
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    public void stop() {
        if (web != null) {
            web.close();
        }
        if (awl != null) {
            awl.shutdown();
        }
        if (weather != null) {
            weather.close();
        }
    }

    /** The address the app's "localhost" server strings reach (the loopback address). */
    static java.net.InetAddress host() {
        try {
            return java.net.InetAddress.getByName("localhost");
        } catch (java.net.UnknownHostException e) {
            return java.net.InetAddress.getLoopbackAddress();
        }
    }

    JsonObject load(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, "data/" + name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** For tests: closes the WSS port; the web port goes on answering. */
    public void stopSocket() {
        awl.shutdown();
    }

    /** The service ends every session: later logins with them fail and their sockets are closed. */
    public void forgetSessions() {
        sessions.clear();
        awl.closeSessions();
    }

    /** How many sign-ins (login.php requests, right or wrong) the service has answered since it started. */
    public int loginRequests() {
        return loginRequests.get();
    }

    /** How many dealer searches (getnearbydealers.php) came over plain HTTP instead of HTTPS. */
    public int plainDealerSearches() {
        return plainDealerSearches.get();
    }

    /** The offered app build, as /mobile/?build answers it. */
    public synchronized void setBuild(int number, String date) {
        build.addProperty("build", number);
        build.addProperty("date", date);
    }

    // ---- accounts and sessions ----

    JsonObject account(String email) {
        for (JsonElement a : accounts) {
            if (a.getAsJsonObject().get("emailaddress").getAsString().equalsIgnoreCase(email)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    String newSession(JsonObject account) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        sessions.put(id.toString(), account);
        return id.toString();
    }

    static boolean owns(JsonObject account, String gwid) {
        for (JsonElement location : account.getAsJsonArray("locations")) {
            for (JsonElement gateway : location.getAsJsonObject().getAsJsonArray("gateways")) {
                if (gateway.getAsJsonObject().get("gwid").getAsString().equals(gwid)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- thermostat fields ----

    /** Where a field is stored: an object and the member name in it. */
    static final class Slot {
        final JsonObject holder;
        final String key;

        Slot(JsonObject holder, String key) {
            this.holder = holder;
            this.key = key;
        }

        JsonElement get() {
            return holder.get(key);
        }
    }

    JsonObject gateway(String gwid) {
        return gateways.has(gwid) ? gateways.getAsJsonObject(gwid) : null;
    }

    boolean online(String gwid) {
        JsonObject gateway = gateway(gwid);
        return gateway != null && (!gateway.has("online") || gateway.get("online").getAsBoolean());
    }

    /**
     * Finds a field: a name "iz2_zN_x" means field x of zone N; otherwise the asked zone is searched,
     * then zone 0 (the gateway's own fields), each at its top level and then inside its groups.
     */
    Slot locate(JsonObject gateway, int zone, String name) {
        JsonObject zones = gateway.getAsJsonObject("zones");
        Matcher m = ZONED.matcher(name);
        if (m.matches() && zones.has(m.group(2))) {
            zone = Integer.parseInt(m.group(2));
            name = m.group(3);
        }
        for (JsonObject fields : zoneChain(zones, zone)) {
            if (fields.has(name)) {
                return new Slot(fields, name);
            }
            for (String group : GROUPS) {
                if (fields.has(group) && fields.get(group).isJsonObject() && fields.getAsJsonObject(group).has(name)) {
                    return new Slot(fields.getAsJsonObject(group), name);
                }
            }
        }
        return null;
    }

    /** The slot for a field that is not stored yet: in its zone, else in zone 0. */
    Slot create(JsonObject gateway, int zone, String name) {
        JsonObject zones = gateway.getAsJsonObject("zones");
        Matcher m = ZONED.matcher(name);
        if (m.matches() && zones.has(m.group(2))) {
            zone = Integer.parseInt(m.group(2));
            name = m.group(3);
        }
        return new Slot(zoneChain(zones, zone).get(0), name);
    }

    private static List<JsonObject> zoneChain(JsonObject zones, int zone) {
        List<JsonObject> chain = new ArrayList<>();
        if (zones.has("" + zone)) {
            chain.add(zones.getAsJsonObject("" + zone));
        }
        if (zone != 0 && zones.has("0")) {
            chain.add(zones.getAsJsonObject("0"));
        }
        return chain;
    }

    /** The stored values of the asked fields; fields it does not store are left out. */
    synchronized JsonObject read(String gwid, int zone, JsonArray rlist) {
        JsonObject gateway = gateway(gwid);
        JsonObject values = new JsonObject();
        for (JsonElement e : rlist) {
            Slot slot = locate(gateway, zone, e.getAsString());
            if (slot != null) {
                values.add(e.getAsString(), slot.get().deepCopy());
            }
        }
        return values;
    }

    static final Set<String> ENVELOPE = new HashSet<>(Arrays.asList("cmd", "tid", "awlid", "zone", "source", "rlist"));

    /**
     * Applies a write: "x_write" sets the stored "x_read" (or "x"), other names are stored as they
     * are (schedule events of zone 0 come without _write); the commands below change what they name.
     */
    synchronized void write(String gwid, int zone, JsonObject message) {
        JsonObject gateway = gateway(gwid);
        for (Map.Entry<String, JsonElement> entry : message.entrySet()) {
            String name = entry.getKey();
            if (ENVELOPE.contains(name)) {
                continue;
            }
            JsonElement value = entry.getValue();
            Matcher m = ZONED.matcher(name);
            String prefix = m.matches() ? m.group(1) : "";
            String bare = m.matches() ? m.group(3) : name;

            if (bare.equals("cancel_temp_override")) {
                set(gateway, zone, prefix + "temporaryoverride", new JsonPrimitive(0), false);
                set(gateway, zone, prefix + "temp_override", new JsonPrimitive(0), false);
            } else if (bare.equals("cancel_perm_override")) {
                set(gateway, zone, prefix + "permanenthold", new JsonPrimitive(0), false);
            } else if (bare.equals("cancel_vacation_hold")) {
                clearVacationHold(gateway, zone, prefix);
            } else if (bare.equals("reset_flags") || name.equals("iz2_reset_flags")) {
                JsonObject flags = value.getAsJsonObject();
                if (flags.has("reset_air_filter")) {
                    Slot alerts = locate(gateway, zone, name.startsWith("iz2") ? "iz2_accessory_alerts" : "accessory_alerts");
                    if (alerts != null) {
                        alerts.get().getAsJsonObject().addProperty("air_filter", 0);
                    }
                }
                if (flags.has("cancel_vacation_hold")) {
                    clearVacationHold(gateway, zone, prefix);
                }
            } else if (bare.equals("permanenthold_write")) {
                JsonObject hold = value.getAsJsonObject();
                set(gateway, zone, prefix + "heatingsp_read", hold.get("heatingsp"), true);
                set(gateway, zone, prefix + "coolingsp_read", hold.get("coolingsp"), true);
                set(gateway, zone, prefix + "permanenthold", new JsonPrimitive(1), true);
                set(gateway, zone, prefix + "temporaryoverride", new JsonPrimitive(0), false);
            } else if (bare.endsWith("_write")) {
                String base = name.substring(0, name.length() - "_write".length());
                String target = locate(gateway, zone, base + "_read") != null ? base + "_read" : base;
                set(gateway, zone, target, value, true);
                String bareBase = bare.substring(0, bare.length() - "_write".length());
                if (bareBase.equals("heatingsp") || bareBase.equals("coolingsp")) {
                    // A setpoint changed while the schedule runs holds it until the next event.
                    Slot mode = locate(gateway, zone, prefix + "tstatmode");
                    Slot perm = locate(gateway, zone, prefix + "permanenthold");
                    if (mode != null && mode.get().getAsInt() > 0 && (perm == null || perm.get().getAsInt() != 1)) {
                        set(gateway, zone, prefix + "temporaryoverride", new JsonPrimitive(1), false);
                    }
                }
                if (bareBase.startsWith("vacationmode_")) {
                    updateVacationHold(gateway, zone, prefix);
                }
            } else {
                set(gateway, zone, name, value, true);
            }
        }
    }

    private void set(JsonObject gateway, int zone, String name, JsonElement value, boolean createMissing) {
        Slot slot = locate(gateway, zone, name);
        if (slot == null) {
            if (!createMissing) {
                return;
            }
            slot = create(gateway, zone, name);
        }
        slot.holder.add(slot.key, coerce(slot.get(), value));
    }

    /** Keeps the stored type: a number stored as a number stays one when a write sends "72". */
    static JsonElement coerce(JsonElement old, JsonElement value) {
        if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber()
                && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String s = value.getAsString().trim();
            try {
                return s.contains(".") ? new JsonPrimitive(Double.parseDouble(s)) : new JsonPrimitive(Long.parseLong(s));
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if (old != null && old.isJsonObject() && value.isJsonObject()) {
            JsonObject merged = old.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                merged.add(e.getKey(), coerce(merged.get(e.getKey()), e.getValue()));
            }
            return merged;
        }
        return value.deepCopy();
    }

    private void clearVacationHold(JsonObject gateway, int zone, String prefix) {
        set(gateway, zone, prefix + "vacationhold", new JsonPrimitive(0), false);
        set(gateway, zone, prefix + "vacation_hold_status", new JsonPrimitive(0), false);
    }

    /** 1 (pending) before the stored start, 2 (on) until the stored end, else 0. */
    private void updateVacationHold(JsonObject gateway, int zone, String prefix) {
        Slot start = locate(gateway, zone, prefix + "vacationmode_start");
        Slot end = locate(gateway, zone, prefix + "vacationmode_end");
        if (start == null || end == null) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        int status = 0;
        if (now.isBefore(time(start.get().getAsJsonObject()))) {
            status = 1;
        } else if (now.isBefore(time(end.get().getAsJsonObject()))) {
            status = 2;
        }
        set(gateway, zone, prefix + "vacationhold", new JsonPrimitive(status), false);
        set(gateway, zone, prefix + "vacation_hold_status", new JsonPrimitive(status), false);
    }

    private static LocalDateTime time(JsonObject t) {
        return LocalDateTime.of(t.get("year").getAsInt(), t.get("month").getAsInt(), t.get("day").getAsInt(),
                t.get("hour").getAsInt(), t.get("minute").getAsInt());
    }

    /** For tests: the stored value of a field, looked up as a read would (null when not stored). */
    public synchronized JsonElement field(String gwid, int zone, String name) {
        Slot slot = locate(gateway(gwid), zone, name);
        return slot == null ? null : slot.get().deepCopy();
    }

    /** For tests: stores a value (a JsonElement, number, string or boolean) as the service would hold it. */
    public synchronized void setField(String gwid, int zone, String name, Object value) {
        JsonElement element;
        if (value instanceof JsonElement) {
            element = (JsonElement) value;
        } else if (value instanceof Number) {
            element = new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            element = new JsonPrimitive((Boolean) value);
        } else {
            element = new JsonPrimitive(String.valueOf(value));
        }
        JsonObject gateway = gateway(gwid);
        Slot slot = locate(gateway, zone, name);
        if (slot == null) {
            slot = create(gateway, zone, name);
        }
        slot.holder.add(slot.key, element);
    }

    /** For tests: takes a gateway off line (reads and writes answer "AWL Not Available") or back. */
    public synchronized void setOnline(String gwid, boolean online) {
        gateway(gwid).addProperty("online", online);
    }

    // ---- energy ----

    static final DateTimeFormatter SUMMARY_DATE = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);

    /** yearly: per month of the 13 months up to the last stored day; weekly: its last 8 days; daily: that day. */
    synchronized JsonObject energyGraph(String gwid) {
        JsonArray columns = energy.getAsJsonArray("columns");
        JsonArray days = energy.getAsJsonObject("days").getAsJsonArray(gwid);
        JsonArray yearly = new JsonArray();
        JsonArray weekly = new JsonArray();
        JsonArray daily = new JsonArray();
        if (days != null && days.size() > 0) {
            LocalDate last = LocalDate.parse(days.get(days.size() - 1).getAsJsonArray().get(0).getAsString());
            LocalDate firstMonth = last.withDayOfMonth(1).minusMonths(12);
            for (LocalDate month = firstMonth; !month.isAfter(last); month = month.plusMonths(1)) {
                double[] sums = new double[columns.size()];
                for (JsonElement day : days) {
                    LocalDate date = LocalDate.parse(day.getAsJsonArray().get(0).getAsString());
                    if (date.getYear() == month.getYear() && date.getMonth() == month.getMonth()) {
                        for (int c = 0; c < sums.length; c++) {
                            sums[c] += day.getAsJsonArray().get(c + 1).getAsDouble();
                        }
                    }
                }
                yearly.add(summary(month, columns, sums));
            }
            for (JsonElement day : days) {
                LocalDate date = LocalDate.parse(day.getAsJsonArray().get(0).getAsString());
                double[] values = new double[columns.size()];
                for (int c = 0; c < values.length; c++) {
                    values[c] = day.getAsJsonArray().get(c + 1).getAsDouble();
                }
                if (date.isAfter(last.minusDays(8))) {
                    weekly.add(summary(date, columns, values));
                }
                if (date.equals(last)) {
                    daily.add(summary(date, columns, values));
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("yearly", result(yearly));
        reply.add("weekly", result(weekly));
        reply.add("daily", result(daily));
        return reply;
    }

    private static JsonObject summary(LocalDate date, JsonArray columns, double[] values) {
        JsonObject o = new JsonObject();
        o.addProperty("SummaryDate", date.format(SUMMARY_DATE));
        for (int c = 0; c < values.length; c++) {
            o.addProperty(columns.get(c).getAsString(), Math.round(values[c] * 10) / 10.0);
        }
        return o;
    }

    private static JsonObject result(JsonArray data) {
        JsonObject result = new JsonObject();
        result.add("Data", data);
        JsonObject wrapper = new JsonObject();
        wrapper.add("Result", result);
        return wrapper;
    }

    // ---- dealers ----

    /** Dealers within the radius of the asked position, nearest first; an unknown place finds none. */
    synchronized JsonObject nearbyDealers(Map<String, String> query) {
        double[] position = null;
        if (query.containsKey("latitude") && query.containsKey("longitude")) {
            try {
                position = new double[] {Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude"))};
            } catch (NumberFormatException e) {
                position = null;
            }
        } else {
            for (JsonElement p : dealers.getAsJsonArray("places")) {
                JsonObject place = p.getAsJsonObject();
                boolean byZip = query.containsKey("zip") && place.get("zip").getAsString().equals(query.get("zip").trim());
                boolean byCity = query.containsKey("city") && query.containsKey("state")
                        && place.get("city").getAsString().equalsIgnoreCase(query.get("city").trim())
                        && place.get("state").getAsString().equalsIgnoreCase(query.get("state").trim());
                if (byZip || byCity) {
                    position = new double[] {place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble()};
                    break;
                }
            }
        }
        List<JsonObject> found = new ArrayList<>();
        if (position != null) {
            double radius = dealers.get("radiusMiles").getAsDouble();
            for (JsonElement d : dealers.getAsJsonArray("dealers")) {
                JsonObject dealer = d.getAsJsonObject();
                double miles = miles(position[0], position[1], dealer.get("latitude").getAsDouble(), dealer.get("longitude").getAsDouble());
                if (miles <= radius) {
                    JsonObject o = dealer.deepCopy();
                    o.remove("latitude");
                    o.remove("longitude");
                    o.addProperty("Miles", String.format(Locale.US, "%.1f", miles));
                    found.add(o);
                }
            }
            found.sort((a, b) -> Double.compare(Double.parseDouble(a.get("Miles").getAsString()), Double.parseDouble(b.get("Miles").getAsString())));
        }
        JsonArray list = new JsonArray();
        for (JsonObject o : found) {
            list.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("dealers", list);
        return reply;
    }

    /** Great-circle distance in statute miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
