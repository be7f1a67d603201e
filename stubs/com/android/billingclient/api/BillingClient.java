// Stand-in for Google Play Billing's BillingClient (not available on this host): connects, offers one subscription,
// and answers unpaid (a purchase flow never completes and no purchase is owned).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final String SUBS = "subs";

    /**
     * The subscription purchases the user owns. Nothing in the stand-in fills it, so billing answers unpaid;
     * only a test in this package may add a purchased Purchase (and should clear it afterwards).
     */
    static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub, whereas the real Builder's build throws when no context
     * was given.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // This stub always reports OK without contacting any service, so
        // onBillingServiceDisconnected is never called, whereas the real client binds to the Play
        // Store service and can fail to connect.
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(new BillingResult(SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        // Every subs product id gets the same made-up details and in-app products get none,
        // whereas the real client returns only the products that are configured for the app.
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (SUBS.equals(product.productType)) {
                details.add(subscription(product.productId));
            }
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(new BillingResult(SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = SUBS.equals(params.productType)
                ? new ArrayList<>(ownedPurchases) : new ArrayList<>();
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(OK), purchases));
    }

    /** Opens no purchase screen: the flow ends as if the user left it, and nothing is charged. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED);
        }
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(SERVICE_DISCONNECTED)));
            return;
        }
        for (Purchase purchase : ownedPurchases) {
            if (params.purchaseToken.equals(purchase.getPurchaseToken())) {
                purchase.markAcknowledged();
            }
        }
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(OK)));
    }

    private static ProductDetails subscription(String productId) {
        List<ProductDetails.SubscriptionOfferDetails> offers = Arrays.asList(
                offer("standin-offer-monthly", "P1M", "$1.99"),
                offer("standin-offer-yearly", "P1Y", "$14.99"));
        return new ProductDetails(productId, "Premium", "No ads, sharing and downloads", offers);
    }

    private static ProductDetails.SubscriptionOfferDetails offer(String token, String period, String price) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(period, price);
        return new ProductDetails.SubscriptionOfferDetails(token,
                new ProductDetails.PricingPhases(Arrays.asList(phase)));
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
