/*
 * Reads sku, token and payload from the store's purchase JSON; optString turns missing keys into
 * empty strings, and a malformed string throws JSONException.
 */
package com.evtetec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase JSON.
 */
public class Purchase {
    public String mSku;
    /**
     * Package-private; consumeAsync sends it to the store.
     */
    String mToken;
    String mDeveloperPayload;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
