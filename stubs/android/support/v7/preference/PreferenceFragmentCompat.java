/*
 * Stand-in for the support library's PreferenceFragmentCompat, on the framework's
 * PreferenceFragment. a() is where a subclass adds its preferences (onCreatePreferences).
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        a();
    }

    public abstract void a();
}
