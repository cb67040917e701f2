// Stand-in for Play Billing's purchase flow parameters.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final String accountId;
    final String profileId;

    BillingFlowParams(List<ProductDetailsParams> products, String accountId, String profileId) {
        this.products = products;
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<ProductDetailsParams> products;
        private String accountId, profileId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) { this.accountId = accountId; return this; }
        public Builder setObfuscatedProfileId(String profileId) { this.profileId = profileId; return this; }
        /**
         * No checks, unlike Play Billing, whose build throws when no product details are given;
         * here an empty list fails only later, in launchBillingFlow.
         */
        public BillingFlowParams build() { return new BillingFlowParams(products, accountId, profileId); }
    }

    public static class ProductDetailsParams {
        final ProductDetails details;

        ProductDetailsParams(ProductDetails details) { this.details = details; }
        public static Builder newBuilder() { return new Builder(); }

        public static class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details); }
        }
    }
}
