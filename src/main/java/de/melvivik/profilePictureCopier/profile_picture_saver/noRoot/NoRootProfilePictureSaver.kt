package de.melvivik.profilePictureCopier.profile_picture_saver.noRoot

import android.content.Intent

import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.profile_picture_saver.ProfilePictureSaver
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity

/**
 * Saves without root: [BatchProcessingActivity] gets the screen-capture consent and opens WhatsApp
 * at the contact, [NoRootHelperService] finds the picture and [ImageCaptureService] saves it.
 */
object NoRootProfilePictureSaver : ProfilePictureSaver() {
    override fun save(job: SaveContactsJob) {
        val intent = Intent(applicationContext, BatchProcessingActivity::class.java)
        job.applyToIntent(intent)
        applicationContext.safeStartActivity(intent)
    }
}
