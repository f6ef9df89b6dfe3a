/*
 * Robolectric tests of the money-making paths: the premium upgrade, the banner chain across
 * Amazon, AdMob, MobFox and the native banner, the stored ad policy, interstitials, the TV ad
 * dialog and rewarded videos. Each test changes settings or SDK fill flags, launches the activity
 * through the AppTestBase helpers, and then checks views, toasts, the last JavaScript sent to the
 * page and the requests the test server received. Background results are awaited with waitFor, and
 * idle follows UI actions before their effects are checked.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.mobfox.sdk.bannerads.Banner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = ShadowSettings.class)
public class AdsTest extends AppTestBase {

    private RelativeLayout bannerArea() {
        // The container the activity fills with the banner; it is hidden when no ads are shown.
        return (RelativeLayout) activity.findViewById(R.id.ad_container);
    }

    private List<String> drawerTags() {
        // Reads tags in display order from the drawer's main list adapter, which mirrors
        // NavbarFragment.shownItems. The tags therefore show which built-in items refreshItems
        // kept.
        NavbarFragment navbar = (NavbarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navbarFragment);
        ListView list = (ListView) navbar.getView().findViewById(R.id.navbar_list);
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) tags.add(((NavbarItem) list.getAdapter().getItem(i)).getTag());
        return tags;
    }

    @Test
    public void premiumOfferEndsUnpaidAndACompletedPurchaseRemovesTheAds() throws Exception {
        launch();
        // The first goPremium ends without payment: the toast reports it, the status stays unpaid,
        // and an analytics impression for the upgrade offered through PayPal must reach the
        // server.
        assertFalse(bridge().getIsPremium());
        assertTrue(bridge().checkIfUpgradeAvailable());
        bridge().goPremium();
        assertEquals("The purchase was not completed.", latestToast());
        assertFalse(bridge().getIsPremium());
        waitFor(() -> !received("ea=Impression", "il1pi1nm=Web+App+Core+Premium+Upgrade", "il1nm=PayPal").isEmpty());

        // Completes the purchase directly on the activity's billing helper, read from its private
        // field "ph".
        PremiumHelper billing = field(activity, "ph");
        billing.completePurchase("PayPal");
        idle();
        assertTrue(bridge().getIsPremium());
        // After payment the banner is hidden, the page is told through
        // finalizePremiumAndRemoveBannerAds, and the premium item leaves the drawer while the
        // sponsor item stays on this platform.
        assertEquals(View.GONE, bannerArea().getVisibility());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", page());
        assertFalse(drawerTags().contains("premium"));
        assertTrue(drawerTags().contains("sponsor"));
        // The sale is logged with its price, with exactly two transaction hits.
        waitFor(() -> !received("/logsale.php", "pr=2.99").isEmpty() && received("t=transaction").size() == 2);
    }

    @Test
    public void onAmazonAPurchaseAlsoHidesTheSponsorItem() throws Exception {
        // On platform "3" a completed purchase removes the sponsor item as well, unlike the
        // default platform in the previous test.
        setting("current_platform", "3");
        setting("amazon_premium_sku", "premium_sku");
        launch();
        assertTrue(bridge().checkIfUpgradeAvailable());
        ((PremiumHelper) field(activity, "ph")).completePurchase("Amazon Appstore");
        idle();
        assertFalse(drawerTags().contains("premium"));
        assertFalse(drawerTags().contains("sponsor"));
    }

    @Test
    public void upgradeAvailabilityFollowsThePlatformAndTheIds() {
        // The test relies on earlier settings staying in force for later launches. Platform "2"
        // alone gives no upgrade, adding a Play SKU enables it, and a PayPal id of "0" disables it
        // again.
        setting("current_platform", "2");
        launch();
        assertFalse(bridge().checkIfUpgradeAvailable());
        // Destroys the current activity before launching again with the new settings.
        controller.pause().stop().destroy();
        setting("gplay_premium_sku", "premium");
        launch();
        assertTrue(bridge().checkIfUpgradeAvailable());
        controller.pause().stop().destroy();
        setting("paypal_id", "0");
        launch();
        assertFalse(bridge().checkIfUpgradeAvailable());
    }

    @Test
    public void demoModeCountsAsPremiumAndShowsNoBanner() {
        // Demo mode alone reports premium and hides the banner.
        setting("demo_mode", "Y");
        launch();
        assertTrue(bridge().getIsPremium());
        assertEquals(View.GONE, bannerArea().getVisibility());
    }

    @Test
    public void disabledBannersLeaveTheAreaEmpty() {
        setting("disable_banners", "Y");
        launch();
        // With banners disabled, the area is hidden and no banner view is added at all.
        assertEquals(View.GONE, bannerArea().getVisibility());
        assertEquals(0, bannerArea().getChildCount());
    }

    @Test
    public void bannerFallsBackToTheNativeBannerAndReblendsWithTheTheme() {
        launch();
        // With no network filling, the area holds the native banner WebView. Its URL carries bc
        // (the background hex), dt, the market id 1001 and platform 1.
        WebView banner = (WebView) bannerArea().getChildAt(0);
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a=1001&p=1", shadowOf(banner).getLastLoadedUrl());
        // A theme change replaces the banner: bc becomes ffffff and dt goes from 0 to 1, matching
        // getForegroundDark, which is false for black and true for white.
        bridge().setTheme("#ffffff");
        idle();
        WebView reblended = (WebView) bannerArea().getChildAt(0);
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=ffffff&dt=1&a=1001&p=1", shadowOf(reblended).getLastLoadedUrl());
    }

    @Test
    public void bannerQueueTriesAmazonAdMobAndMobFoxOnceEach() throws Exception {
        launch();
        RelativeLayout area = new RelativeLayout(activity);
        // Platform "1", market id "1001" and the AdMob ids; with the Amazon and MobFox ids added,
        // all three networks are in the queue.
        BannerAdHelper helper = new BannerAdHelper(activity, "1", "1001", "app-id", "banner-id");
        helper.setAmazonId("amazon-key");
        helper.setMobfoxId("mobfox-hash");
        // this is the helper's second construction: let its ad policy fetch end first (a refetched
        // policy rebuilds the queue)
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("aap_prefs", 0).contains("aap_ad_policy"));
        List<Class<?>> shown = new ArrayList<Class<?>>();
        // Records the class of every child added, so each attempt is seen even though failed views
        // are removed.
        area.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                shown.add(child.getClass());
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Uses a dark background of "#222222" for the blend.
        helper.showBannerAndBlend(area, "#222222");
        idle();
        // Each network is tried once, in this order, before falling to the native WebView, and
        // only the last view remains.
        assertEquals(List.of(AdLayout.class, AdView.class, Banner.class, WebView.class), shown);
        assertEquals(1, area.getChildCount());
    }

    @Test
    public void storedPolicyOrTvLeaveOnlyTheNativeBanner() {
        launch();
        // Policy "N" is stored before construction; with it, even an Amazon id yields only the
        // native banner.
        RuntimeEnvironment.getApplication().getSharedPreferences("aap_prefs", 0).edit().putString("aap_ad_policy", "N").commit();
        RelativeLayout area = new RelativeLayout(activity);
        BannerAdHelper helper = new BannerAdHelper(activity, "1", "1001", "app-id", "banner-id");
        helper.setAmazonId("amazon-key");
        helper.showBanner(area);
        assertTrue(area.getChildAt(0) instanceof WebView);

        // Policy "M" is stored, yet TV ads still give only the native banner, stretched to the
        // area's full height.
        RuntimeEnvironment.getApplication().getSharedPreferences("aap_prefs", 0).edit().putString("aap_ad_policy", "M").commit();
        BannerAdHelper tv = new BannerAdHelper(activity, "1", "1001", "app-id", "banner-id");
        tv.useTvAds();
        tv.showBanner(area);
        assertTrue(area.getChildAt(0) instanceof WebView);
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, area.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void adPolicyIsFetchedAndStoredFromTheSecondStart() throws Exception {
        // The first start sends a stat log but does not ask for the ad policy. Only the second
        // start fetches it, once, and stores the server's "Z".
        launch();
        waitFor(() -> !received("/logstat.php").isEmpty());
        assertTrue(received("/adpolicy.txt").isEmpty());
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> "Z".equals(RuntimeEnvironment.getApplication().getSharedPreferences("aap_prefs", 0).getString("aap_ad_policy", null)));
        assertEquals(1, received("/adpolicy.txt").size());
    }

    @Test
    public void interstitialShowsOnlyWhenLoaded() {
        launch();
        // With no fill, popping an interstitial shows neither an ad nor a fallback dialog.
        bridge().popInterstitial(false);
        idle();
        assertNull(InterstitialAd.getShowing());
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        // Fill is turned on before the second launch so the AdMob interstitial loads.
        MobileAds.setFill(true);
        launch();
        bridge().popInterstitial(false);
        idle();
        InterstitialAd shown = InterstitialAd.getShowing();
        assertNotNull(shown);
        assertEquals("ca-app-pub-0000000000000000/0000000002", shown.getAdUnitId());
        shown.close();
        idle();
        // A second pop after closing shows an ad again, so a new one was loaded after the first
        // closed.
        bridge().popInterstitial(false);
        idle();
        assertNotNull(InterstitialAd.getShowing());
    }

    @Test
    public void interstitialRotationFallsToAmazonAndTheChanceRunsOnlyOnce() {
        launch();
        AdRegistration.setFill(true);
        // AdMob unit "admob-unit" and market id "1001". With Amazon fill on and an Amazon key set,
        // showInterstitial falls to Amazon.
        InterstitialHelper helper = new InterstitialHelper(activity, "1", "admob-unit", "0", "1001");
        helper.setAmazonId("amazon-key");
        helper.onCreate();
        idle();
        helper.showInterstitial();
        com.amazon.device.ads.InterstitialAd amazon = com.amazon.device.ads.InterstitialAd.getShowing();
        assertNotNull(amazon);
        amazon.dismiss();
        idle();
        // With messages off, two calls in a row still leave one Amazon ad showing.
        helper.setShowNoMessages(true);
        helper.showInterstitial();
        helper.showInterstitial();
        assertNotNull(com.amazon.device.ads.InterstitialAd.getShowing());
        com.amazon.device.ads.InterstitialAd.getShowing().dismiss();
        idle();

        // Once an interstitial is marked as shown, the one-time non-AdMob chance shows nothing.
        helper.markInterstitialAsShown();
        helper.chanceToShowOneTimeNonAdmobInterstitial();
        assertNull(com.amazon.device.ads.InterstitialAd.getShowing());
    }

    @Test
    public void onATvTheAdDialogShowsThePromotedApp() throws Exception {
        // Switches the device type to a television before launch, so the TV ad dialog is used.
        NavigationTest.television();
        launch();
        List<Runnable> held = new ArrayList<Runnable>();
        // Holds AsyncTask work in a list, keeping the server request back until the runnables are
        // run by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        bridge().popInterstitial(false);
        idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // before the server answers there is nothing to download yet
        ((Button) dialog.getView().findViewById(R.id.button_tv_ad_download)).performClick();
        assertNull(startedIntent());
        // Releasing the held tasks lets the TV ad request run with the market id and platform;
        // after the description arrives, download opens the promoted app's market link.
        held.forEach(Runnable::run);
        TextView description = (TextView) dialog.getView().findViewById(R.id.tv_tv_ad_description);
        waitFor(() -> description.getText().length() > 0);
        assertEquals("Paint the night sky with your own constellations.", description.getText().toString());
        assertEquals(1, received("/app_resources/tv_ad_native.php", "a=1001&p=1").size());
        ((Button) dialog.getView().findViewById(R.id.button_tv_ad_download)).performClick();
        Intent download = startedIntent();
        assertEquals("https://market.vendor.example/download.php?app=2002&plat=1", download.getDataString());
    }

    @Test
    public void rewardedVideoRewardsThePageOrSaysNoneIsAvailable() {
        launch();
        bridge().showRewardedVideo();
        idle();
        // Without fill, the page gets a toast saying no video is available.
        assertEquals("No video available.", pageToastText());
        controller.pause().stop().destroy();

        MobileAds.setFill(true);
        launch();
        // The same ad instance the activity uses, so the test can finish the video itself.
        RewardedVideoAd video = MobileAds.getRewardedVideoAdInstance(activity);
        bridge().showRewardedVideo();
        idle();
        assertTrue(video.isShowing());
        video.finish(true);
        idle();
        assertEquals("javascript:wacRewardDone(true);", page());
        // Two loads: the first one, and another made after the rewarded video finished.
        assertEquals(2, video.getLoadCount());
        bridge().showRewardedVideo();
        idle();
        // A video that is not finished reports false to the page.
        video.finish(false);
        idle();
        assertEquals("javascript:wacRewardDone(false);", page());
    }
}
