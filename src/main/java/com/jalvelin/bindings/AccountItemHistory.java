/*
 * Shows the history lock on an account row only while history is not purchased; the account
 * argument is never read.
 */
package com.jalvelin.bindings;

import android.view.View;

import com.jalvelin.R;
import com.jalvelin.models.Account;

public class AccountItemHistory {

    public static int getResourceId(){
        return R.layout.account_item_history;
    }

    public static void bind(View view, Account account, boolean historyPurchased){

        View lock = view.findViewById(R.id.unfollowers_lock);

        if (historyPurchased){
            lock.setVisibility(View.GONE);
        } else {
            lock.setVisibility(View.VISIBLE);
        }
    }
}
