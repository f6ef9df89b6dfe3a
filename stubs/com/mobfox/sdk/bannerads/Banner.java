// Stand-in for the MobFox SDK's banner: no ad inventory here, so a load reports no fill.
package com.mobfox.sdk.bannerads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    private BannerListener listener;
    private String inventoryHash;
    private String adFormat;

    public Banner(Context context) {
        super(context);
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setInventoryHash(String inventoryHash) {
        this.inventoryHash = inventoryHash;
    }

    /**
     * Ignores the inventory hash and ad format, which MobFox sends with its ad request.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.onNoFill(Banner.this);
            }
        });
    }
}
