package de.melvivik.profilePictureCopier

import android.Manifest
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract

import androidx.appcompat.app.AlertDialog

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

import java.io.File

/**
 * The host's part: the device on which the app runs, with WhatsApp installed, and a su command.
 */
object TestDevice {
    const val WHATSAPP = "com.whatsapp"
    
    fun installWhatsApp() {
        shadowOf(applicationContext.packageManager).installPackage(PackageInfo().apply { packageName = WHATSAPP })
    }
    
    /** WhatsApp's cache of profile pictures, on this machine's file system as on the device. */
    val whatsAppCache get() = File("/data/user/${Process.myUid() / 100000}/$WHATSAPP/cache/Profile Pictures")
    
    /** Contacts of the device's contacts provider: name and normalized number. */
    val contacts = mutableListOf<Pair<String, String>>()
    
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(projection).apply { contacts.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
    
    fun addContacts(vararg nameAndNumber: Pair<String, String>) {
        contacts.clear()
        contacts += nameAndNumber
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(applicationContext).grantPermissions(Manifest.permission.READ_CONTACTS)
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
