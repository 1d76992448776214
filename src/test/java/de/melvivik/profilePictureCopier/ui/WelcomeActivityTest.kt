/*
 * Exercises WelcomeActivity, the launch screen that decides where the app goes. Without WhatsApp
 * it opens NoWhatsAppActivity. It goes straight to MainActivity when a stored root choice still
 * works, or when contacts access and a running accessibility helper are both in place. Otherwise
 * it shows the privacy dialog and step buttons for root, contacts and accessibility. Each button's
 * flipper shows progress while the step runs, then the placeholder or a check.
 * NoRootHelperService.started outlives a single test, so setUp clears it before each one.
 */
package de.melvivik.profilePictureCopier.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat

import com.karumi.dexter.DexterActivity

import de.melvivik.profilePictureCopier.TestDevice
import de.melvivik.profilePictureCopier.TestDevice.click
import de.melvivik.profilePictureCopier.TestDevice.message
import de.melvivik.profilePictureCopier.TestDevice.waitUntil
import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.Theme
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.NoRootHelperService
import de.melvivik.profilepicureextractor.R

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    
    @Before
    fun setUp() {
        TestDevice.installWhatsApp()
        // Each test starts with the helper reported as not running, unless it sets the flag
        // itself.
        NoRootHelperService.started = false
    }
    
    @After
    fun tearDown() {
        // Puts su back to "su" after tests that changed it.
        TestDevice.su("su")
    }
    
    /** As Android does, an activity that finishes in onCreate is not started. */
    private fun start(): ActivityController<WelcomeActivity> =
        Robolectric.buildActivity(WelcomeActivity::class.java).create().apply {
            // The remaining steps include postCreate and visible, which attaches the window so the
            // views are laid out.
            if (!get().isFinishing) start().postCreate(null).resume().visible()
        }
    
    /**
     * Each call removes the intent it returns, so repeated calls step through the starts in turn.
     */
    private fun WelcomeActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
    
    /**
     * Asserts the intent targets the given class and starts that activity. It returns the text of
     * the first child of its content view, which must be a TextView.
     */
    private fun <T : Activity> Intent.shownText(activity: Class<T>): String {
        assertEquals(activity.name, component!!.className)
        val content = Robolectric.buildActivity(activity, this).setup().get().findViewById<ViewGroup>(android.R.id.content)
        return (content.getChildAt(0) as TextView).text.toString()
    }
    
    /**
     * Returns the id of the child the flipper shows now, such as R.id.progress, R.id.placeholder
     * or R.id.check.
     */
    private fun WelcomeActivity.flipperShows(flipper: Int) = findViewById<ViewAnimator>(flipper).currentView.id
    
    @Test
    fun withoutWhatsAppTheNoWhatsAppScreenOpens() {
        // Removing the package makes the WhatsApp check fail.
        shadowOf(applicationContext.packageManager).deletePackage(TestDevice.WHATSAPP)
        val welcome = start().get()
        assertEquals(welcome.getString(R.string.no_whatsapp), welcome.nextStarted()!!.shownText(NoWhatsAppActivity::class.java))
        // The welcome screen hands over to the no-WhatsApp screen and finishes.
        assertTrue(welcome.isFinishing)
    }
    
    @Test
    fun storedRootChoiceGoesOnWhileRootIsGrantedAndFallsBackToAskWhenNot() {
        Preferences.useRoot = UseRoot.AskRoot
        // The test expects the root check to succeed with su("sh"), so the stored AskRoot choice
        // leads straight to MainActivity.
        TestDevice.su("sh")
        val granted = start().get()
        assertEquals(MainActivity::class.java.name, granted.nextStarted()!!.component!!.className)
        assertTrue(granted.isFinishing)
        
        // With su("false") root is refused: the stored choice falls back to Ask, and the screen
        // stays open with the root button.
        TestDevice.su("false")
        val refused = start().get()
        assertEquals(UseRoot.Ask, Preferences.useRoot)
        assertFalse(refused.isFinishing)
        assertNotNull(refused.findViewById(R.id.rootAccessButton))
    }
    
    @Test
    fun completeNoRootSetupGoesStraightToMainActivity() {
        // Contacts access plus a running helper make the setup without root complete, and the
        // choice is stored as AskNoRoot.
        shadowOf(applicationContext).grantPermissions(Manifest.permission.READ_CONTACTS)
        NoRootHelperService.started = true
        val welcome = start().get()
        assertEquals(MainActivity::class.java.name, welcome.nextStarted()!!.component!!.className)
        assertEquals(UseRoot.AskNoRoot, Preferences.useRoot)
    }
    
    @Test
    fun privacyPolicyAcceptShowAndDeny() {
        // The privacy policy has not been accepted, so its dialog appears on start.
        val welcome = start().get()
        var dialog = TestDevice.latestDialog
        assertTrue(dialog.message().contains("https://policy.example/privacy.php"))
        // The neutral button opens the policy link through a chooser instead of a direct view
        // intent.
        dialog.click(DialogInterface.BUTTON_NEUTRAL)
        val chooser = welcome.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("https://policy.example/privacy.php", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
        
        // Accepting stores the flag and closes the dialog.
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Preferences.acceptedPrivacyPolicy)
        assertFalse(dialog.isShowing)
        
        Preferences.acceptedPrivacyPolicy = false
        val denied = start().get()
        dialog = TestDevice.latestDialog
        // Declining finishes the screen and shows a goodbye toast after posted work runs; the flag
        // stays false.
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        ShadowLooper.idleMainLooper()
        assertTrue(denied.isFinishing)
        assertEquals(denied.getString(R.string.ok_bye), ShadowToast.getTextOfLatestToast())
        assertFalse(Preferences.acceptedPrivacyPolicy)
    }
    
    @Test
    fun rootButtonStoresRootWhenGrantedAndResetsWhenRefused() {
        // The policy is marked accepted, so no dialog covers the step buttons.
        Preferences.acceptedPrivacyPolicy = true
        TestDevice.su("false")
        val refused = start().get()
        val button = refused.findViewById<Button>(R.id.rootAccessButton)
        button.performClick()
        // While the root check runs, the flipper shows progress and the button stays disabled
        // until the check ends.
        assertEquals(R.id.progress, refused.flipperShows(R.id.rootAccessFlipper))
        waitUntil { button.isEnabled }
        // A refusal shows a toast and swaps the flipper back to the placeholder.
        assertEquals(refused.getString(R.string.root_not_granted_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.placeholder, refused.flipperShows(R.id.rootAccessFlipper))
        
        // The same button with root now granted stores AskRoot, and MainActivity replaces the
        // task.
        TestDevice.su("sh")
        button.performClick()
        waitUntil { refused.isFinishing }
        assertEquals(UseRoot.AskRoot, Preferences.useRoot)
        val main = refused.nextStarted()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
    
    /**
     * Clicks a permission button and checks it stays disabled while the request runs. It then
     * grants the given permissions on the application and runs the DexterActivity that the click
     * started. With no permissions passed, nothing is granted, so Dexter has to ask the system.
     */
    private fun WelcomeActivity.answerDexter(button: Int, vararg granted: String): DexterActivity {
        findViewById<Button>(button).performClick()
        assertFalse(findViewById<Button>(button).isEnabled)
        val request = nextStarted()!!
        assertEquals(DexterActivity::class.java.name, request.component!!.className)
        shadowOf(application).grantPermissions(*granted)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, request).setup().get()
        // Lets the result from Dexter reach the welcome screen through the main looper.
        ShadowLooper.idleMainLooper()
        return dexter
    }
    
    @Test
    fun contactsButtonAsksThroughDexterAndGoesOnWhenTheSetupIsComplete() {
        Preferences.acceptedPrivacyPolicy = true
        // With the helper already marked running, contacts access is the only missing step.
        NoRootHelperService.started = true
        val welcome = start().get()
        welcome.answerDexter(R.id.contactAccessButton, Manifest.permission.READ_CONTACTS)
        waitUntil { welcome.isFinishing }
        assertEquals(MainActivity::class.java.name, welcome.nextStarted()!!.component!!.className)
    }
    
    @Test
    fun deniedPermissionsLeadToTheDialogs() {
        Preferences.acceptedPrivacyPolicy = true
        val welcome = start().get()
        // With a rationale shown, the first denial is answered with a try-again dialog.
        shadowOf(applicationContext.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        val dexter = welcome.answerDexter(R.id.contactAccessButton)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, welcome.nextStarted()!!.action)
        // -1 is PackageManager.PERMISSION_DENIED.
        dexter.onRequestPermissionsResult(42, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(-1))
        waitUntil { TestDevice.latestDialog.message().contains(welcome.getString(R.string.try_again)) }
        
        // Without a rationale, a second denial counts as permanent and leads to the dialog that
        // offers the app's settings.
        shadowOf(applicationContext.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false)
        val again = welcome.answerDexter(R.id.contactAccessButton)
        // Discards the system permission request started by Dexter, so the next start read is the
        // settings intent.
        welcome.nextStarted()
        again.onRequestPermissionsResult(42, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(-1))
        waitUntil { TestDevice.latestDialog.message().contains(welcome.getString(R.string.permanently_denied_permissions_dialog)) }
        TestDevice.latestDialog.click(DialogInterface.BUTTON_POSITIVE)
        val settings = welcome.nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings page opens for this app's package.
        assertEquals("package:de.melvivik.profilepicureextractor", settings.dataString)
    }
    
    @Test
    fun accessibilityButtonOpensTheSettingsOrResetsOnCancel() {
        Preferences.acceptedPrivacyPolicy = true
        shadowOf(applicationContext).grantPermissions(Manifest.permission.READ_CONTACTS)
        val controller = start()
        val welcome = controller.get()
        val button = welcome.findViewById<Button>(R.id.startAccessibilityServiceButton)
        button.performClick()
        // Cancelling the explanation dialog re-enables the button and shows the placeholder again.
        TestDevice.latestDialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(button.isEnabled)
        assertEquals(R.id.placeholder, welcome.flipperShows(R.id.accessibilityFlipper))
        
        button.performClick()
        // The second click puts the flipper on progress until the dialog is answered.
        assertEquals(R.id.progress, welcome.flipperShows(R.id.accessibilityFlipper))
        // Confirming opens the accessibility settings, and a hint toast follows once posted work
        // runs.
        TestDevice.latestDialog.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, welcome.nextStarted()!!.action)
        ShadowLooper.idleMainLooper()
        assertEquals(welcome.getString(R.string.start_the_accessibility_service_hint_toast), ShadowToast.getTextOfLatestToast())
        
        // the user enables the service in the settings and comes back
        controller.pause().stop()
        NoRootHelperService.started = true
        // On restart and resume, the screen sees the running helper and moves on to MainActivity.
        controller.restart().resume()
        assertTrue(welcome.isFinishing)
        assertEquals(MainActivity::class.java.name, welcome.nextStarted()!!.component!!.className)
    }
    
    @Test
    fun helpAndSettingsOpenTheirScreensAndTheSettingsApply() {
        Preferences.acceptedPrivacyPolicy = true
        val welcome = start().get()
        welcome.findViewById<Button>(R.id.helpButton).performClick()
        assertEquals(welcome.getString(R.string.help_text), welcome.nextStarted()!!.shownText(HelpActivity::class.java))
        // The menu item is handled by onOptionsItemSelected, which returns true for it.
        assertTrue(welcome.onOptionsItemSelected(RoboMenuItem(R.id.menu_preferences)))
        val intent = welcome.nextStarted()!!
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val theme = fragment.findPreference<ListPreference>("theme")!!
        // callChangeListener runs the listener as a user's choice would, and the value is stored
        // only if it returns true.
        if (theme.callChangeListener("dark")) theme.value = "dark"
        fragment.findPreference<SwitchPreferenceCompat>("ignoreBlack")!!.isChecked = true
        // The seek bar stores an Int, which Preferences reads back as a Long delay of 1200.
        fragment.findPreference<SeekBarPreference>("delay")!!.value = 1200
        assertEquals(Theme.Dark, Preferences.theme)
        // Choosing the dark theme also switches the app-wide night mode to MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(Preferences.ignoreBlack)
        assertEquals(1200L, Preferences.delay)
    }
    
    @Test
    fun resumeShowsTheStepsAndTheBroadcastClosesTheScreen() {
        Preferences.acceptedPrivacyPolicy = true
        // With contacts granted but the helper not running, the screen stays open and shows the
        // steps.
        Preferences.lastWorkingUseRoot = UseRoot.AskNoRoot
        shadowOf(applicationContext).grantPermissions(Manifest.permission.READ_CONTACTS)
        val welcome = start().get()
        // Granted contacts show a check and a disabled button.
        assertEquals(R.id.check, welcome.flipperShows(R.id.contactAccessFlipper))
        assertFalse(welcome.findViewById<Button>(R.id.contactAccessButton).isEnabled)
        assertEquals(R.id.check, welcome.flipperShows(R.id.storageAccessFlipper))
        assertEquals(R.id.placeholder, welcome.flipperShows(R.id.accessibilityFlipper))
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.restartAccessibilityServiceHint).visibility)
        // When WelcomeActivity.suAvailable is true, the root flipper is shown and the contacts
        // button is gone; when it is false, the reverse holds.
        val (shown, hidden) = if (WelcomeActivity.suAvailable) View.VISIBLE to View.GONE else View.GONE to View.VISIBLE
        assertEquals(shown, welcome.findViewById<View>(R.id.rootAccessFlipper).visibility)
        assertEquals(hidden, welcome.findViewById<View>(R.id.contactAccessButton).visibility)
        
        // A broadcast with action WELCOME_ACTIVITY makes the open screen finish once the main
        // looper delivers it.
        applicationContext.sendBroadcast(Intent("WELCOME_ACTIVITY"))
        ShadowLooper.idleMainLooper()
        assertTrue(welcome.isFinishing)
    }
}
