/*
 * Binds an Account to a row in the accounts list using the view-holder pattern. getHolder looks up
 * the avatar, name and handle views once per inflated row, so bind can run again each time the row
 * is reused for another account.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.Account;

import main.java.bedrock.Responsive;

public class AccountsItem {

    public static int getResourceId() {
        return R.layout.accounts_item_account;
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no further findViewById
     * lookups.
     */
    public static class Holder {
        ImageView avatarView;
        TextView nameView;
        TextView screenNameView;
    }


    public static Holder getHolder(View view){
        Holder holder = new Holder();
        holder.avatarView = (ImageView) view.findViewById(R.id.twitter_avatar);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.screenNameView = (TextView) view.findViewById(R.id.screen_name);
        return holder;
    }

    public static void bind(Holder holder, Account item) {

        String imageUrl = Responsive.twitterAvatar(item.profile_image_url, holder.avatarView);
        ImageLoader.getInstance().displayImage(imageUrl, holder.avatarView);

        holder.nameView.setText(item.name);
        holder.screenNameView.setText("@" + item.screen_name);
    }
}
