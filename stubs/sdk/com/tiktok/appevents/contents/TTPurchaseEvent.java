// Stand-in for the TikTok SDK's purchase event.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class TTPurchaseEvent extends TTBaseEvent {
    TTPurchaseEvent(Map<String, Object> properties) { super("Purchase", properties); }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final Map<String, Object> p = new LinkedHashMap<>();

        private Builder put(String key, Object value) { p.put(key, value); return this; }
        public Builder setDescription(String description) { return put("description", description); }
        public Builder setCurrency(TTContentsEventConstants.Currency currency) { return put("currency", currency.name()); }
        public Builder setValue(double value) { return put("value", value); }
        public Builder setContents(TTContentParams... contents) { return put("contents", Arrays.asList(contents)); }
        public Builder setContentType(String type) { return put("content_type", type); }
        public TTPurchaseEvent build() { return new TTPurchaseEvent(p); }
    }
}
