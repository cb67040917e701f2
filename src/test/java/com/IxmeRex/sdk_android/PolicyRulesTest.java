/*
 * Checks GameSDK's policy rules directly on its fields. It covers how applyPayConfig and
 * applyVerifyPolicy map to the webpay and googlepay switches, bonus percentages, the method picker
 * and phone verification. It also covers how fetchSdkPolicy applies server values, keeps old ones
 * when the fetch fails and does nothing before init. The remaining tests cover the balance-refresh
 * registry that onResume walks, delivery of login failures and campaign events read from a launch
 * intent. Server policy changes are reverted in finally blocks so later tests see the defaults.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.IxmeRex.sdk_android.models.UserLogin;
import com.IxmeRex.sdk_android.services.AccountListenerService;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PolicyRulesTest extends SdkTestBase {
    /**
     * The policy fetch is asynchronous; waiting for policyUrl keeps it from landing on top of
     * values a test sets.
     */
    private void policyLoaded() {
        await(() -> !sdk.policyUrl.isEmpty());
    }

    @Test
    public void payConfigRules() {
        policyLoaded();
        // Turning both switches off leaves googlepay on; the bonus percent is the multiplier minus
        // one, so 1.05 gives 5 and 1.2 gives 20.
        sdk.applyPayConfig(false, false, 1.05f, 1.2f);
        assertFalse(sdk.payWebpayEnabled);
        assertTrue(sdk.payGooglepayEnabled);
        assertFalse(sdk.shouldShowPaymentMethodPicker());
        assertEquals(5, sdk.getWebpayBonusPercent());
        assertEquals(20, sdk.getGooglepayBonusPercent());
        // Turning web pay on by itself switches googlepay off; the picker appears only when both
        // are on.
        sdk.applyPayConfig(true, false, 1f, 1f);
        assertFalse(sdk.payGooglepayEnabled);
        assertFalse(sdk.shouldShowPaymentMethodPicker());
        sdk.applyPayConfig(true, true, 1f, 1f);
        assertTrue(sdk.shouldShowPaymentMethodPicker());
        sdk.applyVerifyPolicy(true);
        assertTrue(sdk.isPhoneVerifyEnabled());
        sdk.applyVerifyPolicy(false);
        assertFalse(sdk.isPhoneVerifyEnabled());
    }

    @Test
    public void serverPolicyApplied() {
        policyLoaded();
        try {
            // The same both-off case, sent from the server; phone verification is the value that
            // flips, so waiting on it marks when the fetched policy was applied.
            server.setPolicy("webpay", false);
            server.setPolicy("googlepay", false);
            server.setPolicy("webpayKm", 1.05);
            server.setPolicy("otpEnforced", true);
            sdk.fetchSdkPolicy();
            await(sdk::isPhoneVerifyEnabled);
            assertTrue(sdk.payGooglepayEnabled);
            assertFalse(sdk.payWebpayEnabled);
            assertEquals(5, sdk.getWebpayBonusPercent());
        } finally {
            // Restores the server's default policy values so later tests start from them.
            server.setPolicy("webpay", true);
            server.setPolicy("googlepay", true);
            server.setPolicy("webpayKm", 1.1);
            server.setPolicy("otpEnforced", false);
        }
    }

    @Test
    public void policyErrorKeepsFields() {
        policyLoaded();
        // Local values that differ from what the server sends, so any overwrite would show.
        sdk.policyAllowGuest = false;
        sdk.policyUrl = "kept";
        sdk.payWebpayEnabled = false;
        try {
            // A null policyUrl makes the fetch fail; the four settles give it time to finish.
            server.setPolicy("policyUrl", null);
            sdk.fetchSdkPolicy();
            for (int i = 0; i < 4; i++) settle();
        } finally {
            server.setPolicy("policyUrl", "/page/policy");
        }
        assertFalse(sdk.policyAllowGuest);
        assertEquals("kept", sdk.policyUrl);
        assertFalse(sdk.payWebpayEnabled);
    }

    @Test
    public void fetchBeforeInitDoesNothing() throws Exception {
        policyLoaded();
        // Drops the singleton so that getInstance returns an instance that was never initialised;
        // its fetch must leave webpay off and policyUrl empty.
        forgetInstances(GameSDK.class);
        GameSDK fresh = GameSDK.getInstance();
        fresh.fetchSdkPolicy();
        for (int i = 0; i < 4; i++) settle();
        assertFalse(fresh.payWebpayEnabled);
        assertEquals("", fresh.policyUrl);
    }

    @Test
    public void balanceRefreshRegistry() {
        AtomicInteger a = new AtomicInteger(), b = new AtomicInteger();
        // A throwing refreshable, a duplicate registration of ra and a null are all tolerated: one
        // onResume calls ra and rb once each.
        GameSDK.BalanceRefreshable bad = () -> { throw new IllegalStateException("x"); };
        GameSDK.BalanceRefreshable ra = a::incrementAndGet, rb = b::incrementAndGet;
        sdk.setBalanceRefreshable(bad);
        sdk.setBalanceRefreshable(ra);
        sdk.setBalanceRefreshable(ra);
        sdk.setBalanceRefreshable(rb);
        sdk.setBalanceRefreshable(null);
        sdk.onResume();
        assertEquals(1, a.get());
        assertEquals(1, b.get());
        // Clearing ra leaves rb registered, so only b rises, to 2.
        sdk.clearBalanceRefreshable(ra);
        sdk.onResume();
        assertEquals(1, a.get());
        assertEquals(2, b.get());
    }

    @Test
    public void loginFailReachesLoginCallBack() {
        List<String> got = new ArrayList<>();
        sdk.loginCallBack(new LoginCallBack() {
            @Override public void LoginThanhCong(UserLogin u) { got.add("ok"); }
            @Override public void LoginThatBai(String m) { got.add("fail:" + m); }
        });
        // A failure from the auth listener reaches both the registered login callback and the SDK
        // callbacks.
        AccountListenerService.getInstance().getAuthListener().onLoginFail("x");
        assertEquals(List.of("fail:x"), got);
        assertTrue(callbacks.contains("loginFail:x"));
    }

    private List<Pair<String, Bundle>> campaignEvents(String link) {
        // Events are recorded globally, so they are cleared before each launch; init then reads
        // the UTM parameters from the new activity's launch intent.
        FirebaseAnalytics.events.clear();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity launched = Robolectric.buildActivity(Activity.class, intent).setup().get();
        sdk.init(launched);
        List<Pair<String, Bundle>> out = new ArrayList<>();
        for (Pair<String, Bundle> e : FirebaseAnalytics.events) {
            if (e.first.equals("campaign_details") || e.first.equals("app_open")) out.add(e);
        }
        return out;
    }

    @Test
    public void campaignFromLaunchIntent() {
        List<Pair<String, Bundle>> got = campaignEvents("https://game.test/open?utm_source=fb&utm_medium=cpc&utm_campaign=spring");
        // A full UTM set gives campaign_details then app_open, each carrying source, medium and
        // campaign.
        assertEquals(2, got.size());
        assertEquals("campaign_details", got.get(0).first);
        assertEquals("app_open", got.get(1).first);
        for (Pair<String, Bundle> e : got) {
            Bundle b = e.second;
            assertEquals("fb", b.getString("source"));
            assertEquals("cpc", b.getString("medium"));
            assertEquals("spring", b.getString("campaign"));
        }
        // Without utm_campaign, neither event is logged.
        assertTrue(campaignEvents("https://game.test/open?utm_source=fb&utm_medium=cpc").isEmpty());
    }
}
