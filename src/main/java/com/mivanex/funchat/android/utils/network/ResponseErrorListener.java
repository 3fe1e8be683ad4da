package com.mivanex.funchat.android.utils.network;

/**
 * Receives the code and message of an error that the server reports in its reply.
 */
public interface ResponseErrorListener {
	void doResponseError(int inRequestID, int inResponseCode, String inMsg);
}
