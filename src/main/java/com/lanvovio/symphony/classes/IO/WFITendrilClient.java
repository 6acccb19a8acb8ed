/*
 * Sends a login request through AQuery to the host held in serverName, with both credentials
 * encoded into the query string, and only logs the JSON reply; nothing else uses the result.
 */
package com.lanvovio.symphony.classes.IO;

import android.net.Uri;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lanvovio.symphony.MyApplication;

import org.json.JSONObject;

public class WFITendrilClient {
    AQuery aq;
    String serverName;
    String gwID;
    int requestType;

    public void login(String username, String password) {
        this.aq = new AQuery(MyApplication.getAppContext());
        String url = String.format("https://%s/HEMS/JSON/User/Login.php?UserName=%s&Password=%s",serverName,Uri.encode(username), Uri.encode(password));
        // AQuery invokes the handler by method name on this object, so "jsonResponse" must match
        // the public method below and its three parameters.
        this.aq.ajax(url, JSONObject.class, this, "jsonResponse");
    }

    public void jsonResponse(String url, JSONObject json, AjaxStatus status) {
        if (json != null) { // success!
            Log.v("Login RESP", json.toString());
        }
    }
}
