/*
 * Listens to one AdView shown in a BottomAdController slot. A failed load hides the view, sets
 * that slot's entry in adPriorities to zero and asks the controller to show the best ad again; a
 * successful load shows the view and clears the activity's loading flag.
 */
package ua.in.citybus.util;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

class AdCallback extends AdListener {

    final BottomAdController controller;
    final AdView adView;
    final int slotIndex;

    AdCallback(BottomAdController controller, AdView adView, int slotIndex) {
        this.controller = controller;
        this.adView = adView;
        this.slotIndex = slotIndex;
    }

    @Override
    public void onAdFailedToLoad(int code) {
        adView.setVisibility(View.GONE);
        controller.adPriorities.set(slotIndex, 0L);
        controller.showBestAd();
    }

    @Override
    public void onAdLoaded() {
        adView.setVisibility(View.VISIBLE);
        controller.activity.setAdLoading(false);
    }

}
