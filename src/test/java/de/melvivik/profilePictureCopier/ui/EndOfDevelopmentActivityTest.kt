/*
 * Follows the end-of-development notice. FeedbackActivity forwards to the notice and finishes,
 * MainActivity opens the notice while Preferences.readEndOfDevelopment is false, and closing the
 * notice by its button or by back sets that flag. The steps must run in this order, because only
 * the flag set by closing stops MainActivity from opening the notice again.
 */
package de.melvivik.profilePictureCopier.ui

import android.content.Intent
import android.view.View

import de.melvivik.profilePictureCopier.TestDevice
import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.ui.activities.feedback.FeedbackActivity
import de.melvivik.profilepicureextractor.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EndOfDevelopmentActivityTest {
    
    /**
     * Reads and removes the next activity start recorded for the application.
     */
    private fun nextStarted(): Intent? = shadowOf(applicationContext).nextStartedActivity
    
    @Test
    fun feedbackOpensTheNoticeWhichMainActivityShowsUntilItIsClosed() {
        TestDevice.addContacts()
        // Only create is run, since FeedbackActivity forwards and finishes from there.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).create().get()
        val notice = nextStarted()!!
        assertEquals(EndOfDevelopmentActivity::class.java.name, notice.component!!.className)
        assertTrue(feedback.isFinishing)
        
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // An unread notice is opened by MainActivity too.
        assertEquals(EndOfDevelopmentActivity::class.java.name, nextStarted()!!.component!!.className)
        
        val byButton = Robolectric.buildActivity(EndOfDevelopmentActivity::class.java, notice).setup().get()
        // Showing the notice does not mark it read.
        assertFalse(Preferences.readEndOfDevelopment)
        byButton.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(byButton.isFinishing)
        assertTrue(Preferences.readEndOfDevelopment)
        
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Once the notice is read, MainActivity starts nothing.
        assertNull(nextStarted())
        
        // Clears the flag again, so the back path is checked on its own.
        Preferences.readEndOfDevelopment = false
        val byBack = Robolectric.buildActivity(EndOfDevelopmentActivity::class.java, notice).setup().get()
        @Suppress("DEPRECATION")
        byBack.onBackPressed()
        assertTrue(byBack.isFinishing)
        assertTrue(Preferences.readEndOfDevelopment)
    }
}
