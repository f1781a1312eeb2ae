/*
 * Handles callbacks from the Facebook banner that BottomAdController creates. A load shows the
 * banner and reports no ad block, an error hides it and falls back to the next network, and clicks
 * and impressions are logged to Firebase.
 */
package ua.in.citybus.util;

import android.os.Bundle;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

class BannerAdListener implements AdListener {
    final BottomAdController owner;

    BannerAdListener(BottomAdController owner) {
        this.owner = owner;
    }

    @Override
    public void onAdClicked(Ad ad) {
        FirebaseAnalytics.getInstance(owner.activity).logEvent("ad_click_fan", (Bundle) null);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (owner.adView != null) {
            owner.adView.setVisibility(View.VISIBLE);
        }
        owner.activity.onAdBlockChanged(false);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (owner.adView != null) {
            owner.adView.setVisibility(View.GONE);
        }
        // Slot 3 is the one showBestAd maps to this network, so zeroing it makes the retry pick
        // another slot or the substitute layout.
        owner.adPriorities.set(3, 0L);

        owner.showBestAd();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        FirebaseAnalytics.getInstance(owner.activity).logEvent("ad_impression_fan", (Bundle) null);
    }
}
