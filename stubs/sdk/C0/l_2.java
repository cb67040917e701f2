// Stand-in for Play Billing's purchases-updated listener (C0.l_2).
package C0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface l_2 { void onPurchasesUpdated(BillingResult billingResult, List<j_2> purchases); }
