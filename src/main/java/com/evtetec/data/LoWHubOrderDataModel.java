package com.evtetec.data;

/**
 * Rank of one screen in the hub or low order.
 */
public class LoWHubOrderDataModel {
	public String screenName;
	public int order;

	public LoWHubOrderDataModel(String screenName, int order) {
		this.screenName = screenName;
		this.order = order;
	}
}
