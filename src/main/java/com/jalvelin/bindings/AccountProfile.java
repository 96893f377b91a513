/*
 * Fills the account profile header with an Account's avatar, display name and "@"-prefixed handle.
 * The avatar URL comes from Responsive for the target image view, and the shared ImageLoader loads
 * it.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvelin.R;
import com.jalvelin.models.Account;

import main.java.bedrock.Responsive;

public class AccountProfile {

    public static int getResourceId(){
        return R.id.account_profile;
    }

    public static void bind(View view, Account item){

        ImageView avatar = (ImageView) view.findViewById(R.id.twitter_avatar);
        ImageLoader.getInstance().displayImage(Responsive.twitterAvatarBig(item.profile_image_url, avatar), avatar);

        ((TextView) view.findViewById(R.id.name)).setText(item.name);
        ((TextView) view.findViewById(R.id.screen_name)).setText("@" + item.screen_name);
    }
}
