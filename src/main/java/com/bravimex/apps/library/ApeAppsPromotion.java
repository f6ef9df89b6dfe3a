/*
 * Reports the app's store platform, version and store links, and shows three prompts: a rating
 * request on every fifth call, an update offer when the market knows a newer version, and a
 * one-time offer of the Google Play edition. All state lives in the private "aap_prefs"
 * preferences, so counts and flags survive restarts and are shared by every instance. Constructing
 * an instance starts a background fetch of the latest version. updateReady only sees that answer
 * once onPostExecute has stored it, so right after the first construction it reads "0" and returns
 * false.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * The app's store facts (platform, version, market name, links) and its prompts: rate, update and
 * the switch to Google Play. The prompts are counted in "aap_prefs"; the latest version is asked of
 * the market server.
 */
public class ApeAppsPromotion {

    /**
     * Modulus applied to the start count in presentRateIfTime: with 5, the prompt comes on counts
     * 5, 10, 15 and so on.
     */
    public static final int RATE_PROMPT_EVERY = 5;

    private Context context;
    private SharedPreferences prefs;

    public ApeAppsPromotion(Context c) {
        // The application context is kept instead of the caller's, so a long-lived instance
        // (WebAppApplication keeps one) holds no Activity. The dialog methods therefore take the
        // Activity as a parameter.
        context = c.getApplicationContext();
        prefs = context.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
        // Passes the market id and the platform in that order, and doInBackground reads them as
        // params[0] and params[1].
        new LatestVersionChecker().execute(context.getString(R.string.ape_market_id), getPlatform());
    }

    /**
     * "1" the maker's own market, "2" Google Play, "3" Amazon, "7" Samsung.
     */
    public String getPlatform() {
        return context.getString(R.string.current_platform);
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With "0" as the installed version, any stored latest version with a positive part
            // compares as newer in updateReady.
            return "0";
        }
    }

    public String getMarketName() {
        String platform = getPlatform();
        if (platform.contentEquals("2")) return "Google Play";
        if (platform.contentEquals("3")) return "Amazon Appstore";
        if (platform.contentEquals("7")) return "Samsung Galaxy Store";
        // Any platform other than "2", "3" and "7", including "1", falls through to the web market
        // name.
        return "Web Market";
    }

    /**
     * The prefix of a link to an app's store page on this platform; the package name (or, on the
     * maker's own market, the market id) completes it.
     */
    public String getFeaturePrefix() {
        String platform = getPlatform();
        if (platform.contentEquals("2")) return "market://details?id=";
        if (platform.contentEquals("3")) return "amzn://apps/android?p=";
        if (platform.contentEquals("7")) return "sam://details?id=";
        return "https://market.vendor.example/download.php?plat=1&app=";
    }

    /**
     * The store link of this app.
     */
    private String getStoreLink() {
        // On "1" and "8" the link ends in the market id from resources; every other platform uses
        // the package name.
        if (getPlatform().contentEquals("1") || getPlatform().contentEquals("8")) {
            return getFeaturePrefix() + context.getString(R.string.ape_market_id);
        }
        return getFeaturePrefix() + context.getPackageName();
    }

    /**
     * A web link to this app that anyone can open.
     */
    public String getShareURL() {
        String platform = getPlatform();
        if (platform.contentEquals("2")) return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        if (platform.contentEquals("3")) return "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
        if (platform.contentEquals("7")) return "https://galaxystore.samsung.com/detail/" + context.getPackageName();
        return "https://market.vendor.example/download.php?plat=1&app=" + context.getString(R.string.ape_market_id);
    }

    /**
     * Counts the starts; every RATE_PROMPT_EVERY-th start asks for a rating until the user rates
     * or declines for good.
     */
    public void presentRateIfTime(final Activity activity) {
        // Once the user has rated or declined, the counter stops growing too.
        if (prefs.getBoolean("aap_rate_done", false)) return;
        // The incremented count is saved before the modulus test, so every call is counted.
        // "Later" sets no flag, so after it the next prompt comes five calls later.
        int count = prefs.getInt("aap_rate_count", 0) + 1;
        prefs.edit().putInt("aap_rate_count", count).apply();
        if (count % RATE_PROMPT_EVERY != 0) return;

        String appName = activity.getString(R.string.app_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Rate " + appName);
        builder.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thank you for your support!");
        builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is written before leaving for the store, so the prompt never returns
                // even if the user backs out without rating.
                prefs.edit().putBoolean("aap_rate_done", true).apply();
                openStore(activity);
            }
        });
        builder.setNeutralButton("Later", null);
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("aap_rate_done", true).apply();
            }
        });
        builder.create().show();
    }

    /**
     * True when the market has a newer version than this one.
     */
    public boolean updateReady() {
        String latest = prefs.getString("aap_latest_version", "0");
        // "0" means no answer has been stored yet. Example: stored "1.10" and installed "1.9"
        // compare part by part, 10 > 9, so the result is true.
        return !latest.contentEquals("0") && compareVersions(latest, getAppVersion()) > 0;
    }

    public void presentUpdate(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update Available");
        // Shows the stored version string exactly as the server returned it, trimmed.
        builder.setMessage("Version " + prefs.getString("aap_latest_version", "0") + " of " + activity.getString(R.string.app_name) + " is available. Do you want to update now?");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openStore(activity);
            }
        });
        builder.setNegativeButton("Later", null);
        builder.create().show();
    }

    /**
     * On the maker's own market, once: when Google Play is on the device, offers the Google Play
     * edition.
     */
    public void checkNagForGplaySwitch(final Activity activity) {
        // The platform and Play presence checks come before the flag, so the flag is only used up
        // on a device where the dialog actually appears.
        if (!getPlatform().contentEquals("1") || !hasGooglePlayMarket(activity)) return;
        if (prefs.getBoolean("aap_gplay_nag_shown", false)) return;
        // The flag is set before showing, so any dismissal, including "Not Now", ends the offer
        // for good.
        prefs.edit().putBoolean("aap_gplay_nag_shown", true).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Get it on Google Play");
        builder.setMessage(activity.getString(R.string.app_name) + " is on Google Play too. Switch to the Google Play edition to get updates through Google Play.");
        builder.setPositiveButton("Switch", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        builder.setNegativeButton("Not Now", null);
        builder.create().show();
    }

    private void openStore(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink())));
    }

    public static boolean hasGooglePlayMarket(Context context) {
        try {
            // Looks up the Play Store's package; only its presence matters, and the package info
            // is discarded.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when Google Play installed this app.
     */
    public static boolean getIsOnGplay(Context context) {
        // getInstallerPackageName gives null when the installer is unknown, and the constant-first
        // equals then returns false.
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /**
     * Compares dot-separated numeric parts left to right, with missing parts counting as 0. So
     * "2.0" equals "2", and "1.10" beats "1.9". The result is -1, 0 or 1.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parsePart(pa[i]) : 0;
            int vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            // Non-digits are stripped, so "3b" gives 3. A part with no digits becomes "" and fails
            // to parse, as does a digit run too long for an int; both count as 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Asks the market for the latest version and stores it under "aap_latest_version".
     */
    private class LatestVersionChecker extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL("https://market.vendor.example/app_resources/latest_version.php?a=" + params[0] + "&p=" + params[1]);
                URLConnection conn = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the reply is taken as the version.
                return in.readLine();
            } catch (Exception ex) {
                // Any failure gives null, which onPostExecute ignores, leaving the last stored
                // version in place.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; blank answers are skipped the same way as null.
            if (result != null && result.trim().length() > 0) {
                prefs.edit().putString("aap_latest_version", result.trim()).apply();
            }
        }
    }
}
