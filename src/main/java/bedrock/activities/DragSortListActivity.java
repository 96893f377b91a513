/*
 * Adds drag-to-reorder and animated removal to a list activity built on a DragSortListView.
 * initListView connects an adapter over the model to the list and its controller, and enables
 * dragging only when a handle id other than -1 is given. A drop between different positions sets
 * loading, reports the move to onItemDragged, then moves the item in the adapter and records both
 * positions so revertLastMove can undo it. removeItem collapses a visible row before taking it out
 * of the adapter, removes an off-screen item at once, and then reports it to onItemRemoved.
 */
package main.java.bedrock.activities;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import main.java.bedrock.models.ItemsModel;

/**
 * Base list activity providing drag and drop functionality
 * 
 */
public abstract class DragSortListActivity extends SimpleListActivity {
    protected static final String TAG = "DragSortListActivity";
    public DragSortController mController;
    public DragSortListView mListView;

    protected Menu mOptionsMenu;

    /**
     * Whether the list is in sort mode
     */
    public boolean mSortMode = false;
    /**
     * The positions of the last drag move. Used when the move needs to be reverted.
     */
    protected int mLastMoveTo = -1;
    protected int mLastMoveFrom = -1;

    public void initListView(ItemsModel model, int listViewId, int emptyViewId,
            int sortDragHandleId) {
        // Setup the list view
        mAdapter = new ItemsAdapter(model);

        mListView = (DragSortListView) findViewById(listViewId);
        mController = new DragSortController(mListView);
        // A handle id of -1 means there is no drag handle, so sorting and dragging are both turned
        // off.
        if (sortDragHandleId != -1) {
            mController.setDragHandleId(sortDragHandleId);
            mController.setSortEnabled(true);
            mListView.setDragEnabled(true);
        } else {
            mController.setSortEnabled(false);
            mListView.setDragEnabled(false);
        }
        // A remove mode is set, but removal is disabled, so the controller itself never removes
        // rows.
        mController.setRemoveEnabled(false);
        mController.setDragInitMode(DragSortController.ON_DOWN);
        mController.setRemoveMode(DragSortController.FLING_REMOVE);
        mListView.setFloatViewManager(mController);
        mListView.setOnTouchListener(mController);
        mListView.setDropListener(onDrop);
        // This activity is passed as the scroll listener, so it must implement OnScrollListener.
        mListView.setOnScrollListener(this);
        mListView.setEmptyView(findViewById(emptyViewId));
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        if (mOptionsMenu == null) {
            return;
        }
    }

    public abstract void onItemDragged(Object item, int from, int to);

    public abstract void onItemRemoved(Object item);

    /**
     * Removes item from model list
     * 
     * @param index adapter index of the item
     */
    public void removeItem(final int index) {
        if (!isNetworkConnected()) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (index < 0) {
            Log.w(TAG, "Invalid index: " + index);
            return;
        }

        // The item is read before any removal. A visible row's child index is relative to the
        // first visible position: index 12 with first visible 10 is child 2.
        final Object item = mAdapter.getItem(index);
        if (index >= mListView.getFirstVisiblePosition()
                && index <= mListView.getLastVisiblePosition()) {
            View view = mListView.getChildAt(index - mListView.getFirstVisiblePosition());
            removeListItemAnimate(view, index);
        } else {
            mAdapter.removeItem(item);
            mAdapter.notifyDataSetChanged();
        }

        // Called immediately, so for a visible row the item is still in the adapter until its 200
        // ms animation ends.
        onItemRemoved(item);
    }

    protected void removeListItemAnimate(View view, final int position) {
        // The item is taken now, as the adapter may change during the 200 ms animation.
        final Object item = mAdapter.getItem(position);
        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mAdapter.removeItem(item);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        };

        collapse(view, al);
    }

    private void collapse(final View view, Animation.AnimationListener al) {
        // The height shrinks linearly from the measured height. Because the final frame at time 1
        // is skipped, the layout height never reaches 0; the row leaves when the listener removes
        // the item.
        final int initialHeight = view.getMeasuredHeight();
        view.setTag(null);

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, at time 0.25 with an initial height of 80, the row is 80 - 20 = 60
                // pixels tall.
                if (interpolatedTime != 1) {
                    view.getLayoutParams().height =
                            initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (al != null) {
            anim.setAnimationListener(al);
        }
        anim.setDuration(200);
        view.startAnimation(anim);
    }

    /**
     * Undoes the last recorded drop: the item now at mLastMoveTo goes back to mLastMoveFrom. A
     * drop from 2 to 5 is undone by taking the item at 5 and inserting it at 2, then clearing both
     * positions to -1.
     */
    public void revertLastMove() {
        Object item = mAdapter.getItem(mLastMoveTo);
        mAdapter.removeItem(item);
        mAdapter.insertItem(mLastMoveFrom, item);
        mLastMoveTo = -1;
        mLastMoveFrom = -1;
        mAdapter.notifyDataSetChanged();
    }

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (!isNetworkConnected()) {
                Toast.makeText(getBaseContext(), "No network connection", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Equal positions mean the item was dropped where it started, so nothing is reported
            // or moved.
            if (from != to) {
                Object item = mAdapter.getItem(from);
                // Loading stays true until something calls setLoading(false); until then,
                // startActivity(intent, true) defers launches. onItemDragged runs before the
                // adapter changes, and the recorded positions let revertLastMove undo the move.
                setLoading(true);
                onItemDragged(item, from, to);
                mAdapter.removeItem(item);
                mAdapter.insertItem(to, item);
                mLastMoveTo = to;
                mLastMoveFrom = from;
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
