// Stand-in for the Amazon Mobile Ads SDK's interstitial (see AdRegistration for the fill rule);
// a shown ad stays open until the user dismisses it (dismiss()).
package com.amazon.device.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private static InterstitialAd showing;
    private AdListener listener;
    private boolean ready = false;

    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        AdRegistration.answerLoad(this, listener, new Runnable() {
            public void run() {
                ready = true;
            }
        });
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd() {
        if (!ready) return false;
        ready = false;
        showing = this;
        if (listener != null) listener.onAdExpanded(this);
        return true;
    }

    /** The user dismisses the ad on screen. */
    public void dismiss() {
        if (showing == this) showing = null;
        if (listener != null) listener.onAdDismissed(this);
    }

    /** The interstitial on screen, or null. */
    public static InterstitialAd getShowing() {
        return showing;
    }
}
