/*
 * Reads the contacts that have both a display name and a normalized number, sorted by name, and
 * lists them. A tap wraps one contact in a Single job and the button wraps all of them in a Multi;
 * either goes to the saver returned by ProfilePictureSaver.get. When a batch ends, this activity
 * is opened again with the finished Multi as its extra, and a dialog shows each contact's result.
 * The list is filled only once READ_CONTACTS is granted, either already in onCreate or through the
 * permission callback.
 */
package de.melvivik.profilePictureCopier.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import de.melvivik.profilePictureCopier.classes.Contact
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.profile_picture_saver.ProfilePictureSaver
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Failed
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.NotFound
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Successful
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity
import de.melvivik.profilepicureextractor.R

/**
 * The screen after setup: the contacts that have a phone number. Choosing one saves its picture,
 * "save all" saves them all, in the mode of [Preferences.useRoot].
 */
class MainActivity : ThemedActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        
        // Without the permission, the list stays empty until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 0)
        }
        
        // after a batch, its results
        @Suppress("DEPRECATION")
        (intent.getParcelableExtra<SaveContactsJob>(SaveContactsJob.EXTRA_JOB) as? SaveContactsJob.Multi)?.let(::showResults)
        
        if (!Preferences.readEndOfDevelopment) {
            // Opened on each creation while readEndOfDevelopment is false.
            safeStartActivity(Intent(this, EndOfDevelopmentActivity::class.java))
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, as only READ_CONTACTS is requested; a denial leaves
        // the list empty.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) showContacts()
    }
    
    private fun showContacts() {
        // Indexes 0 and 1 follow this projection's order. Sorting by DISPLAY_NAME makes list
        // positions alphabetical, and a null cursor yields an empty list.
        val contacts = contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NORMALIZED_NUMBER), null, null, Phone.DISPLAY_NAME)?.use {
            val list = mutableListOf<Contact>()
            while (it.moveToNext()) {
                val name = it.getString(0)
                val number = it.getString(1)
                // Rows lacking either value are dropped.
                if (name != null && number != null) list += Contact(name, number)
            }
            // distinct uses data-class equality: a contact stored twice with the same name and
            // number shows once, but the same name with two numbers shows twice.
            list.distinct()
        } ?: emptyList()
        
        findViewById<ListView>(R.id.contactList).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1, contacts.map { it.name })
            // position indexes contacts directly, because the adapter holds the names in the same
            // order.
            setOnItemClickListener { _, _, position, _ ->
                ProfilePictureSaver.get().save(SaveContactsJob.Single(contacts[position]))
            }
        }
        findViewById<Button>(R.id.saveAllButton).setOnClickListener {
            // Each listed contact becomes a fresh Unprocessed Single, and the Multi's init links
            // them all to it.
            ProfilePictureSaver.get().save(SaveContactsJob.Multi(contacts.map { SaveContactsJob.Single(it) }))
        }
    }
    
    private fun showResults(job: SaveContactsJob.Multi) {
        // One line per contact, such as the name, ": " and the successful text. Contacts left
        // Unprocessed after an abort get an empty result.
        val lines = job.jobs.joinToString("\n") {
            it.contact.name + ": " + when (val state = it.state) {
                Successful -> getString(R.string.result_successful)
                NotFound -> getString(R.string.result_not_found)
                is Failed -> state.message
                else -> ""
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.results)
            .setMessage(lines)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
