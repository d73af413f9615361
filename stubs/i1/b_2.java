/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package i1;

import com.android.billingclient.api.BillingResult;

/** Hears that a purchase was acknowledged. */
public interface b_2 {
    void a(BillingResult billingResult);
}
