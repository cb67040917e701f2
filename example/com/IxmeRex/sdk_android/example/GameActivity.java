/*
 * Minimal SDK host. onCreate registers an AuthCallback with AccountListenerService, then calls
 * GameSDK.init and login. The resume, activity-result and destroy events are forwarded to GameSDK.
 * Every callback is recorded in fired and printed, and ExampleHost polls that list.
 */
package com.IxmeRex.sdk_android.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.IxmeRex.sdk_android.AuthCallback;
import com.IxmeRex.sdk_android.GameSDK;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.services.AccountListenerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The shortest game host: it hands the SDK its callback, starts it, signs in and forwards the lifecycle. */
public class GameActivity extends Activity {
    /**
     * Written by callbacks on the main thread and read by ExampleHost's test thread, hence a
     * copy-on-write list that can be iterated and printed without locking.
     */
    final List<String> fired = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before GameSDK.init, so events raised during init or login already have a
        // receiver.
        AccountListenerService.getInstance().setAuthListener(new AuthCallback() {
            @Override public void onLoginSuccess(UserLogin u) { say("onLoginSuccess user=" + u.getUsername()); }
            @Override public void onLoginFail(String message) { say("onLoginFail " + message); }
            @Override public void onLogoutSuccess() { say("onLogoutSuccess"); }
            @Override public void onDeleteAccountSuccess() { say("onDeleteAccountSuccess"); }
            @Override public void onPaymentInit(String response) { say("onPaymentInit " + response); }
            @Override public void onPaymentCompleted(String response) { say("onPaymentCompleted " + response); }
            @Override public void onPaymentFail(String message) { say("onPaymentFail " + message); }
        });
        GameSDK.getInstance().init(this);
        GameSDK.getInstance().login();
    }

    /**
     * Every callback passes through here, so the list and the console output stay in the same
     * order.
     */
    private void say(String event) {
        fired.add(event);
        System.out.println("callback: " + event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSDK.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The SDK is torn down before super.onDestroy, while the activity is still alive.
        GameSDK.getInstance().onDestroy();
        super.onDestroy();
    }
}
