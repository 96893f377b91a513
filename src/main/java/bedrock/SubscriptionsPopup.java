/*
 * Shows a purchase offer for one product. show() opens a progress dialog and binds a Subscriptions
 * service with this popup as its listener. onServiceConnected then either rejects an unsupported
 * subscription or starts GetDetails, which fetches the product's details off the UI thread and
 * then opens the offer dialog or reports the failure. The progress dialog is shared state that
 * each of these three endings dismisses and clears. finish() is called on the service when the
 * offer dialog is dismissed or the fetch fails.
 */
package main.java.bedrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Map;

public class SubscriptionsPopup implements Subscriptions.ServiceListener {
	protected Subscriptions mSubscriptions;
	protected Activity mContext;
	protected String mProductId;
	/**
	 * Decided once in the constructor; it picks the "subs" or "inapp" detail type and whether the
	 * subscription-support check runs.
	 */
	protected boolean mIsSubscription;
	protected ProgressDialog mProgressDialog;
    protected Class<?> mPlansActivity;
	
	public interface PurchaseListener {
        public void onPurchase(String productId);
	}
	
	public SubscriptionsPopup(Activity context, String productId, Class<?> plansActivity) {
		mProductId = productId;
		mContext = context;
        mPlansActivity = plansActivity;
		// A product counts as a subscription unless its id appears in the purchases_inapps array;
		// an id listed there gives false, so details are requested as "inapp" and the support
		// check is skipped.
		mIsSubscription = !Arrays.asList(context.getResources().getStringArray(R.array.purchases_inapps)).contains(productId);
	}
	
	public void show() {
		// Shown before binding so the user sees progress while the service connects and the
		// details load.
		mProgressDialog = ProgressDialog.show(mContext, "", "Please wait...");
		mSubscriptions = new Subscriptions();
		// init receives this popup as its ServiceListener, so the flow continues in
		// onServiceConnected rather than here.
		mSubscriptions.init(mContext, this);
	}
	
	public void onServiceConnected() {
		// Only subscriptions need the support check; in-app products go straight to the details
		// fetch.
		if(mIsSubscription && !mSubscriptions.checkSupported()) {
			Toast.makeText(mContext, "Subscriptions are not supported on your device", Toast.LENGTH_SHORT).show();

			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		
		else {
			GetDetails getDetails = new GetDetails();
			getDetails.execute();
		}
	}
	
	public void onServiceDisconnected() {}

    /**
     * Reports true when any active network exists; after a failed fetch it decides whether the
     * toast blames the connection or the fetch.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
	
        if(info == null) {
        	return false;
        }
        
        else {
        	return true;
        }
    }
	
	protected void showDialog(Subscriptions.SkuDetails details) {
		// Strips one trailing parenthesised suffix, so a title of "Pro (Some App)" becomes "Pro
		// Upgrade".
		String title = details.title.replaceAll(" \\(.+?\\)$", "") + " Upgrade";
		new AlertDialog.Builder(mContext)
		.setTitle(title)
		.setMessage(details.description)
		.setNegativeButton(details.price, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The price button starts the purchase; a false return from makePurchase is shown
				// to the user as a cancellation.
				if(!mSubscriptions.makePurchase(mProductId)) {
					Toast.makeText(mContext, "Purchase canceled", Toast.LENGTH_SHORT).show();
				}
			}
		})
        .setPositiveButton("More plans...", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the plans activity class passed to the constructor.
                Intent intent = new Intent(mContext, mPlansActivity);
                mContext.startActivity(intent);
            }
        })
		.show()
		// The service stays bound while the offer is open, for its price button
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mSubscriptions.finish();
			}
		});

		// The progress dialog is dismissed only after the offer is on screen, so there is no gap
		// between the two.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}	
	
	/**
	 * Fetches details on a worker thread and reacts on the UI thread, where dialogs and toasts can
	 * be shown.
	 */
	class GetDetails extends AsyncTask<Void, Void, Void> {
		protected Map<String, Subscriptions.SkuDetails> mSkuDetails;
	
		@Override
		protected Void doInBackground(Void... params) {
			String[] skus = {mProductId};
			// The lookup asks for exactly one sku, the popup's product, using the type chosen in
			// the constructor.
			mSkuDetails = mSubscriptions.getDetails(skus, mIsSubscription ? "subs" : "inapp");
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// A null map means the fetch failed; otherwise the product's entry drives the offer
			// dialog.
			if(mSkuDetails != null) {
				showDialog(mSkuDetails.get(mProductId));
			}
			
			else {
				if(!isNetworkConnected()) {
					Toast.makeText(mContext, "No network connection", Toast.LENGTH_SHORT).show();
				}
				
				else {
					Toast.makeText(mContext, "Error fetching data", Toast.LENGTH_SHORT).show();
				}
				// Releases the service here because no offer dialog exists whose dismissal would
				// do it.
				mSubscriptions.finish();
				
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}		
	}
}
