/*
 * Sets up each process of the app as it starts: it takes the process name from /proc, gives the
 * process a fresh log file and routes crash reports through ACRA with a dialog and a mail sender.
 * onCreate then rejects devices older than Lollipop, keeps a weak, most-recently-started-first
 * record of live activities, loads the night mode in the main process only, and two seconds later
 * checks that the helper service runs. The top-level applicationContext is set from the
 * constructor, so the helper functions below can reach the app from anywhere.
 */
package de.melvivik.profilePictureCopier

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.preferences.UseRoot
import de.melvivik.profilePictureCopier.profile_picture_saver.noRoot.NoRootHelperService
import de.melvivik.profilePictureCopier.ui.ThemedActivity
import de.melvivik.profilePictureCopier.util.extensions.getEnglishString
import de.melvivik.profilePictureCopier.util.extensions.getString
import de.melvivik.profilePictureCopier.util.logger.Logger
import de.melvivik.profilePictureCopier.util.logger.Toaster
import de.melvivik.profilepicureextractor.R

import java.io.File

import kotlin.math.absoluteValue
import kotlin.random.Random

import org.acra.ACRA
import org.acra.ACRAConstants.DEFAULT_REPORT_FIELDS
import org.acra.ReportField.APPLICATION_LOG
import org.acra.ReportField.LOGCAT
import org.acra.collections.WeakStack
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.dialog
import org.acra.config.mailSender

/**
 * Its constructor and attachBaseContext run before onCreate, and onCreate relies on the state they
 * set.
 */
class AppContext : Application() {
    
    /**
     * Set in attachBaseContext, so it is ready by onCreate; reading it earlier throws.
     */
    lateinit var proc: String
    /**
     * Activities are held weakly, so the record alone keeps none of them alive; the most recently
     * started one is added last.
     */
    val activities: WeakStack<Activity> = WeakStack()
    
    init {
        // This runs before attachBaseContext, so calls on the global that need a base context fail
        // until super.attachBaseContext has run.
        de.melvivik.profilePictureCopier.applicationContext = this
    }
    
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        
        // /proc/self/cmdline holds the process name padded with NUL bytes (on a JVM host, the NUL
        // separated command line, whose first part is a path), so its first part, up to the last
        // slash and trimmed, gives a clean name that also names the per-process log file.
        proc = File("/proc/self/cmdline").readText().substringBefore('\u0000').substringAfterLast('/').trim(' ', '\r', '\n')
        // Logger.file must be set before the first Logger.log call below, and deleting the old
        // file makes each start of a process begin an empty log.
        Logger.file = filesDir.resolve("$proc.log").apply {
            delete()
        }
        Logger.log("started process $proc")
        
        Logger.log("attachBaseContext() called with: base = $base")
        // ACRA's own log output goes to the same Logger, and so into the per-process file.
        ACRA.log = Logger
        ACRA.init(
            this, CoreConfigurationBuilder().apply {
                buildConfigClass = BuildConfig::class.java
                applicationLogFile = Logger.file.absolutePath
                alsoReportToAndroidFramework = false
                // The report keeps ACRA's default fields but drops LOGCAT and adds
                // APPLICATION_LOG, which reads the file named by applicationLogFile.
                reportContent = DEFAULT_REPORT_FIELDS.toMutableList().apply {
                    remove(LOGCAT)
                } + APPLICATION_LOG
                
                dialog {
                    title = getEnglishString(R.string.app_name) + " has crashed"
                    text = "Sorry, " + getEnglishString(R.string.app_name) + " has crashed.\n" +
                            "Please send a report to the developers."
                    resTheme = R.style.AppTheme_Crash
                }
                
                mailSender {
                    mailTo = "crash@reports.example"
                    reportFileName = "ACRA-report.json"
                    // Random hex tag for the subject; for example 255 gives "ff", padded to
                    // "000000ff".
                    val id = (Random.nextInt().absoluteValue.toString(16)).padStart(8, '0')
                    subject = "Crash Report for ${getEnglishString(R.string.app_name)} (id $id)"
                    body = "Please add a comment here:\r\n\r\nThen send this email."
                }
                
                // A crash leaves the app's services running rather than stopping them.
                stopServicesOnCrash = false
            }.build(),
            true
        )
    }
    
    override fun onCreate() {
        super.onCreate()
        // check throws IllegalStateException below API 21; the toast is shown from the message
        // block first, and a failing toast is swallowed so that the check still throws.
        check(SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Toaster.toast(Toast.LENGTH_LONG, "Device too old and not supported")
            } catch (e: Exception) {
            }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                if (!activity.isChangingConfigurations) {
                    Logger.log("started activity: " + activity::class.simpleName)
                }
                // Every start moves the activity to the top, including restarts after configuration
                // changes; only the log line skips those.
                activities.remove(activity)
                activities.add(activity)
            }
            
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Destroyed activities leave the record; activities that are only stopped stay in
                // it.
                activities.remove(activity)
            }
        })
        // secondary processes (name contains ':') don't load the theme
        if (!proc.contains(":")) {
            ThemedActivity.loadNightMode(Preferences.theme)
        }
        // This runs two seconds after start in every process, secondary ones too.
        Handler(Looper.getMainLooper()).postDelayed({ checkServiceRunning(type = NoRootHelperService::class.java) }, 2000)
    }
    
}

/** The running application, set as soon as it is constructed. */
lateinit var applicationContext: AppContext
    private set

/** The package name of the installed WhatsApp, or null when none is installed. */
val waInstalledPackage: String?
    get() = listOf("com.whatsapp", "com.whatsapp.w4b").firstOrNull {
        // getPackageInfo throws for a package that is not installed, which runCatching turns into
        // a failure; "com.whatsapp" is tried first, so it wins when both are installed.
        runCatching { applicationContext.packageManager.getPackageInfo(it, 0) }.isSuccess
    }

/**
 * Logs whether the service [type] runs; in the no-root mode, the user is told when it does not.
 */
fun checkServiceRunning(type: Class<out Service>) {
    val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Suppress("DEPRECATION")
    val running = activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == type.name }
    Logger.log("service ${type.simpleName} is ${if (running) "" else "not "}running")
    // The hint is shown only when the service is not running and the no-root mode is chosen; in
    // the other modes the result is only logged.
    if (!running && Preferences.useRoot == UseRoot.AskNoRoot) {
        Toaster.toast(getString(R.string.restart_accessibility_service_hint))
    }
}
