// Stand-in for Google Play Billing Library 1.x: a product's details as JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
