/*
 * Process-wide holder for the current auth and login callbacks; other classes read them from the
 * single instance, and each setter replaces the earlier value.
 */
package com.IxmeRex.sdk_android.services;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.LoginCallBack;

public class AccountListenerService {
    private static volatile AccountListenerService _instance = null;
    /**
     * Both callbacks start as null until they are set, so readers must handle null.
     */
    private AuthCallback _authCallback = null;
    private LoginCallBack _loginCallBack = null;
    public static AccountListenerService getInstance() {
        // Creates the instance lazily with double-checked locking; the volatile field makes the
        // fully built object visible to other threads.
        if(_instance == null){
            synchronized (AccountListenerService.class){
                if(_instance == null) _instance = new AccountListenerService();
            }
        }
        return _instance;
    }
    public AuthCallback getAuthListener() {
        return _authCallback;
    }
    public LoginCallBack getLoginCallBack() { return _loginCallBack; }

    public void setAuthListener(AuthCallback authCallback) {
        _authCallback = authCallback;
    }
    public void setLoginCallBack(LoginCallBack loginCallback) { _loginCallBack = loginCallback; }
}
