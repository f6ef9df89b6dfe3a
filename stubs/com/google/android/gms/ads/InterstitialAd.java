// Stand-in for the Google Mobile Ads SDK's interstitial: a load reports "no fill" unless a test's
// MobileAds.setFill(true) made ads fill; a shown ad stays open until the user closes it (close()).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static InterstitialAd lastShown;
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /**
     * A second call just replaces the ID here; the Google Mobile Ads SDK throws
     * IllegalStateException when the ID was already set.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads even with no ad unit ID here; the Google Mobile Ads SDK throws IllegalStateException
     * when none was set first.
     */
    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(new Runnable() {
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        }, new Runnable() {
            public void run() {
                loaded = false;
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        lastShown = this;
        if (adListener != null) adListener.onAdOpened();
    }

    /** The user closes the ad on screen. */
    public void close() {
        if (lastShown == this) lastShown = null;
        if (adListener != null) adListener.onAdClosed();
    }

    /** The interstitial on screen, or null. */
    public static InterstitialAd getShowing() {
        return lastShown;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
