/*
 * Shows the preference screen loaded from the remotepref XML resource, then removes the id_pref
 * and ac_pref entries from its other_cat category so they are not listed.
 */
package com.privitra;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.privitra.common.util.ResourceIds;

public class RemotePreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(ResourceIds.getId(this, "xml", "remotepref"));
        // The cast assumes other_cat exists; if findPreference returns null for it, the removals
        // below throw a NullPointerException.
        PreferenceCategory preferenceCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("other_cat");
        preferenceCategory.removePreference(this.findPreference("id_pref"));
        preferenceCategory.removePreference(this.findPreference("ac_pref"));
    }
}
