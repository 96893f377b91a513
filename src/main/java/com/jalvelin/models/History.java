package com.jalvelin.models;

/**
 * The History model holds a user together with the action that occurred
 * and the time when it was created
 *
 */
public class History extends User {
	
	/**
	 * These add the action and the time it happened to the User fields.
	 */
	public long created;
	public String action;

}
