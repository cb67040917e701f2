/*
 * Robolectric tests that drive the SDK's account features through its own dialogs: the user
 * information view, password change, linking a guest account to a username or an email, account
 * deletion, and logout for each login type. Each test signs a user in through the base class, then
 * moves from dialog to dialog with the private helpers and waits on toasts, callbacks or the shown
 * dialog before asserting. The result is confirmed twice, once in the UI and once through the
 * direct API helpers signIn and user, which bypass the dialogs.
 */
package com.IxmeRex.sdk_android;

import static com.IxmeRex.sdk_android.R.id.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.IxmeRex.sdk_android.apis.SignInAPI;
import com.IxmeRex.sdk_android.apis.UserInfoAPI;
import com.IxmeRex.sdk_android.apis.listener.LoginResponseListener;
import com.IxmeRex.sdk_android.apis.listener.UserInformationResponseListener;
import com.IxmeRex.sdk_android.dialogs.*;
import com.IxmeRex.sdk_android.helpers.DatabaseHelper;
import com.IxmeRex.sdk_android.helpers.FloatingBubbleView;
import com.IxmeRex.sdk_android.models.UserInfo;
import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


public class AccountJobsTest extends SdkTestBase {
    /**
     * Compares with text.equals(latest) so that while no toast exists yet the condition is simply
     * false instead of throwing.
     */
    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the information dialog and waits for it, because showInfo produces it only after an
     * asynchronous step; the caller must already be signed in.
     */
    private Dialog info() {
        sdk.showInfo();
        await(() -> shownDialog() instanceof UserInformationDialog);
        return shownDialog();
    }

    /**
     * Asserts that the source dialog has closed, so each step in a flow replaces the shown dialog
     * instead of stacking on it.
     */
    private Dialog open(Dialog from, int id) {
        click(from, id);
        settle();
        assertFalse(from.isShowing());
        return shownDialog();
    }

    /**
     * Calls the sign-in API directly and returns "ok" or the server's error text; the one-element
     * array lets the anonymous listener hand its result out, because a local captured by an inner
     * class must be effectively final.
     */
    private String signIn(String name, String password) {
        String[] r = new String[1];
        SignInAPI api = new SignInAPI(activity, name, password);
        api.setListener(new LoginResponseListener() {
            @Override public void onError(String m) { r[0] = m; }
            @Override public void onSuccess(UserLogin u) { r[0] = "ok"; }
        });
        api.Request();
        await(() -> r[0] != null);
        return r[0];
    }

    /**
     * Any error from the info API fails the test at once instead of leaving the wait to spin.
     */
    private UserInfo user() {
        UserInfo[] r = new UserInfo[1];
        UserInfoAPI api = new UserInfoAPI(activity);
        api.setListener(new UserInformationResponseListener() {
            @Override public void onError(String m) { fail(m); }
            @Override public void onSuccess(UserInfo u) { r[0] = u; }
        });
        api.Request();
        await(() -> r[0] != null);
        return r[0];
    }

    /**
     * Simulates a social login without the real providers: it taps the provider button, then feeds
     * onActivityResult the intent the provider would return. The request code is 9001 for Google
     * and LoginManager.REQUEST_CODE for Facebook. A unique token makes each call a new account,
     * and the wait matches any "login:" callback because the server picks the username.
     */
    private void social(boolean google) {
        sdk.login();
        click(shownDialog(), google ? google_login_btn : facebook_login_btn);
        String t = uniqueName("t");
        Intent data = google ? new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, t).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "G")
                : new Intent().putExtra(LoginManager.EXTRA_TOKEN, t);
        sdk.onActivityResult(google ? 9001 : LoginManager.REQUEST_CODE, Activity.RESULT_OK, data);
        await(() -> callbacks.stream().anyMatch(c -> c.startsWith("login:")));
        settle();
    }

    /**
     * Shared delete path: tap delete, confirm in the alert, then check the callback, the toast,
     * that the info dialog closed, and that the stored access token became the empty string.
     */
    private void deleteThroughInfo() {
        Dialog info = info();
        click(info, delete_account_text);
        assertTrue(shownDialog() instanceof OkamiAlertDialog);
        click(shownDialog(), alert_positive);
        await(() -> callbacks.contains("delete"));
        awaitToast("Account deleted");
        assertFalse(info.isShowing());
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
    }

    @Test
    public void showInfo() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        Dialog d = info();
        assertEquals(String.valueOf(u.getUserId()), ((TextView) d.findViewById(user_id_text)).getText().toString());
        assertEquals(u.getUsername(), ((TextView) d.findViewById(username_text)).getText().toString());
        assertEquals(u.getUsername() + "@mail.test", ((TextView) d.findViewById(email_text)).getText().toString());
        d.dismiss();
        // A token the server rejects makes showInfo report an expired session rather than open the
        // dialog.
        DatabaseHelper.getInstance().setAccessToken("stale");
        sdk.showInfo();
        awaitToast("Session expired, please sign in again");
        assertFalse(shownDialog() instanceof UserInformationDialog);
    }

    @Test
    public void changePassword() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        Dialog d = open(info(), change_password_text);
        assertTrue(d instanceof ChangePasswordDialog);
        type(d, old_password_input, "wrong1");
        type(d, password_input, "newpw1");
        type(d, confirm_password_input, "newpw1");
        click(d, change_password_btn);
        awaitToast("Wrong password");
        assertTrue(d.isShowing());
        // Only the old password is retyped; the new and confirm fields still hold "newpw1" from
        // the first attempt, and "secret1" is the password signedInUser's account uses.
        type(d, old_password_input, "secret1");
        click(d, change_password_btn);
        awaitToast("Password changed");
        assertFalse(d.isShowing());
        // Proves the change reached the server by signing in with the new password through the
        // API.
        assertEquals("ok", signIn(u.getUsername(), "newpw1"));
    }

    @Test
    public void linkGuestToUsername() {
        // A QUICK (guest) user starts unlinked, so the link row leads to the username-link dialog.
        signedInUser(LoginType.QUICK);
        Dialog d = open(info(), account_link_text);
        assertTrue(d instanceof LinkAccountWithNextIdDialog);
        String name = uniqueName("l");
        type(d, username_input, name);
        type(d, password_input, "linkpw1");
        type(d, confirm_password_input, "linkpw1");
        click(d, link_account_btn);
        awaitToast("Account linked to " + name);
        assertFalse(d.isShowing());
        UserInfo u = user();
        // After linking, the server reports the link flag and the chosen username, and the new
        // credentials sign in.
        assertTrue(u.isLinkNextId());
        assertEquals(name, u.getUsername());
        assertEquals("ok", signIn(name, "linkpw1"));
    }

    @Test
    public void linkEmail() {
        signedInUser(LoginType.QUICK);
        Dialog d = open(info(), email_link_text);
        assertTrue(d instanceof LinkEmailToAccountDialog);
        String email = uniqueName("e") + "@mail.test";
        type(d, email_input, email);
        click(d, agree_btn);
        await(() -> shownDialog() instanceof VerifyCodeDialog);
        Dialog v = shownDialog();
        // A wrong code such as "x" keeps VerifyCodeDialog open; the real code comes from
        // server.lastCodeFor, which returns what the server issued for that email.
        type(v, verify_code_input, "x");
        click(v, agree_btn);
        awaitToast("Wrong verification code");
        assertTrue(v.isShowing());
        type(v, verify_code_input, server.lastCodeFor(email));
        click(v, agree_btn);
        awaitToast("Email linked");
        assertFalse(v.isShowing());
        assertEquals(email, user().getEmail());
    }

    @Test
    public void deleteAccount() {
        UserLogin u = signedInUser(LoginType.NEXT_ID);
        deleteThroughInfo();
        // Once the account is deleted, the old credentials produce "Account not found" instead of
        // a password error.
        assertEquals("Account not found", signIn(u.getUsername(), "secret1"));
    }

    @Test
    public void deleteFacebookRevokesFirst() {
        social(false);
        assertNotNull(FloatingBubbleView.find(activity));
        // Cleared just before deletion so that the only recorded Graph call is the permission
        // revoke, and the equality check below catches any extra call.
        GraphRequest.requests.clear();
        deleteThroughInfo();
        assertEquals(List.of("DELETE /me/permissions/"), GraphRequest.requests);
        assertNull(AccessToken.getCurrentAccessToken());
        // The bubble disappears only after settle, so its removal happens on a later pass of the
        // main looper.
        settle();
        assertNull(FloatingBubbleView.find(activity));
    }

    @Test
    public void logoutPerLoginType() {
        signedInUser(LoginType.NEXT_ID);
        // The NEXT_ID logout callback is checked without await, so it fires synchronously; the
        // social logouts below are awaited.
        sdk.logout();
        assertEquals(List.of("logout"), callbacks);
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
        for (boolean google : new boolean[]{true, false}) {
            callbacks.clear();
            social(google);
            assertNotNull(google ? FirebaseAuth.getInstance().getCurrentUser() : AccessToken.getCurrentAccessToken());
            sdk.logout();
            await(() -> callbacks.contains("logout"));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            if (!google) assertNull(AccessToken.getCurrentAccessToken());
            assertEquals("", DatabaseHelper.getInstance().getAccessToken());
            // Each logout also resets the stored login type to NEXT_ID, whatever provider was
            // used.
            assertEquals(LoginType.NEXT_ID, DatabaseHelper.getInstance().getLoginType());
        }
    }
}
