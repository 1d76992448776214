/*
 * Copies contacts' cached profile pictures from another app's private cache folder into a Pictures
 * subfolder of shared storage, using a root shell for every existence check, mkdir and copy.
 * save() works on a background thread. A single job checks both folders, finds the source by phone
 * number, picks a free target name, copies the file and queues a media scan. A multi job is
 * processed only once BatchProcessingActivity is on top; each contact then gets its own state and
 * counter update, and MainActivity is started with the results.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver.root

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Process

import com.topjohnwu.superuser.Shell
import com.topjohnwu.superuser.io.SuFile

import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.waInstalledPackage
import de.melvivik.profilePictureCopier.classes.Contact
import de.melvivik.profilePictureCopier.classes.LocalizedException
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.profile_picture_saver.ProfilePictureSaver
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Failed
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.NotFound
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Successful
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.BatchProcessingActivity
import de.melvivik.profilePictureCopier.ui.MainActivity
import de.melvivik.profilePictureCopier.util.extensions.getString
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity
import de.melvivik.profilepicureextractor.R

import java.io.File
import java.io.IOException

import kotlin.concurrent.thread

@SuppressLint("SdCardPath")
object RootProfilePictureSaver : ProfilePictureSaver() {
    /**
     * Android gives each user a uid range of 100000, so uid 1010123 gives user 10. The result
     * picks the per-user data and storage paths below.
     */
    val userNum = Process.myUid() / 100000
    
    @Suppress("KDocMissingDocumentation")
    val whatsAppProfilePictureFolder by lazy {
        SuFile("/data/user/$userNum/$waInstalledPackage/cache/Profile Pictures")
    }
    
    @Suppress("KDocMissingDocumentation")
    val extractedPictureFolder =
        SuFile(
            listOf(Environment.getExternalStorageDirectory(),
                File("/storage/emulated/$userNum/"),
                File("/storage/emulated/legacy/"),
                File("/data/media/$userNum"),
                File("/sdcard/")).flatMap {
                    // Each candidate root is tried in canonical, then absolute form. The first
                    // path that exists as seen by root becomes the parent of Pictures/<app name>.
                    listOf(it.canonicalPath, it.absolutePath)
                }.firstOrNull { SuFile(it).exists() },
            "${Environment.DIRECTORY_PICTURES}/${getString(R.string.app_name)}")
    
    @Throws(IllegalStateException::class)
    fun checkSourceFolderExists() {
        if (!whatsAppProfilePictureFolder.exists()) throw IllegalStateException("WhatsApp Profile Picture cache folder doesn't exist")
    }
    
    @Throws(IOException::class)
    fun checkTargetFolderExists() {
        if (extractedPictureFolder.exists()) return
        // Without -p, mkdir creates only the last path segment. Success is judged by checking
        // existence again, and stderr is used only for the message.
        val stderr = Shell.su("mkdir ${shellQuote(extractedPictureFolder.path)}").exec().err
        if (extractedPictureFolder.exists()) return
        throw IllegalStateException("Target folder could not be created: ${stderr.joinToString()} (${extractedPictureFolder.path})")
    }
    
    @Throws(IllegalStateException::class)
    fun copyProfilePicture(source: SuFile, target: SuFile) {
        // The exit code is not read; the copy counts as done only if the target exists afterwards.
        val stderr = Shell.su("cp ${shellQuote(source.path)} ${shellQuote(target.path)}").exec().err
        if (!target.exists()) throw IllegalStateException("The profile picture file could not be copied: ${stderr.joinToString()} (${target.path})")
    }
    
    /**
     * Each embedded quote becomes '\'' (close, escaped quote, reopen). So it's becomes 'it'\''s'
     * and reaches the shell as one argument.
     */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
    
    fun findSourceFileOrNull(contact: Contact): SuFile? {
        // The file name is the number without its first character plus .jpg, so +4912345 looks for
        // 4912345.jpg. Returns null when that file is absent.
        return SuFile(whatsAppProfilePictureFolder, contact.number.substring(1) + ".jpg").takeIf { it.exists() }
    }
    
    fun findTargetFile(contact: Contact): SuFile {
        // Characters matched by illegalCharRegex become underscores, so the name can be used as a
        // file name.
        var name = Contact.illegalCharRegex.replace(contact.name, "_")
        var targetFile = SuFile(extractedPictureFolder, "$name.jpg")
        // i is pre-incremented, so the names tried are Name.jpg, Name-2.jpg, Name-3.jpg and so on
        // until one is free.
        var i = 1
        while (targetFile.exists()) {
            targetFile = SuFile(extractedPictureFolder, "$name-${++i}.jpg")
        }
        return targetFile
    }
    
    override fun save(job: SaveContactsJob) {
        // All work, including the blocking root shell calls, runs on a new thread. Results go back
        // only through the jobs.
        thread {
            fun doSingle(job: SaveContactsJob.Single) {
                try {
                    val contact = job.contact
                    checkSourceFolderExists()
                    checkTargetFolderExists()
                    
                    // find a valid source image file
                    val source = findSourceFileOrNull(contact)
                        ?: throw LocalizedException(R.string.no_picture_file_for_number)
                    
                    // create a target image file
                    val target = findTargetFile(contact)
                    copyProfilePicture(source, target)
                    // Announces the new file to the media scanner without waiting for the scan.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(target.absolutePath), null, null)
                    
                    // done
                    job.success()
                } catch (e: Exception) {
                    // Any failure, including a missing source reported as LocalizedException, goes
                    // to the job with false.
                    job.fail(e, false)
                }
            }
            
            fun doMulti(job: SaveContactsJob.Multi) {
                // get a valid Activity
                var activity = applicationContext.activities.peek()
                // Outside BatchProcessingActivity nothing is copied here. The job is written into
                // an intent that launches that activity from the current top one.
                if (activity !is BatchProcessingActivity) {
                    val intent = Intent(activity, BatchProcessingActivity::class.java)
                    job.applyToIntent(intent)
                    activity.safeStartActivity(intent)
                } else {
                    try {
                        // Keyed by contact, so duplicate contacts collapse into one entry holding
                        // the last job for that contact.
                        val jobs = job.jobs.associateBy { it.contact }
                        
                        // The folders are checked once per batch. A failure here fails the first
                        // job with true.
                        checkSourceFolderExists()
                        checkTargetFolderExists()
                        
                        for ((contact, job) in jobs) {
                            // find a valid source image file
                            val source = findSourceFileOrNull(contact)
                            if (source == null) {
                                // A missing source marks only this contact NotFound and counts as
                                // an unsuccessful save.
                                job.state = NotFound
                                Preferences.notSuccessfulSaves++
                                continue
                            }
                            
                            // A failed copy fails only this contact; the remaining contacts go on.
                            try {
                                val name = Contact.illegalCharRegex.replace(contact.name, "_")
                                var targetFile = SuFile(extractedPictureFolder, "$name.jpg")
                                var i = 1
                                while (targetFile.exists()) {
                                    targetFile = SuFile(extractedPictureFolder, "$name-${++i}.jpg")
                                }
                                
                                // create a target image file
                                copyProfilePicture(source, targetFile)
                                MediaScannerConnection.scanFile(applicationContext, arrayOf(targetFile.absolutePath), null, null)
                                
                                // done
                                job.state = Successful
                                Preferences.successfulSaves++
                            } catch (e: Exception) {
                                job.state = Failed(e.localizedMessage, false)
                                Preferences.notSuccessfulSaves++
                            }
                        }
                        
                        // Once every contact has a state, MainActivity is started with the job
                        // written into the intent and FLAG_ACTIVITY_CLEAR_TASK set.
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        job.applyToIntent(intent)
                        applicationContext.safeStartActivity(intent)
                    } catch (e: Exception) {
                        job.jobs.first().fail(e, true)
                    }
                }
            }
            
            when (job) {
                is SaveContactsJob.Single -> doSingle(job)
                is SaveContactsJob.Multi  -> doMulti(job)
            }
        }
    }
    
    
}
