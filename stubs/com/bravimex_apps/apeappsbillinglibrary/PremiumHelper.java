// Stand-in for the maker's billing library (no billing service here): it answers unpaid. Only a
// test's own call to completePurchase completes a purchase; a licence key file is always refused.
package com.bravimex_apps.apeappsbillinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

public class PremiumHelper {
    private final Activity activity;
    private final String platform;
    private onPremiumUpgradedListener listener;
    private boolean premium = false;
    private String lastOfferPrice;

    public interface onPremiumUpgradedListener {
        void onPremiumUpgraded(String marketplace);
    }

    public PremiumHelper(Activity activity, String platform, String paypalId, String gplaySubId, String gplayPremiumSku, String amazonPremiumSku) {
        this.activity = activity;
        this.platform = platform;
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        this.listener = listener;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean getIsPremium() {
        return premium;
    }

    /** Opens the premium offer; the purchase is not completed here. */
    public void removeAds(String price) {
        lastOfferPrice = price;
        Toast.makeText(activity, "The purchase was not completed.", Toast.LENGTH_LONG).show();
    }

    public String getLastOfferPrice() {
        return lastOfferPrice;
    }

    public void handleLicenseKeyFile(File keyFile, String appId, String appName) {
        Toast.makeText(activity, "This license key is not valid for " + appName + ".", Toast.LENGTH_LONG).show();
    }

    /** For tests only: the user completes a purchase in the given marketplace. */
    public void completePurchase(String marketplace) {
        premium = true;
        if (listener != null) listener.onPremiumUpgraded(marketplace);
    }
}
