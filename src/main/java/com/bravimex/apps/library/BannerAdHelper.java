/*
 * Shows a banner in a caller-supplied RelativeLayout by trying each configured ad network in turn,
 * falling back to a WebView native banner. setUpAdOrder builds adOrder from the ids that are not
 * "0" and from a cached ad policy. The show methods store the layout and call showNextBanner,
 * which pops the head of adOrder and starts that network; each network's failure or no-fill
 * callback calls showNextBanner again. The constructor counts runs in "bah_prefs" and, from the
 * second run on, starts UpdateAdPolicy, which refreshes the policy in "aap_prefs" and rebuilds
 * adOrder.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BannerAdHelper {

    private AppCompatActivity context;

    // Misc.
    private String apeMarketId;
    /**
     * True while the native WebView is the displayed banner; updateBlend rebuilds the banner only
     * in that case.
     */
    private boolean showingNative = false;
    /**
     * Selects AdMob's fixed BANNER size when true and SMART_BANNER otherwise.
     */
    private boolean fixedSize = false;
    private boolean blendColor = false;
    /**
     * When true, setUpAdOrder empties the network list so only the native banner is shown, and
     * that banner fills the layout instead of a 50dp strip.
     */
    private boolean isForTv = false;
    /**
     * Background colour passed to the native banner; the '#' is stripped before it goes into the
     * query, so "#222222" is sent as 222222.
     */
    private String colorToBlend = "#222222";

    private RelativeLayout adLayout;
    private AdView googleAdView;
    private Banner mobfoxBanner;

    /**
     * "0" marks a network id as not configured throughout this class.
     */
    private String admobApp = "0";
    private String admobBanner = "0";
    private String amazonId = "0";
    private String mobfoxId = "0";

    /**
     * Sent with the native banner request; the constructor may rewrite it to "2".
     */
    private String currentPlatform;

    public BannerAdHelper(AppCompatActivity c, String platform, String id, String admobAppId, String admobBanner) {
        context = c;

        SharedPreferences app_preferences = context.getSharedPreferences("bah_prefs", Context.MODE_PRIVATE);

        apeMarketId = id;
        currentPlatform = platform;

        if (admobAppId != null) admobApp = admobAppId;
        if (admobBanner != null) this.admobBanner = admobBanner;

        // The SDK is initialised only when both the app id and the banner unit are set, the same
        // test that puts AdMob into adOrder.
        if (!admobApp.contentEquals("0") && !this.admobBanner.contentEquals("0"))
            MobileAds.initialize(context, admobApp);

        // Platform "1" or "8" becomes "2" when ApeAppsPromotion.hasGooglePlayMarket returns true
        // for this context.
        if ((currentPlatform.contentEquals("1") || currentPlatform.contentEquals("8")) && ApeAppsPromotion.hasGooglePlayMarket(c))
            currentPlatform = "2";

        // Must run before any show method, since showNextBanner reads adOrder without a null
        // check.
        setUpAdOrder();

        // The count persists across launches: the first construction stores 1 and skips the policy
        // fetch, while the second and every later one start it.
        int run_count = app_preferences.getInt("run_count", 0);
        run_count++;

        if (run_count >= 2) {
            new UpdateAdPolicy().execute();
        }

        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putInt("run_count", run_count);
        editor.apply();
    }

    public void setAmazonId(String id) {
        this.amazonId = id;
        // Registers the key with the Amazon SDK, then rebuilds the order so Amazon sits at the
        // head of adOrder.
        AdRegistration.setAppKey(amazonId);

        setUpAdOrder();
    }

    public void setMobfoxId(String id) {
        this.mobfoxId = id;

        setUpAdOrder();
    }

    // Methods for activity lifecycle events.
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }


    // Banner Ad Ordering
    private ArrayList<String> adOrder;

    public void preferMobfox() {
        setUpAdOrder();
    }

    public void useTvAds() {
        isForTv = true;
        setUpAdOrder();
    }

    /**
     * Rebuilds the list from scratch each time, so entries showNextBanner already consumed come
     * back. The order is Amazon ("2"), AdMob ("1"), MobFox ("3"); with Amazon and MobFox ids set
     * and AdMob unset, the list is ["2", "3"].
     */
    private void setUpAdOrder() {

        adOrder = new ArrayList<>();

        if (!amazonId.contentEquals("0")) {
            adOrder.add("2");
        }

        if (!admobApp.contentEquals("0") && !admobBanner.contentEquals("0")) {
            adOrder.add("1");
        }

        if (!mobfoxId.contentEquals("0")) {
            adOrder.add("3");
        }

        // The policy is written by UpdateAdPolicy; a missing key reads as "0".
        SharedPreferences prefs = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
        String adPolicy = prefs.getString("aap_ad_policy", "0");

        // TV mode, or any policy string other than "0", "M", "Z", "A" or "F", leaves the list
        // empty, which sends showNextBanner straight to the native banner.
        if (isForTv || (!adPolicy.contentEquals("0") && !adPolicy.contentEquals("M") && !adPolicy.contentEquals("Z") && !adPolicy.contentEquals("A") && !adPolicy.contentEquals("F")))
            adOrder = new ArrayList<>();
    }

    // Just Show Banners
    public void showBannerFixedSize(RelativeLayout layout) {
        adLayout = layout;
        fixedSize = true;

        showNextBanner();
    }

    public void showBanner(RelativeLayout layout) {
        adLayout = layout;
        fixedSize = false;

        showNextBanner();
    }

    public void showBannerAndBlend(RelativeLayout layout, String color) {
        adLayout = layout;
        fixedSize = false;
        blendColor = true;
        colorToBlend = color;

        showNextBanner();
    }

    /**
     * Stores the colour for any later native banner; a network banner already on screen is left as
     * it is.
     */
    public void updateBlend(String color) {
        colorToBlend = color;

        if (showingNative)
            juiceUpNativeAd();
    }

    // Shows the next network in the ad order, falling back to the native ad
    private void showNextBanner() {
        // Cleared first and set again only by juiceUpNativeAd, so it matches whatever is about to
        // be shown.
        showingNative = false;

        if (adOrder.size() == 0) {
            juiceUpNativeAd();
        } else {
            // Removing the head means each network is tried at most once per list. With ["2",
            // "3"], an Amazon failure moves on to MobFox, and a MobFox error or no-fill leaves the
            // list empty and falls back to the native banner. An unrecognised code shows nothing
            // and does not advance.
            String currentAd = adOrder.get(0);
            adOrder.remove(0);

            if (currentAd.contentEquals("1")) {
                juiceUpAdmob();
            }

            if (currentAd.contentEquals("2")) {
                juiceUpAmazonAds();
            }

            if (currentAd.contentEquals("3")) {
                juiceUpMobfoxAds();
            }
        }
    }

    private void juiceUpNativeAd() {
        // Clears any earlier network view so only one banner occupies the layout; each network
        // method starts with the same reset.
        adLayout.removeAllViews();

        showingNative = true;

        String dt = "0";

        // dt becomes "1" when ThemeSetter.getForegroundDark returns true for the blend colour, and
        // it goes into the page query with the colour, the id and the platform.
        if (ThemeSetter.getForegroundDark(colorToBlend))
            dt = "1";

        WebView apeAppsNativeAd = new WebView(context);
        WebSettings webSettings = apeAppsNativeAd.getSettings();
        webSettings.setJavaScriptEnabled(true);
        apeAppsNativeAd.loadUrl("https://market.vendor.example/app_resources/native_banner_display.php?bc=" + colorToBlend.replace("#", "") + "&dt=" + dt + "&a=" + apeMarketId + "&p=" + currentPlatform);

        LinearLayout.LayoutParams lp;

        if (isForTv) {
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
        } else {
            // Converts 50dp to pixels for this screen; at a density of 2.0 the banner is 100
            // pixels high.
            float pixels =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) pixels
            );
        }

        adLayout.addView(apeAppsNativeAd, lp);
    }

    private void juiceUpAdmob() {
        // With no banner unit configured, the cascade moves straight on to the next network.
        if (admobBanner.contentEquals("0")) {
            showNextBanner();
        } else {
            adLayout.removeAllViews();

            googleAdView = new AdView(context);
            googleAdView.setAdUnitId(admobBanner);
            googleAdView.setAdListener(admobListener);

            if (fixedSize) {
                googleAdView.setAdSize(AdSize.BANNER);
            } else {
                googleAdView.setAdSize(AdSize.SMART_BANNER);
            }

            adLayout.addView(googleAdView);

            AdRequest adRequest = new AdRequest.Builder().build();
            googleAdView.loadAd(adRequest);


            googleAdView.setFocusable(false);     // Explicitly declare a banner not focusable
            googleAdView.setFocusableInTouchMode(false); // Explicitly declare a banner not focusable
            googleAdView.clearFocus();

            googleAdView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    v.dispatchKeyEvent(event);

                    return false;
                }
            });
        }
    }

    private void juiceUpMobfoxAds() {
        if (!mobfoxId.contentEquals("0")) {
            adLayout.removeAllViews();

            // Sized from the library's dimension resources and centred horizontally rather than
            // stretched to the layout width.
            mobfoxBanner = new Banner(context);

            mobfoxBanner.setAdFormat("banner");
            mobfoxBanner.setListener(mobfoxBannerListener);
            mobfoxBanner.setInventoryHash(mobfoxId);

            int bannerWidth = context.getResources().getDimensionPixelSize(R.dimen.mobfox_banner_standard_size_width);
            int bannerHeight = context.getResources().getDimensionPixelSize(R.dimen.mobfox_banner_standard_size_height);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            adLayout.addView(mobfoxBanner, lp);
            mobfoxBanner.load();
        } else {
            // A missing MobFox id skips to the next network, as the Amazon method does.
            showNextBanner();
        }
    }

    private AdLayout amazonView;

    private void juiceUpAmazonAds() {
        if (!amazonId.contentEquals("0")) {
            adLayout.removeAllViews();

            amazonView = new AdLayout(context);
            amazonView.setListener(amazonListener);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            adLayout.addView(amazonView, lp);
            // Uses default targeting options; a load failure reaches amazonListener, which
            // advances the cascade.
            AdTargetingOptions adLayoutTargetingOptions = new AdTargetingOptions();
            amazonView.loadAd(adLayoutTargetingOptions);
        } else {
            showNextBanner();
        }
    }

    // Ad network listeners
    private AdListener admobListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {

            //Display next ad if available
            showNextBanner();
            googleAdView.clearFocus();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // On load, the banner is stretched to the layout width with wrap-content height. Focus
            // is then taken from it and from whatever view in the activity held focus.
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            googleAdView.setLayoutParams(lay);

            googleAdView.setFocusable(false);     // Explicitly declare a banner not focusable
            googleAdView.setFocusableInTouchMode(false); // Explicitly declare a banner not focusable
            googleAdView.clearFocus();

            View current = context.getCurrentFocus();
            if (current != null) current.clearFocus();
        }

    };

    /**
     * onBannerError and onNoFill advance the cascade; the other callbacks only log.
     */
    private BannerListener mobfoxBannerListener = new BannerListener() {
        @Override
        public void onBannerError(View v, Exception e) {
            Log.d("MobFox-BannerAdHelper", "Error from MobFox!");

            //Display next ad if available
            showNextBanner();
        }

        @Override
        public void onBannerLoaded(View v) {
            Log.d("MobFox-BannerAdHelper", "MobFox Ad Loaded!");
        }

        @Override
        public void onBannerClosed(View v) {
            Log.d("MobFox-BannerAdHelper", "Mobfox Closed!");
        }

        public void onBannerFinished() {
            Log.d("MobFox-BannerAdHelper", "Mobfox Finished!");
        }

        public void onBannerClicked(View v) {
            Log.d("MobFox-BannerAdHelper", "Mobfox Clicked!");
        }

        public void onNoFill(View v) {
            Log.d("MobFox-BannerAdHelper", "No fill from MobFox!");

            //Display next ad if available
            showNextBanner();

        }
    };

    /**
     * Only onAdFailedToLoad advances the cascade; the other callbacks only log.
     */
    private com.amazon.device.ads.AdListener amazonListener = new com.amazon.device.ads.AdListener() {
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            Log.d("Amazon-BannerAdHelper", "Amazon Loaded!");
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            Log.d("Amazon-BannerAdHelper", "Amazon Failed!");
            //Display next ad if available
            showNextBanner();
        }

        @Override
        public void onAdExpanded(Ad ad) {
            Log.d("Amazon-BannerAdHelper", "Amazon Expanded!");

        }

        @Override
        public void onAdCollapsed(Ad ad) {
            Log.d("Amazon-BannerAdHelper", "Amazon Collapsed!");

        }

        @Override
        public void onAdDismissed(Ad ad) {
            Log.d("Amazon-BannerAdHelper", "Amazon Dismissed!");

        }
    };

    /**
     * Reads the first line of the policy file off the UI thread; any exception leaves the result
     * as "fail".
     */
    private class UpdateAdPolicy extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            String s = "fail";

            try {
                URL url = new URL("https://market.vendor.example/adpolicy.txt");

                URLConnection conn = url.openConnection();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                s = in.readLine();
                in.close();
            } catch (Exception ex) {

            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            String adPolicy = result;

            // null, "fail" and a line equal to apeMarketId are all stored as "0". A line "M" is
            // stored unchanged and keeps the networks, while a line "X" empties adOrder on the
            // rebuild below.
            if (adPolicy == null)
                adPolicy = "0";

            if (adPolicy.contentEquals("fail"))
                adPolicy = "0";

            if (adPolicy.contentEquals(apeMarketId))
                adPolicy = "0";

            SharedPreferences app_preferences = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putString("aap_ad_policy", adPolicy);
            // The stored value is read back by setUpAdOrder right below, so the new policy governs
            // the next showNextBanner call.
            editor.commit();

            // Refilling adOrder here restores any networks the cascade has already consumed.
            setUpAdOrder();
        }
    }

    private class updateBannerAdIds extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String s = "fail";
            try {
                URL url = new URL("https://market.vendor.example/app_resources/get_ad_unit.php?app=" + apeMarketId + "&u=0");

                URLConnection conn = url.openConnection();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                s = in.readLine();
                in.close();
            } catch (Exception ex) {

            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Log.e("BannerAdHelper", "Null ad unit fetcher!");
            } else {
                if (result.contentEquals("fail"))
                    Log.e("BannerAdHelper", "Fail ad unit fetcher!");
                else {
                    if (!result.contains("###")) {
                        Log.e("BannerAdHelper", "No ### ad unit fetcher!");
                        Log.e("BannerAdHelper", result);
                    } else {
                        if (result.trim().length() < 1) {
                            Log.e("BannerAdHelper", "No length ad unit fetcher!");
                        } else {
                            String[] results = result.trim().split("###");
                            if (results.length < 5) {
                                Log.e("BannerAdHelper", "Short results ad unit fetcher!");
                                Log.e("BannerAdHelper", result);
                            } else {
                                Log.d("BannerAdHelper", "We have banner ad results!");

                                SharedPreferences app_preferences = context.getSharedPreferences("bah_prefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = app_preferences.edit();

                                if (!results[0].trim().contentEquals("n/a")) {
                                    if (ApeAppsPromotion.getIsOnGplay(context))
                                        editor.putString("market_admob_id", results[0]);
                                    else
                                        editor.putString("market_admob_id", "0");
                                }

                                if (!results[1].trim().contentEquals("n/a"))
                                    editor.putString("market_amazon_id", results[1]);

                                if (!results[2].trim().contentEquals("n/a"))
                                    editor.putString("market_mobfox_id", results[2]);

                                if (!results[3].trim().contentEquals("n/a"))
                                    editor.putString("market_tapit_id", results[3]);

                                if (!results[4].trim().contentEquals("n/a"))
                                    editor.putString("market_facebook_id", results[4]);

                                editor.apply();
                            }
                        }
                    }
                }
            }
        }
    }
}
