// Stand-in for the Google Mobile Ads SDK's banner view: a load reports "no fill" (or, after a
// test's MobileAds.setFill(true), "loaded") to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Replaces any earlier size here; the Google Mobile Ads SDK throws IllegalStateException once
     * a size is already set.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(new Runnable() {
            public void run() {
                if (adListener != null) adListener.onAdLoaded();
            }
        }, new Runnable() {
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
