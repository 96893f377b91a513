/*
 * Gson-mapped Twitter user with profile fields, counts and latest status.
 */
package com.jalvelin.models;

import com.google.gson.annotations.SerializedName;

public class User {
	
	public String created_at;
	
	public String description;
	
	public int followers_count;
	
	public boolean following;
	
	public int friends_count;
	
	public long id;
	
	public String screen_name;
	
	public String name;
	
	public String location;
	
	public String profile_image_url;
	
	public String url;
	
	public boolean verified;
	
	public int statuses_count;
	
	public String lang;
	
	/**
	 * The JSON key protected is a Java keyword, so this field maps to it under another name.
	 */
	@SerializedName("protected")
	public boolean is_protected;
	
	public Status status;

}
