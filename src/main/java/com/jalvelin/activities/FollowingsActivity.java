/*
 * Follow history screen titled "Followings"; each load requests the next page of up to RPP entries
 * and is skipped while one is pending.
 */
package com.jalvelin.activities;

import com.jalvelin.Client;

public class FollowingsActivity extends HistoryActivity {
    @Override public String getRelationship() {
        return "followings";
    }

    @Override public void loadItems() {
        if (mLoading) {
            return;
       }

       setLoading(true);
       Client.getApi().history(mAccount.id, mAdapter.getCursor(), RPP, historyCallback);
    }
}
