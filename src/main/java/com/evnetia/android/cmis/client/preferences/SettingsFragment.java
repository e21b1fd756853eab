package com.evnetia.android.cmis.client.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.evnetia.android.cmis.client.ClientResources;

/**
 * The settings screen (res/xml/preferences.xml) that the main screen's menu opens.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(ClientResources.xml.preferences);
    }
}
