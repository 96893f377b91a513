/*
 * Shows a user's tweet, follower and following counts and marks the active tab with a divot
 * indicator. getHolder caches the three count views and the three divots. bind writes the counts
 * and, given an index, calls one activate method, which shows that tab's divot and hides the other
 * two.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.TextView;

import com.jalvelin.R;
import com.jalvelin.models.User;

public class DetailItemCounts {

    public static int getResourceId(){
        return R.layout.detail_item_counts;
    }

    public static class Holder {
        public TextView numTweetsView;
        public TextView numFollowersView;
        public TextView numFriendsView;
        public View tweetsDivot;
        public View followersDivot;
        public View friendsDivot;
    }


    public static Holder getHolder(View view){
        Holder holder = new Holder();
        holder.numTweetsView = (TextView) view.findViewById(R.id.num_tweets);
        holder.numFollowersView = (TextView) view.findViewById(R.id.num_followers);
        holder.numFriendsView = (TextView) view.findViewById(R.id.num_friends);
        holder.tweetsDivot = view.findViewById(R.id.tweets_divot);
        holder.followersDivot = view.findViewById(R.id.followers_divot);
        holder.friendsDivot = view.findViewById(R.id.friends_divot);
        return holder;
    }

    public static void bind(Holder holder, User item) {
        // Passing -1 writes the counts without touching the divots.
        bind(holder, item, -1);
    }

    /**
     * active picks the divot: 0 for tweets, 1 for followers, 2 for friends. Any other value leaves
     * the divots as they were, so a recycled view keeps its earlier indicator.
     */
    public static void bind(Holder holder, User item, int active){
        holder.numTweetsView.setText(String.valueOf(item.statuses_count));
        holder.numFollowersView.setText(String.valueOf(item.followers_count));
        holder.numFriendsView.setText(String.valueOf(item.friends_count));

        if (active == 0){
            activateTweets(holder);
        } else if (active == 1){
            activateFollowers(holder);
        } else if (active == 2){
            activateFriends(holder);
        }
    }

    public static void activateTweets(Holder holder){
        // Hidden divots are INVISIBLE rather than GONE, so they keep their space and the layout
        // does not shift when the active tab changes.
        holder.tweetsDivot.setVisibility(View.VISIBLE);
        holder.friendsDivot.setVisibility(View.INVISIBLE);
        holder.followersDivot.setVisibility(View.INVISIBLE);
    }

    public static void activateFollowers(Holder holder){
        holder.tweetsDivot.setVisibility(View.INVISIBLE);
        holder.friendsDivot.setVisibility(View.INVISIBLE);
        holder.followersDivot.setVisibility(View.VISIBLE);
    }

    public static void activateFriends(Holder holder){
        holder.tweetsDivot.setVisibility(View.INVISIBLE);
        holder.friendsDivot.setVisibility(View.VISIBLE);
        holder.followersDivot.setVisibility(View.INVISIBLE);
    }
}
