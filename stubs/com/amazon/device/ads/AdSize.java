// Stand-in for the Amazon Mobile Ads SDK's AdSize.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_AUTO_NO_SCALE = new AdSize();
}
