/*
 * Maps each stored theme string to an AppCompat night mode. The companion's key and values let the
 * theme preference and the settings screen read and write it.
 */
package de.melvivik.profilePictureCopier.preferences

import androidx.appcompat.app.AppCompatDelegate

/**
 * The app's theme, as the night mode of AppCompat.
 */
sealed class Theme(override val value: String, val nightMode: Int) : SealedClassEnumPreference {
    object FollowSystem : Theme("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    object Light : Theme("light", AppCompatDelegate.MODE_NIGHT_NO)
    object Dark : Theme("dark", AppCompatDelegate.MODE_NIGHT_YES)
    
    companion object : SealedClassEnumPreferenceCompanion<Theme> {
        override val key = "theme"
        /**
         * valueOf("dark") scans this list and returns Dark; an unknown string makes first throw
         * NoSuchElementException.
         */
        override val values get() = listOf(FollowSystem, Light, Dark)
    }
}
