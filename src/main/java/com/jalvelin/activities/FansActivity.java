/*
 * Fans relationship screen, setting its relationship before the parent's onCreate runs.
 */
package com.jalvelin.activities;

import android.os.Bundle;

public class FansActivity extends RelationshipActivity {
    @Override public void onCreate(Bundle savedInstanceBundle) {
        setRelationship("fans");
        super.onCreate(savedInstanceBundle);
    }
}
