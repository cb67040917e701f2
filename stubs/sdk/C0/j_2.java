// Stand-in for Play Billing's purchase (C0.j_2): a purchased, unacknowledged one-time product; equal by token.
package C0;

public class j_2 {
    public final String productId;
    private final String accountId;
    private final String profileId;
    private final String orderId;
    private final String token;

    public j_2(String productId, String accountId, String profileId, String orderId, String token) {
        this.productId = productId;
        this.accountId = accountId;
        this.profileId = profileId;
        this.orderId = orderId;
        this.token = token;
    }

    /** Obfuscated account id given to the purchase flow, may be null. */
    public String a() { return accountId; }
    /** Obfuscated profile id given to the purchase flow, may be null. */
    public String profileId() { return profileId; }
    public String b() { return orderId; }

    /** Purchase state: 1 = purchased (the stand-in makes no pending purchases). */
    public int e() { return 1; }
    public String f() { return token; }

    /** Acknowledged: never, the service consumes instead. */
    public boolean j() { return false; }

    @Override
    public boolean equals(Object o) { return o instanceof j_2 && token.equals(((j_2) o).token); }

    @Override
    public int hashCode() { return token.hashCode(); }

    @Override
    public String toString() { return "Purchase " + productId + " order " + orderId + " account " + accountId; }
}
