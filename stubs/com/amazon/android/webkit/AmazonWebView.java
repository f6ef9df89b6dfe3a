// Stand-in for the Amazon WebView SDK's view: holds a platform android.webkit.WebView and hands
// every call on to it.
package com.amazon.android.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class AmazonWebView extends FrameLayout {
    private final WebView webView;

    public AmazonWebView(Context context) {
        this(context, null);
    }

    public AmazonWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmazonWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    public AmazonWebSettings getSettings() {
        return new AmazonWebSettings(webView.getSettings());
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setWebViewClient(final AmazonWebViewClient client) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(AmazonWebView.this, url);
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }
}
