/*
 * Base for list screens of follow history entries for one stored account: subclasses supply the
 * relationship name used as the title and the loadItems request that pages in entries. onCreate
 * reads the account from the database, attaches an empty HistoryItems model to the list and starts
 * the first load, so the list must be set up before loadItems uses the adapter. Each row's follow
 * and unfollow buttons carry the row position as their tag; a tap, or a RESULT_OK returned from
 * DetailActivity, goes through toggleUser, which updates the row at once and sends the change to
 * the API.
 */
package com.jalvelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.jalvelin.Client;
import com.jalvelin.DatabaseManager;
import com.jalvelin.R;
import com.jalvelin.bindings.HistoryItemUser;
import com.jalvelin.models.Account;
import com.jalvelin.models.History;
import com.jalvelin.models.HistoryItems;
import com.jalvelin.models.User;

import main.java.bedrock.activities.SimpleListActivity;
import main.java.bedrock.models.ItemsModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class HistoryActivity extends SimpleListActivity {
    /**
     * Request code that ties DetailActivity results back to onActivityResult.
     */
    protected static final int RC_DETAIL = 1003;
    /**
     * Page size passed to history requests.
     */
    public static final int RPP = 100;
    public Account mAccount;

    @Override public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.history);

        // Setup action bar
        setupActionBar();

        // Get account id from the intent
        long accountId = getIntent().getLongExtra("accountId", -1);

        // Get account from the database
        mAccount = getAccount(accountId);

        // Create empty history items object
        HistoryItems items = new HistoryItems();

        // Init list view
        initListView(items, R.id.main_list, R.id.main_empty_view);

        // Start api call
        loadItems();
    }

    @Override public void initListView(ItemsModel items, int listViewId, int emptyViewId) {
        super.initListView(items, listViewId, emptyViewId);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only item rows are treated as users and opened; the loading row ignores clicks.
                if (mAdapter.getItemViewType(position) == ItemsAdapter.VIEWTYPE_ITEM) {
                    User user = (User) mAdapter.getItem(position);
                    // A user without a name is not opened; a toast is shown instead of the detail
                    // screen.
                    if (user.name == null)
                        Toast.makeText(getBaseContext(), "This user may have been banned from twitter", Toast.LENGTH_SHORT).show();
                    else
                        startDetailActivity(user, position);
                }
            }
        });
    }

    public void setupActionBar() {
        // Setup the action bar
        ActionBar actionBar = getSupportActionBar();
        // Capitalizes the first letter of the relationship name, e.g. "followings" becomes
        // "Followings"; an empty name would throw on substring.
        actionBar.setTitle(getRelationship().substring(0, 1).toUpperCase() + getRelationship().substring(1));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        // Other menu items are reported as unhandled without asking the superclass.
        return false;
    }

    public Account getAccount(long accountId) {
        return DatabaseManager.getInstance().getAccount(accountId);
    }

    public void saveAccount() {
        DatabaseManager.getInstance().saveAccount(mAccount);
    }

    public abstract String getRelationship();

    retrofit.Callback<HistoryItems> historyCallback = new retrofit.Callback<HistoryItems>() {
        @Override public void success(HistoryItems items, Response response) {
            // Clears the loading flag before appending, so the next loadItems call is not skipped.
            setLoading(false);
            mAdapter.mItems.addItems(items);
            mAdapter.notifyDataSetChanged();
        }

        @Override public void failure(RetrofitError retrofitError) {
            setLoading(false);
            onClientError(retrofitError);
        }
    };

    /**
     * After a toggle, the stored account is read again and only its relationship data is replaced
     * from the response before it is saved back and the views rebound.
     */
    retrofit.Callback toggleFollowCallback = new retrofit.Callback<Account>() {
        @Override public void success(Account account, Response response) {
            setLoading(false);
            // Get account from the database
            mAccount = getAccount(mAccount.id);

            // Copy relationship data
            mAccount.extended.copyRelationshipData(account.extended);

            // Save account to database
            saveAccount();

            // Update data bindings
            bindViews();
        }

        @Override public void failure(RetrofitError retrofitError) {
            setLoading(false);
            onClientError(retrofitError);
        }
    };

    public void bindViews() {

    }

    /**
     * Linear search for the list index of the history entry with this id; returns -1 when none
     * matches.
     */
    public int indexOf(int id) {
        int i = 0;
        HistoryItems historyItems = (HistoryItems) mAdapter.mItems;
        for (History history: historyItems.items) {
            if (history.id == id)
                return i;
            i++;
        }
        return -1;
    }

    public void toggleUser(int position) {
        if (!isNetworkConnected()) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
            return;
        }

        History history = (History) mAdapter.getItem(position);
        // The label is set from the state before the toggle, e.g. a followed entry becomes
        // "Unfollowed".
        if (history.following)
           history.action = "Unfollowed";
        else
           history.action = "Followed";
        mAdapter.notifyDataSetChanged();

        // The request asks for the negation of the current state, and the local flag is flipped
        // right after sending, so the row shows the new state without waiting for the response.
        Client.getApi().toggleHistory(mAccount.id, history.id, !history.following, toggleFollowCallback);
        history.following = !history.following;
    }

    public void onToggleFollowClicked(View v) {
        if (v != null) {
            // The tag is the Integer position set on the button in getItemView.
            int position = (Integer) v.getTag();
            toggleUser(position);
        } else {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(HistoryItemUser.getResourceId(), null);
            convertView.setTag(HistoryItemUser.getHolder(convertView));
        }

        final History history = (History) mAdapter.getItem(position);
        final HistoryItemUser.Holder holder = (HistoryItemUser.Holder) convertView.getTag();
        HistoryItemUser.bind(holder, history);

        // Both buttons are tagged again on every bind because recycled rows move between
        // positions; a stale tag would toggle the wrong entry.
        convertView.findViewById(R.id.follow_button).setTag(position);
        convertView.findViewById(R.id.unfollow_button).setTag(position);

        return convertView;
    }

    /**
     * The user travels as JSON with the account id, the relationship "history" and the row
     * position, which DetailActivity sends back when its follow button is pressed.
     */
    public void startDetailActivity(User user, int position) {
        Intent intent = new Intent(this, DetailActivity.class);
        Bundle extras = new Bundle();
        extras.putLong("accountId", mAccount.id);
        extras.putString("user", new Gson().toJson(user));
        extras.putString("relationship", "history");
        extras.putInt("position", position);
        intent.putExtras(extras);
        startActivityForResult(intent, RC_DETAIL);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case RC_DETAIL:
            // Only a RESULT_OK from the detail screen's follow button triggers a toggle; a missing
            // position extra yields -1.
            if (resultCode == RESULT_OK)
                toggleUser(data.getIntExtra("position", -1));
        }
    }
}
