// Stand-in for the TikTok SDK's event: a name and its properties.
package com.tiktok.appevents.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class TTBaseEvent {
    public final String eventName;
    public final Map<String, Object> properties;

    protected TTBaseEvent(String eventName, Map<String, Object> properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * The eventId is dropped here; the TikTok SDK sends it with the event for deduplication.
     */
    public static Builder newBuilder(String eventName, String eventId) { return new Builder(eventName); }

    public static class Builder {
        private final String eventName;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        Builder(String eventName) { this.eventName = eventName; }
        public Builder addProperty(String key, Object value) { properties.put(key, value); return this; }
        public TTBaseEvent build() { return new TTBaseEvent(eventName, properties); }
    }
}
