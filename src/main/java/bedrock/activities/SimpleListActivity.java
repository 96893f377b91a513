/*
 * Base for screens showing a growing list with a loading row at its end. initListView binds an
 * ItemsAdapter over an ItemsModel and listens for scrolls; when the user nears the end and the
 * model is not done, onScroll calls the subclass's loadItems, and the adapter draws model rows
 * through the subclass's getItemView.
 */
package main.java.bedrock.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import main.java.bedrock.R;
import main.java.bedrock.models.ItemsModel;

public abstract class SimpleListActivity extends BaseActivity implements AbsListView.OnScrollListener {
	protected static final String TAG = "SimpleListActivity";
	/**
	 * Layout for the trailing loading row; it is read each time such a row is drawn, so subclasses
	 * can replace it before the list shows.
	 */
	public int LOADING_ITEM_RESOURCE_ID = R.layout.list_view_item_loading;
	
	public ListView mListView;
	public ItemsAdapter mAdapter;
	
	public void initListView(ItemsModel items, int id_mainlist, int id_emptylist) {
		mListView = (ListView)findViewById(id_mainlist);
		mAdapter = new ItemsAdapter(items);
		mListView.setAdapter(mAdapter);
		if (id_emptylist != -1) mListView.setEmptyView(findViewById(id_emptylist));
		mListView.setOnScrollListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    // Fires once the visible rows reach the second-to-last item: with 20 rows, first 15 and 4
	    // visible, 19 >= 19 loads more; a visible count of zero, as before layout, never loads.
	    if ((!mLoading) && mAdapter != null &&
	            mAdapter.streamHasMoreResults() &&
	            visibleItemCount != 0 &&
	            (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
	        loadItems();
	    }
	}
	
	abstract public void loadItems();

	public abstract View getItemView(final int position, View convertView, ViewGroup parent);
		
	public class ItemsAdapter extends BaseAdapter {
		public ItemsModel mItems;
		
		public static final int VIEWTYPE_ITEM = 0;
		public static final int VIEWTYPE_LOADING = 1;
		
		public ItemsAdapter(ItemsModel items) {
	    	this.mItems = items;
	    }
		
		public boolean streamHasMoreResults() {
			return !mItems.isDone();
		}
		
	    public boolean showLoadingSpinner() {
	    	return streamHasMoreResults();
	    }
	    
	    public long getCursor() {
	    	return mItems.getCursor(); 
	    }
	    
	    @Override
	    public int getCount() {
	    	// One extra row is counted for the spinner while the model has more results: 10 items
	    	// not done gives 11, row 10 being the spinner.
	    	long count = mItems.size();
	    	if (showLoadingSpinner())
	    		++count;
	    	return (int)count;
	    }

	    @Override
	    public long getItemId(int position) {
	    	return position;
	    }

	    @Override
	    public Object getItem(int position) {
	    	return mItems.getItem(position);
	    }
	    
	    @Override
		public int getItemViewType(int position) {
	    	// Any position past the model's size is the loading row; two view types keep recycled
	    	// loading views apart from item views.
	    	return (mItems != null && position < mItems.size()) ? VIEWTYPE_ITEM : VIEWTYPE_LOADING;
	    }
	    
		@Override
		public int getViewTypeCount() {
			return 2;
		}
	    
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			switch (getItemViewType(position)) {
			case VIEWTYPE_ITEM:
				convertView = getItemView(position, convertView, parent);
				break;
			case VIEWTYPE_LOADING:
				if (convertView == null)
					convertView = getLayoutInflater().inflate(LOADING_ITEM_RESOURCE_ID, parent, false);
				break;
			}
			return convertView;
		}
	    
	    public void removeItem(Object item) {
	    	if (mItems.remove(item))
	    		notifyDataSetChanged();
	    }
	    
	    /**
	     * Unlike removeItem, this does not notify the list, so the caller must call
	     * notifyDataSetChanged.
	     */
	    public void insertItem(int position, Object item) {
	    	mItems.add(position, item);
	    }
	}
}
