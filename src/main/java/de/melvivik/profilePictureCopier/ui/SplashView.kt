/*
 * A View whose background is a solid ColorDrawable of colorPrimary; the same drawable is also
 * exposed as splashDrawable.
 */
package de.melvivik.profilePictureCopier.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat

import de.melvivik.profilepicureextractor.R

/**
 * The splash screen: a plain area of the app's colour.
 */
class SplashView(context: Context) : View(context) {
    val splashDrawable: Drawable = ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimary))
    
    init {
        background = splashDrawable
    }
}
