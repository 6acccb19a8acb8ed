/*
 * Makes the updater's network calls through AQuery, using the shared WFISetting from
 * MyApplication. A check logs in first when no session is stored, writes the returned user key and
 * session id back into those settings, then fetches the build info with the caller's callback.
 * Later checks can skip the login while that session is kept. downloadAppUpdate fetches the
 * package file to external storage and hands the result to the given callback.
 */
package com.lanvovio.symphony.classes.updater;

import android.app.Activity;
import android.os.Environment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.SymphonyActivity;
import com.lanvovio.symphony.classes.model.WFISetting;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WFIAppUpdaterClient {

    Activity activity;
    AQuery aq;

    WFISetting settings;

    public WFIAppUpdaterClient(Activity activity){
        this.activity = activity;
        aq = new AQuery(activity);
        settings = MyApplication.getInstance().customSetting;
    }

    public void checkForUpdates(AjaxCallback<JSONObject> callback){
        // Reuses a stored session only when both the session id and the user key are present.
        if (settings.sessionid != null && settings.userkey != null){
            getRemoteBuildNumber(callback);
        } else {
            getSession(callback);
        }
    }

    private void getSession(final AjaxCallback<JSONObject> callback){

        // With no stored credentials it returns silently, and the caller's callback is never
        // invoked.
        if (settings.userName == null || settings.password == null){
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("emailaddress", settings.userName);
        params.put("password", settings.password);

        String url = String.format("https://%s/awl/json/login/login.php", settings.adminAPI);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                try {

                    // A non-empty "err" clears both session fields and stops there without calling
                    // the callback. Success stores both values, then chains straight into the
                    // build request.
                    if (json.has("err") && json.getString("err").length() > 0){
                        settings.userkey = null;
                        settings.sessionid = null;
                    } else {
                        settings.userkey = json.getString("awlUserKey");
                        settings.sessionid = json.getString("sessionid");
                        getRemoteBuildNumber(callback);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getRemoteBuildNumber(final AjaxCallback<JSONObject> callback){

        String url = String.format("https://%s/mobile/?build", settings.symphonyURL);
        // The cookie and header are set on the caller's callback object, which AQuery uses for
        // this request.
        callback.cookie("sessionid", settings.sessionid);
        callback.header("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

        aq.ajax(url, JSONObject.class, callback);

    }

    public void downloadAppUpdate(AjaxCallback<File> callback){
        // Uses a fixed file name at the external storage root, so each download writes to the same
        // path.
        String APK = "Symphony-release.apk";
        String url = "https://" + settings.symphonyURL + "/mobile/" + APK;
        File ext = Environment.getExternalStorageDirectory();
        File target = new File(ext, APK);

        // The progress dialog is shown only for a SymphonyActivity, whose updater callback
        // dismisses it.
        if (SymphonyActivity.class.isInstance(activity)){
            ((SymphonyActivity)activity).showProgressDialog();
        }

        aq.download(url, target, callback);
    }
}
