// Stand-in for Google Play Billing's PurchasesUpdatedListener (not available on this host).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
