/*
 * Captures one screenshot through a media projection, crops it to a square picture region sent
 * with the starting intent, and saves it as a PNG under Pictures in a folder named after the app.
 * onStartCommand reads the capture grant, the region and the job from the intent. It mirrors the
 * display into an ImageReader through a virtual display and registers a listener on a background
 * handler thread. The first frame starts a polling loop that waits Preferences.delay between
 * frames until one decodes with no transparent pixels, then reports success or failure to the job.
 * The projection, virtual display and reader are released and the service stops once that listener
 * finishes or setup throws.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver.noRoot

import android.Manifest
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

import androidx.core.content.ContextCompat

import de.melvivik.profilePictureCopier.AppContext
import de.melvivik.profilePictureCopier.classes.Contact
import de.melvivik.profilePictureCopier.classes.LocalizedException
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.Multi
import de.melvivik.profilePictureCopier.profile_picture_saver.SaveContactsJob.Single
import de.melvivik.profilePictureCopier.util.logger.Logger
import de.melvivik.profilepicureextractor.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * Started with an intent carrying resultCode, resultData, r and EXTRA_JOB; it handles one
 * projection at a time and stops itself after one capture attempt.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ImageCaptureService : Service() {
    /**
     * Image callbacks run on this dedicated thread, including the Thread.sleep polling and the
     * per-pixel scans, so none of that work blocks the main thread; onDestroy quits its looper.
     */
    private val handler = run {
        val handlerThread = HandlerThread("ImageCaptureService")
        handlerThread.start()
        Handler(handlerThread.looper)
    }
    /**
     * The picture region in screen pixels, set in onStartCommand and squared in place by
     * decodeBitmap.
     */
    private lateinit var rect: Rect
    /**
     * Alpha byte of an ARGB_8888 pixel, used as a mask to test opacity and, compared as a whole
     * value, as opaque black.
     */
    private val transparencyMask = 0xFF_00_00_00.toInt() // ARGB

    private val userNum = Process.myUid() / 100000

    /**
     * Tries Pictures/<app name> first as an absolute path, then as a canonical path, and takes the
     * first one that exists or whose parent is writable; it is null if neither qualifies, and it
     * is read only below Android Q.
     */
    private val extractedPictureFolder: File? by lazy {
        @Suppress("DEPRECATION")
        sequenceOf(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name)))
            .flatMap { listOf(it.absoluteFile, it.canonicalFile) }
            .firstOrNull { it.exists() || it.parentFile?.canWrite() == true }
    }

    private lateinit var mediaProjection: MediaProjection
    private lateinit var virtualDisplay: VirtualDisplay
    private lateinit var reader: ImageReader
    /**
     * Set by the first image callback so that a second callback already queued on the handler
     * returns without doing anything.
     */
    private var done = false
    /**
     * The single contact being captured; for a Multi job it is the current entry or, failing that,
     * the next one.
     */
    private lateinit var job: Single

    /**
     * Enters the foreground straight away with a minimal notification; on O and later the
     * low-importance channel must be created before a notification can use it.
     */
    override fun onCreate() {
        super.onCreate()
        NoRootHelperService.stopNoRootHelperService()
        startForeground(1,
                        if (SDK_INT >= Build.VERSION_CODES.O) {
                            val channelId = "ImageCaptureService"
                            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.createNotificationChannel(NotificationChannel(channelId,
                                                                                              "Image capture",
                                                                                              NotificationManager.IMPORTANCE_LOW))
                            Notification.Builder(this, channelId)
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(this)
                        }.setSmallIcon(R.drawable.ic_notification)
                            .build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without an intent there is no capture grant to use, so the service just stops.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (::mediaProjection.isInitialized) {
            return START_NOT_STICKY // a media projection is already running
        }

        NoRootHelperService.stopNoRootHelperService()

        // These are the result code and data returned by the screen-capture permission request,
        // passed unchanged to getMediaProjection.
        val resultCode = intent.extras?.get("resultCode") as Int
        val resultData = intent.extras?.get("resultData") as Intent
        rect = intent.extras?.getParcelable<Rect>("r") as Rect
        // For a Multi job that has neither a current nor a next entry, the !! throws here, before
        // the try block.
        job = when (val job = intent.getParcelableExtra<SaveContactsJob>("EXTRA_JOB")!!) {
            is Single -> job
            is Multi -> job.findCurrent() ?: job.findNext()!!
        }

        Logger.log("starting media projection...")

        try {
            val mediaProjectionManager = ContextCompat.getSystemService(this, MediaProjectionManager::class.java) as MediaProjectionManager
            mediaProjection =
                mediaProjectionManager.getMediaProjection(resultCode, resultData)

            val wm = ContextCompat.getSystemService(this, WindowManager::class.java) as WindowManager
            val metrics = DisplayMetrics()
            // On R and later the display is taken from the activity on top of the app's activity
            // stack; on older versions the window manager's default display is used.
            // getRealMetrics reports the full screen size including system bars, so frames share
            // the coordinate space of rect.
            val display: Display = if (SDK_INT >= Build.VERSION_CODES.R) {
                (application as AppContext).activities.peek().display!!
            } else {
                @Suppress("DEPRECATION")
                wm.defaultDisplay
            }
            display.getRealMetrics(metrics)
            // RGBA_8888 frames have the byte order that copyPixelsFromBuffer expects for an
            // ARGB_8888 bitmap; up to 10 frames can be held at once.
            reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 10)
            // AUTO_MIRROR makes the virtual display show the screen's content, so each frame drawn
            // into reader.surface is a screenshot.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture",
                                                                  metrics.widthPixels,
                                                                  metrics.heightPixels,
                                                                  metrics.densityDpi,
                                                                  DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                                                  reader.surface,
                                                                  null,
                                                                  null)

            reader.setOnImageAvailableListener({
                                                   // The listener removes itself on its first call so
                                                   // that later frames don't trigger it again; done
                                                   // covers a call that was already queued.
                                                   reader.setOnImageAvailableListener(null, null)
                                                   if (done) return@setOnImageAvailableListener
                                                   done = true
                                                   NoRootHelperService.stopNoRootHelperService()
                                                   Logger.log("onImageResult()")
                                                   var image: Image? = null
                                                   var plane: Image.Plane? = null
                                                   var bitmap: Bitmap? = null
                                                   try {
                                                       // wait for plane to be ready
                                                       do {
                                                           image?.close()
                                                           // Each pass closes the previous image, sleeps, then
                                                           // takes the newest frame. The loop ends only once an
                                                           // image, its first plane and a decoded bitmap
                                                           // without transparency all exist.
                                                           Thread.sleep(Preferences.delay)
                                                           val newImage = reader.acquireLatestImage()
                                                           if (newImage != null) {
                                                               val newPlane = newImage.planes?.getOrNull(0)
                                                               if (newPlane != null) {
                                                                   bitmap = decodeBitmap(newImage, newPlane)
                                                                   // A crop containing any pixel that is not fully
                                                                   // opaque is discarded, and polling continues with a
                                                                   // later frame.
                                                                   if (bitmap.hasTransparentPixels()) {
                                                                       bitmap.recycle()
                                                                       bitmap = null
                                                                   }
                                                                   plane = newPlane
                                                               }
                                                               image = newImage
                                                           }
                                                       } while (image == null || plane == null || bitmap == null)

                                                       // A crop that is entirely opaque black fails the job
                                                       // with R.string.black, unless
                                                       // Preferences.ignoreBlack is set.
                                                       if (!Preferences.ignoreBlack && bitmap!!.isAllBlack()) {
                                                           job.fail(LocalizedException(R.string.black, null), false)
                                                       } else {
                                                           saveImageToDisk(bitmap!!)
                                                           job.success()
                                                       }
                                                   } catch (e: LocalizedException) {
                                                       job.fail(e, false)
                                                   } catch (e: Exception) {
                                                       job.fail(LocalizedException(R.string.cant_process_image, e), false)
                                                   } finally {
                                                       // Runs on every outcome. It frees the bitmap and the
                                                       // image, then ends the projection, display and
                                                       // reader, and stop() ends the service.
                                                       bitmap?.recycle()
                                                       image?.close()
                                                       mediaProjection.stop()
                                                       virtualDisplay.release()
                                                       reader.close()
                                                       stop()
                                                   }
                                               }, handler)
            Logger.log("started media projection, waiting for input...")
        } catch (e: Exception) {
            // Any failure while setting up the projection ends here, before a listener can run, so
            // what was made is released and the service is stopped directly.
            job.fail(LocalizedException(R.string.could_not_create_media_projection, e), true)
            // Each lateinit is checked because the exception may come from any setup step, which
            // leaves the later fields unassigned.
            if (::virtualDisplay.isInitialized) virtualDisplay.release()
            if (::reader.isInitialized) reader.close()
            if (::mediaProjection.isInitialized) mediaProjection.stop()
            stop()
        }
        return START_NOT_STICKY
    }

    /**
     * Squares rect by trimming the longer side equally at both ends. For example, 300×200 starting
     * at left 100 has diff 50, so it becomes 200×200 from left 150 to right 350. An odd difference
     * leaves it one pixel off: 301×200 becomes 201×200. Because rect is changed in place, later
     * calls in the polling loop start from the adjusted rect. The frame is then copied into a
     * bitmap and cropped to that rect.
     */
    private fun decodeBitmap(image: Image, plane: Image.Plane): Bitmap {
        Logger.log("Decoding bitmap ...")

        Logger.log("capture rect is ${image.width}\u00d7${image.height}")
        Logger.log("picture rect is ${rect.width()}\u00d7${rect.height()} starting at ${rect.left}:${rect.top}")

        when {
            rect.width() > rect.height() -> {
                val diff = (rect.width() - rect.height()) / 2
                rect.left += diff
                rect.right -= diff
                Logger.log("picture rect adjusted to ${rect.width()}\u00d7${rect.height()} starting at ${rect.left}:${rect.top}")
            }

            rect.height() > rect.width() -> {
                val diff = (rect.height() - rect.width()) / 2
                rect.top += diff
                rect.bottom -= diff
                Logger.log("picture rect adjusted to ${rect.width()}\u00d7${rect.height()} starting at ${rect.left}:${rect.top}")
            }
        }

        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        // rowStride can be larger than width × pixelStride. With width 1080, pixelStride 4 and
        // rowStride 4352, rowPadding is 32 bytes, which is 8 extra pixels. The temporary bitmap is
        // therefore 1088 wide, so the buffer fills it row for row.
        val rowPadding = rowStride - pixelStride * image.width
        val bitmapTmp = Bitmap.createBitmap(image.width + rowPadding / pixelStride, image.height, Bitmap.Config.ARGB_8888)
        // rewind resets the buffer position to its start so the whole plane is copied.
        bitmapTmp.copyPixelsFromBuffer(plane.buffer.rewind())

        // Clamps the crop to the bitmap: a negative left or top becomes 0, and right and bottom
        // are capped at the bitmap size. If rect lies entirely outside, w or h is zero or
        // negative; createBitmap then throws, and the listener reports that as cant_process_image.
        val x = max(rect.left, 0)
        val y = max(rect.top, 0)
        Logger.log("x:y = $x:$y")
        val r = min(rect.right, bitmapTmp.width)
        val b = min(rect.bottom, bitmapTmp.height)
        Logger.log("r:b = $r:$b")
        val w = r - x
        val h = b - y
        Logger.log("w:h = $w:$h")
        val bitmap = Bitmap.createBitmap(bitmapTmp, x, y, w, h)
        bitmapTmp.recycle()
        return bitmap
    }

    /**
     * Reads every pixel with getPixel and stops at the first one whose alpha byte is not 0xFF, so
     * its cost grows with the crop's area.
     */
    @Suppress("BooleanMethodIsAlwaysInverted")
    private fun Bitmap.hasTransparentPixels(): Boolean =
        (0 until width).any { x -> (0 until height).any { y -> (getPixel(x, y) and transparencyMask) != transparencyMask } }
            .also { if (it) Logger.log("Transparent Pixels 🫥") }

    /**
     * True only if every pixel equals opaque black exactly; one pixel that is merely near-black
     * makes it false.
     */
    private fun Bitmap.isAllBlack(): Boolean =
        (0 until width).all { x -> (0 until height).all { y -> getPixel(x, y) == transparencyMask } }

    /**
     * The file name is the contact name with illegalCharRegex matches replaced by underscores,
     * followed by the local time as yyyy-MM-dd-HH-mm-ss and .png. Two captures of the same contact
     * within one second therefore get the same name.
     */
    private fun saveImageToDisk(bitmap: Bitmap) {
        Logger.log("Saving bitmap to disk ...")
        val name = job.contact.name
        val sanitized = Contact.illegalCharRegex.replace(name, "_")
        val filename = "$sanitized-${SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(Calendar.getInstance().time)}.png"
        when {
            // Below Q the file is written directly, after checking the runtime storage permission
            // on M and later and making sure the folder exists and can be written. MediaScanner
            // then indexes the file so that galleries list it.
            SDK_INT < Build.VERSION_CODES.Q -> {
                if (SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    throw IllegalStateException("no storage permission")
                val dir = extractedPictureFolder ?: throw IllegalStateException("no storage permission")
                if (!dir.exists()) dir.mkdirs()
                // If mkdirs failed, each ancestor is logged with whether it exists, which shows
                // where the path breaks, before the localized error is thrown.
                if (!dir.exists()) {
                    var fileExist: File? = dir
                    while (fileExist != null) {
                        Logger.log("${fileExist.absolutePath} - " + (if (fileExist.exists()) "" else "not ") + "existing")
                        fileExist = fileExist.parentFile
                    }
                    throw LocalizedException(R.string.target_folder_could_not_be_created, null)
                }
                if (!dir.canWrite()) throw IllegalStateException("dir $dir exists but is not writable")
                val file = File(dir, filename)
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                MediaScannerConnection.scanFile(applicationContext, arrayOf(file.absolutePath), null, null)
                Logger.log("saved to $file")
            }

            // On Q and later a MediaStore row is inserted with the relative path Pictures/<app
            // name>, and the PNG is written through the content URI it returns; no file path or
            // storage permission is used.
            SDK_INT >= Build.VERSION_CODES.Q -> {
                val image = ContentValues()
                image.put(MediaStore.Images.Media.RELATIVE_PATH,
                          Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name))
                image.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                image.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                 image) ?: throw IllegalStateException("Could not get an uri for $image")
                val outputStream = contentResolver.openOutputStream(uri) ?: throw IllegalStateException("Could not get an OutputStream for uri $uri")
                outputStream.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                Logger.log("saved to $uri")
            }
        }
    }

    /**
     * Removes the foreground notification and stops the service; the flag-based call exists only
     * from N on.
     */
    private fun stop() {
        if (SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
        else @Suppress("deprecation") stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        // quitSafely lets messages already queued on the handler finish before the thread ends.
        handler.looper.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
