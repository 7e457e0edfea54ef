/*
 * Stand-in: the Swrve analytics SDK's static entry points, with the calls this project makes. They
 * act on the one Swrve instance; see Swrve for what reaches the log instead of a Swrve server.
 */
package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;

import com.swrve.sdk.config.SwrveConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class SwrveSDK {
    private static Swrve instance;

    public static Swrve createInstance(Context context, int appId, String apiKey, SwrveConfig config) {
        instance = new Swrve(context, appId, apiKey, config == null ? new SwrveConfig() : config);
        return instance;
    }

    /** null before createInstance */
    public static Swrve getInstance() {
        return instance;
    }

    public static SwrveConfig getConfig() {
        return instance.config;
    }

    public static void onCreate(Activity activity) {
        instance.onCreate(activity);
    }

    public static JSONObject getDeviceInfo() throws JSONException {
        return instance.getDeviceInfo();
    }

    /**
     * This and the other static event calls below log even before createInstance, as they never
     * read the instance; the Swrve SDK instead throws a RuntimeException when no instance has been
     * created.
     */
    public static void event(String name) {
        Swrve.queue("event " + name);
    }

    public static void event(String name, Map<String, String> payload) {
        Swrve.queue("event " + name + " " + new JSONObject(payload));
    }

    public static void purchase(String item, String currency, int quantity, int cost) {
        Swrve.queue("purchase item=" + item + " currency=" + currency + " quantity=" + quantity + " cost=" + cost);
    }

    public static void currencyGiven(String givenCurrency, double givenAmount) {
        Swrve.queue("currency_given currency=" + givenCurrency + " amount=" + givenAmount);
    }

    public static void iapPlay(String productId, double productPrice, String currency, String purchaseData,
                               String dataSignature) {
        iapPlay(productId, productPrice, currency, null, purchaseData, dataSignature);
    }

    public static void iapPlay(String productId, double productPrice, String currency, SwrveIAPRewards rewards,
                               String purchaseData, String dataSignature) {
        Swrve.queue("iap product_id=" + productId + " price=" + productPrice + " currency=" + currency
                + " rewards=" + (rewards != null) + " receipt=" + purchaseData + " signature=" + dataSignature);
    }
}
