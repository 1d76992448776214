package de.melvivik.profilePictureCopier

import android.content.pm.PackageInfo

import org.robolectric.Shadows.shadowOf

/**
 * The host's part: the device on which the app runs, with WhatsApp installed.
 */
object TestDevice {
    const val WHATSAPP = "com.whatsapp"
    
    fun installWhatsApp() {
        shadowOf(applicationContext.packageManager).installPackage(PackageInfo().apply { packageName = WHATSAPP })
    }
}
