// Stand-in for the Google Mobile Ads SDK's RequestConfiguration (not available on this host): global ad request settings, none kept.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public Builder toBuilder() {
        return new Builder();
    }

    public static class Builder {
        Builder() {
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
