/*
 * Sends a purchase's data and signature to the subscription upgrade call and reports back to the
 * given activity: success with the product id, or failure with the RetrofitError after logging its
 * stack trace.
 */
package com.jalvelin.activities;

import android.util.Log;

import com.jalvelin.Client;

import main.java.bedrock.activities.BaseActivity;
import main.java.bedrock.activities.ShopListActivity;

import retrofit.RetrofitError;

public class ShopActivity extends ShopListActivity {
	public static final String TAG = "ShopActivity";

	public static void onPurchaseData(BaseActivity activity,
			String purchaseData, String signature, String productId) {
		try {
			Client.getApi().upgradeSubscriptionSync(purchaseData, signature);
			activity.onUpgradeSuccess(productId);
		} catch (RetrofitError error) {
			Log.d(TAG, Log.getStackTraceString(error));
			activity.onUpgradeFailure(error);
		}
	}
}
