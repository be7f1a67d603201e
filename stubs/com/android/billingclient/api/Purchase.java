// Stand-in for Google Play Billing's Purchase (not available on this host): a purchase read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private static final int PURCHASED = 1;
    private static final int PENDING = 2;
    /** The purchase state that Google Play's purchase JSON uses for a pending purchase. */
    private static final int JSON_STATE_PENDING = 4;

    private final String originalJson;
    private final JSONObject json;
    private volatile boolean acknowledged;

    public Purchase(String originalJson) throws JSONException {
        this(originalJson, "");
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    /** The order id, or null when the JSON holds none. */
    public String getOrderId() {
        String orderId = json.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** PURCHASED (1), or PENDING (2) when the JSON's purchaseState is Google Play's pending code 4. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == JSON_STATE_PENDING ? PENDING : PURCHASED;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void markAcknowledged() {
        acknowledged = true;
    }
}
