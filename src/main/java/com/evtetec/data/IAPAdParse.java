/*
 * Builds one NetworkResponse in a single constructor pass: xSell, hub_order and low_order are read
 * in turn into three lists, and a failure in any of them sets the shared isError flag. The lists
 * are filled even when a section fails, so later sections still parse. query_interval is then read
 * from the last section object looked up. getResult hands back the finished response.
 */
package com.evtetec.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Parses the xSell, hub_order and low_order sections of a response into one NetworkResponse.
 * responseStatus is NET_RES_SUCCESS only if no section set isError.
 */
public class IAPAdParse {
	/**
	 * Shared by all three sections, so one bad section marks the whole response failed even when
	 * the others parse.
	 */
	private boolean isError = false;
	/**
	 * The failure values assigned in the branches below are overwritten by the final recomputation
	 * from isError.
	 */
	private int resultStatus;
	private NetworkResponse resp;
	

	public IAPAdParse(JSONObject databody ,int command) {
		resp = new NetworkResponse();
		// The command is copied into the response so the receiver can tell which request produced
		// it.
		resp.cmd = command;
			
			
		JSONObject xsellObj = ParseUtil.getObjectFromJSON(databody, "xSell");
		ArrayList<IAPAdDataModel> IAPAdList = new ArrayList<IAPAdDataModel>();
		// hub level json
		if(xsellObj == null) {
			// A missing xSell leaves IAPAdList empty, but hub_order and low_order are still
			// parsed.
			Log.e("", "*failure**** ");
			resultStatus = NetworkController.NET_RES_FAILURE;
			resp.errorCode = NetworkController.NET_ERROR_NULL;
			isError = true;				
		} 
		else {
			Log.i("", "*success****xSell ");
			// data level json
			try {
				// Each key under xSell is treated as a screen name and yields one IAPAdDataModel,
				// in the iterator's key order.
				Iterator dataKeysObj = xsellObj.keys();
				while (dataKeysObj.hasNext()){
					String IAPAdkey = (String) dataKeysObj.next();
					
					if(IAPAdkey.equalsIgnoreCase("main_menu")){		

					}
					else if(IAPAdkey.equalsIgnoreCase("pause_menu")){					
						
					}
					else if(IAPAdkey.equalsIgnoreCase("result_screen")){

					}
					
					// If any lookup in this block throws, the catch below ends the loop, keeping
					// the entries already added and skipping the remaining keys.
					JSONObject xsellScreenObj = ParseUtil.getObjectFromJSON(xsellObj, IAPAdkey); // to get screen_menu object
					int m_iShow= ParseUtil.getIntFromJSON(xsellScreenObj, "bShow");
					String m_strPopType = ParseUtil.getStringFromJSON(xsellScreenObj, "strType");
					int m_iAdStyle = ParseUtil.getIntFromJSON(xsellScreenObj, "intStyle");
					int m_iAdDisplayFrequency = ParseUtil.getIntFromJSON(xsellScreenObj, "intDisplayFrequency");				
					
					//save IAPIAdvObj
					IAPAdList.add(new IAPAdDataModel(IAPAdkey, m_iShow, m_strPopType, m_iAdStyle, m_iAdDisplayFrequency));
					
					Log.i("WMW", "###key: " + IAPAdkey);
					Log.i("WMW", "#####bShow: " + m_iShow);
					Log.i("WMW", "#####strType: " + m_strPopType);
					Log.i("WMW", "#####intStyle: " + m_iAdStyle);
					Log.i("WMW", "#####intDisplayFrequency: " + m_iAdDisplayFrequency);			
				}		
			} catch (Exception e) {
				// Only this inner catch marks the error; the outer catches further down just print
				// the stack trace.
				isError =true;
			}
		}


		ArrayList<LoWHubOrderDataModel> LoWHubOrderList = new ArrayList<LoWHubOrderDataModel>();
		// holds the most recently read section; query_interval is read from it below
		JSONObject objects = xsellObj;
		
		try {

			// Reassigning objects here means the xSell object is no longer the source for
			// query_interval.
			objects = ParseUtil.getObjectFromJSON(databody, "hub_order");
			if(objects == null){
				Log.e("", "*failure**** Response dosen't include key of "+ "hub_order" +".");
				resultStatus = NetworkController.NET_RES_FAILURE;
				resp.errorCode = NetworkController.NET_ERROR_NULL;
				isError = true;
			}else {
				Log.i("", "*success****hub_order ");			
				try {
					Iterator dataKeysObj = objects.keys();
					while (dataKeysObj.hasNext()) {
						String keyScreenName = (String) dataKeysObj.next();
						
						// Each hub_order entry maps a screen name to an int order, for example
						// "shop": 2 becomes LoWHubOrderDataModel("shop", 2).
						int intHubOrder= ParseUtil.getIntFromJSON(objects, keyScreenName);
						
						LoWHubOrderList.add(new LoWHubOrderDataModel(keyScreenName, intHubOrder));
						
						Log.i("WMW", "###keyScreenName: " + keyScreenName);
						Log.i("WMW", "#####intHubOrder: " + intHubOrder);
						
					}
				}catch (Exception e) {
					isError =true;
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
		}


		
		ArrayList<LoWHubOrderDataModel> LoWOrderList = new ArrayList<LoWHubOrderDataModel>();
		try {

			// After this assignment objects holds the low_order result, possibly null, for the
			// query_interval read.
			objects = ParseUtil.getObjectFromJSON(databody, "low_order");
			if(objects == null){
				Log.e("", "*failure**** Response dosen't include key of "+ "low_order" +".");
				resultStatus = NetworkController.NET_RES_FAILURE;
				resp.errorCode = NetworkController.NET_ERROR_NULL;
				isError = true;
			}else {
				Log.i("", "*success****low_order ");			
				try {
					Iterator dataKeysObj = objects.keys();
					while (dataKeysObj.hasNext()) {
						String keyScreenName = (String) dataKeysObj.next();
						
						int intLowOrder= ParseUtil.getIntFromJSON(objects, keyScreenName);
						
						LoWOrderList.add(new LoWHubOrderDataModel(keyScreenName, intLowOrder));
						
						Log.i("WMW", "###keyScreenName: " + keyScreenName);
						Log.i("WMW", "#####intLowOrder: " + intLowOrder);
						
					}
				}catch (Exception e) {
					isError =true;
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
		}



		try {
			// query_interval is looked up inside low_order, not at the top level of databody.
			resp.updateInterval = ParseUtil.getIntFromJSON(objects, "query_interval");
			Log.d("", "updateInterval: " + resp.updateInterval);

		} catch (Exception e) {
			e.printStackTrace();
		}


		// Recomputed from isError, replacing the earlier failure assignments. The lists are attached
		// even on failure and may be partial or empty.
		resultStatus = isError? NetworkController.NET_RES_FAILURE: NetworkController.NET_RES_SUCCESS;
		Log.d("", "resultStatus: " + resultStatus);
		resp.responseStatus = resultStatus;
		// Lists go into response1 (cross-sell), response2 (hub order) and response3 (low order);
		// receivers depend on this slot order.
		resp.response1  = IAPAdList;
		resp.response2  = LoWHubOrderList;
		resp.response3  = LoWOrderList;

	}

	/**
	 * Returns the one response built by the constructor; repeated calls give the same instance.
	 */
	public NetworkResponse getResult(){
		return resp;
	}




}
