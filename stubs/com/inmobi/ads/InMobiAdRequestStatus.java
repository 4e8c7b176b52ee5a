// Stand-in for the InMobi SDK (an ad service, not served here): it only lets the app run.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public String getStatusCode() {
        // Always "NO_FILL" here, whatever happened.
        return "NO_FILL";
    }
}
