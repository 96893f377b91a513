/*
 * In-memory list of SKU details that reports itself complete at once and offers no cursor.
 */
package main.java.bedrock.models;

import java.util.ArrayList;
import java.util.List;

import main.java.bedrock.Subscriptions;

public class PlanItems extends ItemsModel {
    public List<Subscriptions.SkuDetails> items = new ArrayList<>();

    public Subscriptions.SkuDetails getItem(long position) {
        return items.get((int)position);
    }

    public long size() {
        return items.size();
    }
    public boolean isDone() { return true; }
    /**
     * Callers must test isDone first, since asking for a cursor always throws.
     */
    public long getCursor() { throw new RuntimeException("getCursor on PlanItems called"); }
    public void addItems(ItemsModel model) {
        // The cast makes merging any other ItemsModel subtype throw ClassCastException.
        items.addAll(((PlanItems)model).items);
    }
}
