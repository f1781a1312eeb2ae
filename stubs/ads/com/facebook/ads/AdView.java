// Stand-in for Facebook Audience Network (com.facebook.ads): a banner view that never fills. Each load
// reports AdError.NO_FILL on the main looper, so the app falls back to its own content.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        // The placement id and size are kept but never used, unlike the real view, which requests
        // an ad with them.
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onError(this, AdError.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
