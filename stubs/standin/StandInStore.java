/*
 * Stand-in: the Play store's billing service, for a host that has no store. It keeps a catalogue
 * (added by the host) and the items owned, and answers unpaid: buying a catalogue product is
 * cancelled by the user (1), a product outside it is unavailable (4). Only a test's own call to
 * takePayment() makes later purchases go through.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** purchase JSON of each owned sku */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private boolean paying = false;

    public StandInStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String price, String title) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("price", price).put("title", title).toString());
    }

    /** For tests only: purchases from now on are paid. */
    public synchronized void takePayment() {
        paying = true;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!catalogue.containsKey(sku)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        if (!paying) return response(1);
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", developerPayload);
        } catch (JSONException e) {
            return response(6);
        }
        // The sku counts as owned as soon as the buy intent is made, before any purchase screen
        // runs; the Play store records a purchase only after the user completes its flow.
        owned.put(sku, purchase);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) data.add(purchase.toString());
        Bundle bundle = response(0);
        // Everything owned comes back in one page: type and continuationToken are ignored, and no
        // INAPP_DATA_SIGNATURE_LIST or continuation token is returned, both of which the Play
        // store's version 3 getPurchases includes.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }
}
