/*
 * Shows banner alerts through the tapadoo Alerter library and falls back to a toast when that
 * fails. It remembers the last alert per activity so that a lifecycle callback can hide it once
 * the activity stops. The callback is registered on the application the first time this object is
 * used.
 */
package de.melvivik.profilePictureCopier.util.logger

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.tapadoo.alerter.Alert

import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilepicureextractor.R

import java.lang.ref.WeakReference
import java.util.WeakHashMap

object Alerter {
    
    /**
     * Whenever the given [Activity] stops, this [Alert] will be hidden.
     */
    private val lastAlerts = WeakHashMap<Activity, WeakReference<Alert>>()
    
    init {
        applicationContext.registerActivityLifecycleCallbacks(AlerterActivityLifecycleCallback)
    }
    
    fun Activity.alert(text: String, isError: Boolean, timed: Boolean) {
        if (isError) {
            alert(text, R.drawable.ic_error_white_48dp, timed, R.color.error)
        } else {
            alert(text, R.drawable.ic_done_white_48pd, timed, R.color.alerter)
        }
    }
    
    fun Activity.alert(
        text: String,
        @DrawableRes icon: Int,
        timed: Boolean,
        @ColorRes color: Int,
    ) {
        try {
            val alerter = com.tapadoo.alerter.Alerter.create(this)
                .setText(text)
                .setIcon(icon)
                .setBackgroundColorRes(color)
            
            // Untimed alerts stay on screen until the user dismisses them by tap or swipe.
            if (!timed) {
                alerter.enableInfiniteDuration(true)
                alerter.setDismissable(true)
                alerter.enableSwipeToDismiss()
            }
            
            // The map holds neither the activity nor the alert strongly, so recording never keeps
            // either alive; if show returns null, nothing is recorded.
            lastAlerts[this] = WeakReference(alerter.show() ?: return)
        } catch (e: Exception) {
            // Any exception while building or showing the banner falls back to a long toast with
            // the same text.
            Toaster.toast(Toast.LENGTH_LONG, text)
        }
    }
    
    object AlerterActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // hide the alert once its activity is left
            if (activity.isChangingConfigurations) return
            // Reached only for stops that are not configuration changes; an unknown activity or an
            // already collected alert does nothing.
            lastAlerts[activity]?.get()?.apply {
                setVisibility(View.GONE)
                setDismissible(true)
                onDismiss(this)
            }
        }
        
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
