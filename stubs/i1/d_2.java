/*
 * Stand-in for Google Play Billing (the store is not rebuilt here), with the member names that
 * MainActivity calls. It answers unpaid: the connection reports billing unavailable and no
 * purchase is ever made.
 */
package i1;

import com.android.billingclient.api.BillingResult;

/** Hears how the connection to the store went: set up, or lost. */
public interface d_2 {
    void a(BillingResult billingResult);

    void b();
}
