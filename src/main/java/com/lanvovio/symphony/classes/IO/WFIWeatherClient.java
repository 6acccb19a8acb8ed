/*
 * Fetches a forecast from the Dark Sky API for each requested location through AQuery and parses
 * each reply on a background thread into a WeatherForecast. Back on the main thread, it stores the
 * forecast on the location, tells the listener and sends a local "weather-received" broadcast.
 * Each location has its own request, so results arrive one location at a time and in any order.
 */
package com.lanvovio.symphony.classes.IO;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.model.WFILocation;
import com.lanvovio.symphony.classes.model.WeatherForecast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WFIWeatherClient {

    Context context = null;
    WeatherListener wl = null;
    Typeface semibold;
    Typeface regular;
    /**
     * Kept between calls so getForecast(null) repeats the last set of locations. It starts empty,
     * so a first call with null requests nothing.
     */
    public List<WFILocation> requestedLocations = new ArrayList<WFILocation>(1);
    AQuery aq;
    int requestCount;

    public WFIWeatherClient(WeatherListener listener) {
        this.context = MyApplication.getAppContext();
        this.wl = listener;

        aq = new AQuery(this.context);

        this.semibold = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");
        this.regular = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_reg.ttf");
    }

    public void getForecast(List<WFILocation> locations) {
        if (locations != null) {
            // A non-null argument replaces the stored list by reference, without copying it.
            requestedLocations = locations;
        }

        if (requestedLocations != null) {
            // requestCount starts at the number of locations, and each reply lowers it by one
            // whether or not it parsed.
            requestCount = requestedLocations.size();

            for (final WFILocation location : requestedLocations) {
                WFILog.addLogWithMessage("Fetching weather for  " + location.description, "Informational");
                Log.v("WFIWeatherClient", "Fetching Weather for " + location.description);

                String url = String.format("https://api.darksky.net/forecast/%s/%s,%s", "YOUR_DARKSKY_API_KEY", location.latitude, location.longitude);
                // The callback captures its own location, so each reply is matched to the right
                // place even when replies arrive out of order.
                aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>()  {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        WFILog.addLogWithMessage("Weather received for " + location.description, "Informational");
                        requestCount--;
                        if (json != null) {
                            processForecast(json, location);
                            WFILog.addLogWithMessage("Weather Downloaded", "Informational");
                        } else {
                            // AQuery passes a null object when the request fails or the body is
                            // not JSON. No forecast is processed and the listener is not called.
                            WFILog.addLogWithMessage("Error Decoding Weather from Forecast: JSON null", "Error");
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing for a null location. Parsing runs on a new thread, and the result is handed to
     * the main looper so the location, the listener and the broadcast are only touched on the main
     * thread.
     */
    public void processForecast(final JSONObject json, final WFILocation location) {
        if (location != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        final WeatherForecast forecast = new WeatherForecast();
                        // A missing "currently", "temperature" or "icon" throws JSONException,
                        // which is logged and drops the whole forecast for that location.
                        forecast.currentTemp = json.getJSONObject("currently").getDouble("temperature");
                        String icon = json.getJSONObject("currently").getString("icon");
                        forecast.icon = WeatherForecast.getTextForIcon(icon);
                        forecast.iconColor = WeatherForecast.colorForIcon(icon);

                        forecast.setWeeklyForecast(json, context);
                        forecast.setHourlyForecasts(json);

                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                location.weather = forecast;
                                if (wl != null) { wl.didReceiveWeather(location.description, forecast); }
                                notifyReceived();
                            }
                        });
                    } catch (JSONException ex) {
                        WFILog.addLogWithMessage("Error Decoding Forecast - JSON: " + json.toString(), "Error");
                        Log.e("Error Decoding Weather", ex.toString());
                        Log.e("JSON", json.toString());
                    }
                }
            }).start();
        }

    }

    private void notifyReceived() {
        // Receivers registered locally for this action learn that some location received weather.
        // The intent carries no extras, so they must read location.weather themselves.
        Intent intent = new Intent("weather-received");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Called on the main thread after location.weather has been set, with the location's
     * description identifying which one changed.
     */
    public interface WeatherListener
    {
        void didReceiveWeather(String location, WeatherForecast forecast);
    }
}
