/*
 * Logs in to the admin API with the stored credentials, then fetches the user's location list and
 * passes it through the stats adapter to the weather client for forecasts. Both calls share the
 * static `settings` and the AQuery instance, and both work asynchronously through AQuery
 * callbacks. Login outcomes are reported as ADNotificationCenter notifications. A successful login
 * stores the user key and session id in `settings` and then posts the caller's continuation.
 * `getLocations` calls `authenticate` first when there is no valid session, with a retry of itself
 * as the continuation.
 */
package com.lanvovio.symphony.classes.IO;

import android.os.Handler;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonObject;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.classes.ADNotificationCenter;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFILocation;
import com.lanvovio.symphony.classes.model.WFISetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFIAPIClient {

    /**
     * Shared application settings: `authenticate` writes `userkey` and `sessionid` here, and
     * `getLocations` sends the same two fields back as its session.
     */
    static final WFISetting settings = MyApplication.getInstance().customSetting;
    static AQuery aq = new AQuery(MyApplication.getAppContext());

    /**
     * `runnable` runs only after a login that returns a positive user key; every other outcome
     * drops it. Most failures post a notification, but an `err` whose text lacks "password" is
     * only logged.
     */
    public static void authenticate(final Runnable runnable) {
        if (settings.hasValidCredentials()) {
            Map<String, Object> params = new HashMap<>();
            params.put("emailaddress", settings.userName);
            params.put("password", settings.password);
            String url = String.format("https://%s/awl/json/login/login.php", settings.adminAPI);
            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        JsonObject n;
                        if (json == null) {
                            n = new JsonObject();
                            // A null `json` means no parsed reply. The status code separates a
                            // network failure from any other server failure.
                            switch (status.getCode()) {
                                case AjaxStatus.NETWORK_ERROR:
                                    ADNotificationCenter.defaultCenter().postNotificationName("NotificationCheckNetworkSettings", n);
                                    break;
                                default:
                                    ADNotificationCenter.defaultCenter().postNotificationName("AWLServerNotAvailable", n);
                                    break;
                            }
                        } else if (json.has("err") && json.getString("err").length() > 0) {
                            String error = json.getString("err");
                            // Any reported error clears the session, so a later `getLocations`
                            // call will not reuse old session values.
                            settings.resetSession();
                            WFILog.addRemoteLogWithMessage("Auth error: " + error, "Error");
                            if (error.toLowerCase().contains("password")) {
                                n = new JsonObject();
                                n.addProperty("reason", error);
                                ADNotificationCenter.defaultCenter().postNotificationName("AWLLoginFailed", n);
                            }
                        } else {
                            String userkey = json.getString("awlUserKey");
                            //make sure we have valid key as user could be trying to login in dealer credentials
                            if (Integer.parseInt(userkey) > 0) {
                                settings.userkey = userkey;
                                settings.sessionid = json.getString("sessionid");
                                settings.save();

                                // The continuation is posted rather than run inline, so it starts
                                // only after this callback has returned.
                                new Handler().post(runnable);
                            } else {
                                settings.clearPrefs();
                                settings.save();
                                n = new JsonObject();
                                n.addProperty("reason", "dealer login");
                                ADNotificationCenter.defaultCenter().postNotificationName("AWLDealerLoginSuccess", n);
                            }
                        }
                    } catch (Exception e) {
                        WFILog.addLogWithMessage(e.toString(), "Error");
                        e.printStackTrace();
                        ADNotificationCenter.defaultCenter().postNotificationName("AWLServerNotAvailable", new JsonObject());
                    }
                }
            });
        } else {
            // No request is sent when the stored credentials fail `hasValidCredentials`.
            JsonObject n = new JsonObject();
            n.addProperty("reason", "Invalid login ID or password");
            ADNotificationCenter.defaultCenter().postNotificationName("AWLLoginFailed", n);
        }
    }

    public static void getLocations(final WFIStatsAdapter statsAdapter, final WFIWeatherClient weatherClient) {
        if (settings.hasValidSession()) {
            WFILog.addLogWithMessage("Fetching Locations for weather", "Informational");
            JSONObject data = new JSONObject();
            try {
                data.put("awluserkey", settings.userkey);
                data.put("sessionid", settings.sessionid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<>();
            // The server takes the session as one form field holding the JSON text, e.g.
            // `data={"awluserkey":…,"sessionid":…}`.
            params.put("data", data.toString());
            String url = String.format("https://%s/awl/json/location/listlocations.php", settings.adminAPI);
            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // A failed request is only logged; nothing here retries it.
                        if (json == null) {
                            WFILog.addLogWithMessage("Failed to fetch locations: " + status.getCode(), "Error");
                            return;
                        }
                        if (json.has("locations")) {
                            WFILog.addLogWithMessage("Locations for Weather \n" + json.toString(4), "Informational");
                            JSONArray locations = json.getJSONArray("locations");
                            // The adapter turns the raw array into model locations, and that list
                            // is what the forecast request uses.
                            List<WFILocation> locationList = statsAdapter.fillLocations(locations);
                            weatherClient.getForecast(locationList);
                        } else {
                            if (json.has("err")) {
                                String error = json.getString("err");
                                // A login-related error clears the session and calls
                                // `getLocations` again; if the cleared session no longer counts as
                                // valid, that call goes through `authenticate` first.
                                if (error.toLowerCase().contains("login")) {
                                    //try login
                                    settings.resetSession();
                                    getLocations(statsAdapter, weatherClient);
                                }
                            }
                            // The error reply is logged in every non-`locations` case, including
                            // after a retry was started.
                            WFILog.addLogWithMessage(json.toString(), "Error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WFILog.addLogWithMessage(e.getMessage(), "Error");
                    }
                }
            });

        } else {
            // Login happens first, and the fetch is retried only if the login succeeds.
            authenticate(new Runnable() {
                @Override
                public void run() {
                    getLocations(statsAdapter, weatherClient);
                }
            });
        }
    }

}
