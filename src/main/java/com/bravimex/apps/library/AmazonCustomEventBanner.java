/*
 * Adapts an Amazon banner to the Google mobile ads custom-event banner interface. requestBannerAd
 * registers the server-supplied app key, builds an Amazon AdLayout, and attaches an
 * AmazonCustomEventBannerListener that reports results back to the Google listener before loading
 * starts. The AdLayout is kept in a field so onDestroy can release it.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonCustomEventBanner   implements CustomEventBanner {
    private AdLayout amazonAd;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {

        // The mediation server parameter is used as the Amazon app key, registered before the
        // AdLayout is created and loaded below.
        AdRegistration.setAppKey(serverParameter);

        Log.d("AmazonCustomEventBanner", "Got Ad Size:"+adSize.getWidth()+":"+adSize.getHeight());

        // The requested adSize is only logged. The Amazon view always uses its auto, no-scale
        // size, whatever size was asked for.
        com.amazon.device.ads.AdSize amazonAdSize = com.amazon.device.ads.AdSize.SIZE_AUTO_NO_SCALE;

           amazonAd = new AdLayout(context, amazonAdSize);
        // The listener receives this same AdLayout so it can hand the view to the Google listener
        // once the ad loads.
        amazonAd.setListener(new AmazonCustomEventBannerListener(listener, amazonAd));
        // The ad view will be rendered as is
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        amazonAd.setLayoutParams(layoutParams);


        amazonAd.loadAd(new AdTargetingOptions());

    }

    @Override
    public void onDestroy() {
        // Covers onDestroy arriving before any request has created the view.
        if (amazonAd != null) {
            amazonAd.destroy();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
