/*
 * Property delegate that stores a sealed-class value as its string form under the key its
 * companion supplies, and turns it back through the companion's valueOf on read.
 */
package de.melvivik.profilePictureCopier.preferences

import androidx.preference.PreferenceManager

import de.melvivik.profilePictureCopier.applicationContext

import kotlin.reflect.KProperty

open class SealedClassEnumPreferenceProperty<T : SealedClassEnumPreference>(val companion: SealedClassEnumPreferenceCompanion<T>,
                                                                            val defaultValue: T) {
    
    var onPreferenceSetListener: ((T) -> Unit)? = null
    
    open operator fun getValue(thisRef: Any?, property: KProperty<*>): SealedClassEnumPreference {
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return if (sp.contains(companion.key)) {
            // contains() has just found the key, so getString is expected to return the stored
            // string.
            companion.valueOf(sp.getString(companion.key, null)!!)
        } else {
            defaultValue
        }
    }
    
    open operator fun setValue(thisRef: Any?, property: KProperty<*>, preference: SealedClassEnumPreference) {
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        with(sp.edit()) {
            putString(companion.key, preference.value)
            apply()
            // Unlike PreferenceProperty, the listener runs after apply() has been called.
            @Suppress("UNCHECKED_CAST")
            onPreferenceSetListener?.invoke(preference as T)
        }
    }
    
}
