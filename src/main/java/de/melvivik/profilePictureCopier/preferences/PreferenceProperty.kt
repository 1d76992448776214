/*
 * Property delegate over one key of the default shared preferences. Reads return the stored value,
 * or defaultValue when the key is absent. Writes store the value and pass it to an optional
 * listener.
 */
package de.melvivik.profilePictureCopier.preferences

import androidx.preference.PreferenceManager

import de.melvivik.profilePictureCopier.applicationContext

import kotlin.reflect.KProperty

open class PreferenceProperty<T>(val key: String, open val defaultValue: T) {
    var onPreferenceSetListener: ((T) -> Unit)? = null
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // T is erased, so this cast is unchecked, and a wrongly typed stored value fails only
        // where the caller uses it.
        return if (sp.contains(key)) {
            @Suppress("UNCHECKED_CAST")
            sp.all[key] as T
        } else {
            defaultValue
        }
    }
    
    open operator fun setValue(thisRef: Any?, property: KProperty<*>, o: Any?) {
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        with(sp.edit()) {
            when (o) {
                // Null deletes the key, so the next read yields defaultValue. Unsupported types
                // throw before the listener runs or anything is applied.
                null -> remove(key)
                is Int -> putInt(key, o)
                is String -> putString(key, o)
                is Boolean -> putBoolean(key, o)
                is Float -> putFloat(key, o)
                is Long -> putLong(key, o)
                else -> throw IllegalArgumentException("Cannot save ${o::class.java} into SharedPreferences")
            }
            @Suppress("UNCHECKED_CAST")
            onPreferenceSetListener?.invoke(o as T)
            apply()
        }
    }
}
