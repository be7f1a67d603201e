package com.android.billingclient.api;

import org.json.JSONException;

/** Test side of the billing stand-in: the subscriptions the user's Play account owns (only tests fill it). */
public final class PlayAccount {
    private PlayAccount() {
    }

    /** The account owns the VIP subscription; jsonState is Google Play's purchaseState (0 bought, 4 pending). */
    public static Purchase owns(String productId, int jsonState) {
        Purchase purchase;
        try {
            purchase = new Purchase("{\"orderId\":\"GPA.0001\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + jsonState
                + ",\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":false}");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        BillingClient.ownedPurchases.clear();
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
