package ua.in.citybus.util;

import com.android.billingclient.api.BillingClientStateListener;

import d.b.j;

/**
 * Bridges billing connection events to the emitter: success emits the subscription purchase list,
 * anything else an error.
 */
class BillingCallback implements BillingClientStateListener {

    final BottomAdController controller;
    final j emitter;

    BillingCallback(BottomAdController controller, j emitter) {
        this.controller = controller;
        this.emitter = emitter;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Response code 0 is the billing success code; every other code emits an exception.
        if (responseCode == 0) {
            com.android.billingclient.api.v.a_2 skuResult = controller.billingClient.b("subs");
            emitter.a(skuResult.a());
        }
        else {
            emitter.a(new Exception());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        emitter.a(new Exception());
    }

}
