// Stand-in for the Amazon Mobile Ads SDK's registration: keeps the app key; no ad inventory here,
// so loads report NO_FILL unless a test's own call to setFill makes them fill.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRegistration {
    private static String appKey;
    private static boolean fill = false;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    /** For tests only: makes the following loads fill (true) or report no fill (false). */
    public static void setFill(boolean hasInventory) {
        fill = hasInventory;
    }

    static void answerLoad(final Ad ad, final AdListener listener, final Runnable onFill) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (filled) onFill.run();
                if (listener == null) return;
                if (filled) listener.onAdLoaded(ad, new AdProperties());
                else listener.onAdFailedToLoad(ad, new AdError(AdError.ErrorCode.NO_FILL, "No ad available"));
            }
        });
    }
}
