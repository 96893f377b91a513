/*
 * Abstract paged list model: indexed lookup, size, completion flag, merging, cursor; add and
 * remove default to no-ops.
 */
package main.java.bedrock.models;

abstract public class ItemsModel {
    abstract public Object getItem(long position);
    abstract public long size();
    abstract public boolean isDone();
    abstract public void addItems(ItemsModel model);
    abstract public long getCursor();
    public void add(int position, Object item) {}
    public boolean remove(Object item) { return false; }
}
