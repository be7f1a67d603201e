// Stand-in for Google's User Messaging Platform (not available on this host): answers as the consent service does for
// a user outside the regulated regions: consent is not required, ads may be requested once the info was updated.
// A test may set KEY_PRIVACY_OPTIONS (true) in its preferences to answer as for a user in a regulated region who has
// consented: privacy options are then required, and the privacy options form is shown (a dialog) until dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final String PREFS_NAME = "ump_standin_consent";
    private static final String KEY_NOT_REQUIRED = "consent_not_required";
    private static final String KEY_PRIVACY_OPTIONS = "privacy_options_required";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StandInConsentInformation(
                context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /** No form is required, so none is shown: the listener hears of no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            post(() -> listener.onConsentFormDismissed(null));
            return;
        }
        AlertDialog form = new AlertDialog.Builder(activity).setTitle("Privacy options")
                .setMessage("Manage your consent to personalised ads").setPositiveButton(android.R.string.ok, null)
                .create();
        form.setOnDismissListener(dialog -> listener.onConsentFormDismissed(null));
        form.show();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static final class StandInConsentInformation implements ConsentInformation {
        private final SharedPreferences prefs;

        StandInConsentInformation(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            post(() -> {
                prefs.edit().putBoolean(KEY_NOT_REQUIRED, true).apply();
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        /** False until the first consent info update of a fresh install has succeeded. */
        @Override
        public boolean canRequestAds() {
            return prefs.getBoolean(KEY_NOT_REQUIRED, false);
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            if (!canRequestAds()) {
                return PrivacyOptionsRequirementStatus.UNKNOWN;
            }
            return prefs.getBoolean(KEY_PRIVACY_OPTIONS, false) ? PrivacyOptionsRequirementStatus.REQUIRED
                    : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }
}
