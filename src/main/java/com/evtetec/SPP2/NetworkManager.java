package com.evtetec.SPP2;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkManager {
	public NetworkManager(Context context) {
	}

	/**
	 * Returns the HTTP status of the url; a failed connection throws IOException.
	 */
	public int getHttpCode(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
