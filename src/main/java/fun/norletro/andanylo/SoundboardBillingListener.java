/*
 * Reacts to billing setup by querying the user's subscription purchases and bringing the
 * activity's premium state in line with the result. A non-empty list turns premium on through the
 * activity if it is off. An empty list, while the activity is premium, clears the stored premium
 * value, loads ads, shows the disable-ads panel and rebuilds the options menu. A failed setup or
 * query changes nothing, and a disconnect is only logged.
 */
package fun.norletro.andanylo;

import android.view.View;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

class SoundboardBillingListener implements BillingClientStateListener {
    final BillingClient billingClient;
    final SoundboardActivity activity;

    SoundboardBillingListener(SoundboardActivity activity, BillingClient billingClient) {
        this.activity = activity;
        this.billingClient = billingClient;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Response code 0 is the billing library's OK code; any other setup result skips the
        // query.
        if (billingResult.getResponseCode() == 0) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build(),
                (purchasesResult, list) -> {
                    if (purchasesResult.getResponseCode() == 0) {
                        if (list.size() > 0) {
                            AppLogger.info(SoundboardActivity.logTag, "Subscription: OK.");
                            if (!activity.isPremium()) {
                                activity.onPremiumPurchased();
                            }
                            int i = 0;
                            // Logs each purchase's raw JSON with its position in the list, for
                            // example "testOffer: 0 :: " followed by the JSON.
                            for (Purchase testOffer : list) {
                                AppLogger.info(SoundboardActivity.logTag, "testOffer: " + i + " :: " + testOffer.getOriginalJson());
                                i++;
                            }
                        } else {
                            AppLogger.info(SoundboardActivity.logTag, "Subscription: seems over.");
                            // Checked so the ad-restoring steps run only on a change from premium
                            // to free, not on every setup.
                            if (activity.isPremium()) {
                                activity.setPremiumPreference2(0L);
                                activity.loadAds();
                                activity.findViewById(R.id.disable_ads_panel).setVisibility(View.VISIBLE);
                                activity.invalidateOptionsMenu();
                            }

                        }
                    }
                }
            );
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        AppLogger.error(SoundboardActivity.logTag, "Subscription: onBillingServiceDisconnected()");
    }
}
