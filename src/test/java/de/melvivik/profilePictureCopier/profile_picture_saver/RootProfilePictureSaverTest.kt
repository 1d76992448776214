/*
 * Drives the root saver end to end on a fake device with root granted, two contacts and a cache
 * holding one picture. Single saves start from clicks on MainActivity's contact list and are
 * checked through the Alert in the window and the counters in Preferences. The save-all run is
 * checked through the intents it starts, the copied files, and the job list. That list travels
 * through a parcel back into MainActivity's results dialog. setUp and tearDown create and remove
 * the cache and target folders around each test.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver

import android.content.Intent
import android.os.Parcel
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.core.view.children

import com.tapadoo.alerter.Alert

import de.melvivik.profilePictureCopier.TestDevice
import de.melvivik.profilePictureCopier.TestDevice.message
import de.melvivik.profilePictureCopier.TestDevice.waitUntil
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Failed
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.NotFound
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Successful
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.BatchProcessingActivity
import de.melvivik.profilePictureCopier.profile_picture_saver.root.RootProfilePictureSaver
import de.melvivik.profilePictureCopier.ui.MainActivity
import de.melvivik.profilepicureextractor.R

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RootProfilePictureSaverTest {
    /**
     * Content of the only cached picture; every copy is compared byte for byte against it.
     */
    private val picture = byteArrayOf(1, 2, 3, 4)
    /** Pictures/<app name> on the external storage that the saver found when it was first used in this process. */
    private val target get() = File(RootProfilePictureSaver.extractedPictureFolder.path)
    
    @Before
    fun setUp() {
        TestDevice.installWhatsApp()
        // The tests expect root requests to succeed after this call, and tearDown sets su back to
        // "su".
        TestDevice.su("sh")
        // The first contact's name contains a colon, to test file naming, and the second contact
        // gets no cached picture.
        TestDevice.addContacts("Alice: Home" to "+491111", "Bob" to "+492222")
        TestDevice.whatsAppCache.mkdirs()
        target.parentFile!!.mkdirs() // the device's Pictures folder
        // Cache files are named by number without the plus sign, so +491111 becomes 491111.jpg.
        File(TestDevice.whatsAppCache, "491111.jpg").writeBytes(picture)
        // Choosing AskRoot selects the root saver, and a read end-of-development notice keeps
        // MainActivity from opening that notice over itself.
        Preferences.useRoot = UseRoot.AskRoot
        Preferences.readEndOfDevelopment = true
    }
    
    @After
    fun tearDown() {
        TestDevice.su("su")
        target.deleteRecursively()
        // Removes two levels above the cache, so the next test starts without the cache or its
        // parents.
        TestDevice.whatsAppCache.parentFile!!.parentFile!!.deleteRecursively()
    }
    
    /**
     * Looks for Alerts only among the direct children of the decor view. It returns the first
     * TextView of the newest one, or null when no Alert is attached.
     */
    private fun MainActivity.alertText(): String? =
        (window.decorView as ViewGroup).children.filterIsInstance<Alert>().lastOrNull()
            ?.children?.filterIsInstance<TextView>()?.first()?.text?.toString()
    
    @Test
    fun savesOneContactAndAlertsTheOutcome() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val list = main.findViewById<ListView>(R.id.contactList)
        
        // Position 0 is the contact whose picture is in the cache.
        list.performItemClick(null, 0, 0)
        // The save completes after the click returns, so the test polls until an alert appears.
        waitUntil { main.alertText() != null }
        assertTrue(target.path.endsWith("/Pictures/Profile Picture Copier"))
        // The colon in the contact name becomes an underscore in the file name.
        assertArrayEquals(picture, File(target, "Alice_ Home.jpg").readBytes())
        assertEquals(main.getString(R.string.saved_profile_picture, "Alice: Home"), main.alertText())
        assertEquals(1, Preferences.successfulSaves)
        // A success records the root mode as the last mode that worked.
        assertEquals(UseRoot.AskRoot, Preferences.lastWorkingUseRoot)
        
        // Stopping the activity removes its alert, so the alert check after the next click sees
        // only the new one.
        controller.pause().stop()
        assertNull(main.alertText())
        controller.start().resume()
        
        list.performItemClick(null, 0, 0)
        waitUntil { main.alertText() != null }
        // Saving the same contact again does not overwrite: the new file gets a -2 suffix.
        assertTrue(File(target, "Alice_ Home-2.jpg").exists())
        // Three seconds of looper time let the alert dismiss itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(main.alertText())
        
        list.performItemClick(null, 1, 0)
        waitUntil { main.alertText() != null }
        // The second contact has no file in the cache, which is shown as its own message and
        // counted as a failed save.
        assertEquals(main.getString(R.string.no_picture_file_for_number), main.alertText())
        assertEquals(1, Preferences.notSuccessfulSaves)
        
        // Without the cache folder, the copy fails with a different message.
        TestDevice.whatsAppCache.deleteRecursively()
        list.performItemClick(null, 0, 0)
        // Waits on the counter rather than on the alert, because the not-found alert is still
        // attached and would end the wait at once.
        waitUntil { Preferences.notSuccessfulSaves == 2 }
        assertTrue(main.alertText()!!.contains("cache folder doesn't exist"))
        // Only one Alert is attached after several saves, so a new alert replaces the previous
        // one.
        assertEquals(1, (main.window.decorView as ViewGroup).children.count { it is Alert })
    }
    
    @Test
    fun savesAllUnderTheBatchScreenAndShowsTheResults() {
        // The batch below holds exactly these three jobs, in this order.
        TestDevice.addContacts("Anna" to "+490000", "Alice: Home" to "+491111", "Bob" to "+492222")
        // A directory under the picture's file name makes the copy fail instead of being reported
        // as not found.
        File(TestDevice.whatsAppCache, "490000.jpg").mkdir() // cp can't copy it
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.saveAllButton).performClick()
        lateinit var batch: Intent
        // The batch screen is started after the click returns, so the test polls for it.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        batch = shadowOf(main).nextStartedActivity
        assertEquals(BatchProcessingActivity::class.java.name, batch.component!!.className)
        
        // Running the batch activity performs every save and then starts MainActivity with the
        // results.
        Robolectric.buildActivity(BatchProcessingActivity::class.java, batch).setup()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val results = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, results.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes the results screen replace the task instead of stacking
        // on the batch screen.
        assertTrue(results.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertArrayEquals(picture, File(target, "Alice_ Home.jpg").readBytes())
        assertFalse(File(target, "Bob.jpg").exists())
        // Of three contacts, one copy succeeded; the failed copy and the missing file make two
        // failures.
        assertEquals(1, Preferences.successfulSaves)
        assertEquals(2, Preferences.notSuccessfulSaves)
        
        // as the system hands it on: through a parcel
        val parcel = Parcel.obtain()
        results.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The extras class loader must be the app's, or the job class cannot be read back from the
        // parcel.
        val handedOn = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) }
        @Suppress("DEPRECATION")
        val job = handedOn.getParcelableExtra<SaveContactsJob.Multi>(SaveContactsJob.EXTRA_JOB)!!
        // The first job belongs to the contact whose picture is a directory, so it carries the
        // copy error.
        val failed = job.jobs[0].state as Failed
        assertTrue(failed.message!!.startsWith("The profile picture file could not be copied"))
        // The job states keep the order of the contacts.
        assertEquals(listOf(failed, Successful, NotFound), job.jobs.map { it.state })
        
        // MainActivity started with the parcelled intent shows one line per job: the contact name,
        // a colon, then the failure message or the result string.
        Robolectric.buildActivity(MainActivity::class.java, handedOn).setup()
        val text = TestDevice.latestDialog.message()
        assertEquals("Anna: ${failed.message}\nAlice: Home: ${main.getString(R.string.result_successful)}\nBob: ${main.getString(R.string.result_not_found)}", text)
    }
}
