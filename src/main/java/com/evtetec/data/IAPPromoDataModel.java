package com.evtetec.data;

/**
 * One promoted product and its promotion period.
 */
public class IAPPromoDataModel {
	public String productId;
	public long start;
	public long end;
	public long st;

	public IAPPromoDataModel(String productId, long start, long end, long st) {
		this.productId = productId;
		this.start = start;
		this.end = end;
		this.st = st;
	}
}
