package com.evtetec.data;

/**
 * Receives the result of a NetworkController request, on the network thread.
 */
public interface NetResultHandler {
	void netResultReceived(NetworkResponse response);
}
