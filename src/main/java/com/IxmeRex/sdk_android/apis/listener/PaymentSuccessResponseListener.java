package com.IxmeRex.sdk_android.apis.listener;

/**
 * Listener for {@code InAppPaySuccessAPI} responses.
 */
public interface PaymentSuccessResponseListener {

	/** Called with the server's raw JSON answer once the order is credited. */
	void onSuccess(String response);

	/** Called with the server's message when the order was not credited. */
	void onError(String errorMessage);
}
