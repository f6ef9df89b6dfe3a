/*
 * Adapts an Amazon interstitial to the Google custom-event interstitial interface.
 * requestInterstitialAd sets the app key, creates the InterstitialAd, attaches a forwarding
 * listener and starts loading. showInterstitial later displays that same stored ad, so it relies
 * on a request having run first.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomEventInterstitial  implements CustomEventInterstitial {
        private InterstitialAd amazonInterstitial;

        @Override
        public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {

            // The mediation server parameter serves as the Amazon app key.
            AdRegistration.setAppKey(serverParameter);

            amazonInterstitial = new InterstitialAd(context);
            amazonInterstitial.setListener(new AmazonCustomEventInterstitialListener(listener));
            amazonInterstitial.loadAd();

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void showInterstitial() {
            amazonInterstitial.showAd();
        }

}
