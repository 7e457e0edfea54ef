/*
 * Stand-in: the Swrve analytics SDK's instance, with the calls this project makes. No Swrve server
 * is reached: what the SDK would queue for upload (events, session steps, user updates) is written
 * to the log under the tag "SwrveSDK", with its name and values.
 */
package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Swrve {
    public static final String TAG = "SwrveSDK";

    final Context context;
    final int appId;
    final String apiKey;
    final SwrveConfig config;

    Swrve(Context context, int appId, String apiKey, SwrveConfig config) {
        this.context = context;
        this.appId = appId;
        this.apiKey = apiKey;
        this.config = config;
    }

    public static String getVersion() {
        return "stand-in";
    }

    static void queue(String item) {
        Log.i(TAG, item);
    }

    void onCreate(Activity activity) {
        queue("session_start app_id=" + appId + " app_version=" + config.getAppVersion() + " user=" + config.getUserId());
    }

    JSONObject getDeviceInfo() throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        info.put("swrve.device_name", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("swrve.os", "Android " + Build.VERSION.RELEASE);
        info.put("swrve.device_dpi", metrics.densityDpi);
        info.put("swrve.device_width", metrics.widthPixels);
        info.put("swrve.device_height", metrics.heightPixels);
        return info;
    }

    public void userUpdate(Map<String, String> attributes) {
        queue("user_update " + new JSONObject(attributes));
    }

    public void onPause() {
        queue("session_pause");
    }

    public void onResume(Activity activity) {
        queue("session_resume");
    }

    public void onDestroy(Activity activity) {
        queue("session_end");
    }

    public void onLowMemory() {
        queue("low_memory");
    }

    public void onNewIntent(Intent intent) {
        queue("new_intent " + intent);
    }
}
