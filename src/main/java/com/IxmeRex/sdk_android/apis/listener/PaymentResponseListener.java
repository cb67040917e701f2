package com.IxmeRex.sdk_android.apis.listener;

/**
 * Callback contract for payment requests.
 */
public interface PaymentResponseListener {

    /**
     * Payment request succeeded.
     *
     * @param status status message
     */
    void onSuccess(String status);

    /**
     * Payment request failed.
     *
     * @param message    error description
     * @param statusCode error code
     */
    void onError(String message, int statusCode);
}
