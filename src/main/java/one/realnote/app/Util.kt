/*
 * Gathers static helpers used across the app: logging and assertions, stream and file text I/O,
 * float-array reshaping, number rounding, bitmap rotation and annotation, reverse geocoding and
 * app storage paths. Most errors are caught and logged through logException instead of thrown, and
 * callers see an empty string, null or false. File reads and writes are timed with TraceRegistry
 * timers, and logged messages carry a stack trace built by stackTraceToString.
 */
package one.realnote.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import one.realnote.app.http.ImageSaver
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.util.Locale

object Util {
    @JvmField val instance = this
    fun getInstance() = this

    /**
     * Does not throw; a false condition is logged with the current stack trace and then returned,
     * so the call can sit inside an if.
     */
    fun assert(condition: Boolean): Boolean {
        if (!condition) {
            logMessage("assert failed")
        }
        return condition
    }

    fun assertTrue(condition: Boolean): Boolean = assert(condition)

    /**
     * Logs a throwable under the caller's tag.
     */
    fun reportError(tag: String, t: Throwable) {
        // A null message is logged as the text null because of the string concatenation.
        AppLogger.logWarning(tag, "" + t.message)
        logException(t)
    }

    /**
     * Called each frame that needs no camera image. Util keeps no per-frame error state, so there
     * is nothing to clear.
     */
    fun reset() {
    }

    fun distance(x1: Int, y1: Int, x2: Int, y2: Int): Int {
        // Integer Euclidean distance, truncated: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives
        // 1 from 1.414.
        return Math.sqrt(((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)).toDouble()).toInt()
    }

    fun readText(inputStream: InputStream): String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        val result = StringBuilder()
        // Every line, including the last, gets a trailing newline, so the input a\r\nb comes back
        // as a\nb\n. The stream is read with the default charset and closed at the end.
        for (line in reader.lineSequence()) {
            result.append(line)
            result.append("\n")
        }
        reader.close()
        return result.toString()
    }

    /**
     * Closes both streams after copying. Any exception is logged and swallowed, so callers get no
     * failure signal.
     */
    fun copyStream(outputStream: OutputStream, inputStream: InputStream) {
        try {
            val buffer = ByteArray(1024)
            var bytesRead = 0
            while (true) {
                bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) {
                    break
                }
                outputStream.write(buffer, 0, bytesRead)
            }
            inputStream.close()
            outputStream.flush()
            outputStream.close()
        } catch (ex: Exception) {
            logException(ex)
        }
    }

    /**
     * Fills res in row-major order, so oneDim index (i*d1+j)*d2+k maps to res[i][j][k]; with d1=2
     * and d2=3, oneDim[4] lands in res[0][1][1]. oneDim must hold at least d0*d1*d2 values.
     */
    fun toFloat3D(oneDim: FloatArray, d0: Int, d1: Int, d2: Int): Array<Array<FloatArray>> {
        val res = Array<Array<FloatArray>>(d0) { Array<FloatArray>(d1) { FloatArray(d2) } }

        var x = 0
        for (i in 0 until d0) {
            for (j in 0 until d1) {
                for (k in 0 until d2) res[i][j][k] = oneDim[x++]
            }
        }

        return res

    }

    /**
     * Returns "" for a null bitmap or an image that could not be saved. The annotated image is
     * drawn only on the first call per guid; later calls return the existing file's path without
     * redrawing.
     */
    fun saveDebugImage(
        bitmap: Bitmap?,
        detections: ArrayList<Detection>,
        guid: String,
        isBackCamera: Boolean
    ): String {
        if (bitmap != null) {
            // The cache file name depends only on guid, which is what lets later calls for the
            // same guid skip drawing.
            val childPath =
                Scene.getCacheDirectory() + guid + ".sceneDebug" + ".jpg"
            val file = File(childPath)
            if (!file.exists()) {
                val canvasBitmap = drawDetections(bitmap, detections, isBackCamera)
                val path = ImageSaver.saveBitmap(guid + ".sceneDebug", canvasBitmap)
                // Only the annotated copy is recycled; the caller's bitmap stays usable.
                canvasBitmap.recycle()
                return path
            } else {
                return file.getAbsolutePath()
            }
        }
        return ""
    }

    private fun drawDetections(
        bitmap: Bitmap,
        detections: ArrayList<Detection>, isBackCamera: Boolean
    ): Bitmap {
        val paint: Paint = Paint()
        paint.setColor(Color.RED)
        paint.setTextSize(30.0f)

        // Draws onto a fresh bitmap of the same size and config, so the source is left unchanged.
        // The !! requires a source with a known config.
        val canvasBitmap =
            Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()!!)
        val canvas = Canvas(canvasBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        var angle = 0f
        // Front-camera images are turned back by the device rotation, converted from radians to
        // degrees. The turn is about the centre of the detector's width and height, not the
        // bitmap's centre.
        if (!isBackCamera) {
            val mainActivity = MainActivity.getInstance()
            angle = -Math.toDegrees(mainActivity.getRotation().toDouble()).toFloat()
        }
        // The rotation is set after the source was drawn, so only the boxes and labels drawn below
        // are rotated.
        canvas.rotate(angle, (RealnoteObjectDetector
            .width / 2.0).toFloat(), (RealnoteObjectDetector
            .height / 2.0).toFloat())

        // Boxes use their own stroke paint; labels are drawn with the red text paint
        val boxPaint = Paint()
        boxPaint.setStyle(Paint.Style.STROKE)
        boxPaint.setStrokeWidth(5.0f)
        boxPaint.setTextSize(30.0f)

        for (i in 0..< detections.size) {
            val detection = detections.get(i)
            val bounds = Rect(detection.bounds)

            boxPaint.setColor(detection.firstSeenFrame)

            canvas.drawRect(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
                boxPaint
            )
            // Confidence is shown as a truncated percent, so 0.876 gives 87. It sits 20 px above
            // the label, near the box's lower edge.
            canvas.drawText(
                "" + (detection.confidence * 100).toInt(),
                (bounds.left + 10).toFloat(),
                (bounds.bottom - 30).toFloat(),
                paint
            )
            canvas.drawText(
                detection.label,
                (bounds.left + 10).toFloat(),
                (bounds.bottom - 10).toFloat(),
                paint
            )
        }
        return canvasBitmap
    }

    /**
     * Inverse of toFloat3D. The shape comes from source[0] and source[0][0], so source must be
     * non-empty and every slice must be the same size.
     */
    fun flatten(source: Array<Array<FloatArray>>): FloatArray {
        val flat = FloatArray(source.size * source[0].size * source[0][0].size)

        var index = 0
        for (twoD in source) {
            for (j in 0 until source[0].size) {
                for (k in 0 until source[0][0].size) {
                    flat[index++] = twoD[j][k]
                }
            }
        }
        return flat
    }

    fun reverseGeocode(lat: Double, lon: Double): String {
        try {
            AppLogger.logInfo("Util", "Geocoder API is used")
            val geocoder = Geocoder(
                MainActivity.getInstance(),
                Locale.getDefault()
            )
            // Blocking lookup of at most one address. Any exception, including a null result
            // hitting !!, ends in the empty string below.
            val addresses: List<Address> = geocoder.getFromLocation(lat, lon, 1)!!

            var result = ""
            if (!addresses.isEmpty()) {
                val street = addresses[0].getThoroughfare()
                val subThoroughfare = addresses[0].getSubThoroughfare()
                val locality = addresses[0].getLocality()
                // Null fields and the literal text null become empty, then any remaining null
                // substrings are removed.
                var thoroughfare =
                    if ((street == null || street == "null"))
                        ""
                    else
                        street
                var houseNumber =
                    if ((subThoroughfare == null || subThoroughfare == "null")) "" else subThoroughfare
                var city =
                    if ((locality == null || locality == "null")) "" else locality
                thoroughfare = thoroughfare.replace("null", "")
                houseNumber = houseNumber.replace("null", "")
                city = city.replace("null", "")
                // Example: street Main St, no house number and city Springfield give Main St, then
                // a space, a newline and Springfield.
                result =
                    String.format("%s %s\n%s", thoroughfare, houseNumber, city)
            }
            return result.replace("null", "")
        } catch (ex: Exception) {
            logException(ex)
        }
        return ""
    }

    fun getTypeDirectory(subtype: String, context: Context = MainActivity.getInstance()): String {
        val externalFilesDir = context.getExternalFilesDir(null)
        var cacheDirectory = externalFilesDir?.absolutePath + "/one.realnote.app/"
        val dirScale = File(cacheDirectory)
        AppLogger.logInfo("Util", java.lang.String.format("mkdir: %s", cacheDirectory))
        // mkdirs returns false when the folder already exists, so only a false result with no
        // directory in place is logged as a failure.
        var schemeCreated = dirScale.mkdirs()
        if (!schemeCreated && !dirScale.isDirectory()) {
            AppLogger
                .logWarning("Util", "Failed to create cache directory: " + dirScale.getPath())
        }

        // The returned path always ends with a slash; for example, subtype scenes gives
        // .../one.realnote.app/scenes/.
        cacheDirectory += subtype + "/"

        val dirOriginal = File(cacheDirectory)
        schemeCreated = dirOriginal.mkdirs()
        if (!schemeCreated && !dirOriginal.isDirectory()) {
            AppLogger
                .logWarning("Util", "Failed to create cache directory: " + dirOriginal.getPath())
        }

        return cacheDirectory
    }

    private var fontsDirectoryCache: String = ""
    /**
     * Caches the path once an external files dir is first available. Until then it returns an
     * empty string and tries again on the next call. Unlike getTypeDirectory, it does not create
     * the folder.
     */
    fun getFontsDirectory(): String {
        if (fontsDirectoryCache.isEmpty()) {
            val externalFilesDir = MainActivity.getInstance().getExternalFilesDir(null)
            if (null != externalFilesDir) {
                fontsDirectoryCache = externalFilesDir.absolutePath + "/one.realnote.app/fonts/"
            }
        }
        return fontsDirectoryCache
    }

    fun logMessage(err: String) {
        // A new Exception is made only to capture the caller's stack for the log text.
        val message = err + "\n" + stackTraceToString(Exception(err))
        AppLogger.logWarning(js_invoke_get_stack(), message)
    }

    fun logException(ex: Throwable) {
        val message = ex.message + "\n" + stackTraceToString(ex)
        AppLogger.logWarning(js_invoke_get_stack(), message)
    }

    private fun js_invoke_get_stack(): String {
        // The tag is class:method of the first stack element, followed directly by its line
        // number.
        return Thread.currentThread().getStackTrace()[0].className + ":" + Thread.currentThread()
            .getStackTrace()[0].methodName + Thread.currentThread().getStackTrace()[0].lineNumber
    }


    fun stackTraceToString(e: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        // printStackTrace also writes any cause chain, so the string holds the full nested trace.
        e.printStackTrace(pw)
        return sw.toString()
    }


    fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val w = source.width
        val h = source.height
        val matrix: Matrix = Matrix()
        // The new bitmap is sized to the rotated bounds, so 90 degrees swaps width and height;
        // filtering is off.
        matrix.preRotate(angle)
        var rotatedBitmap: Bitmap =
            Bitmap.createBitmap(source, 0, 0, w, h, matrix, false)
        return rotatedBitmap
    }

    fun roundToFloat(value: Double, decimals: Int): Float {
        // Parsing value.toString() rounds the printed decimal, not the binary value: 2.675 gives
        // 2.68, where the exact double 2.67499... would give 2.67. NaN or infinity throws
        // NumberFormatException.
        var bigDecimal = BigDecimal(value.toString()).setScale(decimals, BigDecimal.ROUND_HALF_UP)
        return bigDecimal.toFloat()
    }

    fun roundFloat(value: Float, decimals: Int): Float {
        // Only positive infinity maps to -1; NaN and negative infinity reach BigDecimal and throw
        // NumberFormatException.
        if (value.toString() != "Infinity") {
            var bigDecimal =
                BigDecimal(value.toString()).setScale(decimals, BigDecimal.ROUND_HALF_UP)
            return bigDecimal.toFloat()
        } else {
            return -1f
        }
    }

    fun readFileText(filename: String): String? {
        try {
            TraceRegistry.fileToStringTrace.start()
            val file = File(filename)
            // Reads the whole file into one buffer sized by file.length and decodes it as UTF-8.
            // Any exception is logged and yields null.
            val length = file.length().toInt()
            val inputStream: FileInputStream = FileInputStream(file)
            val bytes = ByteArray(length)
            inputStream.read(bytes, 0, length)
            val jsonString: String = String(bytes, StandardCharsets.UTF_8)
            inputStream.close()
            TraceRegistry.fileToStringTrace.stop()
            return jsonString
        } catch (ex: Exception) {
            logException(ex)
        }

        return null
    }

    @JvmOverloads
    fun writeFile(filename: String, newValue: String, append: Boolean? = false): Boolean {
        try {
            TraceRegistry.stringToFileTrace.start()
            // A null append makes !! throw inside the try, so the call returns false. Closing the
            // writer flushes the UTF-8 text.
            val outputStream: FileOutputStream = FileOutputStream(filename, append!!)
            val outputWriter: OutputStreamWriter =
                OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
            outputWriter.append(newValue)
            outputWriter.close()
            outputStream.close()
            TraceRegistry.stringToFileTrace.stop()
            return true
        } catch (e: Exception) {
            AppLogger.logWarning("Util", "Error writing to: " + filename)
            logException(e)
            return false
        }
    }

    fun overwriteFile(filename: String, newValue: String): Boolean {
        // Relies on writeFile's default append=false, which truncates the file first.
        return writeFile(filename, newValue)
    }
}
