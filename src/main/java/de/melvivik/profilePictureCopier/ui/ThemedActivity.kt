package de.melvivik.profilePictureCopier.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ViewAnimator

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import de.melvivik.profilePictureCopier.preferences.SealedClassEnumPreference
import de.melvivik.profilePictureCopier.preferences.Theme
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity

/**
 * The base of the app's activities, which follow the night mode of the chosen theme.
 */
open class ThemedActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun loadNightMode(theme: SealedClassEnumPreference) {
            AppCompatDelegate.setDefaultNightMode((theme as Theme).nightMode)
        }
    }
}

/**
 * Shows the child [id] of this flipper.
 */
fun View.setChild(@IdRes id: Int) {
    val flipper = this as ViewAnimator
    flipper.displayedChild = flipper.indexOfChild(flipper.findViewById(id))
}

/**
 * Opens [url] in an app that the user chooses, under [title].
 */
fun Context.launchUrl(url: String, title: String) {
    safeStartActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), title))
}
