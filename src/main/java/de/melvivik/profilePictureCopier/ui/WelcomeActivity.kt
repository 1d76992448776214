/*
 * Decides at launch whether to skip straight to MainActivity or show a setup screen, then walks
 * the user through granting either root access or the no-root prerequisites. A saved root or
 * no-root choice is re-checked on each launch and downgraded to Ask when it no longer holds. The
 * setup screen has buttons that disable themselves and show a progress child, while
 * DexterListener, the root thread and onResume restore or complete them from the real permission
 * and service state. noRootPermissionsGranted is the shared check and also records AskNoRoot as a
 * side effect. Any broadcast with action WELCOME_ACTIVITY closes the screen.
 */
package de.melvivik.profilePictureCopier.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener
import com.topjohnwu.superuser.NoShellException
import com.topjohnwu.superuser.Shell
import com.topjohnwu.superuser.internal.MainShell

import de.melvivik.profilePictureCopier.BuildConfig
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.NoRootHelperService
import de.melvivik.profilePictureCopier.util.extensions.safeRegisterReceiver
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity
import de.melvivik.profilePictureCopier.util.logger.Logger
import de.melvivik.profilePictureCopier.util.logger.Toaster
import de.melvivik.profilePictureCopier.waInstalledPackage
import de.melvivik.profilepicureextractor.R

import java.io.File

class WelcomeActivity : ThemedActivity() {
    /**
     * Installs the default shell builder when the activity object is constructed, before
     * hasRootAccess can make MainShell build a shell, so the flag value applies to every shell
     * built afterwards.
     */
    init {
        Shell.Builder.create().apply {
            setFlags(2)
            Shell.setDefaultBuilder(this)
        }
    }

    /**
     * A single listener instance receives the results of both the storage and the contacts
     * permission requests.
     */
    val dexterListener = DexterListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        // Registered before the early-return branches, so onDestroy has a receiver to unregister
        // on every path through onCreate.
        val filter = IntentFilter("WELCOME_ACTIVITY")
        safeRegisterReceiver(broadcastReceiver, filter)

        if (waInstalledPackage == null) {
            safeStartActivity(Intent(this, NoWhatsAppActivity::class.java))
            keepSplashAndFinish()
            return
        }

        // A remembered mode is trusted only if it still holds now; on failure it falls back to
        // Ask, and the full setup screen is shown below.
        when (Preferences.useRoot) {
            UseRoot.AskRoot -> {
                if (hasRootAccess()) {
                    startMainActivity(false)
                    keepSplashAndFinish()
                    return
                } else {
                    Preferences.useRoot = UseRoot.Ask
                }
            }
            UseRoot.AskNoRoot -> {
                if (noRootPermissionsGranted()) {
                    startMainActivity(false)
                    keepSplashAndFinish()
                    return
                } else {
                    Preferences.useRoot = UseRoot.Ask
                }
            }
            UseRoot.Ask -> {
                // On success noRootPermissionsGranted also stores AskNoRoot, so the next launch
                // takes the AskNoRoot branch.
                if (noRootPermissionsGranted()) {
                    startMainActivity(false)
                    keepSplashAndFinish()
                    return
                }
            }
        }

        setContentView(R.layout.welcome_activity)

        // Exactly one of the two groups is visible: the root group when an executable su was found
        // on PATH, otherwise the no-root group.
        findViewById<GroupVisibility>(R.id.rootGroup).visibility = if (suAvailable) View.VISIBLE else View.GONE
        findViewById<GroupVisibility>(R.id.noRootGroup).visibility = if (!suAvailable) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.suPaths).apply {
            if (BuildConfig.DEBUG) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
            text = suFiles.joinToString("\n")
        }

        findViewById<Button>(R.id.rootAccessButton).setOnClickListener {
            it.isEnabled = false
            findViewById<View>(R.id.rootAccessFlipper).setChild(R.id.progress)
            // hasRootAccess builds a new shell and can block, so it runs off the UI thread and
            // posts its result back with runOnUiThread.
            Thread {
                val granted = hasRootAccess()
                Logger.log("root permission was ${if (granted) "granted" else "denied"}")
                runOnUiThread {
                    if (granted) {
                        Preferences.useRoot = UseRoot.AskRoot
                        // Passing true asks for the task to be cleared, so this screen is not left
                        // beneath MainActivity.
                        startMainActivity(true)
                    } else {
                        // The thread may finish after the activity is gone, so the button and
                        // flipper are restored only while it is still alive.
                        if (!isDestroyed && !isFinishing) {
                            Toaster.toast(getString(R.string.root_not_granted_toast))
                            findViewById<Button>(R.id.rootAccessButton).isEnabled = true
                            findViewById<View>(R.id.rootAccessFlipper).setChild(R.id.placeholder)
                        }
                    }
                }
            }.start()
        }

        findViewById<Button>(R.id.storageAccessButton).setOnClickListener {
            it.isEnabled = false
            findViewById<View>(R.id.storageAccessFlipper).setChild(R.id.progress)
            // The result arrives in dexterListener; the button and flipper are reset from the real
            // permission state in onResume.
            showPermissionDialog(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        findViewById<Button>(R.id.contactAccessButton).setOnClickListener {
            it.isEnabled = false
            findViewById<View>(R.id.contactAccessFlipper).setChild(R.id.progress)
            showPermissionDialog(Manifest.permission.READ_CONTACTS)
        }
        findViewById<Button>(R.id.startAccessibilityServiceButton).setOnClickListener {
            it.isEnabled = false
            findViewById<View>(R.id.accessibilityFlipper).setChild(R.id.progress)

            MaterialAlertDialogBuilder(this).apply {
                setTitle(getString(R.string.start_the_accessibility_service))

                setMessage(getString(R.string.start_the_service_dialog))
                setPositiveButton(getString(R.string.next)) { d1, _ ->
                    Logger.log("opened accessibility service")
                    // safeStartActivity returns false when the settings screen cannot be opened;
                    // the fallback dialog then tells the user to open it manually.
                    if (!safeStartActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))) {
                        Logger.log("start ACCESSIBILITY_DETAILS_SETTINGS didn't work")
                        MaterialAlertDialogBuilder(this@WelcomeActivity).apply {
                            setTitle("Oops")
                            setMessage("Could not start the accessibility settings activity.\nYou need to do that yourself.")
                            setPositiveButton(getString(android.R.string.ok), MainActivityClickListener(2))
                            setCancelable(false)
                            create().show()
                        }
                    } else {
                        Toaster.toast(getString(R.string.start_the_accessibility_service_hint_toast))
                    }
                    d1.dismiss()
                }
                // Cancelling is the only path in this dialog that restores the button; after Next,
                // onResume recomputes it from NoRootHelperService.started.
                setNegativeButton(getString(android.R.string.cancel)) { d2, _ ->
                    d2.dismiss()
                    findViewById<Button>(R.id.startAccessibilityServiceButton).isEnabled = true
                    findViewById<View>(R.id.accessibilityFlipper).setChild(R.id.placeholder)
                }
                setCancelable(false)
                create().show()
            }
        }
        findViewById<Button>(R.id.helpButton).setOnClickListener {
            safeStartActivity(Intent(this, HelpActivity::class.java))
        }

        // Shown on top of the setup screen until the policy is accepted; Deny ends the task, and
        // the dialog cannot be dismissed any other way.
        if (!Preferences.acceptedPrivacyPolicy) {
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(getString(R.string.privacy_policy))

            builder.setMessage(getString(R.string.you_need_to_agree_to_privacy_policy, "https://policy.example/privacy.php"))
            builder.setNegativeButton(getString(R.string.deny)) { _, _ ->
                finishAndRemoveTask()
                Toaster.toast(getString(R.string.ok_bye))
            }
            builder.setNeutralButton(getString(R.string.show)) { _, _ ->
                launchUrl("https://policy.example/privacy.php", getString(R.string.privacy_policy))
            }
            builder.setPositiveButton(getString(R.string.accept), MainActivityClickListener(1))
            builder.setCancelable(false)
            builder.create().show()
        }
    }

    fun noRootPermissionsGranted(): Boolean {
        // The storage term is true when the SDK lies outside M..Q or both storage permissions are
        // granted; contacts and a running helper service are always required. On SDK 30 with
        // contacts granted and the service started the result is true; on SDK 29 with only
        // READ_EXTERNAL_STORAGE granted it is false.
        val b = (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.Q && !listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).all(::isPermissionGranted)).not() && isPermissionGranted(Manifest.permission.READ_CONTACTS) && NoRootHelperService.started

        // Side effect: a passing check stores AskNoRoot, but a failing one leaves the stored mode
        // untouched.
        if (b) {
            Preferences.useRoot = UseRoot.AskNoRoot
        }

        return b
    }

    fun showPermissionDialog(vararg permissions: String) {
        // Dexter delivers the grant report to dexterListener and request errors to
        // PermissionErrorListener.
        Dexter.withContext(this)
            .withPermissions(*permissions)
            .withListener(dexterListener)
            .withErrorListener(PermissionErrorListener)
            .check()
    }

    override fun onResume() {
        super.onResume()

        // A pending wait of the helper service ends on every resume; NoRootHelperService.started
        // below reflects whether the system has the service connected.
        NoRootHelperService.stopNoRootHelperService()

        // Same storage rule as in noRootPermissionsGranted: outside SDK M..Q it counts as granted
        // and is shown checked.
        val storage = (Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.Q && (listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).all(::isPermissionGranted).not())).not()
        findViewById<Button>(R.id.storageAccessButton).isEnabled = !storage
        findViewById<View>(R.id.storageAccessFlipper).setChild(if (storage) R.id.check else R.id.placeholder)

        val contacts = isPermissionGranted(Manifest.permission.READ_CONTACTS)
        findViewById<Button>(R.id.contactAccessButton).isEnabled = !contacts
        findViewById<View>(R.id.contactAccessFlipper).setChild(if (contacts) R.id.check else R.id.placeholder)

        val service = NoRootHelperService.started
        findViewById<Button>(R.id.startAccessibilityServiceButton).isEnabled = !service
        findViewById<View>(R.id.accessibilityFlipper).setChild(if (service) R.id.check else R.id.placeholder)
        if (!service) {
            // The restart hint appears only when the service is off but no-root mode once worked,
            // which suggests the service was running earlier.
            if (Preferences.lastWorkingUseRoot == UseRoot.AskNoRoot) {
                findViewById<TextView>(R.id.restartAccessibilityServiceHint).visibility = View.VISIBLE
            }
        } else if (noRootPermissionsGranted()) {
            // Enabling the service in the system settings may have completed the no-root setup.
            startMainActivity(false)
        }

    }

    fun startMainActivity(killApp: Boolean) {
        // The new activity is started only if this one is not already finishing, but finish is
        // called in either case.
        if (!isFinishing) {
            Intent(this, MainActivity::class.java).also {
                if (killApp) {
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                safeStartActivity(it)
            }
        }
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.settings, menu)
        return true
    }

    /**
     * Only the preferences item is handled here; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == R.id.menu_preferences) {
        safeStartActivity(Intent(this, SettingsActivity::class.java))
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    inner class DexterListener : BaseMultiplePermissionsListener() {
        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
            val welcomeActivity = this@WelcomeActivity
            // Dexter can report after the user has left this screen, and building a dialog on a
            // destroyed activity would fail, so late reports are dropped.
            if (welcomeActivity.isDestroyed || welcomeActivity.isFinishing) return

            // Permanently denied permissions can no longer be requested in-app, so this branch
            // sends the user to the app's system details page instead of retrying.
            if (report.isAnyPermissionPermanentlyDenied) {
                val builder = MaterialAlertDialogBuilder(welcomeActivity)
                builder.setTitle(welcomeActivity.getString(R.string.permissions_required))
                builder.setMessage(welcomeActivity.run { getString(R.string.cannot_work_without_permissions) + "\n" + getString(R.string.permanently_denied_permissions_dialog) + "\n" + getString(R.string.then_return_to_this_app) })
                builder.setPositiveButton(welcomeActivity.getString(android.R.string.ok)) { d, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:de.melvivik.profilepicureextractor")
                    welcomeActivity.safeStartActivity(intent)
                    d.dismiss()
                }
                builder.setNegativeButton(welcomeActivity.getString(android.R.string.cancel), MainActivityClickListener(3))
                builder.setCancelable(false)
                // Any exception thrown while showing the dialog is ignored, so a failed show does
                // not crash the activity.
                try {
                    builder.create().show()
                } catch (_: Exception) {
                }
                return
            }
            // A plain denial leaves the buttons to onResume, and the dialog only asks the user to
            // try again.
            if (!report.areAllPermissionsGranted()) {
                val builder = MaterialAlertDialogBuilder(welcomeActivity)
                builder.setTitle(welcomeActivity.getString(R.string.permissions_required))
                builder.setMessage(welcomeActivity.run { getString(R.string.cannot_work_without_permissions) + "\n" + getString(R.string.try_again) })
                builder.setPositiveButton(android.R.string.ok, MainActivityClickListener(4))
                builder.setCancelable(false)
                try {
                    builder.create().show()
                } catch (_: Exception) {
                }
                return
            }
            // Even with all requested permissions granted, MainActivity opens only when the full
            // no-root setup is met, including the running helper service.
            if (welcomeActivity.noRootPermissionsGranted()) {
                welcomeActivity.startMainActivity(false)
            }
        }
    }

    override fun onDestroy() {
        try {
            // Any exception from unregistering is ignored so that super.onDestroy always runs.
            unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Created when the activity is constructed, so it already exists when onCreate registers it;
     * any received intent just closes this screen.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    companion object {
        /**
         * sets [MainShell.mainShell] (by using reflection) to null
         * @return current root status
         */
        fun hasRootAccess(): Boolean {
            // Because the cached main shell is cleared, MainShell.get must build a new shell
            // instead of returning a stale status, so the root check is repeated on every call.
            with(MainShell::class.java.getDeclaredField("mainShell")) {
                isAccessible = true
                set(null, null)
            }
            Shell.EXECUTOR // triggers Shell's static initializer
            return try {
                // Reports root only when the new shell's status is at least ROOT_SHELL; a failure
                // to create any shell counts as no root.
                MainShell.get().status >= Shell.ROOT_SHELL
            } catch (e: NoShellException) {
                false
            }
        }

        /** @return a list of existing 'su' files which are found in the `PATH`. */
        val suFiles: List<File> by lazy {
            // Both the upper- and lower-case variable names are read, and each entry gets an su
            // candidate. With PATH=/system/bin:/system/xbin, /system/bin/su and /system/xbin/su
            // are checked. Entries are not de-duplicated, and the lazy result is computed once per
            // process, so an su installed later is not noticed until restart.
            arrayOf("PATH", "path")
                .asSequence()
                .flatMap { (System.getenv(it) ?: "").split(":") }
                .map { File(it, "su") }
                .filter { it.exists() && it.canExecute() }
                .toList()
        }

        /** @return true if a 'su' file which exists and can be executed was found in the `PATH`. */
        val suAvailable: Boolean by lazy { suFiles.isNotEmpty() }
    }

    /** @return returns whether [permission] has been granted */
    fun isPermissionGranted(permission: String): Boolean {
        // ContextCompat performs the check for the calling app, and the result is logged on each
        // call.
        val granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission)
        // Only the part after the last dot is logged, so android.permission.READ_CONTACTS is
        // logged as READ_CONTACTS.
        Logger.log("permission ${permission.split(".").last()} was ${if (granted) "granted" else "denied"}")
        return granted
    }

    fun keepSplashAndFinish() {
        // The window background is replaced with the splash drawable and the theme switched before
        // finish, so the screen keeps the splash look while it closes instead of drawing the
        // welcome layout.
        window.setBackgroundDrawable(SplashView(this).splashDrawable)
        setTheme(R.style.AppTheme_NoActionBarAndFullscreen)
        finish()
    }
}
