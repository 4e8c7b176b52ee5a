// Stand-in for the InMobi SDK (an ad service, not served here): it only lets the app run.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    /**
     * Does nothing here, unlike the SDK, which sets itself up for the account.
     */
    public static void init(Context context, String accountId) {
    }
}
