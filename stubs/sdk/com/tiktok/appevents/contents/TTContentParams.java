// Stand-in for the TikTok SDK's content parameters of a purchase.
package com.tiktok.appevents.contents;

import java.util.LinkedHashMap;
import java.util.Map;

public class TTContentParams {
    public final Map<String, Object> values;

    TTContentParams(Map<String, Object> values) { this.values = values; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final Map<String, Object> v = new LinkedHashMap<>();

        private Builder put(String key, Object value) { v.put(key, value); return this; }
        public Builder setContentId(String id) { return put("content_id", id); }
        public Builder setContentCategory(String category) { return put("content_category", category); }
        public Builder setBrand(String brand) { return put("brand", brand); }
        public Builder setPrice(float price) { return put("price", price); }
        public Builder setQuantity(int quantity) { return put("quantity", quantity); }
        public Builder setContentName(String name) { return put("content_name", name); }
        public TTContentParams build() { return new TTContentParams(v); }
    }
}
