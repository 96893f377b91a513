/*
 * Lists stored accounts and adds new ones. initListView loads the accounts from the subclass into
 * an ItemsAdapter whose rows come from getItemView. Tapping a row stores that account's id as the
 * active one and opens the account screen in place of this one. onLoginClicked checks the network,
 * the multi-account plan and the account limit before showing an AuthDialog. onFinishAuthDialog
 * then parses the account JSON, saves it, reloads the list, passes the token to the application
 * and opens the new account.
 */
package main.java.bedrock.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.List;

import main.java.bedrock.BaseApplication;
import main.java.bedrock.Consts;
import main.java.bedrock.R;
import main.java.bedrock.models.BaseAccount;

public abstract class AccountsListActivity<T extends BaseAccount> extends BaseActivity implements AuthDialog.AuthDialogListener {
	protected List<T> mAccounts;
	protected boolean mLoading;
    protected ItemsAdapter mAdapter;
    protected ListView mListView;
	
	protected static String TAG = "AccountsListActivity";

	public abstract List<T> getAccounts();
	public abstract void saveAccount(T account);
	public abstract Class<?> getAccountActivityClass();
    public abstract View getItemView(int position, View convertView, ViewGroup parent);
	public abstract Class<T> getAccountClass();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.accounts);
		
		mLoading = false;		
		setupActionBar();
    }
	
	public void initializeAccounts() {
		mAccounts = getAccounts();
		
		// With at least one stored account, the login button's label changes to "Add account";
		// getAccounts must not return null.
		if(mAccounts.size() > 0) {
			((Button)findViewById(R.id.login_btn)).setText("Add account");
		}
	    
	    if(mAdapter != null) {
	    	mAdapter.notifyDataSetChanged();
	    }
	}
	
	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();	
	    
	    // FLAG_ACTIVITY_CLEAR_TOP is set when the account screen clears its stack to reach this
	    // list, so the list shows the logo as the root; otherwise it is titled "Accounts" with an
	    // up arrow.
	    if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
	    	actionBar.setIcon(R.drawable.logo_title);	    	
	    	actionBar.setDisplayShowTitleEnabled(false);
	    }	    
	    else {
		    actionBar.setTitle("Accounts");
		    actionBar.setDisplayShowHomeEnabled(false);
		    actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	}

	public void initListView(int resource) {
		initializeAccounts();
		// The adapter is built over the list in mAccounts.
		mAdapter = new ItemsAdapter(this, resource, mAccounts);
		mListView = (ListView)findViewById(R.id.main_list);
		// The logo stands in for the list while there are no accounts.
		mListView.setEmptyView(findViewById(R.id.login_logo));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				T account = mAdapter.getItem(pos);
				startAccountActivity(account.getId());
			}
		});
		
		registerForContextMenu(mListView);
	}
	
	public class ItemsAdapter extends ArrayAdapter<T> {
		protected int mResource;
		
		public ItemsAdapter(Context context, int resource, List<T> objects) {
			// resource is passed to ArrayAdapter, but row views come from the subclass's
			// getItemView.
			super(context, resource, objects);
			mResource = resource;
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	return getItemView(position, convertView, parent);
	    }
	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // The up arrow closes this list and returns to the screen below.
	            finish();
	            return true;
	        default:
	            return false;
	    }
	}
	
	public void startAccountActivity(long accountId) {
		Intent intent = new Intent(getApplicationContext(), getAccountActivityClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Stored before the launch so the account screen's onCreate reads this id, and commit
		// writes it synchronously.
		setActiveAccount(accountId);
		startActivity(intent);
		// Finishes so this list does not stay behind the account screen.
		finish();
	}
	
	public void setActiveAccount(long accountId) {
	    SharedPreferences prefs = getSharedPreferences(Consts.DEFAULT_PREFS, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(Consts.PREFS_ACTIVE_ACCOUNT, accountId);
		editor.commit();
	}

	public void onFinishAuthDialog(String token, String accountData) {
		Log.d(TAG, "Auth dialog finished.");
		Gson gson = new Gson();
		// The account class comes from the subclass, so Gson builds the concrete model type.
		T a = gson.fromJson(accountData, getAccountClass());
		saveAccount(a);
		mAccounts = getAccounts();
		// Replaces the adapter's contents with the freshly loaded accounts so the list shows the
		// new one.
		mAdapter.clear();

		for(T acct : mAccounts) {
			mAdapter.add(acct);
		}

		getMyApplication().editClient(token);
		startAccountActivity(a.getId());
	}

	protected BaseApplication getMyApplication() {
		return (BaseApplication)getApplication();
	}
	
	public void onLoginClicked(View view) {
        if(!isNetworkConnected()) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
        }

        else {
            String multiAccountPlan = getResources().getString(R.string.purchases_multiaccount);

            // The dialog is allowed when no multi-account plan is configured, when there are no
            // accounts yet, or when requiresPlan returns true; otherwise the click does nothing.
            if(multiAccountPlan == null || multiAccountPlan.length() <= 0 || mAccounts.size() <= 0 || requiresPlan(multiAccountPlan)) {
                // The account cap still applies; with accounts_maximum of 2 and two accounts
                // stored, only the toast is shown.
                if(mAccounts.size() >= getResources().getInteger(R.integer.accounts_maximum)) {
                    Toast.makeText(this, "Maximum number of accounts created", Toast.LENGTH_SHORT).show();
                }
                else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Added to the back stack so Back closes the dialog.
                    ft.addToBackStack(null);
                    AuthDialog dialog = new AuthDialog();
                    Bundle bundle = new Bundle();
                    // The dialog receives the device's Android id under the "deviceId" key.
                    bundle.putString("deviceId", getMyApplication().getAndroidId());
                    dialog.setArguments(bundle);
                    dialog.show(ft, "dialog");
                }
            }
        }
	}
}
