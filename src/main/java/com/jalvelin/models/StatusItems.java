package com.jalvelin.models;

import java.util.ArrayList;
import java.util.List;

import main.java.bedrock.models.ItemsModel;

/**
 * The StatusItems class is a list of items returned by an endpoint that
 * return Statuses and what cursor to get the next page
 *
 */
public class StatusItems extends ItemsModel {
	
	/**
	 * -1 before any page is read; 0 once isDone() is true.
	 */
	public long cursor = -1;
	public List<Status> items = new ArrayList<Status>();
	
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
		StatusItems statusItems = (StatusItems) items;
		this.items.addAll(statusItems.items);
		cursor = statusItems.cursor;
	}
	
	/**
	 * Add the data from StatusItems that was obtained from a paged API
	 * response to this StatusItems model
	 * 
	 * @param statusItems - A StatusItems instance that was retrieved from a paged
	 * API endpoint
	 */
	public void addItems(StatusItems statusItems) {
		items.addAll(statusItems.items);
		cursor = statusItems.cursor;
	}
	
}
