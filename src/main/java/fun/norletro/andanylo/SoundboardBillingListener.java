package fun.norletro.andanylo;

import I0.c_2;
import I0.h_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;

/**
 * Connection listener: once billing is ready, it queries subscriptions and syncs the activity's
 * subscription state.
 */
class SoundboardBillingListener implements c_2 {
    final a_2 billingClient;
    final SoundboardActivity activity;

    SoundboardBillingListener(SoundboardActivity activity, a_2 billingClient) {
        this.activity = activity;
        this.billingClient = billingClient;
    }

    @Override
    public void a(d_2 billingResult) {
        // Response code 0 means OK; on any other code nothing is changed.
        if (billingResult.b() == 0) {
            billingClient.e(
                    h_2.a()
                            .b("subs")
                            .a(),
                (purchasesResult, list) -> {
                    if (purchasesResult.b() == 0) {
                        // Any returned subscription purchase counts as active, with no further
                        // check of its state.
                        if (list.size() > 0) {
                            AppLogger.info(SoundboardActivity.TAG, "Subscription: OK.");
                            if (!activity.isSubscriptionActive()) {
                                activity.activateSubscription();
                            }
                            int i = 0;
                            for (Purchase testOffer : list) {
                                AppLogger.info(SoundboardActivity.TAG, "testOffer: " + i + " :: " + testOffer.b());
                                i++;
                            }
                        } else {
                            AppLogger.info(SoundboardActivity.TAG, "Subscription: seems over.");
                            // Local state is reset only when it still reads active, so repeated
                            // empty results do nothing.
                            if (activity.isSubscriptionActive()) {
                                activity.setSubscriptionTill(0L);
                                activity.resetSubscriptionFeatures();
                                activity.updateSubscriptionViews();
                            }

                        }
                    }
                }
            );
        }
    }

    @Override
    public void b() {
        // Disconnection is only logged; no reconnect happens here.
        AppLogger.error(SoundboardActivity.TAG, "Subscription: onBillingServiceDisconnected()");
    }
}
