/*
 * Robolectric tests for every way in: init and the policy values it loads, automatic login with a
 * stored session, login through a LoginCallBack, username sign-in, guest, Google and Facebook,
 * native and web registration, forgot password, language choice, and policy updates reaching the
 * SDK. loginDialog clears the store before sdk.login so the login dialog always appears. Tests
 * that change the server policy restore it in a finally block, because the server state outlives a
 * single test. Social logins are completed by handing onActivityResult the result intent directly.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.IxmeRex.sdk_android.dialogs.*;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class LoginJobsTest extends SdkTestBase {
    /**
     * Results from the LoginCallBack test, as "ok:" plus the username or "fail:" plus the message.
     */
    private final List<String> cb = new ArrayList<>();

    private Dialog loginDialog() {
        DatabaseHelper.getInstance().clearDatabase();
        sdk.login();
        Dialog d = shownDialog();
        assertTrue(d instanceof LoginDialog);
        return d;
    }

    /**
     * The welcome toast uses a custom view, so its text is read from the toast_message view.
     */
    private static String toastView() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** The data file's policy, once init's own policy answer has arrived. */
    private JsonObject policy() throws Exception {
        // A non-empty policyUrl marks that init's policy answer has arrived. The expected values
        // come from the server data file, read by a path relative to the working directory.
        await(() -> !sdk.policyUrl.isEmpty());
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                "stubs/server/com/IxmeRex/sdk_android/server/server-data.json")))).getAsJsonObject().getAsJsonObject("policy");
    }

    @Test
    public void init() throws Exception {
        JsonObject p = policy();
        assertEquals(p.get("allowGuestMode").getAsBoolean(), sdk.policyAllowGuest);
        assertEquals(p.get("registerViaWebview").getAsBoolean(), sdk.policyRegisterViaWebview);
        // Only the ending is compared, so a prefix the SDK adds to the file's policyUrl still
        // passes.
        assertTrue(sdk.policyUrl.endsWith(p.get("policyUrl").getAsString()));
        assertEquals(p.get("webpay").getAsBoolean(), sdk.payWebpayEnabled);
        assertEquals(p.get("webpayKm").getAsFloat(), sdk.payWebpayKm, 0.001);
        assertEquals(p.get("otpEnforced").getAsBoolean(), sdk.policyOtpEnforced);
        assertNotNull(DatabaseHelper.getInstance());
        assertNotNull(sdk.mAuth);
        assertNotNull(sdk.mCallbackManager);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, sdk.mGoogleSignInClient.getSignInIntent().getAction());
        com.facebook.appevents.AppEventsLogger.events.clear();
        // With no fetched values, the remote-config lookup falls back to its default; for package
        // a.b the key is "a_b_adjust_environment" and the value is "sandbox".
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.setFetchedValues(Collections.emptyMap());
        sdk.init(activity);
        assertTrue(com.facebook.appevents.AppEventsLogger.events.stream().anyMatch(e -> e.first.equals("fb_mobile_activate_app")));
        assertEquals("sandbox", sdk.getRemoteConfigString(activity.getPackageName().replace('.', '_') + "_adjust_environment"));
        // 0 means no answer yet and -1 marks an error; 1990000 micros, millionths of the currency
        // unit, is a price of 1.99.
        long[] micros = {0};
        sdk.getInAppProductPrice("coin.usd2", new com.IxmeRex.sdk_android.services.GooglePlayBillingService.ProductPriceListener() {
            @Override public void onPriceReceived(String price, String currency, long m) { micros[0] = m; }
            @Override public void onError(String e) { micros[0] = -1; }
        });
        await(() -> micros[0] != 0);
        assertEquals(1990000, micros[0]);
    }

    @Test
    public void login() {
        // The first dialog is only dismissed; signUp then leaves a stored session, so the next
        // login succeeds with no dialog.
        loginDialog().dismiss();
        String name = uniqueName("q");
        signUp(name, LoginType.QUICK);
        FirebaseAnalytics.events.clear();
        sdk.login();
        await(() -> callbacks.contains("login:" + name));
        assertTrue(toastView().contains(name));
        assertTrue(FirebaseAnalytics.events.stream().anyMatch(e -> e.first.equals("login")));
        Dialog ask = shownDialog();
        assertTrue(ask instanceof OkamiAlertDialog);
        // For a QUICK account, login ends with an alert whose positive button opens the
        // username-link dialog.
        click(ask, R.id.alert_positive);
        assertTrue(shownDialog() instanceof LinkAccountWithNextIdDialog);
        DatabaseHelper.getInstance().setAccessToken("rejected");
        sdk.login();
        await(() -> shownDialog() instanceof LoginDialog);
        // With a rejected token, login falls back to the login dialog and fires no second
        // callback.
        assertEquals(1, callbacks.size());
    }

    @Test
    public void loginCallBack() {
        LoginCallBack c = new LoginCallBack() {
            @Override public void LoginThanhCong(UserLogin u) { cb.add("ok:" + u.getUsername()); }
            @Override public void LoginThatBai(String m) { cb.add("fail:" + m); }
        };
        String name = uniqueName("c");
        signUp(name, LoginType.QUICK);
        sdk.loginCallBack(c);
        await(() -> cb.contains("ok:" + name));
        assertTrue(toastView().contains(name));
        assertTrue(shownDialog() instanceof OkamiAlertDialog);
        DatabaseHelper.getInstance().setAccessToken("rejected");
        sdk.loginCallBack(c);
        await(() -> shownDialog() instanceof LoginDialog);
        // The rejected session reaches LoginThatBai with a message starting "Session expired".
        assertTrue(cb.get(1).startsWith("fail:Session expired"));
        String user = uniqueName("n");
        signUp(user, LoginType.NEXT_ID);
        // With the store cleared, loginCallBack shows the login dialog, and the dialog sign-in
        // reports through the same callback.
        DatabaseHelper.getInstance().clearDatabase();
        sdk.loginCallBack(c);
        Dialog d = shownDialog();
        type(d, R.id.username_input, user);
        type(d, R.id.password_input, "secret1");
        click(d, R.id.login_btn);
        await(() -> cb.contains("ok:" + user));
    }

    @Test
    public void signIn() {
        String name = uniqueName("s");
        signUp(name, LoginType.NEXT_ID);
        Dialog d = loginDialog();
        type(d, R.id.username_input, name);
        type(d, R.id.password_input, "bad");
        click(d, R.id.login_btn);
        await(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the dialog open; a right one closes it.
        assertTrue(d.isShowing());
        type(d, R.id.password_input, "secret1");
        click(d, R.id.login_btn);
        await(() -> callbacks.contains("login:" + name));
        assertFalse(d.isShowing());
    }

    @Test
    public void guest() {
        // Turned off only while the dialog loads, so the guest button becomes GONE once the policy
        // arrives.
        server.setPolicy("allowGuestMode", false);
        try {
            Dialog d = loginDialog();
            await(() -> d.findViewById(R.id.guest_login_btn).getVisibility() == View.GONE);
            d.dismiss();
        } finally {
            server.setPolicy("allowGuestMode", true);
        }
        String id = uniqueName("dev");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        Dialog d = loginDialog();
        // settle lets the policy answer arrive before the button's visibility is checked.
        settle();
        assertEquals(View.VISIBLE, d.findViewById(R.id.guest_login_btn).getVisibility());
        click(d, R.id.guest_login_btn);
        // The guest username is "device_" followed by the device's ANDROID_ID.
        await(() -> callbacks.contains("login:device_" + id));
        assertEquals(LoginType.QUICK, DatabaseHelper.getInstance().getLoginType());
    }

    private ShadowActivity.IntentForResult social(int button, int code, Intent result) {
        Dialog d = loginDialog();
        click(d, button);
        // Checks the request code the SDK started the provider with before feeding that same code
        // back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        sdk.onActivityResult(code, Activity.RESULT_OK, result);
        return started;
    }

    @Test
    public void google() {
        Intent result = new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, uniqueName("g")).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "G");
        // Google uses request code 9001, and the resulting username is "gg_" followed by the
        // Firebase uid.
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, social(R.id.google_login_btn, 9001, result).intent.getAction());
        await(() -> callbacks.contains("login:gg_" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertEquals(LoginType.GOOGLE, DatabaseHelper.getInstance().getLoginType());
    }

    @Test
    public void googleFromLoginDialogOpenedByRegister() {
        click(loginDialog(), R.id.register_text);
        click(shownDialog(), R.id.back_image_btn);
        Dialog d = shownDialog();
        assertTrue(d instanceof LoginDialog);
        click(d, R.id.google_login_btn);
        sdk.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, uniqueName("g")));
        await(() -> !d.isShowing());
        settle();
        // The exact list shows that a login dialog reached through register and back still closes
        // on Google success and fires exactly one callback.
        assertEquals(List.of("login:gg_" + FirebaseAuth.getInstance().getCurrentUser().getUid()), callbacks);
    }

    @Test
    public void facebook() {
        Intent result = new Intent().putExtra(LoginManager.EXTRA_TOKEN, uniqueName("f"));
        social(R.id.facebook_login_btn, LoginManager.REQUEST_CODE, result);
        // Facebook usernames are "fb_" followed by the Firebase uid.
        await(() -> callbacks.contains("login:fb_" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
        assertEquals(LoginType.FACEBOOK, DatabaseHelper.getInstance().getLoginType());
    }

    @Test
    public void register() throws Exception {
        // Waiting for the policy first makes sdk.policyUrl set before the policy link's intent is
        // compared with it.
        policy();
        click(loginDialog(), R.id.register_text);
        Dialog r = shownDialog();
        assertTrue(r instanceof RegisterDialog);
        click(r, R.id.policy_text);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(sdk.policyUrl, web.getDataString());
        String name = uniqueName("r");
        type(r, R.id.username_input, name);
        type(r, R.id.password_input, "secret1");
        type(r, R.id.confirm_password_input, "secret2");
        type(r, R.id.input_mail, name + "@mail.test");
        click(r, R.id.register_btn);
        // Mismatched confirmation is caught before any request and keeps the dialog open.
        await(() -> "Passwords do not match".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(r.isShowing());
        type(r, R.id.confirm_password_input, "secret1");
        click(r, R.id.register_btn);
        await(() -> callbacks.contains("login:" + name));
        assertEquals(LoginType.NEXT_ID, DatabaseHelper.getInstance().getLoginType());
    }

    @Test
    public void webRegister() throws Exception {
        policy();
        String name = uniqueName("w");
        // The token belongs to an account that already exists, so the web sentinel can complete a
        // real login.
        String token = signUp(name, LoginType.NEXT_ID).getToken();
        // Enabled only until the dialog has loaded it, then turned off in finally.
        server.setPolicy("registerViaWebview", true);
        Dialog d;
        try {
            d = loginDialog();
            await(() -> sdk.policyRegisterViaWebview);
        } finally {
            server.setPolicy("registerViaWebview", false);
        }
        click(d, R.id.register_text);
        Dialog w = shownDialog();
        assertTrue(w instanceof QuickLoginWebViewDialog);
        WebView view = w.findViewById(R.id.quicklogin_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The server's register page, at the setting's address, ends in rfsdk://register-done.
        String page = activity.getString(R.string.APP_server_url) + "/Signup?sdk=1";
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Fetches the real register page at the configured server address to confirm it carries
        // the sentinel the client intercepts.
        assertTrue(new String(new URL(page).openStream().readAllBytes()).contains("rfsdk://register-done"));
        client.onPageStarted(view, page, null);
        assertTrue(client.shouldOverrideUrlLoading(view, "rfsdk://register-done?u=" + name + "&t=" + token));
        await(() -> callbacks.contains("login:" + name));
        // The sentinel's t parameter becomes the stored access token.
        assertEquals(token, DatabaseHelper.getInstance().getAccessToken());
        assertFalse(w.isShowing());
    }

    @Test
    public void forgotPassword() {
        String name = uniqueName("f");
        signUp(name, LoginType.NEXT_ID);
        click(loginDialog(), R.id.forgot_password_text);
        Dialog f = shownDialog();
        assertTrue(f instanceof ForgotPasswordDialog);
        type(f, R.id.email_input, name + "@mail.test");
        click(f, R.id.agree_btn);
        await(() -> shownDialog() instanceof VerifyCodeDialog);
        Dialog v = shownDialog();
        // The code is the one the server issued for this email.
        type(v, R.id.verify_code_input, server.lastCodeFor(name + "@mail.test"));
        click(v, R.id.agree_btn);
        Dialog c = shownDialog();
        assertTrue(c instanceof ChangePasswordSpecialDialog);
        type(c, R.id.password_input, "newpass1");
        type(c, R.id.confirm_password_input, "newpass1");
        click(c, R.id.change_password_btn);
        // Saving the new password returns the user to the login dialog, where the new password
        // signs in.
        await(() -> shownDialog() instanceof LoginDialog);
        Dialog d = shownDialog();
        type(d, R.id.username_input, name);
        type(d, R.id.password_input, "newpass1");
        click(d, R.id.login_btn);
        await(() -> callbacks.contains("login:" + name));
    }

    @Test
    public void language() {
        Dialog d = loginDialog();
        TextView title = d.findViewById(R.id.sign_in_title);
        // Overwriting the title shows that choosing a language re-applies the dialog's strings.
        title.setText("x");
        click(d, R.id.change_language_layout);
        Dialog l = shownDialog();
        assertTrue(l instanceof LanguageSelectionDialog);
        ListView list = l.findViewById(R.id.language_list);
        // Position 2 of the list is Thai, so the default locale and the resource configuration
        // both become "th" and the flag field is updated.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("th", Locale.getDefault().getLanguage());
        assertEquals("th", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("🇹🇭", ((TextView) d.findViewById(R.id.language_text)).getText().toString());
        assertEquals(activity.getString(R.string.OTHER_LOGIN), title.getText().toString());
        // Choosing a language closes the selection dialog.
        assertFalse(l.isShowing());
    }

    @Test
    public void dialogPolicyReachesSdk() throws Exception {
        JsonObject p = policy();
        server.setPolicy("webpayKm", 1.25);
        server.setPolicy("bubble", false);
        try {
            loginDialog();
            // 1.25 is exact in float, so the == check is safe; both values arrive from the policy
            // served when the login dialog opens.
            await(() -> sdk.payWebpayKm == 1.25f && !sdk.policyBubbleEnabled);
        } finally {
            // Restores the file's values so later tests see the original policy.
            server.setPolicy("webpayKm", p.get("webpayKm"));
            server.setPolicy("bubble", p.get("bubble"));
        }
    }
}
