package com.evtetec.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the promotion list for one fixed app ID. responseStatus is NET_RES_SUCCESS only if every
 * entry has usable start, end and st values and at least one entry exists.
 */
public class IAPPromoParse {
	private boolean isError = false;
	private int resultStatus;
	private NetworkResponse resp;
	

	public IAPPromoParse(JSONObject databody ,int command) {
		resp = new NetworkResponse();
		resp.cmd = command;
			
			
		JSONObject promotionObj = ParseUtil.getObjectFromJSON(databody, "promotion");
		ArrayList<IAPPromoDataModel> IAPPromoList = new ArrayList<IAPPromoDataModel>();
		// hub level json
		if(promotionObj == null) {
			Log.e("", "*failure**** ");
			resultStatus = NetworkController.NET_RES_FAILURE;
			resp.errorCode = NetworkController.NET_ERROR_NULL;
			isError = true;				
		} 
		else {
			Log.i("", "*success****promotion ");
			// data level json
			try {
				Iterator dataKeysObj = promotionObj.keys();
				while (dataKeysObj.hasNext()){
					String promoKey = (String) dataKeysObj.next();
					JSONObject promoListObj = ParseUtil.getObjectFromJSON(databody, "promotion"); // to get promotion object	
					// A missing app ID key makes getJSONArray throw, which ends parsing with
					// isError set.
					JSONArray productIdObj = promoListObj.getJSONArray("com.evtetec.SwampyGame"); 
					Log.i("WMW", "###appID: " + "com.evtetec.SwampyGame");
					
					for(int i=0; i< productIdObj.length(); i++ ){

						JSONObject productIdObjItem = productIdObj.getJSONObject(i); // to get each row of promotion list 

						String str_productID= ParseUtil.getStringFromJSON(productIdObjItem, "id");
						String str_start= ParseUtil.getStringFromJSON(productIdObjItem, "start");
						String str_end = ParseUtil.getStringFromJSON(productIdObjItem, "end");
						// Long.parseLong throws on a null or non-numeric value, ending the loop
						// with isError set.
						long m_start = Long.parseLong(str_start);
						long m_end = Long.parseLong(str_end);
						long m_st = -1;
						
						//check the data whether is vaild or not ..
						if(m_start == -1 || m_start == 0)   isError = true;
						if(m_end == -1 || m_end == 0)       isError = true;

						// st comes from the response root, so every entry gets the same value; if
						// st is absent, it stays -1 and is not flagged.
						String str_st = ParseUtil.getStringFromJSON(databody, "st");
						if(str_st != null && str_st.length() > 0){
							m_st = Long.parseLong(str_st);
							if(m_st == -1 || m_st == 0) isError =true;
						}
						//save IAPPromoObj
						IAPPromoList.add(new IAPPromoDataModel(str_productID, m_start, m_end, m_st));
						
						Log.i("WMW", "###str_start: " + str_start);
						Log.i("WMW", "#####str_end: " + str_end);
						Log.i("WMW", "#####str_st: " + str_st);
					}
					// An empty array counts as a failure.
					if(IAPPromoList.isEmpty())  isError = true;
					// the promotion list is only read once
					break;
				}
			} catch (Exception e) {
				isError =true;
			}
		}		
		
		resultStatus = isError? NetworkController.NET_RES_FAILURE: NetworkController.NET_RES_SUCCESS;
		Log.d("", "resultStatus: " + resultStatus);
		resp.responseStatus = resultStatus;
		resp.response1  = IAPPromoList;
		
	}

	public NetworkResponse getResult(){
		return resp;
	}


}
