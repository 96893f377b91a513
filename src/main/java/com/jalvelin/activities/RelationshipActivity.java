/*
 * Shows one relationship list for an account as a drag-sortable list of users, with the
 * relationship name set by a subclass through setRelationship before onCreate runs. onCreate loads
 * the account from the database using the "accountId" extra, then pages users in from the API
 * through relationshipCallback. Removing a row sends toggleFollow, and on success the account is
 * reloaded from the database, merged with the response's relationship data, saved, and the caption
 * rebuilt. Dragging a row sends move, and a failed move reverts the local reorder. Tapping a user
 * opens DetailActivity for a result, and an OK result removes that row.
 */
package com.jalvelin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.jalvelin.Client;
import com.jalvelin.DatabaseManager;
import com.jalvelin.R;
import com.jalvelin.bindings.RelationshipItemUser;
import com.jalvelin.models.Account;
import com.jalvelin.models.RelationshipItems;
import com.jalvelin.models.User;

import main.java.bedrock.activities.DragSortListActivity;
import main.java.bedrock.models.ItemsModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RelationshipActivity extends DragSortListActivity {
	private static final String TAG = "RelationshipActivity";
	/**
	 * Page size sent with each relationship request.
	 */
	protected static final int RPP = 100;
	/**
	 * Request code for DetailActivity; onActivityResult acts only on this code.
	 */
	protected static final int RC_DETAIL = 1003;

	/**
	 * Stays null until onCreateOptionsMenu runs, so setLoading must check it before touching the
	 * sort item.
	 */
	protected Menu mOptionsMenu;
	protected Account mAccount;
	/**
	 * Must be set before onCreate, because setupActionBar, the caption and every request read it;
	 * a null value throws in setupActionBar.
	 */
	protected String mRelationship;
	// Runs the tweet button's delayed hide, so that a failed tweet can cancel it
	protected Handler mTweetHandler = new Handler();

	/**
	 * Clears loading before appending, so a later loadItems call is not skipped by its in-flight
	 * guard.
	 */
	Callback relationshipCallback = new Callback<RelationshipItems>() {
		@Override
		public void success(RelationshipItems data, Response response) {
			setLoading(false);
			mAdapter.mItems.addItems(data);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void failure(RetrofitError error) {
			setLoading(false);
			onClientError(error);
		}
	};

	/**
	 * The list is already reordered locally when this is sent, so a failure undoes that with
	 * revertLastMove and redraws.
	 */
	Callback moveCallback = new Callback<Object>() {
		@Override
		public void success(Object result, Response response) {
			setLoading(false);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void failure(RetrofitError error) {
			setLoading(false);
			revertLastMove();
			mAdapter.notifyDataSetChanged();
			onClientError(error);
		}
	};

	/**
	 * The tweet button is hidden once its fade-out has run, so failure cancels a hide still pending
	 * and shows it again.
	 */
	Callback tweetItCallback = new Callback<Object>() {
		@Override
		public void success(Object result, Response response) {
		}

		@Override
		public void failure(RetrofitError error) {
			mTweetHandler.removeCallbacksAndMessages(null);
			View tweetButton = findViewById(R.id.tweet_btn);
			tweetButton.clearAnimation();
			tweetButton.setVisibility(View.VISIBLE);
			onClientError(error);
		}
	};

	/**
	 * Reloads the stored account rather than keeping the response object, and copies only the
	 * relationship data from the response's extended part into it before saving and refreshing the
	 * caption.
	 */
	Callback toggleFollowCallback = new Callback<Account>() {
		@Override
		public void success(Account account, Response response) {
			setLoading(false);
			mAccount = getAccount(mAccount.id);
			mAccount.extended.copyRelationshipData(account.extended);
			saveAccount();
			bindViews();
		}

		@Override
		public void failure(RetrofitError error) {
			setLoading(false);
			onClientError(error);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.relationship);
		long accountId = getIntent().getLongExtra("accountId", -1);
		// The account must be loaded before bindViews and loadItems, which read mAccount.
		mAccount = getAccount(accountId);
		initListView(new RelationshipItems(), R.id.main_list,
				R.id.main_empty_view, R.id.drag_handle);
		setupActionBar();
		bindViews();
		bindTweetButton();
		loadItems();
	}

	public void setRelationship(String relationship) {
		mRelationship = relationship;
	}

	public void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		// Capitalises only the first letter, e.g. "slackers" becomes "Slackers"; an empty
		// relationship name would throw here.
		ab.setTitle(mRelationship.substring(0, 1).toUpperCase()
				+ mRelationship.substring(1));

		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onItemRemoved(Object item) {
		// The removed row is sent as a toggleFollow for that user; toggleFollowCallback refreshes
		// the account's relationship data afterwards.
		Client.getApi().toggleFollow(mAccount.id, mRelationship,
				((User) item).id, toggleFollowCallback);
	}

	@Override
	public void onItemDragged(Object item, int from, int to) {
		// Only the destination index is sent; the origin index is not used.
		Client.getApi().move(mAccount.id, mRelationship, ((User) item).id, to,
				moveCallback);
	}

	public void onToggleFollowClicked(View view) {
		// The tag holds the row position set in getItemView; setting it to -1 after removal makes
		// further taps on the same button do nothing until the row is bound again.
		int position = (Integer) view.getTag();
		if (position != -1) {
			removeItem(position);
			view.setTag(-1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.relationships_menu, menu);
		mOptionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_sort:
			// The title shows the next action, "Done" while sorting. The controller and the list
			// are switched together, and the redraw lets getItemView swap follow buttons for drag
			// handles.
			if (mSortMode) {
				item.setTitle("Sort");
			} else {
				item.setTitle("Done");
			}
			mSortMode = !mSortMode;
			mController.setSortEnabled(mSortMode);
			mListView.setDragEnabled(mSortMode);
			mAdapter.notifyDataSetChanged();
			break;
		default:
			retval = false;
			break;
		}

		return retval;
	}

	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
		if (mOptionsMenu != null) {
			MenuItem sortButton = mOptionsMenu.findItem(R.id.menu_sort);
			// While loading, a progress spinner replaces the sort item, which also hides the sort
			// toggle during a request.
			if (mLoading) {
				sortButton.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				sortButton.setActionView(null);
			}
		}
	}

	public void bindViews() {
		updateCaption();
	}

	public int getNumItems() {
		// "slackers" maps to slackers_count and "buddies" to buddies_count; any other name falls
		// back to fans_count.
		return mRelationship.equals("slackers") ? mAccount.extended.slackers_count
				: (mRelationship.equals("buddies") ? mAccount.extended.buddies_count
						: mAccount.extended.fans_count);
	}

	public void updateCaption() {
		String caption;
		// For "slackers" with a count of 12 this gives "12 not following you back"; any name other
		// than slackers or fans gets the following-back caption.
		if (mRelationship.equals("slackers")) {
			caption = "not following you back";
		} else if (mRelationship.equals("fans")) {
			caption = "you're not following back";
		} else {
			caption = "you're following back";
		}
		((TextView) findViewById(R.id.caption)).setText(String
				.valueOf(getNumItems()) + " " + caption);
	}

	public void bindTweetButton() {
		findViewById(R.id.tweet_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// The request goes out before the fade starts, and the button is made
						// invisible only after the animation's duration, so tweetItCallback can
						// cancel that pending hide on failure.
						Client.getApi().tweetIt(mAccount.id, mRelationship,
								tweetItCallback);
						final Animation animation = AnimationUtils
								.loadAnimation(view.getContext(),
										R.anim.fadeout);
						view.startAnimation(animation);
						mTweetHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								view.setVisibility(View.INVISIBLE);
							}
						}, animation.getDuration());
					}
				});
	}

	public void saveAccount() {
		DatabaseManager.getInstance().saveAccount(mAccount);
	}

	public Account getAccount(long accountId) {
		return DatabaseManager.getInstance().getAccount(accountId);
	}

	@Override
	public void initListView(ItemsModel adapterItems, int resourceId,
			int emptyViewResourceId, int dragHandleResourceId) {
		// Adds the row click handler after the base setup has created mListView.
		super.initListView(adapterItems, resourceId, emptyViewResourceId,
				dragHandleResourceId);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The loading row is not a user and does not open details.
						if (mAdapter.getItemViewType(position) == ItemsAdapter.VIEWTYPE_LOADING) {
							return;
						}
						User user = (User) mAdapter.getItem(position);
						// Users without a screen name do not open details.
						if (user.screen_name == null) {
							return;
						}
						startDetailActivity(user, position);
					}
				});
	}

	public void startDetailActivity(User user, int position) {
		Intent intent = new Intent(this, DetailActivity.class);
		Bundle extras = new Bundle();
		extras.putLong("accountId", mAccount.id);
		// The user is passed as a JSON string because a Bundle cannot hold the User object
		// directly.
		extras.putString("user", new Gson().toJson(user));
		extras.putString("relationship", mRelationship);
		extras.putInt("position", position);
		intent.putExtras(extras);
		startActivityForResult(intent, RC_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case RC_DETAIL:
			// Only an OK result removes a row, at the position the detail screen returned, or -1
			// if it returned none.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			removeItem(data.getIntExtra("position", -1));
		}
	}

	@Override
	public void loadItems() {
		// skip while a request is already in flight
		if (mLoading) {
			return;
		}
		setLoading(true);
		// The offset is one less than the adapter's count, e.g. a count of 1 requests from offset
		// 0.
		Client.getApi().relationship(mAccount.id, mRelationship,
				mAdapter.getCount() - 1, RPP, relationshipCallback);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it already carries a holder; otherwise a new row is
		// inflated and given one.
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater layoutInflater = LayoutInflater
					.from(this);
			convertView = layoutInflater.inflate(
					RelationshipItemUser.getResourceId(), null);
			convertView.setTag(RelationshipItemUser.getHolder(convertView));
		}
		User user = (User) mAdapter.getItem(position);
		RelationshipItemUser.bind(
				(RelationshipItemUser.Holder) convertView.getTag(), user);
		// Both buttons carry the row position so onToggleFollowClicked can find the row to remove.
		convertView.findViewById(R.id.unfollow_button).setTag(position);
		convertView.findViewById(R.id.follow_button).setTag(position);
		if (mSortMode) {
			convertView.findViewById(R.id.unfollow_button).setVisibility(
					View.GONE);
			convertView.findViewById(R.id.follow_button).setVisibility(
					View.GONE);
			// Drag handles stay hidden while a request is running, so rows cannot be dragged
			// during a load or a move.
			if (mLoading) {
				convertView.findViewById(R.id.drag_handle).setVisibility(
						View.GONE);
			} else {
				convertView.findViewById(R.id.drag_handle).setVisibility(
						View.VISIBLE);
			}
		} else {
			// Fans get a follow button; every other relationship gets an unfollow button.
			boolean isFan = mRelationship.equals("fans");
			convertView.findViewById(R.id.unfollow_button).setVisibility(
					isFan ? View.GONE : View.VISIBLE);
			convertView.findViewById(R.id.follow_button).setVisibility(
					isFan ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.drag_handle).setVisibility(View.GONE);
		}

		return convertView;
	}
}
