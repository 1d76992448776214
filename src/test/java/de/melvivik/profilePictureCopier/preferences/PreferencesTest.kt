/*
 * Checks that each value in Preferences reads back what was set. It also checks that each value is
 * stored in the default shared preferences under its own key, with enums stored as short strings
 * and the counter as an Int.
 */
package de.melvivik.profilePictureCopier.preferences

import androidx.preference.PreferenceManager

import de.melvivik.profilePictureCopier.applicationContext

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    
    @Test
    fun eachPreferenceKeepsItsOwnKeyAndStoredForm() {
        // Robolectric starts each test with empty shared preferences, so this is the value read
        // when nothing is stored.
        assertEquals(UseRoot.Ask, Preferences.useRoot)
        Preferences.useRoot = UseRoot.AskRoot
        Preferences.lastWorkingUseRoot = UseRoot.AskNoRoot
        Preferences.theme = Theme.Light
        Preferences.successfulSaves++
        Preferences.successfulSaves++
        
        assertEquals(UseRoot.AskRoot, Preferences.useRoot)
        assertEquals(UseRoot.AskNoRoot, Preferences.lastWorkingUseRoot)
        assertEquals(Theme.Light, Preferences.theme)
        assertEquals(2, Preferences.successfulSaves)
        val stored = PreferenceManager.getDefaultSharedPreferences(applicationContext).all
        // Comparing the whole map also proves that these setters wrote no other key.
        assertEquals(mapOf("useRoot" to "root", "lastWorkingUseRoot" to "noRoot", "theme" to "light", "successfulSaves" to 2), stored)
    }
}
