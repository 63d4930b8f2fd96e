/*
 * Shows the app's preference screen, loaded from an XML resource; the values it edits are the ones
 * SettingsHelper reads.
 */
package com.welvotro.cchessonline.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvotro.cchessonline.R;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.cchessonline_settings);
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Accepts every change by returning true.
        return true;
    }
}
