/*
 * Drives the Play store's in-app billing service through its bound AIDL interface. startSetup must
 * finish binding before any other call, because every query, purchase and consume goes through
 * mService, which is set only in onServiceConnected. A purchase is a round trip:
 * launchPurchaseFlow stores the request code and listener, the store's screen returns to the
 * activity, and handleActivityResult passes the parsed Purchase on. Inventory and consume calls
 * each run on a new thread and post their listener to the main thread through mMainHandler.
 * dispose unbinds and drops any pending purchase listener.
 */
package com.evtetec.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play store's in-app billing service, version 3. Listeners are called on the main
 * thread. Purchases are not signature-checked.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes as the store returns them; 0 is the only success, and IabResult.isSuccess tests for
     * it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /** the service could not be reached */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /** the purchase result carried no data */
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    /**
     * Billing API version sent on every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Item type of every service call here except queryPurchases, whose caller picks it;
     * queryInventoryAsync passes this one.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private Context mContext;
    private boolean mDebugLog = false;
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so posted results reach listeners on the main thread whichever
     * thread built the helper.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** request code and listener of the purchase in progress */
    private int mRequestCode;
    /**
     * Non-null only while a purchase is pending; a second launch before the first answers replaces
     * both this and the request code.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Only the context is kept; it supplies the package name and does the binding and unbinding.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the store's billing service and asks whether it supports in-app items. Without a
     * store on the device the listener gets billing unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // With no store service on the device the listener is called at once, on the caller's
        // thread, and nothing is bound, so mServiceConn stays null.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs on the main thread once bound; the stub wraps the binder for the calls
                // below.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // The listener gets the store's own code, 0 when version 3 in-app billing is
                    // supported.
                    result = new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP),
                            "In-app billing support checked");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays registered; if the service comes back, onServiceConnected runs
                // again and calls the setup listener a second time.
                mService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if needed; the outcome arrives later in
        // onServiceConnected.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Unbinds only when setup got as far as binding.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a later activity result makes handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Asks the store for a buy intent and starts it for result under requestCode; the result comes
     * back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws RemoteException, IntentSender.SendIntentException {
        logDebug("Launching purchase flow for " + sku);
        // The empty last argument is the developer payload.
        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // On refusal the listener is called at once and nothing is stored, so no activity
            // result is expected.
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the screen starts so handleActivityResult can match its result.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Empty fill-in intent and zero flags; the screen's result comes back to act's
        // onActivityResult under requestCode.
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /**
     * Returns false when the result is not the purchase's; otherwise hands it to the purchase
     * listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request, or with no purchase pending, is left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each purchase is answered once and the listener may
        // start the next purchase.
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
            return true;
        }
        // No data gives the helper's bad-response code; data without RESPONSE_CODE counts as 0,
        // success.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Any parse failure leaves purchase null, so the listener can get an OK result
                // without a purchase.
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (Exception e) {
                logDebug("Unreadable purchase data: " + e);
            }
        }
        // Example: RESULT_OK, RESPONSE_CODE 0 and readable purchase JSON give a successful result
        // with the parsed Purchase.
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase finished"), purchase);
        return true;
    }

    /**
     * Reads the owned items of itemType into inv, page by page; returns the store's response code.
     */
    public int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // A null token asks for the first page; each answer's continuation token asks for the
        // next.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A failing page returns its code at once; purchases read from earlier pages stay
                // in inv.
                return response;
            }
            for (String purchaseData : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Purchase purchase = new Purchase(purchaseData);
                // Keyed by sku, so a later entry with the same sku replaces the earlier one.
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the owned skus so their details are fetched too. Example: owned [a] and
        // moreSkus [a, b] give [a, b], a only once.
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // Nothing to ask about: success without a service call.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(details);
            // Keyed by the sku in the store's answer, not by the asked list.
            inv.mSkuMap.put(d.mSku, d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Details of the owned skus only.
        queryInventoryAsync(true, null, listener);
    }

    /**
     * On a worker thread: the owned items and, with querySkuDetails, the details of the owned and
     * the given skus. The listener runs on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // A new thread per call; calls are not queued, and each fills its own Inventory.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    // Details come only after purchases succeed, since their sku list starts from
                    // the owned ones.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                } catch (Exception e) {
                    logDebug("Inventory query failed: " + e);
                    // Any exception, JSON parse errors included, is reported as the
                    // remote-exception code.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Inventory query finished");
                // Posted even on failure, with whatever inv holds by then.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes the purchase on a worker thread; the listener runs on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The store consumes by token; the sku only goes into the message.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consumed " + purchase.getSku());
                // The listener runs on the main thread after the worker's call has returned.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    private void logDebug(String msg) {
        // Logs only after enableDebugLogging(true).
        if (mDebugLog) Log.d(TAG, msg);
    }
}
