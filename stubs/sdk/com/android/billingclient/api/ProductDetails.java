// Stand-in for Play Billing's product details with its one-time offer.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ProductDetails {
    private final String id;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String id, long priceMicros, String currency) {
        this.id = id;
        this.offer = new OneTimePurchaseOfferDetails(priceMicros, currency);
    }

    public String getProductId() { return id; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    @Override
    public String toString() { return id + " " + offer.getFormattedPrice(); }

    public static class OneTimePurchaseOfferDetails {
        private final long micros;
        private final String currency;

        OneTimePurchaseOfferDetails(long micros, String currency) {
            this.micros = micros;
            this.currency = currency;
        }

        /**
         * Formatted in US style from micros, e.g. 4990000 with USD gives $4.99; Play Billing
         * supplies the store's own string.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(micros / 1_000_000.0);
        }

        public long getPriceAmountMicros() { return micros; }
        public String getPriceCurrencyCode() { return currency; }
    }
}
