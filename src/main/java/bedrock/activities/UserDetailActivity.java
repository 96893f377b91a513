/*
 * Builds a profile screen whose sticky-header list holds a profile row followed by one of several
 * tabbed item lists. initListView creates the adapter over the profile, one ItemsModel per tab and
 * an optional preloaded model. switchTab changes the visible tab, and scrolling near the end asks
 * the subclass to load more for the active tab through loadItems(int). Tab 0 first shows the
 * preloaded items with a load-more row and switches to its own model once that row is tapped.
 */
package main.java.bedrock.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import main.java.bedrock.R;
import main.java.bedrock.models.ItemsModel;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

abstract public class UserDetailActivity extends SimpleListActivity {
    final protected String TAG = "UserDetailActivity";
    
    /**
     * These hide the same-named fields of SimpleListActivity; code here works only with these, and
     * this initListView leaves the inherited ones unset.
     */
    public ItemsAdapter mAdapter;
    public StickyListHeadersListView mListView;
    public int LOADMORE_ITEM_RESOURCE_ID = R.layout.list_view_item_loadmore;
	public void initListView(Object profile, ItemsModel[] items, int id_mainlist,
	    		        int id_emptylist, ItemsModel preloadedItems) {
	    mListView = (StickyListHeadersListView)findViewById(id_mainlist);
	    mListView.setOnScrollListener(this);
	    mAdapter = new ItemsAdapter(profile, items, preloadedItems);
        mListView.setAdapter(mAdapter);
	    if (id_emptylist != -1) mListView.setEmptyView(findViewById(id_emptylist));
	    // Exactly three flags, one per tab index 0 to 2; setLoading and getLoading need
	    // initListView to have run first.
	    mLoadingItems = new boolean [] {false, false, false};
	}

    public boolean[] mLoadingItems;
    public void setLoading(int index, boolean loading) {
        mLoadingItems[index] = loading;
    }
    public boolean getLoading(int index) {
        return mLoadingItems[index];
    }
    
    @Override
    public void loadItems() {
        // Only the indexed loadItems(int) is meant to be used here; the overridden onScroll never
        // reaches this one.
        throw new RuntimeException("loadItems called");
    }
    public abstract void loadItems(int index);

    public class ItemsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        protected Object mProfile;
        protected ItemsModel[] mItemsArray;
        protected ItemsModel mPreloaded;
        protected boolean mActivated;
        protected int mActiveIndex;
        
        public static final int VIEWTYPE_PROFILE = 0;
        public static final int VIEWTYPE_LOADING = 1;
        public static final int VIEWTYPE_LOADMORE = 2;
        public static final int VIEWTYPE_PLACEHOLDER = 3;
        public static final int VIEWTYPE_ITEM = 4;
        
        public ItemsAdapter(Object profile, ItemsModel[] items, ItemsModel preloaded) {
            mProfile = profile;
            mItemsArray = items;
            mPreloaded = preloaded;
            // Without preloaded items tab 0 is active from the start; with them it stays inactive
            // until onLoadMore.
            mActivated = (preloaded == null);
        }
        
        public int getActiveIndex() {
            return mActiveIndex;
        }
        
        public void setActiveIndex(int activeIndex) {
            if (mActiveIndex != activeIndex) {
                mActiveIndex = activeIndex;
                notifyDataSetChanged();
            }
        }
        
        public ItemsModel getActiveItems() {
            // Tab 0 reads the preloaded model until activated; other tabs, and tab 0 afterwards,
            // read their own entry of mItemsArray.
            return (!mActivated && mActiveIndex == 0) ? mPreloaded : mItemsArray[mActiveIndex];
        }
        
        public ItemsModel getItems(int index) {
            return mItemsArray[index];
        }
        
        public boolean streamHasMoreResults() {
            return !getActiveItems().isDone();
        }
        
        public boolean isActive() {
            // Only tab 0 can be inactive; it then shows a load-more row instead of a spinner and
            // does not load on scroll.
            return ((mActiveIndex == 0) ? mActivated : true);
        }
        
        public long getCursor(int index) {
            return mItemsArray[index].getCursor(); 
        }
        
        @Override
        public int getCount() {
            // Rows are the profile, the active items and, while more results exist, a loading row;
            // an empty finished list would leave only the profile, so a placeholder is added: 0
            // items done gives 2, 5 items with more gives 7.
            int count = 1; // profile
            count += getActiveItems().size();
            if (streamHasMoreResults())
                count++; // loading
            if (count == 1)
                count++; // placeholder
            return count;
        }
        
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return VIEWTYPE_PROFILE;
            // Each tab gets its own item view type, VIEWTYPE_ITEM plus the tab index, so recycled
            // item views never cross tabs; with three tabs, tab 2 uses type 6.
            if ((position - 1) < getActiveItems().size())
                return VIEWTYPE_ITEM + mActiveIndex;
            // Past the items with nothing more to load can only be the placeholder, since getCount
            // adds a row there only for an empty list.
            if (!streamHasMoreResults())
                return VIEWTYPE_PLACEHOLDER;
            return (isActive() ? VIEWTYPE_LOADING : VIEWTYPE_LOADMORE);
        }
        
        @Override
        public Object getItem(int position) {
            if (position == 0)
                return mProfile;
            if (getItemViewType(position) < VIEWTYPE_ITEM)
                return null;
            return getActiveItems().getItem(position - 1);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            // Four fixed types plus one per tab: three tabs give 7, one more than the highest type
            // 6.
            return mItemsArray.length + VIEWTYPE_ITEM;
        }
        
        public void onLoadMore(View v) {
            // Activating first moves tab 0 from the preloaded model to its own, and the redraw
            // shows a loading row before the request starts.
            mActivated = true;
            notifyDataSetChanged();
            UserDetailActivity.this.loadItems(mAdapter.getActiveIndex());
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
            case VIEWTYPE_PROFILE:
                convertView = getProfileView(convertView, parent);
                break;
            case VIEWTYPE_LOADING:
                if (convertView == null)
                    convertView = UserDetailActivity.this.getLayoutInflater().inflate(LOADING_ITEM_RESOURCE_ID, parent, false);
                break;
            case VIEWTYPE_LOADMORE:
                if (convertView == null)
                    convertView = UserDetailActivity.this.getLayoutInflater().inflate(LOADMORE_ITEM_RESOURCE_ID, parent, false);
                // The click listener is set on every bind since the row may be a recycled view.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLoadMore(v);
                    }
                });
                break;
            case VIEWTYPE_PLACEHOLDER:
                if (convertView == null)
                    convertView = UserDetailActivity.this.getLayoutInflater().inflate(R.layout.list_view_item_empty, parent, false);
                break;
            default:
                convertView = getItemView(position, convertView, parent);
                break;
            }
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // The profile row gets an empty header so no sticky header shows above it; all later
            // rows share header id 1, so one sticky header stays pinned over the tab contents.
            if (position == 0) {
                FrameLayout v = new FrameLayout(getBaseContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                view = v;
            } else {
                view = getStickyHeaderView(view, parent);
            }
            return view;
        }
    
        @Override
        public long getHeaderId(int position) {
            return (position == 0) ? 0 : 1;
        }
    }

    abstract public View getProfileView(View convertView, ViewGroup parent);
    abstract public View getStickyHeaderView(View convertView, ViewGroup parent);
    
	@Override
	public abstract View getItemView(int position, View convertView, ViewGroup parent);

    public void switchTab(int i) {
        mAdapter.setActiveIndex(i);
        // Runs the load check at once so a newly chosen tab that is empty or short starts loading
        // without waiting for a scroll; onScroll ignores the null view.
        onScroll(null, mListView.getFirstVisiblePosition(), mListView.getLastVisiblePosition(), mListView.getCount());
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same near-end test as the parent, but for the active tab and only while it is active, so
        // preloaded tab 0 waits for its load-more row.
        if (mAdapter != null &&
            mAdapter.streamHasMoreResults() && mAdapter.isActive() &&
            visibleItemCount != 0 &&
            (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
            loadItems(mAdapter.getActiveIndex());
        }
    }
}
