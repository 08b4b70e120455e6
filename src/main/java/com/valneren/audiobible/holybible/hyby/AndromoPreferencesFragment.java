/*
 * Preference fragment that overrides the superclass hook a() with an empty final body.
 */
package com.valneren.audiobible.holybible.hyby;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {

    }
}
