package com.lanvovio.symphony.classes.IO;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lanvovio.symphony.MyApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WFITendrilClient {
    AQuery aq;
    String serverName;
    String gwID;
    int requestType;

    public void login(String username, String password) {
        this.aq = new AQuery(MyApplication.getAppContext());
        Map<String, Object> params = new HashMap<>();
        params.put("UserName", username);
        params.put("Password", password);
        String url = String.format("https://%s/HEMS/JSON/User/Login.php",serverName);
        this.aq.ajax(url, params, JSONObject.class, this, "jsonResponse");
    }

    public void jsonResponse(String url, JSONObject json, AjaxStatus status) {
        if (json != null) { // success!
            Log.v("Login RESP", json.toString());
        }
    }
}
