// Stand-in for Play Billing's consume parameters.
package com.android.billingclient.api;

public class ConsumeParams {
    public final String token;

    ConsumeParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private String token;

        public Builder setPurchaseToken(String token) { this.token = token; return this; }
        /**
         * A null token is accepted; Play Billing's build throws instead.
         */
        public ConsumeParams build() { return new ConsumeParams(token); }
    }
}
