package com.evtetec.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.evtetec.billing.IabHelper;
import com.evtetec.billing.WMWPurchaseHandler;

/**
 * 
 * 
 *                      ####  I A P   S T O R E   S P E C I F I C   ####
 *
 *              Thin wrapper that forwards purchase requests to the WMWPurchaseHandler.
 * 
 */


public class GlobalPurchaseHandler{
	
	private WMWPurchaseHandler purchaseHandler;

	/**
	 * Creates the wrapped purchase handler.
	 * @param activity: current activity
	 * @param handler: callback handler
	 */
	public GlobalPurchaseHandler(Activity activity, Handler handler){
		// Built once per wrapper; every request below is forwarded to this one instance.
		purchaseHandler = new WMWPurchaseHandler(activity,handler);
	}

	/**
	 * This is a method that allows the dev implement the IAB self managed sku checking.
	 * @return nothing
	 */
	public void requestIAPAvailability(){
		purchaseHandler.requestItemData();
	}

	/**
	 * This is a method that allows the dev implement the IAB self managed purchases feature.
	 * @param skuName: the Store product ID
	 * @return nothing
	 */
	public void requestPurchase(String skuName){
		purchaseHandler.requestPurchase(skuName);
	}

	/**
	 * This is a method that allows the IAB self managed purchases feature to be reconciled. 
	 * This is used to make up for failed purchases or to sync current purchases state with the device. 
	 * @return nothing
	 */
	public void requestPurchaseUpdate(){
		// Reconciling purchases is carried out by the wrapped handler's restore request.
		purchaseHandler.requestRestore();
	}

	/**
	 * This is a method that allows the device to request SKU data for display.
	 * @param skuName: the Store product ID 
	 * @param type : product type
	 * @return nothing
	 */
	public void requestIAPProductInfo(String skuName, String type){
		purchaseHandler.requestItemInfo(skuName, type);
	}
	
	/**
	 * Returns false when the wrapped handler has no helper, so the caller can treat the result as
	 * not belonging to billing.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		IabHelper helper = purchaseHandler.getHelper();
		if(helper != null){
			return helper.handleActivityResult(requestCode, resultCode, data);
		} else {
			return false;
		}
	}
	public void close(){
		// Forwards shutdown; the reference is kept, so later calls still reach the disabled
		// handler.
		purchaseHandler.disabled();
	}
}
