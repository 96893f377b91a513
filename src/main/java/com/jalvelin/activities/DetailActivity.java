/*
 * Shows one user's detail screen from a JSON user passed in the intent, with a profile view, a
 * counts header and three paged lists (tweets, followers, friends) chosen by tab. onCreate decodes
 * the extras, seeds the tweets list with the user's embedded status, and hands three empty item
 * models to the inherited list setup; the list type constants double as indexes into that array
 * and into the adapter. loadItems starts a paged API call per type, and the matching callback
 * clears that type's loading flag and appends the page. The follow button does not call the API
 * here: it returns the row position to the calling activity and closes.
 */
package com.jalvelin.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.jalvelin.Client;
import com.jalvelin.R;
import com.jalvelin.bindings.DetailItemCounts;
import com.jalvelin.bindings.DetailItemProfile;
import com.jalvelin.bindings.DetailItemStatus;
import com.jalvelin.bindings.DetailItemUser;
import com.jalvelin.models.Status;
import com.jalvelin.models.StatusItems;
import com.jalvelin.models.User;
import com.jalvelin.models.UserItems;

import main.java.bedrock.activities.UserDetailActivity;
import main.java.bedrock.models.ItemsModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DetailActivity extends UserDetailActivity {
    protected final String TAG = "DetailActivity";
    /**
     * List type ids; they match the order of the itemsModels array built in onCreate, so 0 is
     * tweets, 1 followers and 2 friends.
     */
    public static final int LISTTYPE_TWEETS = 0;
    public static final int LISTTYPE_FOLLOWERS = 1;
    public static final int LISTTYPE_FRIENDS = 2;
    /**
     * User decoded from the "user" extra; the view bindings, API calls and links below all read
     * it.
     */
    protected User mModel;
    protected long mAccountId;
    /**
     * Row position in the calling list, -1 when the extra is absent; it is only echoed back in the
     * result.
     */
    protected int mPosition;
    /**
     * Relationship from the intent, passed unchanged to each load call.
     */
    public String mRelationship;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);

        // Get passed in data from intent
        Bundle extras = getIntent().getExtras();
        String userJson = extras.getString("user");
        // Missing numeric extras fall back to -1.
        mAccountId = extras.getLong("accountId", -1);
        mPosition = extras.getInt("position", -1);
        mRelationship = extras.getString("relationship");

        // Inflate user object
        Gson gson = new Gson();
        mModel = gson.fromJson(userJson, User.class);

        // Setup action bar
        setupActionBar();

        // Fill in status item and pass it to initListView
        StatusItems statusItems = null;
        // The status nested in the user JSON is given its author and wrapped as a one-item tweets
        // page; when the user has no status, null is passed on instead.
        if (mModel.status != null) {
            mModel.status.user = mModel;
            statusItems = new StatusItems();
            statusItems.items.add(mModel.status);
        }

        // Setup list view tab items
        ItemsModel[] itemsModels = new ItemsModel[] {new StatusItems(), new UserItems(), new UserItems()};

        // Init list view
        initListView(mModel, itemsModels, R.id.main_list, R.id.main_empty_view, statusItems);

        // Bind follow button
        updateFollowButton();
    }

    public void setupActionBar() {
        // Setup the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("@" + mModel.screen_name);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows exactly one of the two buttons: unfollow when the user is followed, follow otherwise.
     */
    public void updateFollowButton() {
        if (mModel.following) {
            findViewById(R.id.unfollow_button).setVisibility(View.VISIBLE);
            findViewById(R.id.follow_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.unfollow_button).setVisibility(View.GONE);
            findViewById(R.id.follow_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does not change the relationship itself; it returns RESULT_OK with the row position so the
     * calling list performs the toggle on that row, then closes.
     */
    public void onToggleFollowClicked(View v) {
        // send back the position int
        Intent in = new Intent();
        in.putExtra("position", mPosition);
        setResult(RESULT_OK, in);
        finish();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation behaves like Back, which finishes without setting a result, so the caller
        // gets RESULT_CANCELED and toggles nothing.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the three callbacks clears the loading flag of its own type on both success and
     * failure; without that, loadItems would ignore every later request for that tab.
     */
    retrofit.Callback loadTweetsCallback = new retrofit.Callback<StatusItems>() {
        @Override public void success(StatusItems tweets, Response response) {
            setLoading(LISTTYPE_TWEETS, false);
            mAdapter.getItems(LISTTYPE_TWEETS).addItems(tweets);
            mAdapter.notifyDataSetChanged();
        }

        @Override public void failure(RetrofitError retrofitError) {
            setLoading(LISTTYPE_TWEETS, false);
            onClientError(retrofitError);
        }
    };

    retrofit.Callback loadFollowersCallback = new retrofit.Callback<UserItems>() {
        @Override public void success(UserItems followers, Response response) {
            setLoading(LISTTYPE_FOLLOWERS, false);
            mAdapter.getItems(LISTTYPE_FOLLOWERS).addItems(followers);
            mAdapter.notifyDataSetChanged();
        }

        @Override public void failure(RetrofitError retrofitError) {
            setLoading(LISTTYPE_FOLLOWERS, false);
            onClientError(retrofitError);
        }
    };

    retrofit.Callback loadFriendsCallback = new retrofit.Callback<UserItems>() {
        @Override public void success(UserItems friends, Response response) {
            setLoading(LISTTYPE_FRIENDS, false);
            mAdapter.getItems(LISTTYPE_FRIENDS).addItems(friends);
            mAdapter.notifyDataSetChanged();
        }

        @Override public void failure(RetrofitError retrofitError) {
            setLoading(LISTTYPE_FRIENDS, false);
            onClientError(retrofitError);
        }
    };

    /**
     * A request already in flight for this type makes the call a no-op, so repeated triggers do
     * not fetch the same page twice; the adapter cursor for the type selects the next page.
     */
    @Override public void loadItems(int type) {
        if (getLoading(type))
            return;

        setLoading(type, true);
        switch (type) {
        case LISTTYPE_TWEETS:
            Client.getApi().loadTweets(mAccountId, mRelationship, mModel.id, mAdapter.getCursor(type), loadTweetsCallback);
            break;
        case LISTTYPE_FOLLOWERS:
            Client.getApi().loadFollowers(mAccountId, mRelationship, mModel.id, mAdapter.getCursor(type), loadFollowersCallback);
            break;
        case LISTTYPE_FRIENDS:
            Client.getApi().loadFriends(mAccountId, mRelationship, mModel.id, mAdapter.getCursor(type), loadFriendsCallback);
            break;
        }
    }

    /**
     * The profile row is inflated once, with the holder from getHolder kept as the view tag and
     * fetched again when the view is reused.
     */
    @Override public View getProfileView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getBaseContext()).inflate(DetailItemProfile.getResourceId(), null);
            convertView.setTag(DetailItemProfile.getHolder(convertView));
        }

        final DetailItemProfile.Holder holder = (DetailItemProfile.Holder) convertView.getTag();
        DetailItemProfile.bind(holder, mModel);
        convertView.bringToFront();
        return convertView;
    }

    public void showTweets(View v) {
        switchTab(LISTTYPE_TWEETS);
    }

    public void showFollowers(View v) {
        switchTab(LISTTYPE_FOLLOWERS);
    }

    public void showFriends(View v) {
        switchTab(LISTTYPE_FRIENDS);
    }

    /**
     * Binds the counts header with the active tab index, so each time the list asks for it the
     * header reflects the selected tab.
     */
    @Override public View getStickyHeaderView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(DetailItemCounts.getResourceId(), parent, false);
            convertView.setTag(DetailItemCounts.getHolder(convertView));
        }

        final DetailItemCounts.Holder holder = (DetailItemCounts.Holder) convertView.getTag();
        DetailItemCounts.bind(holder, mModel, mAdapter.getActiveIndex());
        return convertView;
    }

    /**
     * The row layout follows the active tab: follower and friend rows bind a User, tweet rows a
     * Status.
     */
    @Override public View getItemView(int position, View convertView, ViewGroup parent) {
        switch (mAdapter.getActiveIndex()) {
        case LISTTYPE_FOLLOWERS:
        case LISTTYPE_FRIENDS:
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(DetailItemUser.getResourceId(), null);
                convertView.setTag(DetailItemUser.getHolder(convertView));
            }

            final User user = (User) mAdapter.getItem(position);
            final DetailItemUser.Holder holder = (DetailItemUser.Holder) convertView.getTag();
            DetailItemUser.bind(holder, user);

            // The listener is set again on every bind because the view is recycled; the captured
            // user is the item at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    launchTwitterProfile(user.screen_name);
                }
            });
            break;
        case LISTTYPE_TWEETS:
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(DetailItemStatus.getResourceId(), null);
                convertView.setTag(DetailItemStatus.getHolder(convertView));
            }

            final Status status = (Status) mAdapter.getItem(position);
            final DetailItemStatus.Holder statusHolder = (DetailItemStatus.Holder) convertView.getTag();
            DetailItemStatus.bind(statusHolder, status);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The status link is built from the profile user's numeric id, e.g. user 12
                    // and status 345 give a path of /12/status/345.
                    launchTwitterStatus(mModel.id, status.id);
                }
            });
            break;
        }

        return convertView;
    }

    public void launchTwitterStatus(long userId, long statusId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + userId + "/status/" + statusId));
        startActivity(intent);
    }

    public void launchTwitterProfile(String screenName) {
        // The profile link uses the row user's screen name as the path.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + screenName));
        startActivity(intent);
    }
}
