/*
 * Robolectric tests of app start-up. The first checks that the application object is the app-wide
 * applicationContext, and that start-up wrote to the log file, initialised ACRA and set the
 * follow-system night mode. It then checks that the launcher intent opens WelcomeActivity on top
 * of the tracked activities, and that the delayed service check logs without a toast. The second
 * sets the no-root mode and expects checkServiceRunning to toast the hint to restart the
 * accessibility service.
 */
package de.melvivik.profilePictureCopier

import androidx.appcompat.app.AppCompatDelegate

import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.NoRootHelperService
import de.melvivik.profilePictureCopier.ui.WelcomeActivity
import de.melvivik.profilePictureCopier.util.logger.Logger

import org.acra.ACRA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    
    @Test
    fun appStartsThenOpensTheWelcomeScreenAndChecksTheHelperService() {
        val app = RuntimeEnvironment.getApplication() as AppContext
        assertSame(app, applicationContext)
        assertTrue(Logger.file.readText().contains("started process"))
        assertTrue(ACRA.isInitialised)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        
        // Installed before the launch, so the welcome screen runs with WhatsApp present.
        TestDevice.installWhatsApp()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launcher).setup().get()
        assertSame(welcome, app.activities.peek())
        assertTrue(Logger.file.readText().contains("started activity: WelcomeActivity"))
        
        // Advances the main looper's clock by two seconds and runs the posted work due by then,
        // such as the service check.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(Logger.file.readText().contains("service NoRootHelperService is not running"))
        // useRoot is still its default Ask here, so the check only logs.
        assertNull(ShadowToast.getTextOfLatestToast())
    }
    
    @Test
    fun serviceCheckTellsTheUserInTheNoRootMode() {
        Preferences.useRoot = UseRoot.AskNoRoot
        checkServiceRunning(NoRootHelperService::class.java)
        // The toast appears only after the main looper runs its posted work.
        ShadowLooper.idleMainLooper()
        assertEquals(applicationContext.getString(de.melvivik.profilepicureextractor.R.string.restart_accessibility_service_hint),
            ShadowToast.getTextOfLatestToast())
    }
}
