/*
 * Translates Amazon banner callbacks into calls on a Google custom-event banner listener. A
 * successful load passes the AdLayout given at construction as the banner view. Load failures are
 * mapped from Amazon error codes to AdRequest error codes. An expansion is reported as a click
 * followed by an open, and a collapse or dismissal is reported as a close.
 */
package com.bravimex.apps.library;

import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonCustomEventBannerListener implements AdListener {

    private CustomEventBannerListener bannerListener;
    private AdLayout amazonLayout;

    public AmazonCustomEventBannerListener(
            CustomEventBannerListener bannerListener,
            AdLayout amazonLayout
    ) {
        this.amazonLayout = amazonLayout;
        this.bannerListener = bannerListener;

    }


    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("AmazonCustomEventBanner", "Amazon ad is loaded!");
        // This passes the stored layout rather than the Ad argument, so the view handed over is
        // the one AmazonCustomEventBanner built.
        this.bannerListener.onAdLoaded(this.amazonLayout);

    }


    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
         // INTERNAL_ERROR and any unlisted code become ERROR_CODE_INTERNAL_ERROR, and both
         // NETWORK_ERROR and NETWORK_TIMEOUT become ERROR_CODE_NETWORK_ERROR. NO_FILL maps to
         // ERROR_CODE_NO_FILL and REQUEST_ERROR to ERROR_CODE_INVALID_REQUEST. Only the request
         // error is logged at error level, together with its message.
         if (adError.getCode() == AdError.ErrorCode.INTERNAL_ERROR) {
             Log.d("AmazonCustomEventBanner", "Internal Error!");

             this.bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

        } else if (adError.getCode() == AdError.ErrorCode.NETWORK_ERROR) {
             Log.d("AmazonCustomEventBanner", "Network Error!");

             this.bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);

        } else if (adError.getCode() == AdError.ErrorCode.NETWORK_TIMEOUT) {
             Log.d("AmazonCustomEventBanner", "Network Timeout Error!");

             this.bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);

        } else if (adError.getCode() == AdError.ErrorCode.NO_FILL) {
             Log.d("AmazonCustomEventBanner", "No Fill!");

             this.bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);

        } else if (adError.getCode() == AdError.ErrorCode.REQUEST_ERROR) {
             Log.e("AmazonCustomEventBanner", "Request Error!");
             Log.e("AmazonCustomEventBanner", adError.getMessage());
             this.bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);

        } else {
             Log.d("AmazonCustomEventBanner", "Some Other Error!");

             this.bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

        }

    }

    @Override
    public void onAdExpanded(Ad ad) {

         // Expansion is treated as the user's tap, so the click is reported before the open.
         this.bannerListener.onAdClicked();

         this.bannerListener.onAdOpened();


    }

    @Override
    public void onAdCollapsed(Ad ad) {

         this.bannerListener.onAdClosed();


    }

    @Override
    public void onAdDismissed(Ad ad) {
        this.bannerListener.onAdClosed();
    }
}
