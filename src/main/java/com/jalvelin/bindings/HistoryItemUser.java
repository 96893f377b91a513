/*
 * Binds one History entry to a list row: avatar, name and handle, following and follower counts, a
 * relative date and an action area. getHolder caches the nine child views. bind fills them, then
 * picks exactly one of four action states, tested in order: recorded action text, unknown user,
 * already following, not following.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.History;

import main.java.bedrock.DateParser;
import main.java.bedrock.Responsive;

public class HistoryItemUser {

    public static int getResourceId(){
        return R.layout.history_item_user;
    }

    public static class Holder {
        TextView nameView;
        TextView screenNameView;
        TextView friendsView;
        TextView followersView;
        ImageView avatarView;
        Button followButton;
        Button unfollowButton;
        TextView statusView;
        TextView dateView;
    }


    public static Holder getHolder(View view){
        Holder holder = new Holder();
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.screenNameView = (TextView) view.findViewById(R.id.screen_name);
        holder.friendsView = (TextView) view.findViewById(R.id.friends);
        holder.followersView = (TextView) view.findViewById(R.id.followers);
        holder.avatarView = (ImageView) view.findViewById(R.id.twitter_avatar);
        holder.followButton = (Button) view.findViewById(R.id.follow_button);
        holder.unfollowButton = (Button) view.findViewById(R.id.unfollow_button);
        holder.statusView = (TextView) view.findViewById(R.id.status_text);
        holder.dateView = (TextView) view.findViewById(R.id.date_string);
        return holder;
    }

    public static void bind(Holder holder, History item) {

        String imageUrl = Responsive.twitterAvatar(item.profile_image_url, holder.avatarView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView);

        // A null name marks a user whose profile is unknown. The row then shows "Unknown" with an
        // empty handle instead of "@null".
        if (item.name == null){
            holder.nameView.setText("Unknown");
            holder.screenNameView.setText("");
        } else {
            holder.nameView.setText(item.name);
            holder.screenNameView.setText("@" + item.screen_name);
        }

        holder.friendsView.setText(String.valueOf(item.friends_count) + " following");
        holder.followersView.setText(String.valueOf(item.followers_count) + " followers");
        // The L suffix makes the multiplication long, so a value like 3,000,000 × 1000 does not
        // wrap as int arithmetic would before reaching DateParser.timeAgo.
        holder.dateView.setText(DateParser.timeAgo(item.created * 1000L));

        // A recorded action outranks every other state: both buttons are removed and the action
        // text is shown. Each branch sets all three action views, so a recycled row keeps no stale
        // button.
        if (item.action != null) {

            holder.followButton.setVisibility(View.GONE);
            holder.unfollowButton.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(item.action);

        } else if (item.name == null){

            holder.followButton.setVisibility(View.GONE);
            // For unknown users the unfollow button is INVISIBLE, not GONE, so the row keeps the
            // button's space while offering no action.
            holder.unfollowButton.setVisibility(View.INVISIBLE);
            holder.statusView.setVisibility(View.GONE);

        } else if (item.following) {

            holder.followButton.setVisibility(View.GONE);
            holder.unfollowButton.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);

        } else {

            holder.unfollowButton.setVisibility(View.GONE);
            holder.followButton.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
        }
    }
}
