/*
 * Forwards Amazon interstitial callbacks to a Google custom-event interstitial listener. Because
 * it extends DefaultAdListener, only load, failure, dismiss and expand are overridden, and every
 * other Amazon callback uses the base class behaviour.
 */
package com.bravimex.apps.library;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomEventInterstitialListener extends DefaultAdListener {

    private CustomEventInterstitialListener interstitialListener;

    public AmazonCustomEventInterstitialListener(
            CustomEventInterstitialListener interstitialListener
    ) {
        this.interstitialListener = interstitialListener;

    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        this.interstitialListener.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        // Uses the same mapping as the banner listener: both network codes become
        // ERROR_CODE_NETWORK_ERROR, REQUEST_ERROR becomes ERROR_CODE_INVALID_REQUEST, and anything
        // unlisted is reported as ERROR_CODE_INTERNAL_ERROR. Nothing is logged here.
        if (adError.getCode() == AdError.ErrorCode.INTERNAL_ERROR) {
            this.interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        } else if (adError.getCode() == AdError.ErrorCode.NETWORK_ERROR) {
            this.interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        } else if (adError.getCode() == AdError.ErrorCode.NETWORK_TIMEOUT) {
            this.interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        } else if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
            this.interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        } else if (adError.getCode() == AdError.ErrorCode.REQUEST_ERROR) {
            this.interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            this.interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    public void onAdDismissed(Ad ad) {
        // Dismissing the full-screen ad is what the Google side sees as the interstitial closing.
        this.interstitialListener.onAdClosed();
    }

    @Override
    public void onAdExpanded(Ad ad) {
        // An expanded interstitial is reported only as opened. Unlike the banner adapter, no click
        // is reported.
        this.interstitialListener.onAdOpened();
    }
}
