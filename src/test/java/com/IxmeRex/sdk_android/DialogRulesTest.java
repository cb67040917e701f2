/*
 * Unit-style Robolectric tests for the dialog rules that need no full login flow. The quick-login
 * web dialog must accept sentinel URLs and JavaScript bridge calls only from the login origin, act
 * on them at most once, and send tapped foreign links to the browser. The alert dialog has
 * defaults, ordering and dismissal rules, and the forgot-password dialog must handle an unknown
 * email. The web tests drive the WebViewClient obtained from the shadow by hand instead of loading
 * real pages, so each step sets the current page before it sends a navigation.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IxmeRex.sdk_android.dialogs.ForgotPasswordDialog;
import com.IxmeRex.sdk_android.dialogs.OkamiAlertDialog;
import com.IxmeRex.sdk_android.dialogs.QuickLoginWebViewDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogRulesTest extends SdkTestBase {
    /**
     * Records listener calls in order; "reg:" entries carry the user and token joined by "|".
     */
    private final List<String> done = new ArrayList<>();
    private QuickLoginWebViewDialog web;
    private WebView view;
    private WebViewClient client;

    /**
     * The starting page fixes the accepted origin: https, host login.test, default port.
     */
    private void openWeb() {
        web = new QuickLoginWebViewDialog(activity, "https://login.test/quicklogin?g=1");
        web.setOnRegisterCompleteListener((u, t) -> done.add("reg:" + u + "|" + t));
        web.setOnVerificationCompleteListener(() -> done.add("verify"));
        web.show();
        view = web.findViewById(R.id.quicklogin_webview);
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * Reports the page through onPageStarted first, because the dialog checks each navigation
     * against the page it last saw start. It returns whether the client swallowed the navigation,
     * and the gesture flag stands for a user tap.
     */
    private boolean go(String page, String url, boolean gesture) {
        client.onPageStarted(view, page, null);
        return client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void webSentinelNeedsLoginOrigin() {
        openWeb();
        // A sentinel from another host, port or scheme is still swallowed, so the WebView never
        // loads it, but it fires no listener.
        assertTrue(go("https://evil.test/quicklogin", "rfsdk://register-done?u=1&t=2", false));
        assertTrue(go("https://login.test:8443/x", "rfsdk://verified", false));
        assertTrue(go("http://login.test/x", "rfsdk://verified", false));
        assertTrue(done.isEmpty());
        assertFalse(web.isHandled());
        assertTrue(web.isShowing());
        // The host comparison ignores case, and a missing t parameter reaches the listener as an
        // empty string, hence "reg:42|".
        assertTrue(go("https://LOGIN.test/step2", "rfsdk://register-done?u=42", false));
        assertEquals(List.of("reg:42|"), done);
        assertTrue(web.isHandled());
        assertFalse(web.isShowing());
        // Once handled, the dialog closes and ignores any later sentinel.
        go("https://login.test/step2", "rfsdk://verified", false);
        assertEquals(List.of("reg:42|"), done);
    }

    @Test
    public void webOtherSentinelVerifies() {
        openWeb();
        // An rfsdk sentinel other than register-done, here phone-ok, counts as verification.
        assertTrue(go("https://login.test/otp", "rfsdk://phone-ok?u=1", false));
        assertEquals(List.of("verify"), done);
        assertFalse(web.isShowing());
    }

    @Test
    public void webBridgeChecksOrigin() {
        openWeb();
        QuickLoginWebViewDialog.WebAppInterface bridge =
                (QuickLoginWebViewDialog.WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
        client.onPageStarted(view, "https://evil.test/", null);
        // While the current page is off-origin, both bridge calls are dropped.
        bridge.onRegisterComplete("u", "t");
        bridge.onVerificationComplete();
        assertTrue(done.isEmpty());
        client.onPageStarted(view, "https://login.test/done", null);
        bridge.onRegisterComplete("u9", "t9");
        bridge.onVerificationComplete();
        // From the login origin only the register call lands; the verify call right after it is
        // ignored because the first call already handled the dialog.
        assertEquals(List.of("reg:u9|t9"), done);
    }

    @Test
    public void webTappedLinkOpensBrowser() {
        openWeb();
        shadowOf(activity).clearNextStartedActivities();
        // A navigation without a gesture, even within the login origin, stays in the WebView and
        // starts no activity.
        assertFalse(go("https://login.test/a", "https://login.test/b", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A tapped link to another host is swallowed and opened with an ACTION_VIEW intent.
        assertTrue(go("https://login.test/a", "https://help.test/faq", true));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://help.test/faq", i.getDataString());
        assertTrue(done.isEmpty());
    }

    @Test
    public void alertDefaults() {
        OkamiAlertDialog d = new OkamiAlertDialog(activity);
        d.show();
        // Title and message are GONE unless set, and the negative button stays hidden until
        // negative is called.
        assertEquals(View.GONE, d.findViewById(R.id.alert_title).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.alert_message).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.alert_negative).getVisibility());
        assertEquals(activity.getString(android.R.string.ok),
                ((TextView) d.findViewById(R.id.alert_positive)).getText().toString());
        assertTrue(shadowOf(d).isCancelable());
        // The positive button dismisses the dialog even without an action.
        click(d, R.id.alert_positive);
        assertFalse(d.isShowing());
        // A null negative label falls back to the platform cancel string; cancellable(false) turns
        // off cancel on back or outside touch.
        OkamiAlertDialog n = new OkamiAlertDialog(activity).cancellable(false).negative((CharSequence) null, () -> done.add("no"));
        n.show();
        assertFalse(shadowOf(n).isCancelable());
        TextView neg = n.findViewById(R.id.alert_negative);
        assertEquals(View.VISIBLE, neg.getVisibility());
        assertEquals(activity.getString(android.R.string.cancel), neg.getText().toString());
        neg.performClick();
        assertEquals(List.of("no"), done);
        assertFalse(n.isShowing());
    }

    @Test
    public void alertPositiveDismissesFirst() {
        OkamiAlertDialog[] d = new OkamiAlertDialog[1];
        d[0] = new OkamiAlertDialog(activity).title("T").message("M").positive("Go", () -> done.add("showing=" + d[0].isShowing()));
        d[0].show();
        assertEquals("T", ((TextView) d[0].findViewById(R.id.alert_title)).getText().toString());
        assertEquals(View.VISIBLE, d[0].findViewById(R.id.alert_message).getVisibility());
        click(d[0], R.id.alert_positive);
        // The action records isShowing as false, so the dialog is dismissed before the action
        // runs.
        assertEquals(List.of("showing=false"), done);
    }

    @Test
    public void alertStacked() {
        Dialog d = new OkamiAlertDialog(activity).stacked(true).negative("No", null).positive("Yes", null);
        d.show();
        LinearLayout row = d.findViewById(R.id.alert_buttons);
        // Stacked with both buttons, the row turns vertical, positive comes first, and each button
        // spans the full width.
        assertEquals(LinearLayout.VERTICAL, row.getOrientation());
        assertEquals(R.id.alert_positive, row.getChildAt(0).getId());
        assertEquals(R.id.alert_negative, row.getChildAt(1).getId());
        for (int i = 0; i < 2; i++)
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row.getChildAt(i).getLayoutParams().width);
        Dialog s = new OkamiAlertDialog(activity).stacked(true);
        s.show();
        LinearLayout one = s.findViewById(R.id.alert_buttons);
        // Stacked with no buttons configured, the row stays horizontal with the negative button as
        // its first child.
        assertEquals(LinearLayout.HORIZONTAL, one.getOrientation());
        assertEquals(R.id.alert_negative, one.getChildAt(0).getId());
    }

    @Test
    public void forgotPasswordUnknownEmailShowsServerMessage() {
        Dialog d = new ForgotPasswordDialog(activity);
        d.show();
        type(d, R.id.email_input, uniqueName("nobody") + "@mail.test");
        click(d, R.id.agree_btn);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message is shown unchanged, the dialog stays on top, and the loading view
        // is hidden again.
        assertEquals("No account uses this email", ShadowToast.getTextOfLatestToast());
        assertSame(d, shownDialog());
        assertEquals(View.GONE, d.findViewById(R.id.loadingView).getVisibility());
    }
}
