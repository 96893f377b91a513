/*
 * Shows the "buddies" list, which is set before the base onCreate runs.
 */
package com.jalvelin.activities;

import android.os.Bundle;

public class BuddiesActivity extends RelationshipActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRelationship("buddies");
		super.onCreate(savedInstanceState);
	}
}
