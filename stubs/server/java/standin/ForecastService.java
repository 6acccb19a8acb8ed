// Stand-in for the weather forecast service that WFIWeatherClient asks (GET /forecast/<key>/<lat>,<lon>
// on api.darksky.net over HTTPS), which can't be had here. It answers from its own small data
// (stubs/server/data/forecasts.json: per location two days of hours and eight days), built for the
// current day at the location, with the fields the app reads. It is served by a WebPort on port 443,
// started with the thermostat-service stand-in; stubs/server/hosts points the host at this machine.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;

class ForecastService {

    static final int PORT = 443;
    /** How far, in degrees of latitude and of longitude, a position may be from a stored location. */
    static final double NEAR = 0.5;

    /** The forecast for the stored location nearest the position, or null when none is near. */
    static JsonObject forecast(JsonArray locations, double latitude, double longitude) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement l : locations) {
            JsonObject location = l.getAsJsonObject();
            double dLat = Math.abs(location.get("latitude").getAsDouble() - latitude);
            double dLon = Math.abs(location.get("longitude").getAsDouble() - longitude);
            if (dLat <= NEAR && dLon <= NEAR && dLat + dLon < best) {
                best = dLat + dLon;
                nearest = location;
            }
        }
        // A position farther than NEAR from every stored location gets null here, whereas the real
        // forecast service answers for any latitude and longitude.
        return nearest == null ? null : build(nearest, latitude, longitude, System.currentTimeMillis() / 1000);
    }

    /** The stored hours and days laid on the current day at the location (its fixed offset from UTC). */
    private static JsonObject build(JsonObject location, double latitude, double longitude, long nowSeconds) {
        int offset = location.get("offset").getAsInt();
        ZoneOffset zone = ZoneOffset.ofHours(offset);
        long midnight = LocalDate.ofEpochDay(Math.floorDiv(nowSeconds + offset * 3600L, 86400L)).atStartOfDay().toEpochSecond(zone);

        JsonArray temperatures = location.getAsJsonObject("hourly").getAsJsonArray("temperature");
        JsonArray icons = location.getAsJsonObject("hourly").getAsJsonArray("icon");
        JsonArray hours = new JsonArray();
        for (int i = 0; i < temperatures.size(); i++) {
            JsonObject hour = new JsonObject();
            // Hours here start at the location's midnight, whereas the real service's hourly block
            // starts at the current hour.
            hour.addProperty("time", midnight + i * 3600L);
            hour.add("icon", icons.get(i));
            hour.add("temperature", temperatures.get(i));
            hours.add(hour);
        }

        JsonArray days = new JsonArray();
        JsonArray stored = location.getAsJsonArray("daily");
        for (int i = 0; i < stored.size(); i++) {
            JsonObject s = stored.get(i).getAsJsonObject();
            long start = midnight + i * 86400L;
            JsonObject day = new JsonObject();
            day.addProperty("time", start);
            day.add("icon", s.get("icon"));
            day.addProperty("sunriseTime", start + LocalTime.parse(s.get("sunrise").getAsString()).toSecondOfDay());
            day.addProperty("sunsetTime", start + LocalTime.parse(s.get("sunset").getAsString()).toSecondOfDay());
            day.add("temperatureMax", s.get("temperatureMax"));
            day.add("temperatureMin", s.get("temperatureMin"));
            days.add(day);
        }

        // Now is the stored hour it falls in.
        JsonObject now = hours.get((int) ((nowSeconds - midnight) / 3600)).getAsJsonObject();
        JsonObject currently = new JsonObject();
        currently.addProperty("time", nowSeconds);
        currently.add("icon", now.get("icon"));
        currently.add("temperature", now.get("temperature"));

        // The reply carries no timezone name, which the real service sends alongside offset.
        JsonObject forecast = new JsonObject();
        forecast.addProperty("latitude", latitude);
        forecast.addProperty("longitude", longitude);
        forecast.addProperty("offset", offset);
        forecast.add("currently", currently);
        forecast.add("hourly", wrap(hours));
        forecast.add("daily", wrap(days));
        return forecast;
    }

    private static JsonObject wrap(JsonArray data) {
        JsonObject block = new JsonObject();
        block.add("data", data);
        return block;
    }
}
