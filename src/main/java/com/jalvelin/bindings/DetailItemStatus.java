/*
 * Binds one Status to a detail row. The poster's avatar, name and handle come from the status's
 * nested user, DateParser turns the creation time into a short relative string, and the body is
 * the status text. getHolder caches the five views once, so bind can run again on recycled rows.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.Status;

import main.java.bedrock.DateParser;
import main.java.bedrock.Responsive;

public class DetailItemStatus {

    public static int getResourceId(){
        return R.layout.detail_item_status;
    }

    public static class Holder {
        ImageView avatarView;
        TextView nameView;
        TextView screenNameView;
        TextView timeView;
        TextView statusView;
    }


    public static Holder getHolder(View view){
        Holder holder = new Holder();
        holder.avatarView = (ImageView) view.findViewById(R.id.twitter_avatar);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.screenNameView = (TextView) view.findViewById(R.id.screen_name);
        holder.timeView = (TextView) view.findViewById(R.id.time);
        holder.statusView = (TextView) view.findViewById(R.id.status);
        return holder;
    }

    public static void bind(Holder holder, Status item) {

        String imageUrl = Responsive.twitterAvatarSmall(item.user.profile_image_url, holder.avatarView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView);

        holder.nameView.setText(item.user.name);
        // The handle is shown here without the "@" prefix that the other bindings add.
        holder.screenNameView.setText(item.user.screen_name);
        holder.timeView.setText(DateParser.shortTimeAgo(item.created_at));
        holder.statusView.setText(item.text);
    }
}
