// Stand-in for the TikTok Business SDK: events tracked after startTrack are kept in events.
package com.tiktok;

import android.content.Context;

import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TikTokBusinessSdk {
    public static final List<TTBaseEvent> events = new CopyOnWriteArrayList<>();
    public static volatile TTConfig config;
    public static volatile boolean tracking;
    /** userId, username, phone, email of the identified user; null after logout. */
    public static volatile String[] identity;

    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static class TTConfig {
        public String appId, ttAppId;
        public boolean autoIapTrack;

        public TTConfig(Context context) { }
        public TTConfig setAppId(String appId) { this.appId = appId; return this; }
        public TTConfig setTTAppId(String ttAppId) { this.ttAppId = ttAppId; return this; }
        public TTConfig enableAutoIapTrack() { autoIapTrack = true; return this; }
    }

    /** Fails without an app id or a TikTok app id. */
    public static void initializeSdk(TTConfig ttConfig, TTInitCallback callback) {
        if (ttConfig.appId == null || ttConfig.appId.isEmpty() || ttConfig.ttAppId == null || ttConfig.ttAppId.isEmpty()) {
            callback.fail(1, "missing app id");
            return;
        }
        config = ttConfig;
        callback.success();
    }

    public static void startTrack() { tracking = config != null; }

    public static void trackTTEvent(EventName name) {
        trackTTEvent(TTBaseEvent.newBuilder(name.toString(), "").build());
    }

    /** Dropped until startTrack has run after a successful init. */
    public static void trackTTEvent(TTBaseEvent event) { if (tracking) events.add(event); }

    public static void identify(String userId, String username, String phone, String email) {
        identity = new String[]{userId, username, phone, email};
    }

    public static void logout() { identity = null; }
}
