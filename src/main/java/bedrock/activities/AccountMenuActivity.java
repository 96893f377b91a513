/*
 * Lays out an account screen as a sticky-header list with one row per item resource id and one
 * header per row; the subclass supplies the resources and row views. bindViews creates the list
 * and its adapter the first time the account is loaded. After that, bindViews calls, loading
 * changes and timer ticks only ask the adapter to redraw. onPause cancels the timer, and onResume
 * starts a new one whose first tick runs at once.
 */
package main.java.bedrock.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Timer;
import java.util.TimerTask;

import main.java.bedrock.R;
import main.java.bedrock.models.BaseAccount;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Account screen showing fixed rows with sticky headers, rebound every UPDATE_TIME_MILLIS (60000
 * ms, i.e. once a minute) while it is in the foreground.
 */
public abstract class AccountMenuActivity<T extends BaseAccount> extends AccountDetailActivity<T> {
	private Timer autoUpdate;
	public static final int UPDATE_TIME_MILLIS = 60000;
	protected MyAdapter mAdapter;
	protected StickyListHeadersListView mListView;
	private static final String TAG = "AccountActivity";
	
	public abstract int[] getHeaderResourceIds();
	public abstract int[] getItemResourceIds();
	public abstract View getItemView(int position, View convertView, ViewGroup parent);
	
	public View getItemHeaderView(int position, View convertView, ViewGroup parent) {
		// Headers are chosen by row position, so the header array must be at least as long as the
		// item array; a new view is inflated each time instead of reusing convertView.
		return LayoutInflater.from(this).inflate(getHeaderResourceIds()[position], parent, false);
	}

	public class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		public Context mContext;
		
		public MyAdapter(Context context) {
			mContext = context;
		}
		
        @Override
        public int getCount() {
            return getItemResourceIds().length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed layout resource id for the row rather than a data object.
            return getItemResourceIds()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	return getItemView(position, convertView, parent);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
        	return getItemHeaderView(position, convertView, parent);
        }
        
        @Override
        public long getHeaderId(int position) {
            // Giving every row its own header id makes each row sit under a separate sticky
            // header.
            return position;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new Timer is made on each resume because a cancelled Timer cannot schedule again.
		autoUpdate = new Timer();
		
		// A delay of 0 rebinds immediately on resume, then repeats at the fixed period.
		autoUpdate.schedule(
			new TimerTask() {
				@Override
		    	public void run() {
		    	    // TimerTask runs on the timer's own thread, so the view work is posted to the
		    	    // UI thread.
		    	    runOnUiThread(new Runnable() {
		    	        @Override
		    	        public void run() {
		    	            onAutoUpdate();
		    	        }
		    	    });
		    	}
			}, 0, UPDATE_TIME_MILLIS
		);		
	}
	
	@Override
	public void onPause() {
		// Stops the ticks while the screen is in the background.
		autoUpdate.cancel();
		super.onPause();
	}
	
	@Override
	public void setLoading(boolean loading) {
		super.setLoading(loading);
	    if(mAdapter != null) {
	    	// Rows are redrawn whenever the loading state changes.
	    	mAdapter.notifyDataSetChanged();
	    }
	}
	
	public void onAutoUpdate() {
		bindViews();
	}
		
	public void bindViews() {
		// The list is built once, and only after the account has loaded.
		if(isAccountLoaded() && mListView == null) {
			initListView();
		}

		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void initListView() {
		mListView = (StickyListHeadersListView)findViewById(R.id.main_list);
		mAdapter = new MyAdapter(this);
		mListView.setAdapter(mAdapter);
	}
}
