/*
 * Turns billing-client connection events into the outcome of a Maybe. When setup finishes with
 * response code 0 it queries purchases of type "subs" and emits their list; any other code, or a
 * disconnect of the service, ends the Maybe with an error instead.
 */
package ua.in.citybus.util;

import com.android.billingclient.api.BillingClientStateListener;

import io.reactivex.MaybeEmitter;

class BillingCallback implements BillingClientStateListener {

    final BottomAdController controller;
    final MaybeEmitter emitter;

    BillingCallback(BottomAdController controller, MaybeEmitter emitter) {
        this.controller = controller;
        this.emitter = emitter;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == 0) {
            com.android.billingclient.api.Purchase.PurchasesResult skuResult = controller.billingClient.queryPurchases("subs");
            emitter.onSuccess(skuResult.getPurchasesList());
        }
        else {
            emitter.onError(new Exception());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        emitter.onError(new Exception());
    }

}
