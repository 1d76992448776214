package de.melvivik.profilePictureCopier.ui

import android.os.Bundle
import android.widget.TextView

import androidx.annotation.StringRes

import de.melvivik.profilepicureextractor.R

/**
 * A screen that shows one text.
 */
open class TextActivity(@StringRes private val text: Int) : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            setText(this@TextActivity.text)
            setPadding(48, 48, 48, 48)
        })
    }
}

/** Says that WhatsApp is not installed. */
class NoWhatsAppActivity : TextActivity(R.string.no_whatsapp)

/** The help text. */
class HelpActivity : TextActivity(R.string.help_text)
