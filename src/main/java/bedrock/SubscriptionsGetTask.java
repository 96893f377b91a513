/*
 * Loads product details for every id in the purchases_ids resource on a background thread,
 * querying the same ids as inapp and then as subs and merging the results. On the UI thread it
 * either shows an error dialog or passes the listener a list in resource order.
 */
package main.java.bedrock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import main.java.bedrock.Subscriptions.SkuDetails;

public class SubscriptionsGetTask extends AsyncTask<Void, Void, Map<String, SkuDetails>> {
    
    private Context mContext;
    protected Subscriptions mSubscriptions;
    protected SubscriptionsListener mSubscriptionsListener;
    
    public interface SubscriptionsListener {
        public void onSubscriptions(List<Subscriptions.SkuDetails> details);
    }
    
    public SubscriptionsGetTask(Context context, Subscriptions subscriptions, SubscriptionsListener subscriptionsListener) {
        mContext = context;
        mSubscriptions = subscriptions;
        mSubscriptionsListener = subscriptionsListener;
    }
    
    public String[] getPurchasePlans() {
        return mContext.getResources().getStringArray(R.array.purchases_ids);
    }
    
    protected Map<String, SkuDetails> doInBackground(Void... voids) {
        String purchasePlans[] = getPurchasePlans();

        // Both queries must succeed. If the inapp query fails, subs is not queried; if subs fails,
        // the inapp result is discarded too.
        Map<String, SkuDetails> result = mSubscriptions.getDetails(purchasePlans, Subscriptions.ITEM_TYPE_INAPP);
        if (result != null) {
            Map<String, SkuDetails> subs = mSubscriptions.getDetails(purchasePlans, Subscriptions.ITEM_TYPE_SUBS);
            if (subs != null) {
                // putAll means a subs entry replaces an inapp entry with the same productId.
                result.putAll(subs);
            } else {
                result = null;
            }
        }
        
        return result;
    }
    
    protected void onPostExecute(Map<String, SkuDetails> result) {
        if (result == null) {
            // alert dialog
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setTitle("A network error occurred");
            alertDialog.setMessage("Error retrieving plans. Please try again.");
            // The button has no action beyond the dialog's own dismissal.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            // show can fail if the activity's window is gone by the time the task finishes. Such
            // exceptions are swallowed, so no error reaches the user.
            try {
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
            } catch (Exception e) {

            }
        } else {
            final List<SkuDetails> results = new ArrayList<SkuDetails>();
            // The list follows the order of purchases_ids. An id the store returned nothing for
            // adds a null element.
            for (String sku : this.getPurchasePlans()) {
                results.add(result.get(sku));
            }

            mSubscriptionsListener.onSubscriptions(results);
        }
    }
}
