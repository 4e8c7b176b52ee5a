// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): it only lets the app run.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /**
         * The builder keeps nothing, unlike the SDK's, which carries these settings into the
         * request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
