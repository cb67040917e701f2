// Stand-in for Play Billing's client: products from products.txt, purchases kept in memory, unpaid unless a test pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    /**
     * Loaded once per JVM from products.txt beside this class, one "id priceMicros currency" per
     * line, with # lines skipped; Play Billing asks the store instead.
     */
    private static Map<String, ProductDetails> catalog;
    /** Bought and not yet consumed, as the store keeps them for the account. */
    private static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private static int paidPurchases;
    private static int orders;
    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2,
                BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6, ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public interface ProductDetailsResponseListener { void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result); }
    public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases); }
    public interface ConsumeResponseListener { void onConsumeResponse(BillingResult billingResult, String purchaseToken); }

    public static class QueryProductDetailsResult {
        private final List<ProductDetails> found;
        private final List<String> unfetched;

        QueryProductDetailsResult(List<ProductDetails> found, List<String> unfetched) {
            this.found = found;
            this.unfetched = unfetched;
        }

        public List<ProductDetails> getProductDetailsList() { return found; }
        public List<String> getUnfetchedProductList() { return unfetched; }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * The params are ignored.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("a purchases listener is required");
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /** Test hook: the next purchase flow is paid (OK with a purchase) instead of answering USER_CANCELED. */
    public static synchronized void payNextPurchase() { paidPurchases++; }
    public static Builder newBuilder(Context context) { return new Builder(); }
    private static final BillingResult DONE = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult OFFLINE = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and answers on the caller's thread; onBillingServiceDisconnected is
        // never called, whereas Play Billing connects asynchronously.
        connected = true;
        stateListener.onBillingSetupFinished(DONE);
    }

    public void endConnection() { connected = false; }

    /**
     * Answers synchronously on the caller's thread, where Play Billing calls back later; while
     * disconnected, every id is unfetched with SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        List<String> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = ProductType.INAPP.equals(p.type) ? catalog().get(p.id) : null;
            if (connected && d != null) found.add(d);
            else unfetched.add(p.id);
        }
        detailsListener.onProductDetailsResponse(connected ? DONE : OFFLINE, new QueryProductDetailsResult(found, unfetched));
    }

    /** The outcome goes to the purchases listener: USER_CANCELED unless a test paid this purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen appears; the listener receives the outcome before this returns.
        // Example: after one payNextPurchase, the first flow gets OK and the second gets
        // ITEM_ALREADY_OWNED until the purchase is consumed.
        if (!connected) return OFFLINE;
        String productId = params.products.get(0).details.getProductId();
        Purchase purchase = null;
        BillingResult outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "not paid");
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.productId.equals(productId)) outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned");
            }
            if (paidPurchases > 0 && outcome.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                paidPurchases--;
                purchase = new Purchase(productId, params.accountId, params.profileId, "order-" + (++orders), UUID.randomUUID().toString());
                owned.add(purchase);
                outcome = DONE;
            }
        }
        listener.onPurchasesUpdated(outcome, purchase == null ? null : Collections.singletonList(purchase));
        return DONE;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        boolean inapp = connected && ProductType.INAPP.equals(params.productType);
        purchasesListener.onQueryPurchasesResponse(connected ? DONE : OFFLINE, inapp ? new ArrayList<>(owned) : new ArrayList<>());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult r = !connected ? OFFLINE : owned.removeIf(p -> p.getPurchaseToken().equals(params.token)) ? DONE
                : new BillingResult(BillingResponseCode.ERROR, "item not owned");
        consumeListener.onConsumeResponse(r, params.token);
    }

    private static synchronized Map<String, ProductDetails> catalog() {
        if (catalog == null) {
            catalog = new LinkedHashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    BillingClient.class.getResourceAsStream("products.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length == 3 && !f[0].startsWith("#")) catalog.put(f[0], new ProductDetails(f[0], Long.parseLong(f[1]), f[2]));
                }
            } catch (IOException e) {
                throw new IllegalStateException("products.txt unreadable", e);
            }
        }
        return catalog;
    }
}
