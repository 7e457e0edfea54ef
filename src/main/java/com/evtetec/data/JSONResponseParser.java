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
	 * Command 0 parses cross-sell data and 1 parses promotions; other commands leave the response
	 * unchanged.
	 */
	public void parse(JSONObject resp) {
		if(reqCmd ==0){
			this.resp = (new IAPAdParse(resp, this.reqCmd)).getResult();
		}
		else if (reqCmd ==1){
			this.resp = (new IAPPromoParse(resp, this.reqCmd)).getResult();
		}
	}


}
