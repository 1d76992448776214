/*
 * Every ACRA log call, whatever its level, goes into the private log, which prefixes the tag,
 * appends any stack trace and hands the line to the public log; the level is not kept. The public
 * log is synchronized, so lines from different threads do not interleave in the file.
 */
package de.melvivik.profilePictureCopier.util.logger

import android.util.Log

import org.acra.log.ACRALog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: each line goes to logcat and to [file], which ACRA attaches to its reports. It is
 * ACRA's log too.
 */
object Logger : ACRALog {
    /**
     * Until this is set, lines go only to logcat.
     */
    lateinit var file: File
    
    private const val TAG = "ProfilePictureCopier"
    
    @Synchronized
    fun log(message: String) {
        Log.i(TAG, message)
        if (::file.isInitialized) {
            // Local time with milliseconds, formatted with Locale.US so the digits stay ASCII.
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            file.appendText("$time $message\n")
        }
    }
    
    private fun log(tag: String, msg: String, tr: Throwable? = null): Int {
        log("$tag: $msg" + (tr?.let { "\n" + getStackTraceString(it) } ?: ""))
        // ACRALog's methods return an Int; this one always returns 0.
        return 0
    }
    
    override fun v(tag: String, msg: String) = log(tag, msg)
    override fun v(tag: String, msg: String, tr: Throwable) = log(tag, msg, tr)
    override fun d(tag: String, msg: String) = log(tag, msg)
    override fun d(tag: String, msg: String, tr: Throwable) = log(tag, msg, tr)
    override fun i(tag: String, msg: String) = log(tag, msg)
    override fun i(tag: String, msg: String, tr: Throwable) = log(tag, msg, tr)
    override fun w(tag: String, msg: String) = log(tag, msg)
    override fun w(tag: String, msg: String, tr: Throwable) = log(tag, msg, tr)
    override fun w(tag: String, tr: Throwable) = log(tag, "", tr)
    override fun e(tag: String, msg: String) = log(tag, msg)
    override fun e(tag: String, msg: String, tr: Throwable) = log(tag, msg, tr)
    override fun getStackTraceString(tr: Throwable): String = Log.getStackTraceString(tr)
}
