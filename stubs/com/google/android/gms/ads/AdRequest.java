// Stand-in for the Google Mobile Ads SDK's AdRequest (not available on this host): a request for an ad, with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
