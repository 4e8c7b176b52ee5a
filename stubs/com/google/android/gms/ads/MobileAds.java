// Stand-in for the Google Mobile Ads SDK (an ad service, not served here): it only lets the app run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, unlike the SDK, which sets up its ad services.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
