package de.melvivik.profilePictureCopier.util.logger

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import de.melvivik.profilePictureCopier.applicationContext

/**
 * Shows toasts from any thread; they are posted to the main thread.
 */
object Toaster {
    fun toast(text: String) = toast(Toast.LENGTH_SHORT, text)
    
    fun toast(duration: Int, text: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, text, duration).show()
        }
    }
}
