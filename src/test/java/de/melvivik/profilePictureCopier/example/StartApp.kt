/*
 * Launches WelcomeActivity the way a home screen tap would, after TestDevice.installWhatsApp, and
 * then prints the screen's title and texts, followed by the texts of the latest dialog. It also
 * draws the window into a PNG. The nested texts function walks the view tree depth first, so lines
 * print in child order.
 */
package de.melvivik.profilePictureCopier.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.melvivik.profilePictureCopier.TestDevice
import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.ui.WelcomeActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

import java.io.File

/**
 * Starts the app under Robolectric, as a device with WhatsApp installed would, prints the texts on
 * the screen and writes target/welcome.png. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestDevice.installWhatsApp()
        // Uses the app's own launcher intent, so the activity receives the same action and
        // categories as a real launch.
        val launcher = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launcher).setup().get()
        // Runs messages posted during setup, so views and dialogs they create exist before the
        // dump.
        ShadowLooper.idleMainLooper()
        
        // A view that is not VISIBLE drops its whole subtree. Buttons are TextViews, so their
        // labels are listed too.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen: " + welcome.title)
        texts(welcome.window.decorView).forEach { println("  $it") }
        // A dialog has its own window, so the activity's decor view never contains its texts.
        ShadowDialog.getLatestDialog()?.let { dialog -> texts(dialog.window!!.decorView).forEach { println("  [dialog] $it") } }
        
        val decor = welcome.window.decorView
        // The size comes from the layout pass done by setup. A zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the JVM's working directory, and outputStream throws if the
        // target folder does not exist.
        File("target/welcome.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/welcome.png")
    }
}
