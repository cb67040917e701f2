package com.IxmeRex.sdk_android.apis.listener;

/**
 * Listener for {@code GetCoinAPI} responses.
 */
public interface CoinResponseListener {

	/** Called when the request failed. */
	void onError(String errorMessage);

	/** Called with the user's current coin balance. */
	void onSuccess(long coins);
}
