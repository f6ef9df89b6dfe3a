// Stand-in for the Google Mobile Ads SDK (no ad inventory here): every load reports "no fill"
// through the listener the code gave, unless a test's own call to setFill makes ads fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static boolean fill = false;
    private static RewardedVideoAd rewardedVideoAd;

    /**
     * Does nothing here; the Google Mobile Ads SDK starts its services with the given application
     * ID.
     */
    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) rewardedVideoAd = new RewardedVideoAd();
        return rewardedVideoAd;
    }

    /** For tests only: makes the following loads fill (true) or report no fill (false). */
    public static void setFill(boolean hasInventory) {
        fill = hasInventory;
        rewardedVideoAd = null;
    }

    /** Answers a load on the main thread: filled, or no fill (as decided when the load is asked). */
    public static void answerLoad(final Runnable filled, final Runnable noFill) {
        final boolean hasInventory = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                (hasInventory ? filled : noFill).run();
            }
        });
    }
}
