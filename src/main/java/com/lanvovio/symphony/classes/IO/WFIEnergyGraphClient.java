/*
 * Gets energy-graph data for one gateway id, hands it to
 * `WFIStatsAdapter.receivedEnergyGraphData`, and then reports success or failure through a
 * `WFIEnergyGraphClientCallback`. In demo mode the data comes from a raw resource instead of the
 * network. Live requests use the host from `WFISetting` and send the stored session id as a
 * cookie. The range constants map directly to the `graphrange` query value.
 */
package com.lanvovio.symphony.classes.IO;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFISetting;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class WFIEnergyGraphClient {

    /**
     * These values go into the query as numbers; for example, weekly adds `&graphrange=1`, and
     * `WFIEnergyGraphRangeAll` adds no parameter.
     */
    public static final int WFIEnergyGraphRangeDaily = 0;
    public static final int WFIEnergyGraphRangeWeekly = 1;
    public static final int WFIEnergyGraphRangeYearly = 2;
    public static final int WFIEnergyGraphRangeAll = 3;
    /**
     * Replaced by a fresh AQuery on each live request.
     */
    static AQuery aq;

    /**
     * `energyCallback` may be null, and each report is guarded. The graph data reaches callers
     * through the stats adapter, so the callback's JSON argument is always null here.
     */
    public static void getEnergyGraphForAWL(final String AWLID, int graphRange, final WFIStatsAdapter statsAdapter, final WFIEnergyGraphClientCallback energyCallback) {
        if (WFIDemoSimulator.manager().demoMode) {
            try {
                InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.demo_energy_graph2);
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                r.close();

                JSONObject json = new JSONObject(total.toString());

                if (json == null) {
                    if (energyCallback != null) {
                        energyCallback.callback(false, "Please check your network connection.", null);
                    }
                    return;
                }

                // Success is reported only after the adapter has taken the data; if it throws, the
                // catch reports a failure instead.
                statsAdapter.receivedEnergyGraphData(AWLID, json, energyCallback);

                if (energyCallback != null) {
                    energyCallback.callback(true, "", null);
                }


            } catch (Exception e) {
                e.printStackTrace();
                if (energyCallback != null) {
                    energyCallback.callback(false, "Please try again later.", null);
                }
            }
            return;
        }

        String url = String.format("https://%s/fetch.php?graphtype=energy&gwid=%s", WFISetting.getInstance().symphonyURL, AWLID);
        // For example, gateway "G" with the daily range requests
        // `…/fetch.php?graphtype=energy&gwid=G&graphrange=0`.
        if (graphRange != WFIEnergyGraphRangeAll) {
            url = url + "&graphrange=" + graphRange;
        }

        aq = new AQuery(MyApplication.getAppContext());

        AjaxCallback cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                WFILog.addLogWithMessage("Downloaded energy graph data " + AWLID, "Informational");
                // A null reply is reported as a network problem.
                if (json == null) {
                    if (energyCallback != null) {
                        energyCallback.callback(false, "Please check your network connection.", null);
                    }
                } else try {
                    statsAdapter.receivedEnergyGraphData(AWLID, json, energyCallback);
                    if (energyCallback != null) {
                        energyCallback.callback(true, "", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (energyCallback != null) {
                        energyCallback.callback(false, "An error occured processing energy graph data.", null);
                    }
                }
            }
        };

        // The session id is sent as a cookie. There is no login retry here, so a session that has
        // expired leaves it to the server's reply and the handling above.
        cb.cookie("sessionid", WFISetting.getInstance().sessionid);
        aq.ajax(url, JSONObject.class, cb);
    }

    /**
     * Receives success, a user-facing message (empty on success), and a JSON value that is null in
     * every call shown.
     */
    public interface WFIEnergyGraphClientCallback {
        void callback(boolean success, String message, JSONObject json);
    }
}
