/*
 * Loads fault definitions once from a bundled JSON resource into a static map keyed by fault code,
 * and answers lookups and display titles from that map. Class initialization builds ourInstance,
 * whose constructor runs loadFaults, so any static access such as getFault first triggers the
 * load. If loading fails, the error is logged and the map stays null.
 */
package com.lanvovio.symphony.classes.model;

import android.util.Log;

import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFIFault {
    /**
     * Keyed by the fault code as a decimal string, e.g. "23".
     */
    static Map<String, WFIFault> faultCodes;
    public static final int FAULT_CODE_AWL_NOT_CONNECTED = -1;
    private static WFIFault ourInstance = new WFIFault(0);
    public int faultCode;
    public String shortTitle;
    public String longTitle;
    public String description;
    public int visibility;

    public static WFIFault getInstance() {
        return ourInstance;
    }

    private WFIFault(int faultCode) {
        this.faultCode = faultCode;
        this.loadFaults();
    }

    public WFIFault() {
        // Sets code -1000 and empty texts so that display code gets non-null strings; visibility
        // keeps its default of 0.
        this.faultCode = -1000;
        this.shortTitle = "";
        this.longTitle = "";
        this.description = "";
    }

    private WFIFault(String key) {
        // The key must be a decimal integer or parseInt throws, which aborts the whole load.
        this.faultCode = Integer.parseInt(key);
    }

    private static void loadFaults() {
        String json;
        try {
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.faulttypes);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line);
            }
            r.close();
            json = total.toString();

            JSONObject faultData = new JSONObject(json);
            JSONArray faults = faultData.getJSONArray("data");
            // Entries fill a temporary map that is assigned to faultCodes only after every entry
            // parses, so a failure partway never publishes a partial table; a repeated
            // faulttypekey replaces the earlier entry.
            Map<String, WFIFault> tmpFaultCodes = new HashMap<String, WFIFault>();
            for (int x = 0; x < faults.length(); x++) {
                JSONObject dict = faults.getJSONObject(x);
                String faulttypekey = dict.getString("faulttypekey");
                WFIFault fault = new WFIFault(faulttypekey);
                fault.shortTitle = dict.getString("shorttitle");
                fault.longTitle = dict.getString("longtitle");
                fault.description = dict.getString("description");
                // A null consumertech value is stored as -1.
                fault.visibility = dict.isNull("consumertech") ? -1 : dict.getInt("consumertech");
                tmpFaultCodes.put(faulttypekey, fault);

            }

            faultCodes = tmpFaultCodes;
            WFIFault fault = getFault(12);

        } catch (Exception e) {
            Log.e("WFIFault", e.toString());
        }
    }

    public static WFIFault getFault(int faultCode) {
        String key = String.format("%d", faultCode);
        return faultCodes.get(key);
    }

    public String longTitleForHomeAutomationOption(int option) {
        String text = longTitle;
        // Only faults 23 and 24 with an option from 0 to 5 get an option label, e.g. fault 23 with
        // option 3 returns "Sump"; any other case returns longTitle.
        if ((faultCode == 23 || faultCode == 24) && option > -1 && option < 6) {
            text = HomeAutomationTextForOption(option);
        }

        return text;
    }

    private String HomeAutomationTextForOption(int option) {
        String text = longTitle;

        switch (option) {
            case 0:
                text = "None";
                break;
            case 1:
                text = "General Alarm";
                break;
            case 2:
                text = "Security";
                break;
            case 3:
                text = "Sump";
                break;
            case 4:
                text = "Carbon Monoxide";
                break;
            case 5:
                text = "Dirty Filter";
                break;
        }

        return text;
    }
}
