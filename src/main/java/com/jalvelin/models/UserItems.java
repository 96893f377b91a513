package com.jalvelin.models;

import java.util.ArrayList;
import java.util.List;

import main.java.bedrock.models.ItemsModel;

/**
 * The UserItems class is a list of items returned by an endpoint that
 * return users and what cursor to get the next page
 *
 */
public class UserItems extends ItemsModel {
	
	/**
	 * -1 before any page is read; 0 once isDone() is true.
	 */
	public long cursor = -1;
	public List<User> items = new ArrayList<User>();
	
	@Override
	public boolean isDone() {
		return cursor == 0;
	}
	
	/**
	 * Get current cursor
	 */
	@Override
	public long getCursor() {
		return cursor;
	}

	@Override
	public long size() {
		return items.size();
	}

	@Override
	public Object getItem(long i) {
		return items.get((int) i);
	}
	
	@Override
	public void addItems(ItemsModel items) {
		UserItems userItems = (UserItems) items;
		this.items.addAll(userItems.items);
		cursor = userItems.cursor;
	}
	
	/**
	 * Add the data from UserItems that was obtained from a paged API
	 * response to this UserItems model
	 * 
	 * @param userItems - A UserItems instance that was retrieved from a paged
	 * API endpoint
	 */
	public void addItems(UserItems userItems) {
		items.addAll(userItems.items);
		cursor = userItems.cursor;
	}

}
