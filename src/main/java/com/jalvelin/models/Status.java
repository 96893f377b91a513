package com.jalvelin.models;

import java.util.ArrayList;

/**
 * The Status model holds the data of a single status.
 *
 */
public class Status {
	
	public String created_at;

	public long id;

	public String id_str;

	public String text;

	public String source;

	public boolean truncated;

	public int retweet_count;

	public boolean favorited;

	/**
	 * The author. User in turn has a status field, so the two can nest.
	 */
	public User user;

	public ArrayList<int[]>[] contributors;

	public boolean possible_sensitive;

	public boolean retweeted;
}
