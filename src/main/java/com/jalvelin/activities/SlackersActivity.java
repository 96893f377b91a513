/*
 * Relationship list for "slackers", set before super.onCreate reads it.
 */
package com.jalvelin.activities;

import android.os.Bundle;

public class SlackersActivity extends RelationshipActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRelationship("slackers");
		super.onCreate(savedInstanceState);
	}
}
