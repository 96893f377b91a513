package com.jalvelin.models;

import java.util.ArrayList;
import java.util.List;

import main.java.bedrock.models.ItemsModel;

/**
 * The HistoryItems class is a list of items returned by an endpoint that
 * return History items and what cursor to get the next page
 *
 */
public class HistoryItems extends ItemsModel {
	
	/**
	 * -1 means no page has been read yet. A cursor of 0 means the last page was reached.
	 */
	public long cursor = -1;
	public List<History> items = new ArrayList<History>();
	
	@Override
	public boolean isDone() {
		return cursor == 0;
	}
	
	@Override
	public long getCursor() {
		return cursor;
	}
	
	@Override
	public long size() {
		return items.size();
	}
	
	@Override
	public History getItem(long i) {
		return items.get((int) i);
	}

	@Override
	public void addItems(ItemsModel items) {
		// Only HistoryItems can be merged; any other type throws ClassCastException. The cursor
		// becomes that of the merged page.
		HistoryItems historyItems = (HistoryItems) items;
		this.items.addAll(historyItems.items);
		cursor = historyItems.cursor;
	}
	
}
