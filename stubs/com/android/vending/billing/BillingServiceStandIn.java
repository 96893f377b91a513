/*
 * Stand-in of Google Play's billing service: the store's side of IInAppBillingService.Stub, bound
 * in place of the Play Store app. It answers from a catalog that whoever starts it fills, and it
 * answers unpaid: no purchase goes through, and nothing is owned unless a test's own call adds an
 * owned item.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> mCatalog = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

    public void addProduct(String productId, String type, String title, String description,
            String price) {
        try {
            mCatalog.put(productId, new JSONObject().put("productId", productId).put("type", type)
                    .put("title", title).put("description", description).put("price", price));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For a test's own use only: the store then reports this catalog product as owned. */
    public void addOwnedItem(String packageName, String productId) {
        try {
            mOwned.put(productId, new JSONObject().put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "inapp:" + packageName + ":" + productId));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
    }

    private String type(String productId) {
        return mCatalog.containsKey(productId) ? mCatalog.get(productId).optString("type") : null;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (type.equals(type(sku))) {
                details.add(mCatalog.get(sku).toString());
            }
        }
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        // No payment can be made here, so the store never hands out a buy intent
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // Google Play can split a long purchase list into pages with INAPP_CONTINUATION_TOKEN.
        // This stub ignores continuationToken and returns every matching owned item in one bundle,
        // with no token.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : mOwned.values()) {
            String sku = purchase.optString("productId");
            if (type.equals(type(sku)) && packageName.equals(purchase.optString("packageName"))) {
                skus.add(sku);
                data.add(purchase.toString());
                // Unsigned: the stand-in holds no store key
                signatures.add("");
            }
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
            if (purchaseToken.equals(owned.getValue().optString("purchaseToken"))) {
                mOwned.remove(owned.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
