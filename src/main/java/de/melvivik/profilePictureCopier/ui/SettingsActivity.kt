/*
 * Hosts a preference screen built from the preferences XML. The theme entry's listener applies the
 * new night mode at once, and returning true lets the preference library store the chosen value.
 */
package de.melvivik.profilePictureCopier.ui

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import de.melvivik.profilePictureCopier.preferences.Theme
import de.melvivik.profilepicureextractor.R

/**
 * The settings that the user chooses: theme, ignoreBlack and delay of Preferences.
 */
class SettingsActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // On recreation, such as after a night-mode change, the fragment manager restores the
        // fragment itself, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }
    
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            findPreference<Preference>(Theme.key)!!.setOnPreferenceChangeListener { _, value ->
                ThemedActivity.loadNightMode(Theme.valueOf(value as String))
                true
            }
        }
    }
}
