// Stand-in for the Google Mobile Ads SDK (no ad inventory here): every load reports "no fill"
// through the listener the code gave, unless a test's own call to setFill makes ads fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static boolean fill = false;
    private static RewardedVideoAd rewardedVideoAd;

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

    public static boolean hasFill() {
        return fill;
    }
}
