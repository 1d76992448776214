package de.melvivik.profilePictureCopier

import android.app.Dialog
import android.content.pm.PackageInfo

import androidx.appcompat.app.AlertDialog

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part: the device on which the app runs, with WhatsApp installed, and a su command.
 */
object TestDevice {
    const val WHATSAPP = "com.whatsapp"
    
    fun installWhatsApp() {
        shadowOf(applicationContext.packageManager).installPackage(PackageInfo().apply { packageName = WHATSAPP })
    }
    
    /** The su command: "sh" grants root (the machines run as root), "false" refuses. */
    fun su(command: String) {
        System.setProperty("su.command", command)
    }
    
    /** Runs the main looper until [done] holds, while worker threads go on. */
    fun waitUntil(done: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
    
    val latestDialog: AlertDialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    
    fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }
    
    fun Dialog.message(): String = findViewById<android.widget.TextView>(android.R.id.message).text.toString()
}
