/*
 * Stands in for a MediaPlayer by drawing an animated image into the Surface that feeds an
 * ExternalTexture, instead of decoding video. The constructor loads the image from a content URI
 * or URL and starts its animation. setSurface then records the target surface and sizes the
 * texture buffer to the image. start launches a loop that repaints the surface about every 33 ms
 * until release sets the released flag. The video-size getters report the image size.
 */
package one.realnote.app.ar

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.ExternalTexture
import java.io.InputStream
import java.net.URL
import one.realnote.app.AppLogger
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity
import one.realnote.app.Util

class GifMediaPlayer(private val url: String, private var texture: ExternalTexture) : MediaPlayer() {
    val tag: String = "GifMediaPlayer"

    var surface: Surface? = null
        private set
    var drawable: AnimatedImageDrawable? = null
        private set
    var released = false
        private set

    private val tint = Color(0.1843f, 1f, 0.098f)
    /**
     * An alpha of 1 makes the background fill opaque.
     */
    val tintArgb = android.graphics.Color.argb(1f, tint.r, tint.g, tint.b)

    var frameIndex = 0
        private set
    /**
     * Optional bitmap drawn at (0, 0) over every frame. It can be set at any time.
     */
    var overlay: Bitmap? = null

    init {
        // A failed load leaves drawable null. The player still works but paints only the tint, the
        // counter text and the overlay.
        val loaded = loadDrawable(url, "dummy");

        loaded?.let {
            // Drawn at its own size, which is the size setSurface gives the surface's buffer.
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight);

            // The loaded drawable has to be an AnimatedImageDrawable for this cast to succeed.
            val animated = it as AnimatedImageDrawable
            drawable = animated
            // Looping comes from REPEAT_INFINITE here, which is why setLooping does nothing.
            animated.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE;
            animated.start();
        }
    }

    fun loadDrawable(url: String, dummy: String): Drawable? {
        try {
            // content: URIs are opened through the app's ContentResolver. Anything else is opened
            // as a java.net.URL, whose content is expected to be an InputStream.
            if (url.startsWith("content:")) {
                val inp = MainActivity.getInstance().contentResolver.openInputStream(Uri.parse(url));
                return Drawable.createFromStream(inp, dummy);
            }
            else {
                val inp = URL(url).content as InputStream;
                return Drawable.createFromStream(inp, dummy);
            }
        }
        catch (ex: Exception) {
            // Any failure is logged and shown to the user as an alert, and the method then falls
            // through to return null.
            Util.instance.logMessage("cant create drawable: $url");
            MainActivity.getInstance().showAlertOnUi("cant create drawable:", url);
        }

        return null;
    }

    override fun getVideoHeight(): Int {
        // Both dimensions report 99 when no image is loaded.
        return drawable?.intrinsicHeight ?: 99;
    }

    override fun getVideoWidth(): Int {
        return drawable?.intrinsicWidth ?: 99;
    }

    override fun release() {
        // Only sets the flag and drops the references. The drawing loop sees released at its next
        // check, after at most one more pass.
        released = true;
        drawable = null;
        surface = null;
    }

    override fun setSurface(surface: Surface) {
        this.surface = surface;
        // The buffer size matches the drawable bounds set in init, so the image fills the surface
        // one-to-one.
        drawable?.let { dw ->
            texture.surfaceTexture.setDefaultBufferSize(dw.intrinsicWidth, dw.intrinsicHeight);
        }
    }

    override fun setLooping(looping: Boolean) {
    }

    override fun start() {
        // Each pass locks the whole surface and fills it with tintArgb. It then draws the
        // frameIndex text at (100, 100), the current animation frame and finally the overlay, and
        // posts the buffer.
        KotlinUtils.asyncWithoutResult {
            while (!released) {
                try {
                    val canvas = surface?.lockCanvas(null);

                    // lockCanvas is skipped while no surface is set, so frames are posted only
                    // after setSurface.
                    if (canvas != null) {
                        AppLogger.instance.logInfo(tag, "canvas found");
                        canvas.drawColor(tintArgb);

                        val dbg = Paint();
                        dbg.textSize = 30f;
                        canvas.drawText(frameIndex.toString(), 100f, 100f, dbg);

                        if (drawable != null) {
                            try {
                                drawable?.isRunning;
                                drawable!!.draw(canvas);
                            }
                            catch (e: Exception) {
                                Util.instance.logException(e);
                            }
                        }

                        if (overlay != null) {
                            canvas.drawBitmap(overlay!!, 0f, 0f, null);
                        }

                        surface!!.unlockCanvasAndPost(canvas);
                    }

                    // A 33 ms pause gives roughly 30 repaints per second.
                    Thread.sleep(33);
                }
                catch (ex: Exception) {
                    // Exceptions are logged and the loop continues, so one bad frame does not stop
                    // playback.
                    Util.instance.logException(ex);
                }
            }

        }
    }
}
