// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (not available on this host).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
