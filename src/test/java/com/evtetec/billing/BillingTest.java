/*
 * Robolectric tests of billing through BaseActivity's GlobalPurchaseHandler against StandInStore,
 * an in-process store that Host installs. Results arrive on worker and main threads, so each check
 * waits with Host.idleUntil for a notify line in the log. A purchase goes through the store's
 * screen, whose started intent is fed back as the activity's result. The tests cover a missing
 * store, refused and unknown purchases, a bought item restored later, a consumable consumed,
 * unknown product info, and unbinding on destroy.
 */
package com.evtetec.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.evtetec.common.BaseActivity;
import com.evtetec.config.GlobalPurchaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.Host;
import standin.StandInStore;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BaseActivity> controller;
    private BaseActivity activity;
    private GlobalPurchaseHandler billing;

    /**
     * The store is installed before the activity exists, so setup binds to it; returns only after
     * availability true is logged.
     */
    private StandInStore startWithStore() throws Exception {
        StandInStore store = Host.installStore(app);
        start();
        assertTrue(notified("notifyIAPAvailability true"));
        return store;
    }

    /**
     * Without installStore no store is bound, and availability is reported false.
     */
    private void start() {
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        billing = activity.purchaseHandler;
    }

    /**
     * Polls until the text is logged under BaseActivity.TAG; the tests assert the outcome is true.
     */
    private static boolean notified(String text) throws InterruptedException {
        return Host.idleUntil(() -> Host.logged(BaseActivity.TAG, text));
    }

    /** Buys the sku; the store's purchase screen answers and the result goes back to the activity. */
    private void purchaseThroughTheStoreScreen(String sku) {
        billing.requestPurchase(sku);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The screen's own intent serves as result data, so the extras the store put on it reach
        // handleActivityResult.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
    }

    @Test
    public void withoutAStoreBillingIsUnavailable() throws Exception {
        start();

        assertTrue(notified("notifyIAPAvailability false"));
    }

    @Test
    public void anUnpaidOrUnknownPurchaseFails() throws Exception {
        startWithStore();

        // Without takePayment level_pack is refused, and not_for_sale is unknown to the store;
        // both must end in failure.
        billing.requestPurchase("level_pack");
        assertTrue(notified("notifyPurchaseFailed level_pack"));
        billing.requestPurchase("not_for_sale");
        assertTrue(notified("notifyPurchaseFailed not_for_sale"));
    }

    @Test
    public void aPaidPurchaseIsOwnedAndRestored() throws Exception {
        StandInStore store = startWithStore();
        store.takePayment();

        purchaseThroughTheStoreScreen("level_pack");
        assertTrue(notified("notifyPurchaseSuccess level_pack false"));

        // Owned items are reported again with restored true, and the preferences' initialized flag
        // is set.
        billing.requestPurchaseUpdate();
        assertTrue(notified("notifyPurchaseSuccess level_pack true"));
        assertTrue(activity.getPreferences(0).getBoolean(WMWPurchaseHandler.INITIALIZED, false));
        billing.requestIAPAvailability();
        assertTrue(notified("notifyProductInfo level_pack $1.99 Level pack"));
    }

    @Test
    public void aPaidConsumableIsConsumedThenReported() throws Exception {
        StandInStore store = startWithStore();
        store.takePayment();
        purchaseThroughTheStoreScreen("level_pack");
        assertTrue(notified("notifyPurchaseSuccess level_pack false"));
        // Info for the consumable is fetched first, so the later purchase report can carry its
        // price and title.
        billing.requestIAPProductInfo("2206619", "Coins");
        assertTrue(notified("notifyProductInfo 2206619 $0.99 Coins"));

        purchaseThroughTheStoreScreen("2206619");

        assertTrue(notified("notifyPurchaseSuccess 2206619 false"));
        // Checked without waiting, so this line must be logged no later than the success line.
        assertTrue(Host.logged(BaseActivity.TAG, "notifyProductPurchase 2206619 $0.99 Coins true"));
        // Once consumed, the sku no longer appears among the store's owned items.
        assertFalse(store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString().contains("2206619"));
    }

    @Test
    public void productInfoOfAnUnknownProductFails() throws Exception {
        startWithStore();

        billing.requestIAPProductInfo("not_for_sale", "Nothing");

        assertTrue(notified("notifyProductInfoFailed not_for_sale"));
    }

    @Test
    public void closingUnbindsTheStore() throws Exception {
        startWithStore();

        // Pause, stop and destroy run in order so onDestroy closes the handler.
        controller.pause().stop().destroy();

        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
