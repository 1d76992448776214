package de.melvivik.profilePictureCopier.preferences

/**
 * A value of a sealed class that is stored as its string [value].
 */
interface SealedClassEnumPreference {
    val value: String
}

/**
 * The companion of a [SealedClassEnumPreference] class: the preference [key] and its [values].
 */
interface SealedClassEnumPreferenceCompanion<T : SealedClassEnumPreference> {
    val key: String
    val values: List<T>
    
    fun valueOf(value: String): T = values.first { it.value == value }
}
