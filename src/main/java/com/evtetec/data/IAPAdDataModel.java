/*
 * Plain holder of one screen's cross-sell settings, filled once by the constructor; the fields
 * stay public and can change later.
 */
package com.evtetec.data;

/**
 * Cross-sell settings of one screen.
 */
public class IAPAdDataModel {
	public String key;
	public int show;
	public String type;
	public int style;
	public int displayFrequency;

	public IAPAdDataModel(String key, int show, String type, int style, int displayFrequency) {
		this.key = key;
		this.show = show;
		this.type = type;
		this.style = style;
		this.displayFrequency = displayFrequency;
	}
}
