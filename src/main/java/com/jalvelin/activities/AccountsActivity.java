/*
 * Lists every saved account, read from the database, with one row layout, and sends saves to the
 * database and taps to the account screen.
 */
package com.jalvelin.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvelin.DatabaseManager;
import com.jalvelin.bindings.AccountsItem;
import com.jalvelin.models.Account;

import java.util.List;

import main.java.bedrock.activities.AccountsListActivity;

public class AccountsActivity extends AccountsListActivity<Account> {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initListView(AccountsItem.getResourceId());
	}

	@Override
	public List<Account> getAccounts() {
		return DatabaseManager.getInstance().getAllAccounts();
	}

	@Override
	public void saveAccount(Account account) {
		DatabaseManager.getInstance().saveAccount(account);
	}

	@Override
	public Class<?> getAccountActivityClass() {
		return AccountActivity.class;
	}

	@Override
	public Class<Account> getAccountClass() {
		return Account.class;
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in the tag, so only a new row is inflated and looked up;
		// every row is then rebound to the item at its position.
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(AccountsItem.getResourceId(), parent, false);
			convertView.setTag(AccountsItem.getHolder(convertView));
		}
		AccountsItem.bind((AccountsItem.Holder) convertView.getTag(), mAdapter.getItem(position));
		return convertView;
	}
}
