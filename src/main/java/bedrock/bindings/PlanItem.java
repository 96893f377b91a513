/*
 * Fills one plan row view from a SKU's details. A purchased flag shows a purchased marker in place
 * of the price. The title loses a trailing parenthesized suffix and can be recolored.
 */
package main.java.bedrock.bindings;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import main.java.bedrock.R;
import main.java.bedrock.Subscriptions;

public class PlanItem {
    public static int getResourceId() {
        return R.layout.plans_item;
    }

    public static void bind(
        View view,
        Subscriptions.SkuDetails item,
        boolean purchased,
        boolean required,
        String color) {
        if (purchased) {
            view.findViewById(R.id.price).setVisibility(View.GONE);
            view.findViewById(R.id.purchased).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.price).setVisibility(View.VISIBLE);
            view.findViewById(R.id.purchased).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.price)).setText(item.price);
        }
        // Strips only a final " (…)" group, e.g. "Pro (My App)" becomes "Pro"; titles without one
        // pass unchanged.
        String title = item.title.replaceAll(" \\(.+?\\)$", "");
        ((TextView)view.findViewById(R.id.title)).setText(title);
        // A null color keeps the layout's title color; otherwise it must parse, e.g. "#FF0000".
        if (color != null)
            ((TextView)view.findViewById(R.id.title)).setTextColor(Color.parseColor(color));
        ((TextView)view.findViewById(R.id.description)).setText(item.description);
    }
}
