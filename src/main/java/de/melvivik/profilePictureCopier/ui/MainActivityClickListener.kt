package de.melvivik.profilePictureCopier.ui

import android.content.DialogInterface

import de.melvivik.profilePictureCopier.preferences.Preferences

/**
 * The buttons of the welcome screen's dialogs: 1 accepts the privacy policy, the others only
 * close their dialog.
 */
class MainActivityClickListener(private val button: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (button == 1) {
            Preferences.acceptedPrivacyPolicy = true
        }
        dialog.dismiss()
    }
}
