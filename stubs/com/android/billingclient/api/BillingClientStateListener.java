// Stand-in for Google Play Billing's BillingClientStateListener (not available on this host).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
