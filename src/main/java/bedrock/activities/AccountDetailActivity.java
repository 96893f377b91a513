/*
 * Base screen for one account, generic over the account model. onCreate reads the active account
 * id from the default preferences and sends the user to the accounts list when there is none or it
 * fails to load. Otherwise it binds views and refreshes if the account is not yet loaded.
 * refresh() sets the loading state and calls the subclass's refreshAccount. getAccountCallback
 * returns a Retrofit callback that clears loading and either stores, saves and binds the fetched
 * account or passes the error on. Later resumes reload the account by mAccount's id.
 */
package main.java.bedrock.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import main.java.bedrock.Consts;
import main.java.bedrock.R;
import main.java.bedrock.models.BaseAccount;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class AccountDetailActivity<T extends BaseAccount> extends BaseActivity {
    public boolean mLoadAccountOnResume;
	protected T mAccount;
    protected Menu mOptionsMenu;
    /**
     * Both resource ids are read in onCreate and onCreateOptionsMenu, so a subclass must set them
     * before those run.
     */
    public int mOptionsMenuResourceId = R.menu.account_simple_menu;
    public int mContentViewResourceId = R.layout.account_simple;
	private static final String TAG = "AccountDetailActivity";
	
	public abstract Class<?> getAccountsActivityClass();
	public abstract boolean loadAccount(long accountId);
	public abstract void refreshAccount();
	public abstract boolean isAccountLoaded();
	public abstract void signOut();
	public abstract void bindViews();
	public abstract void onAccountMenuClicked(View view);
	/**
	 * fromRefresh is true when called from the Retrofit callback and false through the
	 * one-argument overload.
	 */
	public abstract void saveAccount(T account, boolean fromRefresh);

	public void saveAccount(T account) {
		saveAccount(account, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(mContentViewResourceId);
	    
		SharedPreferences prefs = getSharedPreferences(Consts.DEFAULT_PREFS, Context.MODE_PRIVATE);
		// The default of -1 means no active account has been stored.
		long accountId = prefs.getLong(Consts.PREFS_ACTIVE_ACCOUNT, -1);

		if(accountId == -1) {
			startAccountsActivity(true);
		}
		
		else {
			mLoading = false;
			setupActionBar();
			
			if(!loadAccount(accountId)) {
				// Each failed path clears the stack to the accounts list and finishes this screen.
				startAccountsActivity(true);
			}
			
			else {
			    bindViews();

			    if(mAccount == null) {
					startAccountsActivity(true);
				}

				else {
                    mLoadAccountOnResume = false;
                    if(!isAccountLoaded()) {
                        // A network refresh runs only when the subclass reports the account is not
                        // loaded yet.
                        refresh();
                    }
                    
                    clearNotifications(0);
                    clearNotifications(mAccount.getId());
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {	
	    // android 3.x.x+
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        // recreate() exists from API 11; older versions restart the activity by hand below.
	        recreate();
	    }
	    
	    // android 2.3.3 and lower
	    else {
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

	    	// Finishes and relaunches with the new intent, with overridePendingTransition(0, 0)
	    	// around both steps to suppress the exit and enter animations.
	    	finish();
		    overridePendingTransition(0, 0);
		    startActivity(intent);
		    overridePendingTransition(0, 0);
	    }
	}

	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.logo_title);
		actionBar.setDisplayShowTitleEnabled(false);	
	}
	
	@Override
	public void onResume() {
	    
	    super.onResume();

        Log.d(TAG, "onResume: "+mLoadAccountOnResume);

        if(mLoadAccountOnResume) {
            // Reloads by the id of the account already held; the result is only logged, and views
            // are rebound either way.
            boolean loadResult = loadAccount(mAccount.getId());
            Log.d(TAG, "loadAccount: "+loadResult);
            bindViews();
        }
        
        else {
            // the first resume after onCreate skips the reload; later resumes reload mAccount
            mLoadAccountOnResume = true;
        }
	}
		
	public void startAccountsActivity() {
		startAccountsActivity(false);
	}
	
	public void startAccountsActivity(boolean clearStack) {
		Intent intent = new Intent(this, getAccountsActivityClass());
		
		if(clearStack) {
			// The accounts list checks FLAG_ACTIVITY_CLEAR_TOP to show itself as the root screen,
			// and finishing here keeps Back from returning to this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		startActivity(intent);		
		
		if(clearStack) {
			finish();
		}
	}
	
	public void refresh() {
		Log.d(TAG, "Refresh");

        // Skips the request while one is already running, so refreshes never overlap.
        if(!mLoading) {
            setLoading(true);
            refreshAccount();
        }
	}

	@Override
	public void setLoading(boolean loading) {
        super.setLoading(loading);
		
		// The menu may not exist yet; onCreateOptionsMenu re-applies the state once it does.
		if(mOptionsMenu != null) {
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);

			if(refreshItem != null) {
				if(mLoading) {
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				}
				
				else {
					refreshItem.setActionView(null);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Added by title only, so onOptionsItemSelected recognises them by their text.
        menu.add("Sign out");
        menu.add("Shop");

	    super.onCreateOptionsMenu(menu);
        mOptionsMenu = menu;
	    getSupportMenuInflater().inflate(mOptionsMenuResourceId, menu);
	    // Re-applies the current loading spinner to the newly built menu.
	    setLoading(mLoading);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

	    int itemId = item.getItemId();
	    
		if(itemId == R.id.menu_refresh) {
			refresh();
		}
		
		else if(itemId == R.id.menu_accounts) {
			startAccountsActivity();
		}
		
		else {
			// Items without a known id fall back to matching the titles added in
			// onCreateOptionsMenu.
			String itemTitle = item.getTitle().toString();

			if(itemTitle.equals("Sign out")) {
				signOut();
			}
			
			else if(itemTitle.equals("Shop")) {
				Intent intent = new Intent(this, getShopActivityClass());
				startActivity(intent);
			}
			
			else {
			    // Returning false leaves unknown items to other handlers.
			    result = false;
			}
		}
		
		return result;
	}	


	public retrofit.Callback<T> getAccountCallback() {
		return new retrofit.Callback<T>() {
			public void success(T t, Response response) {
				setLoading(false);
				mAccount = t;
				// Passes true so the subclass knows this save comes from a network refresh.
				saveAccount(t, true);
				bindViews();
			}
			
			public void failure(RetrofitError error) {
				setLoading(false);
				// A failed request still clears the loading state before the error is handled.
				onClientError(error);
			}
		};
	}	
}
