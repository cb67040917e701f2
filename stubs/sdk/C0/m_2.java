// Stand-in for Play Billing's purchase query parameters (C0.m_2).
package C0;

public class m_2 {
    public final String productType;

    m_2(String productType) {
        this.productType = productType;
    }

    public static Builder b() { return new Builder(); }

    public static class Builder {
        private String productType;

        public Builder b(String productType) { this.productType = productType; return this; }
        public m_2 a() { return new m_2(productType); }
    }
}
