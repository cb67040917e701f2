/*
 * Two-method login callback, one method for a signed-in UserLogin and one for a failure message,
 * separate from AuthCallback.
 */
package com.IxmeRex.sdk_android;

import com.IxmeRex.sdk_android.models.UserLogin;

/**
 * Login result callback registered through GameSDK.loginCallBack.
 */
public interface LoginCallBack {
    void LoginThanhCong(UserLogin userLogin);

    void LoginThatBai(String message);
}
