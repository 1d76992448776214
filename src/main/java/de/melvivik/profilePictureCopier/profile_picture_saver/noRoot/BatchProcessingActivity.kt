/*
 * onStart does its work once per instance: it marks the contact to be processed as Processing,
 * then asks for consent. onActivityResult finds that same contact again through findCurrent, so
 * the two must agree. A refusal fails the contact with abort; a consent is passed to
 * NoRootHelperService together with the job before WhatsApp opens. The activity finishes in either
 * case.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver.noRoot

import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.widget.ProgressBar

import de.melvivik.profilePictureCopier.classes.LocalizedException
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob
import de.melvivik.profilePictureCopier.profile_picture_saver.root.RootProfilePictureSaver
import de.melvivik.profilePictureCopier.ui.ThemedActivity
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity
import de.melvivik.profilePictureCopier.waInstalledPackage
import de.melvivik.profilepicureextractor.R

/**
 * The screen a job runs under. With root, the job goes back to [RootProfilePictureSaver] once this
 * screen is on top. Without root, it asks for the screen-capture consent for the next contact,
 * hands the job to [NoRootHelperService] and opens WhatsApp at the contact.
 */
class BatchProcessingActivity : ThemedActivity() {
    /**
     * Read from the launching Intent; onCreate throws if EXTRA_JOB is missing.
     */
    private lateinit var job: SaveContactsJob
    private var handedOn = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        @Suppress("DEPRECATION")
        job = intent.getParcelableExtra(SaveContactsJob.EXTRA_JOB)!!
    }
    
    override fun onStart() {
        // The app's activity stack has this activity on top once super.onStart() returns.
        super.onStart()
        // onStart runs again when the consent screen closes; the flag stops a second handover or a
        // second consent request.
        if (handedOn) return
        handedOn = true
        
        if (Preferences.useRoot == UseRoot.AskRoot) {
            RootProfilePictureSaver.save(job)
            return
        }
        when (val job = job) {
            is SaveContactsJob.Single -> job.state = SaveContactsJob.State.Processing
            is SaveContactsJob.Multi -> {
                val next = job.findNext()
                // A Multi with nothing left to process skips consent and goes straight to the
                // results.
                if (next == null) {
                    job.goOn(false)
                    finish()
                    return
                }
                next.state = SaveContactsJob.State.Processing
            }
        }
        val mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The answer arrives in onActivityResult; this activity stays under the consent screen
        // until then.
        @Suppress("DEPRECATION")
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1)
    }
    
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // For a Multi, findCurrent returns the job marked Processing in onStart; the !! throws if
        // there is none.
        val current = when (val job = job) {
            is SaveContactsJob.Single -> job
            is SaveContactsJob.Multi -> job.findCurrent()!!
        }
        if (resultCode != RESULT_OK || data == null) {
            current.fail(LocalizedException(R.string.screen_capture_refused), true)
        } else {
            // The wait is registered before WhatsApp opens, so the service sees it from the chat's
            // first events.
            NoRootHelperService.waitFor(job, resultCode, data)
            val chat = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + current.contact.number.substring(1)))
            safeStartActivity(chat.setPackage(waInstalledPackage))
        }
        // Reached after either branch, so this screen does not stay on the back stack.
        finish()
    }
}
