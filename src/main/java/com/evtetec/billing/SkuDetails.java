package com.evtetec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing, read from the store's details JSON.
 */
public class SkuDetails {
    public String mSku;
    public String mPrice;
    public String mTitle;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }
}
