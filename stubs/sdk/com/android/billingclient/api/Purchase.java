// Stand-in for Play Billing's purchase: a purchased, unacknowledged one-time product; equal by token.
package com.android.billingclient.api;

public class Purchase {
    /**
     * Play Billing exposes products only through the getProducts list.
     */
    public final String productId;
    private final AccountIdentifiers accountIdentifiers;
    private final String orderId;
    private final String token;

    public Purchase(String productId, String accountId, String profileId, String orderId, String token) {
        this.productId = productId;
        this.accountIdentifiers = new AccountIdentifiers(accountId, profileId);
        this.orderId = orderId;
        this.token = token;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    /** The obfuscated account and profile ids given to the purchase flow. */
    public AccountIdentifiers getAccountIdentifiers() { return accountIdentifiers; }
    public String getOrderId() { return orderId; }

    /** The stand-in makes no pending purchases. */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public String getPurchaseToken() { return token; }

    /** Acknowledged: never, the service consumes instead. */
    public boolean isAcknowledged() { return false; }

    @Override
    public boolean equals(Object o) { return o instanceof Purchase && token.equals(((Purchase) o).token); }

    @Override
    public int hashCode() { return token.hashCode(); }

    @Override
    public String toString() {
        return "Purchase " + productId + " order " + orderId + " account " + accountIdentifiers.getObfuscatedAccountId();
    }
}
