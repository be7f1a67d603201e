// Stand-in for the Google Mobile Ads SDK's LoadAdError (not available on this host): why an ad load failed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
