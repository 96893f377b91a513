package com.jalvelin.models;

import java.util.ArrayList;
import java.util.List;

import main.java.bedrock.models.ItemsModel;

/**
 * The RelationshipItems class is a list of items returned by an endpoint that
 * return users and what cursor to get the next page
 *
 */
public class RelationshipItems extends ItemsModel {
	
	public long cursor = -1;
	public List<User> items = new ArrayList<User>();
	
	@Override
	public boolean isDone() {
		return cursor == 0;
	}
	
	@Override
	public long getCursor() {
		return cursor;
	}
	
	@Override
	public User getItem(long i) {
		return items.get((int) i);
	}
	
	@Override
	public long size() {
		return items.size();
	}

	@Override
	public void addItems(ItemsModel items) {
		// Any other ItemsModel type throws ClassCastException. The cursor is replaced by the
		// merged page's.
		RelationshipItems relationshipItems = (RelationshipItems) items;
		this.items.addAll(relationshipItems.items);
		cursor = relationshipItems.cursor;
	}

	@Override
	public boolean remove(Object o) {
		// User does not override equals, so only that same instance is removed.
		return items.remove(o);
	}

	@Override
	public void add(int i, Object o) {
		// Only User objects can be inserted; anything else throws ClassCastException.
		items.add(i, (User) o);
	}

}
