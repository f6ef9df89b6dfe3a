// Stand-in for the Amazon Mobile Ads SDK: an ad that reports to an AdListener.
package com.amazon.device.ads;

public interface Ad {
}
