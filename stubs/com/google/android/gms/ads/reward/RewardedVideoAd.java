// Stand-in for the Google Mobile Ads SDK's rewarded video: a load reports "no fill" unless a
// test's MobileAds.setFill(true) made ads fill; a shown video ends with finish(rewarded).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded = false;
    private boolean showing = false;
    private int loads = 0;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loads++;
        MobileAds.answerLoad(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) listener.onRewardedVideoAdLoaded();
            }
        }, new Runnable() {
            public void run() {
                loaded = false;
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        showing = true;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
    }

    /** The video on screen ends: watched to the end (rewarded) or closed early. */
    public void finish(boolean rewarded) {
        if (!showing) return;
        showing = false;
        if (rewarded) {
            // The reward is always type "reward" and amount 1 here; the Google Mobile Ads SDK
            // takes both from the ad unit's reward settings.
            listener.onRewarded(new RewardItem() {
                public String getType() {
                    return "reward";
                }

                public int getAmount() {
                    return 1;
                }
            });
        }
        listener.onRewardedVideoAdClosed();
    }

    public boolean isShowing() {
        return showing;
    }

    public int getLoadCount() {
        return loads;
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /**
     * Only drops the listener here, so a loaded video stays loaded; the Google Mobile Ads SDK
     * destroys the ad itself.
     */
    public void destroy(Context context) {
        listener = null;
    }
}
