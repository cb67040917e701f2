// Stand-in for Play Billing's pending purchases settings.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder c() { return new Builder(); }

    public static class Builder {
        public Builder b() { return this; }
        public PendingPurchasesParams a() { return new PendingPurchasesParams(); }
    }
}
