// Stand-in for Play Billing's connection listener (C0.c_2).
package C0;

import com.android.billingclient.api.BillingResult;

public interface c_2 {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
