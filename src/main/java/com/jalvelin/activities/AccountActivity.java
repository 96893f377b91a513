/*
 * Fills in the account screen for one saved account: a profile block plus two list rows,
 * relationship counts at position 0 and history at position 1. The header and item layouts for
 * each row sit at matching indexes in the two arrays. The account comes from the database, is
 * refreshed from the API through the base class's callback and saved back; a row tap opens the
 * matching list screen for the account id.
 */
package com.jalvelin.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvelin.Client;
import com.jalvelin.DatabaseManager;
import com.jalvelin.R;
import com.jalvelin.bindings.AccountItemHistory;
import com.jalvelin.bindings.AccountItemRelationships;
import com.jalvelin.bindings.AccountProfile;
import com.jalvelin.models.Account;

import main.java.bedrock.Consts;
import main.java.bedrock.activities.AccountMenuActivity;

/**
 * The account screen: the profile block, the relationship rows and the
 * history rows of the active account.
 *
 */
public class AccountActivity extends AccountMenuActivity<Account> {

	@Override
	public int[] getHeaderResourceIds() {
		return new int[] {R.layout.account_header_relationships, R.layout.account_header_history};
	}

	@Override
	public int[] getItemResourceIds() {
		return new int[] {AccountItemRelationships.getResourceId(), AccountItemHistory.getResourceId()};
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// The two rows have different layouts, so a row is never recycled
		View view = LayoutInflater.from(this).inflate(getItemResourceIds()[position], parent, false);
		if (position == 0) {
			AccountItemRelationships.bind(view, mAccount);
		} else {
			// Whether the Unfollowers screen is bought decides how the history row is shown;
			// without the History plan its lock is visible.
			AccountItemHistory.bind(view, mAccount, activityPurchased(UnfollowersActivity.class));
		}
		return view;
	}

	@Override
	public void bindViews() {
		super.bindViews();
		// Before loadAccount finds an account mAccount is null, so the profile is skipped.
		if (mAccount != null) {
			AccountProfile.bind(findViewById(AccountProfile.getResourceId()), mAccount);
		}
	}

	@Override
	public Class<?> getAccountsActivityClass() {
		return AccountsActivity.class;
	}

	@Override
	public boolean loadAccount(long accountId) {
		mAccount = DatabaseManager.getInstance().getAccount(accountId);
		return mAccount != null;
	}

	@Override
	public void refreshAccount() {
		Client.getApi().account(mAccount.id, getAccountCallback());
	}

	@Override
	public boolean isAccountLoaded() {
		// Counts live in extended, so a saved account without it still counts as not loaded.
		return mAccount != null && mAccount.extended != null;
	}

	@Override
	public void signOut() {
		DatabaseManager.getInstance().deleteAccount(mAccount);
		// Clearing the active account keeps the next start from loading the deleted one.
		getSharedPreferences(Consts.DEFAULT_PREFS, MODE_PRIVATE).edit()
				.remove(Consts.PREFS_ACTIVE_ACCOUNT).commit();
		startAccountsActivity(true);
	}

	@Override
	public void saveAccount(Account account, boolean fromRefresh) {
		DatabaseManager.getInstance().saveAccount(account);
	}

	@Override
	public void onAccountMenuClicked(View view) {
		Class<?> activity;
		switch (view.getId()) {
		case R.id.slackers_menu:
			activity = SlackersActivity.class;
			break;
		case R.id.buddies_menu:
			activity = BuddiesActivity.class;
			break;
		case R.id.fans_menu:
			activity = FansActivity.class;
			break;
		case R.id.unfollowers_menu:
			activity = UnfollowersActivity.class;
			break;
		default:
			// Any other id, followings_menu included, opens the followings list.
			activity = FollowingsActivity.class;
			break;
		}
		Intent intent = new Intent(this, activity);
		intent.putExtra("accountId", mAccount.id);
		startActivity(intent, true);
	}
}
