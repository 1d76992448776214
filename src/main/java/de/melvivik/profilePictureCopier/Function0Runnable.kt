/*
 * Wraps a Kotlin no-argument lambda as a Java Runnable, calling it on each run.
 */
package de.melvivik.profilePictureCopier

class Function0Runnable(val function: () -> Unit) : Runnable {
    override fun run() {
        function()
    }
}
