// Stand-in for the Amazon WebView SDK: its one factory hands on to the platform's WebView.
package com.amazon.android.webkit;

public class AmazonWebKitFactories {
    private static AmazonWebKitFactory defaultFactory;

    public static AmazonWebKitFactory getDefaultFactory() {
        if (defaultFactory == null) defaultFactory = new AmazonWebKitFactory();
        return defaultFactory;
    }
}
