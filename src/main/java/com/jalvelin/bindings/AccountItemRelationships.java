/*
 * Fills the slackers, buddies and fans panels of an account row from the account's extended
 * counts. bind finds each panel and hands it to bindMenu with a key, title and caption. bindMenu
 * picks that key's count, percentage, new-item index and colour, and setNewIndex formats the
 * new-item badge. Each panel must hold the same child ids, since bindMenu searches only inside the
 * panel it is given.
 */
package com.jalvelin.bindings;

import android.view.View;
import android.widget.TextView;

import com.jalvelin.R;
import com.jalvelin.models.Account;

public class AccountItemRelationships {

    public static int getResourceId(){
        return R.layout.account_item_relationships;
    }

    public static void bind(View view, Account account){
        bindMenu(view.findViewById(R.id.slackers_menu), "slackers", "Slackers", "not following you back", account);
        bindMenu(view.findViewById(R.id.buddies_menu), "buddies", "Buddies", "you're following back", account);
        bindMenu(view.findViewById(R.id.fans_menu), "fans", "Fans", "you're not following back", account);
    }

    public static void bindMenu(View view, String relationship, String name, String description, Account item){

        ((TextView) view.findViewById(R.id.relationship_name)).setText(name);
        ((TextView) view.findViewById(R.id.relationship_description)).setText(description);

        // Holds a colour resource id at first, then is overwritten with the resolved colour value.
        int colorId = 0;

        // Any key other than "slackers" or "buddies" takes the fans branch, so an unknown key
        // shows fan data.
        if (relationship.equals("slackers")){
            colorId = R.color.slackers_text;
            ((TextView) view.findViewById(R.id.total)).setText(String.valueOf(item.extended.slackers_count));
            ((TextView) view.findViewById(R.id.percent_number)).setText(String.valueOf(item.extended.slackers_percent));
            setNewIndex(view, item.extended.slackers_new_index);
        } else if (relationship.equals("buddies")){
            colorId = R.color.buddies_text;
            ((TextView) view.findViewById(R.id.total)).setText(String.valueOf(item.extended.buddies_count));
            ((TextView) view.findViewById(R.id.percent_number)).setText(String.valueOf(item.extended.buddies_percent));
            setNewIndex(view, item.extended.buddies_new_index);
        } else {
            colorId = R.color.fans_text;
            ((TextView) view.findViewById(R.id.total)).setText(String.valueOf(item.extended.fans_count));
            ((TextView) view.findViewById(R.id.percent_number)).setText(String.valueOf(item.extended.fans_percent));
            setNewIndex(view, item.extended.fans_new_index);
        }

        // Turns the resource id into a colour value, used for every text in the panel and for the
        // badge background.
        colorId = view.getResources().getColor(colorId);

        ((TextView) view.findViewById(R.id.relationship_name)).setTextColor(colorId);
        ((TextView) view.findViewById(R.id.relationship_description)).setTextColor(colorId);
        ((TextView) view.findViewById(R.id.total)).setTextColor(colorId);
        ((TextView) view.findViewById(R.id.percent_number)).setTextColor(colorId);
        ((TextView) view.findViewById(R.id.percent_sign)).setTextColor(colorId);
        view.findViewById(R.id.new_items).setBackgroundColor(colorId);

    }

    public static void setNewIndex(View view, long num){

        String text = "";

        // Caps the badge text so large counts fit: 150 shows as "99+", while 42 shows as "42".
        if (num > 99){
            text = "99+";
        } else {
            text = String.valueOf(num);
        }

        // A count of zero or below hides the badge instead of showing "0".
        if (num > 0){
            ((TextView) view.findViewById(R.id.new_items)).setText(text);
            view.findViewById(R.id.new_items).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.new_items).setVisibility(View.GONE);
        }

    }
}
