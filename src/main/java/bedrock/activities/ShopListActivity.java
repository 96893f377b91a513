/*
 * Shows the in-app subscription plans as a list and lets the user buy, restore or clear them.
 * onCreate reads which plans to flag as required, loads owned purchases, binds the billing helper
 * and builds the list. Once the billing service connects, loadItems fetches plan details and
 * appends them to the adapter. Each row is drawn by getItemView, which looks up name, colour and
 * product id by row position, and every purchase, restore or clear redraws the list afterwards.
 */
package main.java.bedrock.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import main.java.bedrock.R;
import main.java.bedrock.Subscriptions;
import main.java.bedrock.SubscriptionsGetTask;
import main.java.bedrock.SubscriptionsRestoreTask;
import main.java.bedrock.bindings.PlanItem;
import main.java.bedrock.models.ItemsModel;
import main.java.bedrock.models.PlanItems;

abstract public class ShopListActivity extends SimpleListActivity {
    final public static String TAG = "ShopListActivity";
	/**
	 * Billing helper created in onCreate and released in onDestroy; purchase, restore and clear
	 * calls all go through it.
	 */
	public Subscriptions mSubscriptions;
	public String[] mRequiredPlans;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.shop);
	    Bundle extras = getIntent().getExtras();
	    // Without the requiredPlans extra no plan is marked as required; an empty array keeps the
	    // contains check in getItemView free of null handling.
	    if (extras != null && extras.containsKey("requiredPlans"))
	    	mRequiredPlans = extras.getStringArray("requiredPlans");
	    else
	    	mRequiredPlans = new String[0];
	    loadPurchases();
	    mSubscriptions = new Subscriptions();
	    // serviceListener is a field set when the activity object is built, so it already exists
	    // here; its onServiceConnected callback is what starts loadItems.
	    mSubscriptions.init(this, serviceListener);
		setupActionBar();
	    // Set before initListView so the adapter's trailing loading row uses the big layout
	    // instead of the default one.
	    LOADING_ITEM_RESOURCE_ID = R.layout.list_view_item_loading_big;
		initListView(new PlanItems(), R.id.main_list, -1);
	}
	
	public void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setTitle("Shop");
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void loadItems() {
	    // Skips the call while a fetch is already marked as running, so repeated triggers don't
	    // start duplicate requests.
	    if (mLoading) return;
	    setLoading(true);
		SubscriptionsGetTask task = new SubscriptionsGetTask(this, mSubscriptions, new SubscriptionsGetTask.SubscriptionsListener() {
			@Override
			public void onSubscriptions(List<Subscriptions.SkuDetails> skuDetails) {
				PlanItems planItems = new PlanItems();
				planItems.items = skuDetails;
			    mAdapter.mItems.addItems(planItems);
			    mAdapter.notifyDataSetChanged();
			}
	    });
	    task.execute();
	}
	
	@Override
	public void initListView(ItemsModel items, int id_mainlist, int id_emptylist) {
		super.initListView(items, id_mainlist, id_emptylist);
		// The big loading view is laid over the content, filling the window, and registered as the
		// list's empty view so it shows only while no plan rows exist; onCreate passes -1, so the
		// base call registers no other empty view first.
		View loadBig = this.getLayoutInflater().inflate(R.layout.list_view_item_loading_big, null, false);
	    addContentView(loadBig, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		mListView.setEmptyView(loadBig);
	}
	
	@Override
	public View getItemView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getBaseContext()).inflate(PlanItem.getResourceId(), null);
		Subscriptions.SkuDetails skuDetails = (Subscriptions.SkuDetails)mAdapter.getItem(position);
		// The purchases_names, purchases_colors and purchases_ids arrays are read by row position,
		// so their order must match the order of SKU details in the adapter; row 0 uses entry 0 of
		// each.
		String[] names = getResources().getStringArray(R.array.purchases_names);
		boolean hasPlan = sPurchases.contains(names[position]);
		boolean required = Arrays.asList(mRequiredPlans).contains(names[position]);
		String[] colors = getResources().getStringArray(R.array.purchases_colors);
		String color = null;
		if (colors != null)
			color = colors[position];
		PlanItem.bind(convertView, skuDetails, hasPlan, required, color);
		convertView.setTag(position);
		// Set again on every bind because convertView may be a recycled row; the captured position
		// picks the product id to buy.
		convertView.findViewById(R.id.price).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSubscriptions.makePurchase(getResources().getStringArray(R.array.purchases_ids)[position]);
			}});
		return convertView;
	}
	
	
	/**
	 * Reacts to the billing connection: an unsupported device gets a short toast and the screen
	 * closes, otherwise plan loading starts.
	 */
	public Subscriptions.ServiceListener serviceListener = new Subscriptions.ServiceListener() {

		@Override
		public void onServiceConnected() {
			if (!mSubscriptions.checkSupported()) {
				Toast.makeText(getBaseContext(), "Subscriptions are not supported on your device", Toast.LENGTH_SHORT).show();
				finish();
			} else
				loadItems();
		}

		@Override
		public void onServiceDisconnected() {
		}
	};

	@Override
	public void onDestroy() {
		mSubscriptions.finish();
		super.onDestroy();
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.shop_menu, menu);
	    // The clear item stays visible only when the purchases_reset boolean resource is true.
	    if (!getResources().getBoolean(R.bool.purchases_reset))
	    	menu.findItem(R.id.menu_clear).setVisible(false);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.menu_restore:
				SubscriptionsRestoreTask task = new SubscriptionsRestoreTask(this, mSubscriptions, new SubscriptionsRestoreTask.PurchaseListener() {
					@Override
					public String onPurchase(String purchaseData, String signature) {
					    Log.d(TAG, purchaseData);
						String productId = getNameFromPurchaseData(purchaseData); 
						if (productId == null)
							return null;
						onPurchaseData(purchaseData, signature, productId);
						return productId;
					}
					@Override
					public void onPurchasesRestored() {
						// After restoring, the owned set is reloaded and rows redrawn so their
						// ownership marks update.
						refreshPurchases();
						mAdapter.notifyDataSetChanged();
					}
			    });
			    task.execute();
	    		return true;
	    	case android.R.id.home:
				finish();
	    		return true;
	    	case R.id.menu_clear:
	    		try {
		    		// Consumes the fixed test product for this package so it can be bought again;
		    		// a RemoteException is only logged, and local purchases are cleared either
		    		// way.
		    		mSubscriptions.getService().consumePurchase(3, getPackageName(),
		    								"inapp:" + getPackageName() + ":" + "android.test.purchased");
	    		} catch (RemoteException e) {
	    			Log.e(TAG, "RemoteException while checking subscriptions support", e);
	    		}
	    		clearPurchases();
	    		mAdapter.notifyDataSetChanged();
	    		// falls through: the selection is still reported as not handled
	        default:
	            return false;
	    }
	}
	
	public void clearPurchases() {
		// Removes each plan name key from the private purchases preferences in one synchronous
		// commit, then empties the in-memory set so redrawn rows show no owned plans.
		SharedPreferences sPrefs = getSharedPreferences("purchases", 0);
		SharedPreferences.Editor editor = sPrefs.edit();
		for (String item : getResources().getStringArray(R.array.purchases_names))
			editor.remove(item);
		editor.commit();
		sPurchases.clear();
	}
	
	@Override
	public void onUpgradeSuccess(String plan) {
		super.onUpgradeSuccess(plan);
		// The refresh is posted to the UI thread because list adapters must be notified there.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}});
	}
}
