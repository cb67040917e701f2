package com.IxmeRex.sdk_android.apis.listener;

/**
 * Listener for account requests whose answer is a message to show.
 */
public interface MessageResponseListener {

	/** Called with the server's message when the request failed. */
	void onError(String errorMessage);

	/** Called with the server's message when the request succeeded. */
	void onSuccess(String message);
}
