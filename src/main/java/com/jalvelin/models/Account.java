/*
 * Maps a Twitter account to the accounts table through ORMLite, keyed by the account's own id,
 * with a link to one Extended row that holds its relationship statistics.
 */
package com.jalvelin.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import main.java.bedrock.models.BaseAccount;

/**
 * The model for a Twitter account
 *
 */
@DatabaseTable(tableName = "accounts")
public class Account extends BaseAccount {
	
	@DatabaseField(id = true)
	public long id;
	@DatabaseField
	public boolean following;
	@DatabaseField
	public String name;
	@DatabaseField
	public String screen_name;
	@DatabaseField
	public String location;
	@DatabaseField
	public String description;
	@DatabaseField
	public String profile_image_url;
	@DatabaseField
	public String url;
	@DatabaseField
	public boolean verified;
	@DatabaseField
	public int followers_count;
	@DatabaseField
	public int friends_count;
	@DatabaseField
	public int statuses_count;
	@DatabaseField
	public boolean notifications;
	@DatabaseField
	public String created_at;
	@DatabaseField
	public String lang;
	/**
	 * Stored as an integer column referencing extended(id) with on delete cascade, so deleting the
	 * Extended row removes this account row; foreignAutoRefresh loads the Extended fields whenever
	 * an account is read.
	 */
	@DatabaseField(columnDefinition = "integer references extended(id) on delete cascade",
			foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	public Extended extended;
	
	/**
	 * ORMLite needs a no-argument constructor to build rows it reads.
	 */
	public Account() { }
	
	@Override
	public long getId() {
		return id;
	}

}
