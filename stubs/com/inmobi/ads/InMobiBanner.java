// Stand-in for the InMobi SDK (an ad service, not served here): a plain grey view where the banner would
// show; load() answers at once through the listener.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;
import java.util.Map;

public class InMobiBanner extends View {
    public enum AnimationType { ROTATE_HORIZONTAL_AXIS }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);
        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);
        void onAdDisplayed(InMobiBanner banner);
        void onAdDismissed(InMobiBanner banner);
        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);
        void onUserLeftApplication(InMobiBanner banner);
        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private BannerAdListener listener;

    /**
     * Ignores placementId; the SDK's banner serves that placement.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
        setBackgroundColor(0xff9e9e9e);
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setAnimationType(AnimationType type) {
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports success at once on the caller's thread without any request; the SDK loads over the
     * network and may report failure.
     */
    public void load() {
        listener.onAdLoadSucceeded(this);
    }
}
