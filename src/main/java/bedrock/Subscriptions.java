/*
 * Wraps the Play in-app billing service, API version 3. init binds to the service and reports the
 * connection through a ServiceListener; the query and purchase methods call mService, so they need
 * that connection, and finish unbinds. makePurchase starts the purchase flow under request code
 * RC_BUY. getDetails parses product JSON into SkuDetails keyed by product id, and the restore
 * methods turn owned-item bundles into PurchaseInfo lists. A null return means the service was
 * unavailable, the call failed or the response was not OK.
 */
package main.java.bedrock;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscriptions {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Response code 0 from the billing service means success; every other code is treated as
     * failure here.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    static final String TAG = "Subscriptions";

    // (arbitrary) request code for the purchase flow
    public static final int RC_BUY = 10001;

    /**
     * Null until onServiceConnected runs, and set back to null on disconnect.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * An Activity is needed because makePurchase calls startIntentSenderForResult on it.
     */
    Activity mContext;

    /**
     * Callback interface
     */
    public interface ServiceListener {
        public void onServiceConnected();
        public void onServiceDisconnected();
    }

    /**
     * Does this device support subscriptions?
     */
    public Boolean checkSupported() {
        final String package_name = mContext.getPackageName();
        try {
            // Returns false for any non-OK response or a remote failure, so callers cannot tell
            // those two cases apart.
            int response = mService.isBillingSupported(3, package_name, ITEM_TYPE_SUBS);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.d(TAG, "Subscriptions NOT AVAILABLE. Response: " + response);
                return false;
            }
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException while checking subscriptions support", e);
            return false;
        }

        return true;
    }

    /**
     * Returns the bound billing service, or null if not connected.
     */
    public IInAppBillingService getService() {
        return mService;
    }

    /**
     * Begin service binding process
     *
     * @param context
     * @param listener
     */
    public void init(Activity context, final ServiceListener listener) {
        // The ServiceListener is called from the connection callbacks after mService has been
        // updated, so it sees the current state.
        mContext = context;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                listener.onServiceDisconnected();
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                listener.onServiceConnected();
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The binding intent is given an explicit package; newer Android versions reject binding
        // with an implicit intent.
        serviceIntent.setPackage("com.android.vending");
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void finish() {
        // Unbinds only if init has run.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    public Boolean makePurchase(String sku) {
        // The sku is treated as inapp when it is listed in the purchases_inapps array resource,
        // and as subs otherwise. For example, an sku missing from that array is bought as a
        // subscription.
        final String type = Arrays.asList(mContext.getResources().getStringArray(R.array.purchases_inapps)).contains(sku) ? ITEM_TYPE_INAPP : ITEM_TYPE_SUBS;

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, type, null);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // A non-OK response only shows a toast, and the method still returns true. False comes
            // only from the two caught exceptions.
            if(buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {

                mContext.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        RC_BUY, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } else {
                Toast.makeText(mContext, "Error making purchase intent (" + buyIntentBundle.getInt("RESPONSE_CODE") + ")", Toast.LENGTH_SHORT).show();
            }

        }
        catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception trying to make purchase", e);
            return false;
        }
        catch (RemoteException e) {
            Log.e(TAG, "Exception trying to make purchase", e);
            return false;
        }

        return true;
    }

    /**
     * A non-static inner class, so each instance is tied to a Subscriptions object. The fields are
     * filled from the product JSON returned by getSkuDetails.
     */
    public class SkuDetails {
        public String productId;
        public String price;
        public String type;
        public String title;
        public String description;
    }

    /**
     * sku, purchaseData and signature come from the matching positions of the three owned-item
     * lists.
     */
    public class PurchaseInfo {
        public String sku;
        public String signature;
        public String purchaseData;
    }

    public Map<String, SkuDetails> getDetails(String skus[], String type) {

        // Returns null if the service is not connected, the remote call fails, the response is not
        // OK or any entry fails to parse. Skus the store does not return are simply missing from
        // the map.
        Map<String, SkuDetails> result = null;

        ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(skus));

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        if (mService == null) {
            return result;
        }

        Bundle skuDetails;
        try {
            skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), type, querySkus);
        } catch (RemoteException e) {
            return result;
        }

        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            Log.e(TAG, "getSkuDetails response: " + response + " while fetching " + querySkus + " type " + type);
        } else {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            result = new HashMap<String, SkuDetails>();

            try {
                for (String thisResponse : responseList) {
                    SkuDetails details = new SkuDetails();
                    JSONObject object = new JSONObject(thisResponse);
                    details.productId = object.getString("productId");
                    details.price = object.getString("price");
                    details.type = object.getString("type");
                    details.title = object.getString("title");
                    details.description = object.getString("description");

                    // If two entries share a productId, the later one replaces the earlier.
                    result.put(details.productId, details);
                }
            } catch (JSONException e) {
                // A single malformed entry discards the whole result, not just that entry.
                result = null;
            }
        }

        return result;
    }

    public Map<String, SkuDetails> getDetails(String skus[]) {
        return getDetails(skus, ITEM_TYPE_SUBS);
    }

    public List<PurchaseInfo> restoreSubscriptions() {
        return restorePurchases(ITEM_TYPE_SUBS);
    }

    public List<PurchaseInfo> restoreInAppPurchases() {
        return restorePurchases(ITEM_TYPE_INAPP);
    }

    public List<PurchaseInfo> restoreOwnedItems(Bundle ownedItems) {
        List<PurchaseInfo> results = new ArrayList<PurchaseInfo>();

        int response = ownedItems.getInt("RESPONSE_CODE");
        // The three lists are parallel and are read with the same index i.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String>  purchaseDataList =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String>  signatureList =
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            Log.d(TAG, "Owned items found: " + purchaseDataList.size());
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                PurchaseInfo info = new PurchaseInfo();
                info.purchaseData = purchaseDataList.get(i);
                info.sku = ownedSkus.get(i);
                Log.d(TAG, "SKU: " + info.sku + ", data: " + info.purchaseData);
                // An item is kept only if a signature list exists. The exception is the
                // android.test.purchased sku, which is kept with an empty signature when there is
                // no list. Other items without a signature are dropped after a warning.
                if (signatureList != null) {
                    info.signature = signatureList.get(i);

                    Log.d(TAG, "Signature: " + info.signature);

                    results.add(info);
                } else if(info.sku.equals("android.test.purchased")) {
                    info.signature = "";
                    results.add(info);
                } else {
                    Log.w(TAG, "No signature found");
                }
            }
        } else {
            Log.d(TAG, "Billing response: " + response);
            // Null, not an empty list, marks a non-OK response.
            results = null;
        }

        return results;
    }

    public List<PurchaseInfo> restorePurchases(String type) {
        List<PurchaseInfo> result = null;

        try {
            // The continuation token argument is null, and any token in the returned bundle is not
            // read here.
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), type, null);
            result = restoreOwnedItems(ownedItems);
        } catch (RemoteException e) {
            Log.e(TAG, "Exception trying to restore purchases", e);
        }

        return result;
    }
}
