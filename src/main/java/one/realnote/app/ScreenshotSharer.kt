package one.realnote.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.PixelCopy
import com.google.android.filament.Camera
import com.google.android.filament.SwapChain
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.rendering.Renderer
import java.io.File
import kotlin.jvm.internal.Ref
import one.realnote.app.render3D.ux.BaseArFragment
import org.joda.time.DateTime

object ScreenshotSharer {
    /**
     * Shared between the PixelCopy listener, which writes it, and shareScreenshot, which reads it;
     * each capture replaces the previous one.
     */
    private var lastScreenshot: File? = null

    /**
     * Creates the screenshots directory when it is missing, logging a failure without stopping,
     * and names the file from the current DateTime string before writing the JPEG there.
     */
    private fun saveBitmapToFile(bitmap: Bitmap) {
        val path =
            MainActivity.getInstance().getExternalFilesDir(null)?.absolutePath + "/one.realnote.app/" + "screenshots"
        val file = File(path)
        if (!file.exists()) {
            if (!file.mkdirs()) AppLogger.logWarning("Share", "Error creating directories while sharing")
        }
        lastScreenshot = File(path, "/" + DateTime.now().toString() + "_screenshot.jpeg")
        BitmapUtils.saveJpeg(bitmap, lastScreenshot!!.absolutePath)
    }

    /**
     * Sends the last saved screenshot through a chooser; the read URI permission flag lets the
     * chosen app open the stream. Any failure is only logged.
     */
    fun shareScreenshot() {
        try {
            val uri = Uri.fromFile(lastScreenshot)
            val share = Intent(Intent.ACTION_SEND)
            share.type = "image/jpeg"
            val shareBody = MainActivity.getInstance().resources.getString(R.string.shareBody)
            share.putExtra(
                Intent.EXTRA_SUBJECT,
                MainActivity.getInstance().resources.getString(R.string.shareSubject)
            )
            share.putExtra(Intent.EXTRA_TITLE, "Realnote")
            share.putExtra(Intent.EXTRA_TEXT, shareBody)
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            MainActivity.getInstance()?.startActivity(
                Intent.createChooser(
                    share,
                    MainActivity.getInstance().resources.getString(R.string.shareTitle)
                )
            )
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    /**
     * Needs RealnoteSceneViewFragment.instance to be set; any exception while installing the
     * callback is logged and reported to the caller as an empty string.
     */
    fun captureScreenshot(callback: ResultHandler<String>) {
        try {
            AppLogger.logInfo("Share", "share requested")
            val fragment: BaseArFragment? = RealnoteSceneViewFragment.instance
            val view = fragment!!.arSceneView
            val framesToSkip = Ref.IntRef()
            framesToSkip.element = 3 // wait for the first three frames to be drawn
            view.renderer?.setPreRenderCallback(ScreenshotCallback(framesToSkip, view, callback))
        } catch (e: Exception) {
            Util.logException(e)
            callback.onResult("")
        }
    }

    /**
     * Runs before each rendered frame until it removes itself. The first calls only count down
     * framesToSkip, then one call requests the pixel copy and unregisters, so each capture
     * produces at most one bitmap.
     */
    private class ScreenshotCallback(
        private val framesToSkip: Ref.IntRef,
        private val view: ArSceneView,
        private val callback: ResultHandler<String>
    ) :
        Renderer.PreRenderCallback {
        override fun preRender(
            renderer: com.google.android.filament.Renderer?,
            swapChain: SwapChain?,
            camera: Camera?
        ) {
            if (framesToSkip.element > 0) {
                framesToSkip.element--
                return
            }

            // Create a bitmap the size of the scene view.
            val bitmap = Bitmap.createBitmap(
                view.width, view.height,
                Bitmap.Config.ARGB_8888
            )

            // The PixelCopy request completed listener is called on the view's handler.
            PixelCopy.request(view, bitmap, { copyResult: Int ->
                AppLogger.logInfo("Share", "Screenshot ready")
                // Runs on the view's handler once PixelCopy finishes; the file is saved before the
                // path is handed to the callback.
                saveBitmapToFile(bitmap)
                if (lastScreenshot != null) {
                    AppLogger.logInfo(
                        "Share",
                        "Screenshot success, path: file://" + lastScreenshot!!.absolutePath
                    )
                    callback.onResult("file://" + lastScreenshot!!.absolutePath)
                } else {
                    AppLogger.logWarning("Share", "Image Path was null")
                    callback.onResult("")
                }
            }, view.handler)

            // Remove this callback. Only one bitmap is needed.
            view.renderer!!.setPreRenderCallback(null)
        }
    }

    /**
     * Same intent setup as shareScreenshot but with the mp4 type and the given file; failures are
     * only logged.
     */
    fun shareVideo(path: File) {
        AppLogger.logInfo("Share", "Video share requested")
        try {
            val uri = Uri.fromFile(path)
            val share = Intent(Intent.ACTION_SEND)
            share.type = "video/mp4"

            val shareBody = MainActivity.getInstance().resources.getString(R.string.shareBody)
            share.putExtra(
                Intent.EXTRA_SUBJECT,
                MainActivity.getInstance().resources.getString(R.string.shareSubject)
            )
            share.putExtra(Intent.EXTRA_TITLE, "Realnote")
            share.putExtra(Intent.EXTRA_TEXT, shareBody)
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            MainActivity.getInstance().startActivity(
                Intent.createChooser(
                    share,
                    MainActivity.getInstance().resources.getString(R.string.shareTitle)
                )
            )
        } catch (e: Exception) {
            Util.logException(e)
        }
    }
}
