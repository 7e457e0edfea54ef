package com.evtetec.common;

public class Constants {
	// The store's licence key for this app (Base64). The real key is not part of this project.
	public static final String GOOGLE_IAP_PUBLIC_KEY = "YOUR_GOOGLE_IAP_PUBLIC_KEY";
}
