/*
 * Stores per-account statistics for three relationship groups (slackers, buddies, fans), each with
 * a new index, removed count, total count and percent, plus refresh times for relationships and
 * the account; copyRelationshipData moves the group figures from one instance onto another.
 */
package com.jalvelin.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * The model for the extended data of a Twitter account
 *
 */
public class Extended {
	
	/**
	 * Primary key that the accounts table references through its extended column.
	 */
	@DatabaseField(id = true)
	public long id;
	@DatabaseField
	public long relationships_updated;
	@DatabaseField
	public int slackers_new_index;
	@DatabaseField
	public int slackers_num_removed;
	@DatabaseField
	public int slackers_count;
	@DatabaseField
	public int slackers_percent;
	@DatabaseField
	public int buddies_new_index;
	@DatabaseField
	public int buddies_num_removed;
	@DatabaseField
	public int buddies_count;
	@DatabaseField
	public int buddies_percent;
	@DatabaseField
	public int fans_new_index;
	@DatabaseField
	public int fans_num_removed;
	@DatabaseField
	public int fans_count;
	@DatabaseField
	public int fans_percent;
	@DatabaseField
	public long account_refreshed;
	
	/**
	 * ORMLite needs a no-argument constructor to build rows it reads.
	 */
	public Extended() { }
	
	/**
	 * Copy relationship data from another Extended instance to the
	 * current Extended instance
	 * 
	 * @param source - The source Extended for the data
	 */
	public void copyRelationshipData(Extended source) {
		// Copies relationships_updated and all twelve group fields, but neither id nor
		// account_refreshed, so the target keeps its own row identity and account refresh time.
		relationships_updated = source.relationships_updated;
		slackers_new_index = source.slackers_new_index;
		slackers_num_removed = source.slackers_num_removed;
		slackers_count = source.slackers_count;
		slackers_percent = source.slackers_percent;
		buddies_new_index = source.buddies_new_index;
		buddies_num_removed = source.buddies_num_removed;
		buddies_count = source.buddies_count;
		buddies_percent = source.buddies_percent;
		fans_new_index = source.fans_new_index;
		fans_num_removed = source.fans_num_removed;
		fans_count = source.fans_count;
		fans_percent = source.fans_percent;
	}

}
