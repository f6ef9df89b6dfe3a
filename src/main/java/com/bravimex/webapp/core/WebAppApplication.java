/*
 * A process-wide holder that initialises the image loader at startup. It creates the promotion and
 * analytics helpers lazily, once each, on first request.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shared app data: one promotion and one analytics helper for the whole app. Also starts the
 * image loader that toasts, native lists, the TV ad and the achievements list use.
 */
public class WebAppApplication extends Application {

    private ApeAppsPromotion apeAppsPromotion;
    private AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity starts, so every displayImage call finds the loader ready.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        if (apeAppsPromotion == null) {
            // Construction starts the latest-version fetch, so the first call triggers one network
            // request per process.
            apeAppsPromotion = new ApeAppsPromotion(this);
        }
        return apeAppsPromotion;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        if (analyticsHelper == null) {
            // Builds the promotion too if needed, to get the app version it passes on.
            analyticsHelper = new AnalyticsHelper(this, getString(R.string.analytics_id), getString(R.string.app_name), getApeAppsPromotion().getAppVersion());
        }
        return analyticsHelper;
    }
}
