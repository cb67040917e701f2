/*
 * Checks how the SDK's tracking calls fan out to the analytics services, read back from the static
 * event lists of those service classes. Firebase and Facebook always receive events, while TikTok
 * and Adjust receive them only after remote config enables them and init runs again. It also
 * checks remote-config reads, the choice of Adjust event tokens, remembered server and role ids,
 * and the device ids the SDK fetches. Fetched config values are static and shared with later
 * tests, so each test that changes them restores an empty map in finally.
 */
package com.IxmeRex.sdk_android;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.IxmeRex.sdk_android.models.enums.LoginType;
import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tiktok.TikTokBusinessSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


public class TrackingJobsTest extends SdkTestBase {
    /**
     * Prefix carried by the SDK's own remote-config keys; keys without it, such as max_level, beta
     * and motd, are app values read through getRemoteConfig*.
     */
    static final String P = "com_IxmeRex_sdk_android_";

    private static List<String> names(List<Pair<String, Bundle>> events) {
        return events.stream().map(e -> e.first).collect(Collectors.toList());
    }

    private static List<String> adjust(String parameter) {
        // A null parameter lists each event's token; otherwise it lists that callback parameter,
        // with null where an event lacks it.
        return Adjust.events.stream().map(e -> parameter == null ? e.token : e.callbackParameters.get(parameter)).collect(Collectors.toList());
    }

    private static String ev(String name) {
        return "{\"event\":\"" + name + "\"}";
    }

    /**
     * Clears every list first so the asserts see only these five calls. Firebase and Facebook each
     * get four names: empty_event is not forwarded to them, and the registration maps to sign_up
     * and fb_mobile_complete_registration respectively.
     */
    private void trackAll() {
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        Adjust.events.clear();
        TikTokBusinessSdk.events.clear();
        sdk.trackEvent(ev("tutorial_done"));
        sdk.trackEventPurchase(ev("iap_done"), "7", "r1", "s1", "3", "4.99", "USD", "coin.usd5", "coin", "o1");
        sdk.trackEventReg(ev("complete_registration"), 7, LoginType.NEXT_ID);
        sdk.trackEventRole("{\"upload_type\":\"level_achieved\",\"area\":\"s1\",\"user_id\":\"r1\"}");
        sdk.trackEvent(ev("empty_event"));
        assertEquals(List.of("tutorial_done", "iap_done", "sign_up", "level_up"), names(FirebaseAnalytics.events));
        assertEquals(List.of("tutorial_done", "purchase", "fb_mobile_complete_registration", "fb_mobile_level_achieved"), names(AppEventsLogger.events));
    }

    @Test
    public void trackingReachesEnabledServices() {
        // Starts with TikTok tracking off and no identity, so the first pass and the identify call
        // can be shown to have reached nothing.
        TikTokBusinessSdk.tracking = false;
        TikTokBusinessSdk.identity = null;
        trackAll();
        assertTrue(TikTokBusinessSdk.events.isEmpty());
        assertTrue(Adjust.events.isEmpty());
        sdk.identifyUserToTikTok("7", "bob", null, "b@mail.test");
        assertNull(TikTokBusinessSdk.identity);
        try {
            // Both flags on, then init again so the SDK rereads the config and starts TikTok and
            // Adjust.
            FirebaseRemoteConfig.setFetchedValues(Map.of(P + "tiktok_enabled", true, P + "adjust_enabled", true));
            sdk.init(activity);
            trackAll();
            // TikTok gets three of the five: the purchase as Purchase and the level as
            // ACHIEVE_LEVEL; registration and empty_event are not sent.
            assertEquals(List.of("tutorial_done", "Purchase", "ACHIEVE_LEVEL"),
                    TikTokBusinessSdk.events.stream().map(e -> e.eventName).collect(Collectors.toList()));
            // Adjust gets all five, each carrying its original name in the event_name callback
            // parameter.
            assertEquals(List.of("tutorial_done", "iap_done", "complete_registration", "level_achieved", "empty_event"), adjust("event_name"));
            sdk.identifyUserToTikTok("7", "bob", null, "b@mail.test");
            // The null third argument reaches TikTok as an empty string.
            assertArrayEquals(new String[]{"7", "bob", "", "b@mail.test"}, TikTokBusinessSdk.identity);
        } finally {
            FirebaseRemoteConfig.setFetchedValues(Map.of());
            TikTokBusinessSdk.tracking = false;
        }
    }

    @Test
    public void remoteConfigValuesAndAdjustTokens() {
        String[] defaults = {"coin.usd2", "coin.usd5", "coin.usd20", "coin.usd50", "coin.usd100", "coin.usd200"};
        // With nothing fetched, the six default ids are returned and an unknown long key reads 0.
        assertArrayEquals(defaults, sdk.getTopupProductIds());
        assertEquals(0, sdk.getRemoteConfigLong("max_level"));
        try {
            FirebaseRemoteConfig.setFetchedValues(Map.of(P + "adjust_enabled", true));
            sdk.init(activity);
            Adjust.events.clear();
            // Tracked before any token map exists.
            sdk.trackEvent(ev("login"));
            FirebaseRemoteConfig.setFetchedValues(Map.of(P + "adjust_enabled", true, P + "adjust_event_tokens", "{\"login\":\"tok1\"}",
                    P + "topup_product_ids", "[\"gem.1\",\"gem.2\"]", "max_level", 60, "beta", true, "motd", "hi"));
            // Rereads the new values without another init.
            sdk.forceRefreshRemoteConfig();
            sdk.trackEvent(ev("login"));
            sdk.setAdjustEventTokens(Map.of("login", "tok2"));
            sdk.trackEvent(ev("login"));
            sdk.trackEvent(ev("other"));
            // One token per track in order: login with no map, login after the fetched map (tok1),
            // login after setAdjustEventTokens overrides it (tok2), and other, which neither map
            // names.
            assertEquals(List.of("y9rf0q", "tok1", "tok2", "abc999"), adjust(null));
            assertArrayEquals(new String[]{"gem.1", "gem.2"}, sdk.getTopupProductIds());
            assertEquals(60, sdk.getRemoteConfigLong("max_level"));
            assertTrue(sdk.getRemoteConfigBoolean("beta"));
            assertEquals("hi", sdk.getRemoteConfigString("motd"));
            // An empty string, text that is not JSON and an empty array all fall back to the
            // defaults; the bad value is the assert's message.
            for (String bad : new String[]{"", "not json", "[]"}) {
                FirebaseRemoteConfig.setFetchedValues(Map.of(P + "topup_product_ids", bad));
                sdk.forceRefreshRemoteConfig();
                assertArrayEquals(bad, defaults, sdk.getTopupProductIds());
            }
        } finally {
            FirebaseRemoteConfig.setFetchedValues(Map.of());
        }
    }

    @Test
    public void roleInfoIsRemembered() {
        sdk.setRoleInfo("s1", "r1");
        assertEquals("s1", sdk.getLastServerId());
        // area s2 replaces the server id, while a missing user_id leaves the role id r1 untouched.
        sdk.trackEventRole("{\"upload_type\":\"empty_event\",\"area\":\"s2\"}");
        assertEquals("s2", sdk.getLastServerId());
        assertEquals("r1", sdk.getLastRoleId());
    }

    @Test
    public void idsAndDevice() {
        // init already started the fetches; waiting for them first keeps those answers from
        // landing after the fields are cleared below.
        await(() -> sdk.GAID != null);
        sdk.GAID = sdk.FCMTOKEN = sdk.FirebaseID = null;
        // Reset so that logged sees only the token message from this run of sendFCMTokenToServer.
        ShadowLog.reset();
        sdk.fetchGAID();
        sdk.fetchFCMToken();
        sdk.GetID();
        sdk.sendFCMTokenToServer();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // All three results arrive asynchronously, so the test polls for them together.
        await(() -> sdk.GAID != null && sdk.FirebaseID != null && logged("PushNotificationService SDK", "Token: " + token));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), sdk.GAID);
        assertEquals(token, sdk.FCMTOKEN);
        assertEquals(FirebaseAnalytics.getInstance(activity).getAppInstanceId().getResult(), sdk.FirebaseID);
        // Robolectric's default locale gives "en".
        assertEquals("en", sdk.getDeviceLanguage());
        sdk.setClipboard("UID 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("UID 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
