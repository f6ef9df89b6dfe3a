// Stand-in for the Amazon WebView SDK's client.
package com.amazon.android.webkit;

public class AmazonWebViewClient {
    public boolean shouldOverrideUrlLoading(AmazonWebView view, String url) {
        return false;
    }
}
