/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package i1;

/** The parameters that acknowledge a purchase. */
public class a_2 {
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Drops the token; Play Billing's builder keeps it.
         */
        public Builder b(String purchaseToken) {
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
