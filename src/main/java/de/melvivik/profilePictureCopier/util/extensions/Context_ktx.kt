/*
 * Gives app-wide string lookup and Context helpers that handle platform-version and intent-flag
 * checks when registering receivers and starting activities.
 */
package de.melvivik.profilePictureCopier.util.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build

import androidx.annotation.StringRes
import androidx.core.app.ActivityOptionsCompat

import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.util.logger.Logger

import java.util.Locale

/**
 * Built lazily from the application context with an English locale, so lookups through it ignore
 * the device language.
 */
private val englischContext: Context by lazy {
    applicationContext.createConfigurationContext(Configuration().also { it.setLocale(Locale.ENGLISH) })
}

fun getEnglishString(@StringRes id: Int, vararg format: Any): String = englischContext.getString(id, *format)

fun getString(@StringRes id: Int, vararg format: Any): String = applicationContext.getString(id, *format)

@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.safeRegisterReceiver(receiver: BroadcastReceiver, filter: IntentFilter?) {
    // API 33 and above require an exported flag, so RECEIVER_EXPORTED is passed there; older
    // versions use the plain overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    else
        registerReceiver(receiver, filter)
}

fun Context.safeStartActivity(intent: Intent): Boolean {
    return try {
        // NEW_TASK is added in two cases: when the context is not an Activity, which needs the
        // flag to start one, or when CLEAR_TASK is set, which only works together with NEW_TASK.
        if (this !is Activity || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Logs the simple class name, so a.b.MainActivity logs MainActivity; a missing component
        // logs null.
        Logger.log("starting Activity: " + intent.component?.className.let {
            if (it == null) return@let null
            val end = it.lastIndexOf(".")
            if (end == -1)
                return@let it
            it.substring(end + 1, it.length)
        })
        val stackTraceElements = Thread.currentThread().stackTrace
        // True when no frame on the current stack is a method named onCreate; the fade-out
        // transition is used only when such a frame is found.
        val isBackgroundThread = stackTraceElements.none { it.methodName == "onCreate" }
        if (isBackgroundThread) {
            startActivity(intent)
        } else {
            val activityOptions = ActivityOptionsCompat.makeCustomAnimation(this, 0, android.R.anim.fade_out)
            startActivity(intent, activityOptions.toBundle())
        }
        true
    } catch (e: Exception) {
        // Any exception, such as no activity matching the intent, gives false instead of being
        // thrown.
        false
    }
}
