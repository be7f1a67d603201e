package com.android.billingclient.api;

import org.json.JSONException;

/** Test side of the billing stand-in: the user owns (or no longer owns) a subscription. */
public final class OwnedSubscription {
    private OwnedSubscription() {}

    public static void buy() throws JSONException {
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\":\"GPA.test\",\"purchaseToken\":\"token\",\"purchaseState\":1}"));
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
