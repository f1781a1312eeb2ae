// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which is not served
// here: no store is reachable, so the client connects, finds no purchases, and every purchase flow ends
// cancelled. Only a test's own call to setTestPurchases makes a purchase owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Owned purchases by sku type; filled only by tests through setTestPurchases. */
    private static final Map<String, List<Purchase>> OWNED = new HashMap<>();

    /**
     * Test hook: the purchases of the given sku type that every client reports as owned from now on
     * (null or empty: none). Nothing else ever adds a purchase.
     */
    public static synchronized void setTestPurchases(String skuType, List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            OWNED.remove(skuType);
        } else {
            OWNED.put(skuType, new ArrayList<>(purchases));
        }
    }

    private static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> list = OWNED.get(skuType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here. The real builder needs it to bind the store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always succeeds here, and onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public int isFeatureSupported(String feature) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned(skuType));
    }

    /**
     * Details name each asked id, with the asked type; no store gives titles or prices.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        handler.post(() -> {
            if (!ready) {
                responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(new org.json.JSONObject()
                            .put("productId", sku).put("type", params.getSkuType()).put("title", sku).toString()));
                }
            } catch (JSONException e) {
                responseListener.onSkuDetailsResponse(BillingResponse.ERROR, null);
                return;
            }
            responseListener.onSkuDetailsResponse(BillingResponse.OK, details);
        });
    }

    /**
     * No purchase screen exists here: the flow ends as if the user cancelled it.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing checks the listener here. The real builder throws when none was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
