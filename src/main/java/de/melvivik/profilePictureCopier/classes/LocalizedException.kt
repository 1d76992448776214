package de.melvivik.profilePictureCopier.classes

import androidx.annotation.StringRes

import de.melvivik.profilePictureCopier.util.extensions.getString

/**
 * An exception whose message is the app's string [id].
 */
class LocalizedException(@StringRes val id: Int, cause: Throwable? = null) : Exception(getString(id), cause)
