/*
 * Outcome of a network request; the two-argument constructor stores one payload and maps success
 * to NetworkController's success or failure status.
 */
package com.evtetec.data;

public class NetworkResponse {
	public int cmd;
	public int errorCode;
	public int responseStatus;
	public int updateInterval;
	/** the parsed lists, or an error message */
	public Object response1;
	public Object response2;
	public Object response3;

	/**
	 * Leaves every field zero or null.
	 */
	public NetworkResponse() {
	}

	public NetworkResponse(Object response, boolean success) {
		response1 = response;
		responseStatus = success ? NetworkController.NET_RES_SUCCESS : NetworkController.NET_RES_FAILURE;
	}
}
