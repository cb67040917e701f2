// Stand-in for Play Billing's consume parameters (C0.d_2).
package C0;

public class d_2 {
    public final String token;

    d_2(String token) {
        this.token = token;
    }

    public static Builder b() { return new Builder(); }

    public static class Builder {
        private String token;

        public Builder b(String token) { this.token = token; return this; }
        public d_2 a() { return new d_2(token); }
    }
}
