/*
 * Binds a User to a compact detail row: avatar, name, handle, an optional location and a one-line
 * follower and following summary. getHolder caches the five views once. bind loads the avatar
 * through ImageLoader, using a URL chosen by Responsive, then fills the text.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.User;

import main.java.bedrock.Responsive;

public class DetailItemUser {

    public static int getResourceId(){
        return R.layout.detail_item_user;
    }

    public static class Holder {
        TextView nameView;
        TextView screenNameView;
        TextView locationView;
        TextView infoView;
        ImageView avatarView;
    }


    public static Holder getHolder(View view){
        Holder holder = new Holder();
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.screenNameView = (TextView) view.findViewById(R.id.screen_name);
        holder.locationView = (TextView) view.findViewById(R.id.location);
        holder.infoView = (TextView) view.findViewById(R.id.info);
        holder.avatarView = (ImageView) view.findViewById(R.id.twitter_avatar);
        return holder;
    }

    public static void bind(Holder holder, User item) {

        String imageUrl = Responsive.twitterAvatarSmall(item.profile_image_url, holder.avatarView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView);

        holder.nameView.setText(item.name);
        holder.screenNameView.setText("@"+item.screen_name);
        String location = item.location;

        // Both null and the literal text "null" count as no location. In either case the view is
        // made INVISIBLE rather than GONE, so the row keeps its height.
        if (location != null && !location.equals("null")){
            holder.locationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(location);
        } else {
            holder.locationView.setVisibility(View.INVISIBLE);
        }

        // Builds text such as "120 followers  45 following", with two spaces between the two
        // halves.
        String info = item.followers_count + " followers  " + item.friends_count + " following";
        holder.infoView.setText(info);
    }
}
