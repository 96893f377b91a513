/*
 * Binds a User's avatar, display name, handle, bio and location to the profile header of a detail
 * screen. getHolder caches the five child views once. bind loads the avatar through the shared
 * ImageLoader, using a URL that Responsive chooses for the avatar view, then sets the text fields
 * directly.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.User;

import main.java.bedrock.Responsive;

public class DetailItemProfile {

    public static int getResourceId(){
        return R.layout.detail_item_profile;
    }

    public static class Holder {
        TextView nameView;
        TextView screenNameView;
        TextView descriptionView;
        TextView locationView;
        ImageView avatarView;
    }


    public static Holder getHolder(View view){
        Holder holder = new Holder();
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.screenNameView = (TextView) view.findViewById(R.id.screen_name);
        holder.descriptionView = (TextView) view.findViewById(R.id.description);
        holder.avatarView = (ImageView) view.findViewById(R.id.twitter_avatar);
        holder.locationView = (TextView) view.findViewById(R.id.location);
        return holder;
    }

    public static void bind(Holder holder, User item) {

        String imageUrl = Responsive.twitterAvatarBig(item.profile_image_url, holder.avatarView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView);

        holder.nameView.setText(item.name);
        holder.screenNameView.setText("@" + item.screen_name);
        // Description and location are written as given; TextView shows a null value as empty
        // text.
        holder.descriptionView.setText(item.description);
        holder.locationView.setText(item.location);
    }
}
