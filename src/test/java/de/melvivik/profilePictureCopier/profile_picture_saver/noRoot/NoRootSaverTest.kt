/*
 * Covers saving without root. The batch screen asks for screen capture consent and then opens the
 * first contact's chat in WhatsApp. On a content change in the WhatsApp window, the accessibility
 * helper picks an image and starts ImageCaptureService with the consent result, the image's screen
 * bounds and the same job. The other tests feed ImageCaptureService and BatchProcessingActivity
 * directly to reach the two failure paths: no media projection, and refused consent. Each failure
 * ends in a Failed state, and the capture failure also updates the counter in Preferences and
 * opens the results in MainActivity.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver.noRoot

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView

import de.melvivik.profilePictureCopier.TestDevice
import de.melvivik.profilePictureCopier.TestDevice.message
import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.State.Processed.Failed
import de.melvivik.profilePictureCopier.ui.MainActivity
import de.melvivik.profilepicureextractor.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NoRootSaverTest {
    
    @Before
    fun setUp() {
        TestDevice.installWhatsApp()
        TestDevice.addContacts("Alice" to "+491111", "Bob" to "+492222")
        // AskNoRoot selects the path without root, and a read notice keeps the end-of-development
        // screen away.
        Preferences.useRoot = UseRoot.AskNoRoot
        Preferences.readEndOfDevelopment = true
    }
    
    /**
     * Reads the starts Robolectric records for the whole application, so starts made from services
     * are seen too. Each call removes the intent it returns.
     */
    private fun nextStarted(): Intent? = shadowOf(applicationContext).nextStartedActivity
    
    /**
     * A bare node carrying only the ImageView class name and screen bounds, which is all the
     * helper needs to consider it.
     */
    private fun image(bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
        className = ImageView::class.java.name
        setBoundsInScreen(bounds)
    }
    
    @Test
    fun batchGetsConsentOpensWhatsAppAndTheHelperStartsTheCaptureOfThePicture() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.saveAllButton).performClick()
        // With AskNoRoot, the save-all button starts the batch screen before performClick returns,
        // so no polling is needed.
        val batchIntent = nextStarted()!!
        assertEquals(BatchProcessingActivity::class.java.name, batchIntent.component!!.className)
        
        val batch = Robolectric.buildActivity(BatchProcessingActivity::class.java, batchIntent).setup().get()
        // The batch screen's first step is a consent request started for a result.
        val consent = shadowOf(batch).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val job = batchIntent.getParcelableExtra<SaveContactsJob.Multi>(SaveContactsJob.EXTRA_JOB)!!
        // The job in the batch intent is the same object the activity works on, as the assertSame
        // below shows, so its state change is visible here.
        assertEquals(SaveContactsJob.State.Processing, job.jobs[0].state)
        val resultData = Intent("consent")
        // Consent is granted with a marker intent whose identity is checked again at the capture
        // service.
        shadowOf(batch).receiveResult(consent.intent, Activity.RESULT_OK, resultData)
        val chat = nextStarted()!!
        // The chat is opened by number, with the plus sign dropped, in the WhatsApp package.
        assertEquals("https://wa.me/491111", chat.dataString)
        assertEquals(TestDevice.WHATSAPP, chat.`package`)
        // The batch screen finishes once the chat is opened; the helper service drives everything
        // after that.
        assertTrue(batch.isFinishing)
        
        val helper = Robolectric.setupService(NoRootHelperService::class.java)
        val window = AccessibilityNodeInfo.obtain().apply { packageName = TestDevice.WHATSAPP }
        // The fake window holds a 48 by 48 icon and a 500 by 500 picture, built from the
        // rectangles 0,0 to 48,48 and 100,200 to 600,700.
        shadowOf(window).addChild(image(Rect(0, 0, 48, 48)))
        shadowOf(window).addChild(image(Rect(100, 200, 600, 700)))
        shadowOf(helper).setRootInActiveWindow(window)
        helper.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        
        val capture = shadowOf(helper).nextStartedService!!
        assertEquals(ImageCaptureService::class.java.name, capture.component!!.className)
        @Suppress("DEPRECATION")
        assertEquals(Rect(100, 200, 600, 700), capture.getParcelableExtra<Rect>("r"))
        assertEquals(Activity.RESULT_OK, capture.getIntExtra("resultCode", 0))
        @Suppress("DEPRECATION")
        assertSame(resultData, capture.getParcelableExtra<Intent>("resultData"))
        @Suppress("DEPRECATION")
        assertSame(job, capture.getParcelableExtra<SaveContactsJob>(SaveContactsJob.EXTRA_JOB))
        
        // the wait has ended
        helper.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
        // A second content change starts no further capture.
        assertNull(shadowOf(helper).nextStartedService)
    }
    
    @Test
    fun captureWithoutAProjectionFailsTheBatchAndShowsTheResults() {
        // A one-contact job built from the first test contact, already marked Processing as the
        // batch screen would leave it.
        val job = SaveContactsJob.Multi(listOf(SaveContactsJob.Single(TestDevice.contacts[0].let { de.melvivik.profilePictureCopier.classes.Contact(it.first, it.second) })))
        job.jobs[0].state = SaveContactsJob.State.Processing
        val intent = Intent(applicationContext, ImageCaptureService::class.java)
            .putExtra("resultCode", Activity.RESULT_OK)
            .putExtra("resultData", Intent("consent"))
            .putExtra("r", Rect(0, 0, 10, 10))
        // Puts the job into the intent the same way the batch screen passes it on.
        job.applyToIntent(intent)
        // The test expects creating the media projection to fail here, which fails the job at
        // once.
        Robolectric.buildService(ImageCaptureService::class.java, intent).create().startCommand(0, 1)
        
        val message = applicationContext.getString(R.string.could_not_create_media_projection)
        assertEquals(message, (job.jobs[0].state as Failed).message)
        assertEquals(1, Preferences.notSuccessfulSaves)
        val results = nextStarted()!!
        assertEquals(MainActivity::class.java.name, results.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, results).setup()
        // Lets MainActivity run its posted work, which builds the results dialog.
        ShadowLooper.idleMainLooper()
        assertEquals("Alice: $message", TestDevice.latestDialog.message())
    }
    
    @Test
    fun refusedConsentFailsTheJob() {
        val single = SaveContactsJob.Single(de.melvivik.profilePictureCopier.classes.Contact("Alice", "+491111"))
        val intent = single.applyToIntent(Intent(applicationContext, BatchProcessingActivity::class.java))
        val batch = Robolectric.buildActivity(BatchProcessingActivity::class.java, intent).setup().get()
        // RESULT_CANCELED with null data is how a refused consent prompt answers.
        shadowOf(batch).receiveResult(shadowOf(batch).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A Single job passed on its own carries the failure, just as a job inside a batch would.
        assertEquals(applicationContext.getString(R.string.screen_capture_refused), (single.state as Failed).message)
        assertTrue(batch.isFinishing)
    }
}
