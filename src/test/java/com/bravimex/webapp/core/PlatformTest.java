/*
 * Checks that with current_platform set to "3" the activity puts an AmazonWebView first in
 * wvHolder, whose inner platform WebView has loaded the bundled index.html and carries the
 * "Android" bridge reporting that platform.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazon.android.webkit.AmazonWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowSettings.class)
public class PlatformTest extends AppTestBase {

    @Test
    public void amazonWebViewCarriesThePageAndTheBridge() {
        // Set before launch, since the activity picks its web view while it is being built.
        setting("current_platform", "3");
        launch();
        AmazonWebView amazon = (AmazonWebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
        WebView inner = amazon.getWebView();
        assertEquals("file:///android_asset/html5/index.html", shadowOf(inner).getLastLoadedUrl());
        WebAppInterface bridge = (WebAppInterface) shadowOf(inner).getJavascriptInterface("Android");
        assertEquals("3", bridge.getPlatform());
    }
}
