package com.evtetec.data;

import org.json.JSONObject;

public class JSONResponseParser {
	
	private NetworkResponse resp;

	public NetworkResponse getResponse() {
		return resp;
	}

	int reqCmd;
	public JSONResponseParser(int cmd) {
		this.reqCmd = cmd;
	}

	/**
	 * CMD_IAP_AD_INFO parses cross-sell data and CMD_IAP_PROMO parses promotions; other commands
	 * leave the response unchanged.
	 */
	public void parse(JSONObject resp) {
		if(reqCmd == NetworkController.CMD_IAP_AD_INFO){
			this.resp = (new IAPAdParse(resp, this.reqCmd)).getResult();
		}
		else if (reqCmd == NetworkController.CMD_IAP_PROMO){
			this.resp = (new IAPPromoParse(resp, this.reqCmd)).getResult();
		}
	}


}
