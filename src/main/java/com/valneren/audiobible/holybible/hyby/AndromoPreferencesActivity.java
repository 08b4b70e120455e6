/*
 * Shows the settings screen by filling the activity's whole content area with an
 * AndromoPreferencesFragment.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the settings fragment.
 */
public class AndromoPreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
