package com.evtetec.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.Constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges IabHelper callbacks to the owning activity. Every notification casts mActivity to
 * BaseActivity, so the activity passed in must be one.
 */
public class WMWPurchaseHandler implements
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener {
    private static final String TAG = "WMW-G-IAP";
    /**
     * SKUs listed here are consumed after purchase and on restore; any other SKU is treated as
     * permanently owned. Matching is exact string equality.
     */
    private static final String[] kConsumables = new String[]
            {
                    "2206619"
            };

    /**
     * Preference key in the activity's private preferences. Set false whenever a purchase is
     * requested and true only after a restore query returns 0.
     */
    public static final String INITIALIZED = "Google_IAP_Initialized_3";

    /**
     * our activity
     */
    private Activity mActivity;

    /**
     * IAB helper
     */
    private IabHelper mHelper;

    /**
     * flag indicating if IAP is supported
     */
    private boolean mIsSupported = false;

    /**
     * flag indicating if we've received our first initialisation callback
     */
    private boolean mHasInitialised = false;

    /**
     * flag indicating that we're pending a restore
     */
    private boolean mPendingRestore = false;

    /**
     * SKU of purchase currently in progress
     */
    private String mPurchaseSku;

    /**
     * details of items, keyed by sku
     */
    private HashMap<String, SkuDetails> mDetails = new HashMap<String, SkuDetails>();

    /**
     * Constructor.  Constructs and initialises instance for use.
     */
    public WMWPurchaseHandler(Activity activity, Handler handler) {
        mActivity = activity;

        String publicKey = Constants.GOOGLE_IAP_PUBLIC_KEY;

        // create and initialise helper
        mHelper = new IabHelper(mActivity, publicKey);
        mHelper.enableDebugLogging(true);
        // Setup is asynchronous. mHasInitialised stays false until onIabSetupFinished runs, so a
        // restore requested before then is deferred.
        mHelper.startSetup(this);
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Disabling, cleanup.
     */
    //-----------------------------------------------------------------------------------------------
    public void disabled() {
        // dispose of the helper
        mHelper.dispose();
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Called when IAB setup has been completed.
     *
     * @param result setup result
     */
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "onIabSetupFinished: " + result.getMessage());

        // update flags
        mIsSupported = result.isSuccess();
        // Must be set before the pending restore below runs. Otherwise requestRestore would just
        // mark the restore pending again and never run it.
        mHasInitialised = true;

        // pass to our parent
        ((BaseActivity) mActivity).notifyIAPAvailability(mIsSupported);

        // handle pending restore
        if (mPendingRestore) {
            // Replays a restore requested before setup finished. If setup failed, requestRestore
            // reports unavailability instead of querying.
            requestRestore();
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Called when purchase has been completed
     *
     * @param result   result of the purchase
     * @param purchase purchase made, may be null
     */
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(TAG, "onIabPurchaseFinished: " + result);

        if ((purchase != null) && (purchase.getDeveloperPayload() != null)) {
            Log.d(TAG, "developer payload: " + purchase.getDeveloperPayload());
        }

        // 7 = item already owned
        if (result.mResponse == 7) {
            // this is actually a restore...
            Log.d(TAG, "Purchasing item is already owned: " + mPurchaseSku);
            ((BaseActivity) mActivity).notifyPurchaseSuccess(mPurchaseSku, true);
        } else if ((purchase != null) && (result.mResponse != IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED)) {
            if (result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                // purchase succeeded
                Log.d(TAG, "Purchase was successful: " + purchase.getSku());
                // if this item is consumable, must consume it now
                if (isConsumable(purchase.getSku())) {
                    try {
                        // For consumables, success is reported from onConsumeFinished rather than
                        // here, so the item is only granted once consumption succeeds.
                        mHelper.consumeAsync(purchase, this);
                    } catch (Exception e) {
                        Log.i(TAG, "An exception occured while attempting to consume product");
                        e.printStackTrace();
                        ((BaseActivity)mActivity).notifyPurchaseFailed(purchase.getSku());
                    }
                } else {
                    // Details are only present if requestItemInfo cached them earlier. Without
                    // them, only notifyPurchaseSuccess is sent.
                    SkuDetails detail = mDetails.get(purchase.getSku());
                    if (detail != null) {
                        ((BaseActivity) mActivity).notifyProductPurchase(detail.mSku, detail.mPrice, detail.mTitle, isConsumable(detail.mSku));
                    }
                    ((BaseActivity) mActivity).notifyPurchaseSuccess(purchase.getSku(), false);
                }
            } else {
                // special processing for unavailable items - otherwise fall through...
                boolean failed = true;

                // 4 = item unavailable
                if ((result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) || (result.mResponse == 4)) {
                    // indicate unavailable
                    Log.d(TAG, "Purchase unavailable: " + mPurchaseSku);
                    ((BaseActivity) mActivity).notifyPurchaseFailed(mPurchaseSku);
                    // Clearing the flag stops a second notifyPurchaseFailed for the same SKU
                    // below.
                    failed = false;
                }

                if (failed) {
                    // other failure
                    Log.d(TAG, "Purchase failed: " + mPurchaseSku);
                    ((BaseActivity) mActivity).notifyPurchaseFailed(mPurchaseSku);
                }
            }
        } else {
            // user cancelled or no purchase returned
            Log.d(TAG, "Purchase was cancelled: " + mPurchaseSku);
            ((BaseActivity) mActivity).notifyPurchaseFailed(mPurchaseSku);
        }

        // clear the purchase SKU
        mPurchaseSku = null;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // Answers requestItemData. On success, reports every SKU the inventory lists as owned.
        Log.d(TAG, "onQueryInventoryFinished: " + result.mMessage);

        // check result
        if ((result.isSuccess()) && (result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK)) {
            // pass owned item data to parent
            List<String> owned = inv.getAllOwnedSkus();

            for (String s : owned) {
                SkuDetails detail = inv.getSkuDetails(s);
                ((BaseActivity) mActivity).notifyProductInfo(detail.mSku, detail.mPrice, detail.mTitle);
            }
        } else {
            // failure
            ((BaseActivity) mActivity).notifyProductInfoFailed("");
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Called when consumption has finished
     *
     * @param purchase purchase that was consumed
     * @param result   flag indicating success/failure
     */
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "onConsumeFinished: " + result.mMessage);

        // process result
        if (!result.isSuccess()) {
            Log.d(TAG, "Failed to consume item: " + purchase.getSku());
            ((BaseActivity) mActivity).notifyPurchaseFailed(purchase.getSku());
        } else {
            // Same cache as in onIabPurchaseFinished: filled only by ItemDataResponder.
            SkuDetails detail = mDetails.get(purchase.getSku());
            if (detail != null) {
                ((BaseActivity)mActivity).notifyProductPurchase(
                        detail.mSku,
                        detail.mPrice,
                        detail.mTitle,
                        isConsumable(detail.mSku));
            }
            ((BaseActivity) mActivity).notifyPurchaseSuccess(purchase.mSku, false);
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Requests data on all items for sale
     */
    //-----------------------------------------------------------------------------------------------
    public void requestItemData() {
        // are we supported
        if (mIsSupported && (mHelper != null)) {
            // Captured outside the Runnable, where this would refer to the Runnable instead of the
            // handler.
            final IabHelper.QueryInventoryFinishedListener responder = this;

            // Helper calls are posted to the UI thread, so callers may invoke this from any
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(responder);
                    } catch (Exception e) {
                        Log.i(TAG, "An exception occured while attempting to request item data.");
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // indicate that we're not supported
            ((BaseActivity) mActivity).notifyIAPAvailability(mIsSupported);
            Log.i(TAG, "IAP is not supported");
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Requests purchase of specified item.
     *
     * @param item sku of item
     */
    //-----------------------------------------------------------------------------------------------
    public void requestPurchase(final String item) {
        // The flag is cleared before the support check, so it is false even when IAP is
        // unsupported, until a later restore succeeds.
        SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putBoolean(INITIALIZED, false);
        editor.commit();
        // are we supported
        if (mIsSupported && (mHelper != null)) {
            Log.d(TAG, "Requesting purchase for: " + item);

            final IabHelper.OnIabPurchaseFinishedListener responder = this;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // indicate which purchase we're performing
                    mPurchaseSku = item;
                    try {
                        // Request code 0 identifies this flow's result.
                        mHelper.launchPurchaseFlow(mActivity, item, 0, responder);
                    } catch (Exception e) {
                        Log.i(TAG, "An exception occured while attempting to launch purchase flow.");
                        e.printStackTrace();
                        ((BaseActivity)mActivity).notifyPurchaseFailed(item);
                    }
                }
            });
        } else {
            // indicate that we're not supported
            ((BaseActivity) mActivity).notifyIAPAvailability(mIsSupported);
            Log.i(TAG, "IAP is not supported");
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Requests product restore.
     */
    //-----------------------------------------------------------------------------------------------
    public void requestRestore() {
        // handle not-yet-initialised
        if (!mHasInitialised) {
            // Deferred. onIabSetupFinished calls this again once setup completes.
            mPendingRestore = true;
            return;
        } else {
            // are we supported
            if (mIsSupported && (mHelper != null)) {
                // Cleared before posting, so a later call while initialised does not see a stale
                // pending flag.
                mPendingRestore = false;
                // Consumption results go to onConsumeFinished. For a restored consumable, that
                // callback reports it again with the restore flag false.
                final IabHelper.OnConsumeFinishedListener responder = this;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Inventory inventory = new Inventory();

                            // queryPurchases runs synchronously on the UI thread here. "inapp"
                            // limits the query to one-time products, not subscriptions.
                            if (mHelper.queryPurchases(inventory, "inapp") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                                List<String> owned = inventory.getAllOwnedSkus();

                                for (String s : owned) {
                                    ((BaseActivity) mActivity).notifyPurchaseSuccess(s, true);
                                }

                                // Consumables were already reported as restored above. Consuming
                                // them removes them from the owned list, so later restores do not
                                // report them again.
                                for (Purchase p : inventory.getAllPurchases()) {
                                    if (isConsumable(p.getSku())) {
                                        mHelper.consumeAsync(p, responder);
                                    }
                                }

                                // The only place INITIALIZED becomes true: after a successful
                                // purchase query.
                                SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
                                editor.putBoolean(INITIALIZED, true);
                                editor.commit();
                            } else {
                                SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
                                editor.putBoolean(INITIALIZED, false);
                                editor.commit();
                            }
                        } catch (Exception e) {
                            // Exceptions are only logged. No callback reaches the activity, and
                            // INITIALIZED keeps whatever value it had.
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // indicate that we're not supported
                ((BaseActivity) mActivity).notifyIAPAvailability(mIsSupported);
                Log.i(TAG, "IAP is not supported");
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Requests price on specified item.
     *
     * @param item sku of item
     * @param name name of item
     */
    //-----------------------------------------------------------------------------------------------
    public void requestItemInfo(final String item, final String name) {
        // are we supported
        if (mIsSupported && (mHelper != null)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Requesting item info for: " + item + "/" + name);
                    // submit query
                    List<String> skus = Arrays.asList(item);
                    try {
                        // true asks for SKU details as well as purchases. A separate responder per
                        // request carries the caller's SKU and display name to the callback.
                        mHelper.queryInventoryAsync(true, skus, new ItemDataResponder(mActivity, item, name));
                    } catch (Exception e) {
                        Log.i(TAG, "An exception occured while requesting item info.");
                        e.printStackTrace();
                        ((BaseActivity) mActivity).notifyProductInfoFailed(item);
                    }
                }
            });
        } else {
            // indicate failure
            ((BaseActivity) mActivity).notifyProductInfoFailed(item);
            Log.i(TAG, "IAP is not supported");
        }
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Private implementation of response to item data requests
     */
    //-----------------------------------------------------------------------------------------------
    private class ItemDataResponder implements IabHelper.QueryInventoryFinishedListener {
        /**
         * our activity
         */
        public Activity mActivity;

        /**
         * item sku
         */
        public String mSku;

        /**
         * item name
         */
        public String mName;

        //-------------------------------------------------------------------------------------------
        /**
         * Constructor, intialises class for use.
         *
         * @param activity Activity that is initiating the request
         * @param sku      sku of item
         * @param name     name of item
         */
        //-------------------------------------------------------------------------------------------
        public ItemDataResponder(Activity activity, String sku, String name) {
            mActivity = activity;
            mSku = sku;
            mName = name;
        }

        /**
         * Handles the reply to one requestItemInfo call. Exactly one notifyProductInfo or
         * notifyProductInfoFailed is sent per request.
         */
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "ItemDataResponder.onQueryInventoryFinished: " + result.mMessage);

            // check result
            if ((result.isSuccess()) && (result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK)) {
                // pass price to parent
                SkuDetails detail = inv.getSkuDetails(mSku);
                if (detail != null) {
                    ((BaseActivity) mActivity).notifyProductInfo(mSku, detail.mPrice, mName);
                    // Caches the details so purchase and consume callbacks can report price and
                    // title later.
                    mDetails.put(detail.mSku, detail);
                }
                else {
                    ((BaseActivity)mActivity).notifyProductInfoFailed(mSku);
                }
            } else {
                // failure
                ((BaseActivity) mActivity).notifyProductInfoFailed(mSku);
            }
        }
    } // end private class ItemDataResponder

    /**
     * Exposes the helper so the activity can reach it directly.
     */
    public IabHelper getHelper() {
        return mHelper;
    }

    /**
     * Linear scan of kConsumables. A null sku returns false, since equals(null) is false.
     */
    private boolean isConsumable(String sku) {
        for (int i = 0; i < kConsumables.length; i++) {
            if (kConsumables[i].equals(sku)) return true;
        }
        return false;
    }
}
