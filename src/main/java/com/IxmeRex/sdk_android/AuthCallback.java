/*
 * Declares the seven events the SDK reports to the game: login success or failure, logout, account
 * deletion, and payment start, completion or failure, each with the session, a message or the
 * server's raw answer.
 */
package com.IxmeRex.sdk_android;

import com.IxmeRex.sdk_android.models.UserLogin;

/**
 * The game's callback for account and payment events, set through
 * AccountListenerService.setAuthListener before GameSDK.init.
 */
public interface AuthCallback {
    void onLoginSuccess(UserLogin userLogin);

    void onLoginFail(String message);

    void onLogoutSuccess();

    void onDeleteAccountSuccess();

    void onPaymentInit(String response);

    void onPaymentCompleted(String response);

    void onPaymentFail(String message);
}
