/*
 * Keeps the advertising id and its limit-ad-tracking flag in one static synchronized map, backed
 * by the app's private "user_prefs" preferences so the last values survive restarts. The first
 * getUtilsInfo call builds the map from that cache, setGida and setIsLat update the map and write
 * through to preferences, and the getters read only the map. All state is static, so every caller
 * shares one copy, and setIsLat also turns on isGidaCollected.
 */
package com.evtetec.dcpi.swrveutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SwrveUtilsInfo {

    private static final String TAG = "SwrveUtilsInfo";

    /**
     * Built by init and null until the first getUtilsInfo call; the getters below treat null as
     * nothing known yet.
     */
    private static Map<String, Object> _utilsInfo;
    private static Context _context;
    private static SharedPreferences mUserPrefs;
    private static String USER_PREFS = "user_prefs";
    public static String GIDA = "gida";
    public static String ISLAT = "is_lat";
    public static String defaultEmpty = "";
    /**
     * Sentinel for no identifier: getGIDA returns it when none is stored and isGidaAvailable
     * compares against it.
     */
    public static String defaultGida = "00000000-0000-0000-0000-000000000000";
    /**
     * The three values stored under ISLAT: 1 when tracking is limited, 0 when it is not, 2 when
     * the platform lookup failed.
     */
    public static int isLatEnabled = 1;
    public static int isLatDisabled = 0;
    public static int isLatException = 2;
    private static String an_id;
    private static boolean isGidaCollected;

    private static Map<String, Object> init(Context context) {
        _context = context;
        mUserPrefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);

        _utilsInfo = Collections.synchronizedMap(new HashMap<String, Object>());

        // ISLAT is always seeded, falling back to isLatException (2) when nothing was cached,
        // while GIDA is added only when a real id was cached and stays absent otherwise.
        _utilsInfo.put(ISLAT, getCachedIsLat());
        if (!getCachedGIDA().equals(defaultGida))
            _utilsInfo.put(GIDA, getCachedGIDA());

        return _utilsInfo;
    }

    private static String getCachedGIDA() {
        String cachedGIDA = mUserPrefs.getString(GIDA, defaultGida);
        // A stored null or empty string becomes the sentinel, so callers need only one comparison.
        if (cachedGIDA == null || cachedGIDA.isEmpty()) {
            Log.d(TAG, "Using default Gida");
            cachedGIDA = defaultGida;
        }

        Log.d(TAG, "[GIDA] cachedGIDA = " + cachedGIDA );
        return cachedGIDA;
    }

    private static int getCachedIsLat() {
        return mUserPrefs.getInt(ISLAT, isLatException);
    }

    private static void setCachedGIDA(String gida) {
        SharedPreferences.Editor editor = null;
        try {
            editor = mUserPrefs.edit();
            editor.putString(GIDA, gida);
            // commit writes synchronously, so the value is on disk before this returns; a null
            // mUserPrefs surfaces as the caught NullPointerException from edit().
            editor.commit();
        } catch (NullPointerException nullEx) {
            Log.d(TAG, "Unable to get shared preferences editor: " + nullEx.getStackTrace());
        }
    }

    private static void setCachedIsLat(int isLat) {
        SharedPreferences.Editor editor = null;
        try {
            editor = mUserPrefs.edit();
            editor.putInt(ISLAT, isLat);
            editor.commit();
        } catch (NullPointerException nullEx) {
            Log.d(TAG, "Unable to get shared preferences editor: " + nullEx.getStackTrace());
        }
    }

    public static void setGida(Context context, String gida) {
        // getUtilsInfo runs first so that init has opened mUserPrefs before the cache write.
        getUtilsInfo(context).put(GIDA, gida);
        setCachedGIDA(gida);
    }

    public static void setIsLat(Context context, int isLat) {
        getUtilsInfo(context).put(ISLAT, isLat);
        setCachedIsLat(isLat);
        // Marks collection as done even when isLat is isLatException, so the flag means an attempt
        // finished, not that an id exists.
        setGidaCollected(true);
    }

    public static void setGidaCollected(boolean isGidaCollected) {
        SwrveUtilsInfo.isGidaCollected = isGidaCollected;
    }

    public static boolean isGidaCollected() { return isGidaCollected; }

    public static String getGIDA() {
        // Returns the sentinel both before init and when no GIDA entry exists.
        if (_utilsInfo != null && _utilsInfo.get(GIDA) != null) {
            Log.d(TAG, "[GIDA] getGIDA - " + _utilsInfo.get(GIDA).toString() );
            return _utilsInfo.get(GIDA).toString();
        }
        return defaultGida;
    }

    public static Integer getIsLat() {
        if (_utilsInfo != null) {
            return (Integer) _utilsInfo.get(ISLAT);
        }
        return null;
    }

    public static boolean isGidaAvailable() {
        // True only when the stored id differs from the sentinel, so a failed lookup or an empty
        // cache reports false.
        return getGIDA() != null && !getGIDA().equals(defaultGida);
    }

    public static Map<String, Object> getUtilsInfo(Context context) {
        // Only the first call's context is used; later calls return the same map whatever context
        // they pass.
        if (_utilsInfo == null) {
            _utilsInfo = init(context);
        }
        return _utilsInfo;
    }

    private static String getFromManifest(String Key) {
        String value = null;
        try {
            ApplicationInfo
                    app =
                    _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // A missing meta-data bundle or an unset _context throws inside the try and is logged,
            // so the caller gets null instead of an exception.
            value = bundle.getString(Key);
        } catch (Exception exception) {
            Log.d(TAG, "Exception while retrieving manifest data.");
        }

        return value;
    }

}
