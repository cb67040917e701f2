// Stand-in for Play Billing's pending purchases settings.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        /**
         * Records nothing in this stub, unlike Play Billing, where it turns on pending one-time
         * purchases.
         */
        public Builder enableOneTimeProducts() { return this; }
        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
