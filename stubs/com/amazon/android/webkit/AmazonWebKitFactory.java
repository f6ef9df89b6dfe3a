// Stand-in for the Amazon WebView SDK's factory, handing on to android.webkit.
package com.amazon.android.webkit;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

public class AmazonWebKitFactory {
    public boolean isRenderProcess(Context context) {
        return false;
    }

    public void initialize(Context context) {
    }

    public AmazonCookieManager getCookieManager() {
        return new AmazonCookieManager();
    }

    /**
     * Only paints an opaque background; the SDK also sets up the view's engine.
     */
    public void initializeWebView(AmazonWebView webView, int backgroundColor, boolean privateBrowsing, Bundle extras) {
        webView.getWebView().setBackgroundColor(0xFF000000 | backgroundColor);
    }

    public static class AmazonCookieManager {
        public void setAcceptCookie(boolean accept) {
            CookieManager.getInstance().setAcceptCookie(accept);
        }
    }
}
