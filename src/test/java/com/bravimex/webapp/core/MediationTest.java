/*
 * Tests the Amazon ad library's banner and interstitial custom-event adapters by calling them the
 * way the mediation host does, on the launched activity. Host implements both mediation listener
 * interfaces and appends one short entry per callback, so each test checks a whole call sequence
 * with a single list comparison. AdRegistration.setFill(true) is called before any request that
 * should load. Without it, the banner request reports no fill.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.bravimex.apps.library.AmazonCustomEventBanner;
import com.bravimex.apps.library.AmazonCustomEventBannerListener;
import com.bravimex.apps.library.AmazonCustomEventInterstitial;
import com.bravimex.apps.library.AmazonCustomEventInterstitialListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The Amazon adapters, requested as the mediation host would, on the started activity. */
public class MediationTest extends AppTestBase {

    /** What the mediation host hears, one word a call. */
    static class Host implements CustomEventBannerListener, CustomEventInterstitialListener {
        /**
         * Entries in call order: "loaded" or "loaded " plus the view's simple class name, "failed
         * " plus the error code, then "clicked", "opened" and "closed".
         */
        final List<String> heard = new ArrayList<String>();

        public void onAdLoaded(View view) {
            // The banner form records the view's class, so a loaded banner shows as "loaded
            // AdLayout".
            heard.add("loaded " + view.getClass().getSimpleName());
        }

        public void onAdLoaded() {
            heard.add("loaded");
        }

        public void onAdFailedToLoad(int errorCode) {
            heard.add("failed " + errorCode);
        }

        public void onAdClicked() {
            heard.add("clicked");
        }

        public void onAdOpened() {
            heard.add("opened");
        }

        public void onAdClosed() {
            heard.add("closed");
        }
    }

    @Test
    public void bannerAdapterReportsNoFillThenALoadedAmazonBanner() {
        launch();
        Host host = new Host();
        AmazonCustomEventBanner adapter = new AmazonCustomEventBanner();
        // The first request runs before fill is turned on and must report ERROR_CODE_NO_FILL. The
        // key passed as the server parameter must reach AdRegistration.
        adapter.requestBannerAd(activity, host, "amazon-key", AdSize.BANNER, null, null);
        idle();
        AdRegistration.setFill(true);
        adapter.requestBannerAd(activity, host, "amazon-key", AdSize.BANNER, null, null);
        idle();
        adapter.onDestroy();
        assertEquals("amazon-key", AdRegistration.getAppKey());
        // Exactly two entries, in this order: the no-fill failure from the first request, then the
        // loaded AdLayout from the second.
        assertEquals(List.of("failed " + AdRequest.ERROR_CODE_NO_FILL, "loaded AdLayout"), host.heard);
    }

    @Test
    public void interstitialAdapterLoadsOpensAndCloses() {
        launch();
        Host host = new Host();
        AdRegistration.setFill(true);
        AmazonCustomEventInterstitial adapter = new AmazonCustomEventInterstitial();
        adapter.requestInterstitialAd(activity, host, "amazon-key", null, null);
        idle();
        // Loading, showing and then dismissing the showing interstitial must give exactly loaded,
        // opened, closed.
        adapter.showInterstitial();
        com.amazon.device.ads.InterstitialAd.getShowing().dismiss();
        assertEquals(List.of("loaded", "opened", "closed"), host.heard);
    }

    @Test
    public void amazonResultsMapOntoTheMediationListener() {
        launch();
        AdLayout ad = new AdLayout(activity);
        Host banner = new Host();
        Host interstitial = new Host();
        AmazonCustomEventBannerListener bannerListener = new AmazonCustomEventBannerListener(banner, ad);
        AmazonCustomEventInterstitialListener interstitialListener = new AmazonCustomEventInterstitialListener(interstitial);
        // Each error code, in enum order, goes through both listeners. The five expected entries
        // mean the first two codes both map to a network error, followed by no fill, internal
        // error and invalid request.
        for (AdError.ErrorCode code : AdError.ErrorCode.values()) {
            bannerListener.onAdFailedToLoad(ad, new AdError(code, code.name()));
            interstitialListener.onAdFailedToLoad(ad, new AdError(code, code.name()));
        }
        List<String> expected = List.of(
                "failed " + AdRequest.ERROR_CODE_NETWORK_ERROR,
                "failed " + AdRequest.ERROR_CODE_NETWORK_ERROR,
                "failed " + AdRequest.ERROR_CODE_NO_FILL,
                "failed " + AdRequest.ERROR_CODE_INTERNAL_ERROR,
                "failed " + AdRequest.ERROR_CODE_INVALID_REQUEST);
        assertEquals(expected, banner.heard);
        assertEquals(expected, interstitial.heard);

        banner.heard.clear();
        // The three banner calls after loading give four entries, clicked, opened and two closed,
        // so one of those calls reports two events.
        bannerListener.onAdLoaded(ad, null);
        bannerListener.onAdExpanded(ad);
        bannerListener.onAdCollapsed(ad);
        bannerListener.onAdDismissed(ad);
        assertEquals(List.of("loaded AdLayout", "clicked", "opened", "closed", "closed"), banner.heard);

        interstitial.heard.clear();
        // The interstitial listener turns the same four calls into three entries, with no click
        // reported.
        interstitialListener.onAdLoaded(ad, null);
        interstitialListener.onAdExpanded(ad);
        interstitialListener.onAdCollapsed(ad);
        interstitialListener.onAdDismissed(ad);
        assertEquals(List.of("loaded", "opened", "closed"), interstitial.heard);
    }
}
