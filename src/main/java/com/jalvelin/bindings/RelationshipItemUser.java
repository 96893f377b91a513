/*
 * Binds a User to a relationship list row: avatar, name, handle, following and follower counts,
 * and a follow or unfollow button. getHolder caches the seven views once per row. bind fills the
 * text, then picks the button state from screen_name and following.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.User;

import main.java.bedrock.Responsive;

public class RelationshipItemUser {

    public static int getResourceId(){
        return R.layout.relationship_item_user;
    }

    public static class Holder {
        TextView nameView;
        TextView screenNameView;
        TextView friendsView;
        TextView followersView;
        ImageView avatarView;
        Button followButton;
        Button unfollowButton;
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
        return holder;
    }

    public static void bind(Holder holder, User item) {

        String imageUrl = Responsive.twitterAvatar(item.profile_image_url, holder.avatarView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView);

        holder.nameView.setText(item.name);
        holder.screenNameView.setText("@" + item.screen_name);
        // Counts are shown as text such as "45 following" and "120 followers".
        holder.friendsView.setText(String.valueOf(item.friends_count) + " following");
        holder.followersView.setText(String.valueOf(item.followers_count) + " followers");

        // A null screen_name marks a user with no profile data, so no button is offered. Unfollow
        // is INVISIBLE rather than GONE, so the row keeps the same width as rows that show a
        // button.
        if (item.screen_name == null){

            holder.followButton.setVisibility(View.GONE);
            holder.unfollowButton.setVisibility(View.INVISIBLE);

        } else if (item.following) {

            // Every branch sets both buttons, so a recycled row never keeps the previous item's
            // button visible.
            holder.followButton.setVisibility(View.GONE);
            holder.unfollowButton.setVisibility(View.VISIBLE);

        } else {

            holder.unfollowButton.setVisibility(View.GONE);
            holder.followButton.setVisibility(View.VISIBLE);
        }
    }
}
