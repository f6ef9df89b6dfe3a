// Stand-in for the Amazon Mobile Ads SDK's banner view (see AdRegistration for the fill rule).
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Context context) {
        super(context);
    }

    /**
     * AdSize is ignored here; the SDK's AdLayout sizes its banner by it.
     */
    public AdLayout(Context context, AdSize size) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        AdRegistration.answerLoad(this, listener, new Runnable() {
            public void run() {
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
