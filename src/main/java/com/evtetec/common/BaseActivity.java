/*
 * Ties billing to the activity lifecycle: onCreate builds the GlobalPurchaseHandler,
 * onActivityResult offers each result to it before the default handling, and onDestroy closes it.
 * BillingTest matches the notify methods' log text exactly, so their word order and spacing
 * matter.
 */
package com.evtetec.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evtetec.config.GlobalPurchaseHandler;

/**
 * Owns the billing handler and passes its notifications on to the native game. The native game is
 * not part of this project, so each notification is written to the log under TAG.
 */
public class BaseActivity extends Activity {
	/**
	 * The tag under which the tests look for the notify lines.
	 */
	public static final String TAG = "WMW-Native";

	public GlobalPurchaseHandler purchaseHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// new Handler() uses the calling thread's looper, the main one here since onCreate runs on
		// it.
		purchaseHandler = new GlobalPurchaseHandler(this, new Handler());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results the handler returns false for reach Activity's default handling.
		if (!purchaseHandler.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// BillingTest expects destroying the activity to leave an unbound service connection.
		purchaseHandler.close();
		super.onDestroy();
	}

	public void notifyIAPAvailability(boolean available) {
		Log.i(TAG, "notifyIAPAvailability " + available);
	}

	public void notifyPurchaseSuccess(String sku, boolean restored) {
		Log.i(TAG, "notifyPurchaseSuccess " + sku + " " + restored);
	}

	public void notifyPurchaseFailed(String sku) {
		Log.i(TAG, "notifyPurchaseFailed " + sku);
	}

	public void notifyProductPurchase(String sku, String price, String title, boolean consumable) {
		Log.i(TAG, "notifyProductPurchase " + sku + " " + price + " " + title + " " + consumable);
	}

	public void notifyProductInfo(String sku, String price, String title) {
		Log.i(TAG, "notifyProductInfo " + sku + " " + price + " " + title);
	}

	public void notifyProductInfoFailed(String sku) {
		Log.i(TAG, "notifyProductInfoFailed " + sku);
	}
}
