// Stand-in for Play Billing's product details with its one-time offer.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ProductDetails {
    private final String id;
    private final Offer offer;

    ProductDetails(String id, long priceMicros, String currency) {
        this.id = id;
        this.offer = new Offer(priceMicros, currency);
    }

    public String c() { return id; }
    public Offer a() { return offer; }

    @Override
    public String toString() { return id + " " + offer.a(); }

    public static class Offer {
        private final long micros;
        private final String currency;

        Offer(long micros, String currency) {
            this.micros = micros;
            this.currency = currency;
        }

        public String a() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(micros / 1_000_000.0);
        }

        public long c() { return micros; }
        public String d() { return currency; }
    }
}
