/*
 * Restores a user's earlier purchases in the background. Subscriptions and in-app purchases are
 * fetched from a Subscriptions instance, and each one is handed to the PurchaseListener. When the
 * listener returns a non-null account id, the purchase is flagged true under its sku in the
 * "purchases" shared preferences. A progress dialog opened in onPreExecute changes its message on
 * STATE_SYNC and is closed in onPostExecute. onPostExecute picks a toast from the result and the
 * saved skus, and calls onPurchasesRestored only after full success with at least one sku.
 */
package main.java.bedrock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsRestoreTask extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Progress codes passed through publishProgress to onProgressUpdate and mirrored in mState.
	 */
	public static final int STATE_RETRIEVE = 0;
	public static final int STATE_SYNC = 1;
	
	private Context mContext;
	protected Subscriptions mSubscriptions;
	protected PurchaseListener mPurchaseListener;
	public int mState;
	/**
	 * Skus that were saved, subscriptions first, then in-app purchases.
	 */
	public List<String> mResults;
	protected ProgressDialog mProgressDialog;

	public static final String TAG = "SubscriptionsRestoreTask";
	
    public interface PurchaseListener {
        /**
         * Returns the active account id for an accepted purchase, or null to reject it; called on
         * the worker thread.
         */
        public String onPurchase(String purchaseData, String signature);
        public void onPurchasesRestored();
    }

    public SubscriptionsRestoreTask(Context context, Subscriptions subscriptions, PurchaseListener purchaseListener) {
        mContext = context;
        mSubscriptions = subscriptions;
        mPurchaseListener = purchaseListener;
        mResults = new ArrayList<String>();
    }
	
	@Override
	protected void onPreExecute() {
		mProgressDialog = ProgressDialog.show(mContext, "", "Retrieving purchases...");
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		mState = STATE_RETRIEVE;

        List<Subscriptions.PurchaseInfo> subscriptions = mSubscriptions.restoreSubscriptions();
        List<Subscriptions.PurchaseInfo> purchases = mSubscriptions.restoreInAppPurchases();
		
		// If either list could not be retrieved, nothing is saved and the task reports failure.
		if(subscriptions == null || purchases == null) {
			return false;
		}
		
		else {
            Log.d(TAG, "subscriptions found: "+subscriptions.size() + ", purchases found: "+purchases.size());
			// The "Restoring" message appears only when at least one purchase was found.
			if(subscriptions.size() > 0 || purchases.size() > 0) {
				publishProgress(STATE_SYNC);
				mState = STATE_SYNC;
			}
			
			// Stays true only if every save succeeds, and the loops go on after a failure; with
			// two subscriptions and one purchase where one save fails, mResults holds two skus and
			// the task still returns false.
			boolean result = true;

			for(Subscriptions.PurchaseInfo info : subscriptions) {
				if(savePurchase(info)) {
					mResults.add(info.sku);
				}
				
				else {
					result = false;
				}
			}
			
			for(Subscriptions.PurchaseInfo info : purchases) {
				if(savePurchase(info)) {
					mResults.add(info.sku);
				}
				
				else {
					result = false;
				}
			}
			
			return result;
		}
	}

    public boolean savePurchase(Subscriptions.PurchaseInfo info) {
        boolean result = true;
        String activeAccountId = mPurchaseListener.onPurchase(info.purchaseData, info.signature);
        // A null account id means the purchase was not accepted, so no flag is written for it.
        if(activeAccountId != null) {
            SharedPreferences purchasesPrefs = mContext.getSharedPreferences("purchases", Context.MODE_PRIVATE);
            SharedPreferences.Editor purchasesEditor = purchasesPrefs.edit();
            purchasesEditor.putBoolean(info.sku, true);
            // commit writes synchronously, which is acceptable here because this runs from
            // doInBackground.
            purchasesEditor.commit();
        }
        else {
            result = false;
        }
        return result;
    }
	
	@Override
	protected void onProgressUpdate(Integer... state) {
		if(state[0] == STATE_RETRIEVE) {
			mProgressDialog.setMessage("Retrieving purchases...");
		}
		
		else if(state[0] == STATE_SYNC) {
			mProgressDialog.setMessage("Restoring purchases...");
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		mProgressDialog.dismiss();
		mProgressDialog = null;
		
		// False covers both a failed retrieval and any failed save, even when some skus were
		// saved.
		if(!result) {
			Toast.makeText(mContext,  "An error occurred retrieving purchases. Please try again.", Toast.LENGTH_SHORT).show();
		}
		
		else {
			// Success with no skus means both retrieved lists were empty.
			if(mResults.size() == 0) {
				Toast.makeText(mContext,  "No purchases found", Toast.LENGTH_SHORT).show();
			}
			
			else {
                Toast.makeText(mContext,  "Purchases restored", Toast.LENGTH_SHORT).show();
				mPurchaseListener.onPurchasesRestored();
			}
		}
	}
}
