/*
 * Image helpers built on the Android graphics and MediaStore APIs. Bitmaps are scaled, merged,
 * converted from camera YUV frames, written to and read from files, encoded as base64 JPEG, and
 * copied into the shared gallery. The file and gallery writers catch their own exceptions and log
 * them through Util.logException, so callers get no error back. The loader and the base64 decoder
 * return null on failure instead. The gallery methods come in pairs: one inserts content under
 * RELATIVE_PATH, and its legacy partner registers an existing file for older releases.
 */
package one.realnote.app

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Bitmap helpers: scale, merge, convert camera images, save and load files, base64 and the
 * gallery. BitmapUtils and BitmapUtils are this object under other names.
 */
object BitmapUtils {
    @JvmField val instance = this

    /** Bitmaps handed between screens by key. */
    val bitmapCache = mutableMapOf<String, Any?>()

    /**
     * Shared by the three save wrappers. A null bitmap writes nothing, and use closes the stream
     * even when compress throws.
     */
    private fun save(bitmap: Bitmap?, path: String, format: Bitmap.CompressFormat, quality: Int) {
        if (bitmap == null) return
        try {
            FileOutputStream(path).use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    fun saveJpeg(bitmap: Bitmap?, path: String) = save(bitmap, path, Bitmap.CompressFormat.JPEG, 90)

    /**
     * PNG is lossless, so compress ignores the quality of 100.
     */
    fun savePng(bitmap: Bitmap?, path: String) = save(bitmap, path, Bitmap.CompressFormat.PNG, 100)

    /**
     * CompressFormat.WEBP_LOSSY exists only from API 30.
     */
    fun saveWebp(bitmap: Bitmap?, path: String, quality: Int = 80) =
        save(bitmap, path, Bitmap.CompressFormat.WEBP_LOSSY, quality)

    /**
     * The decoded file, or null when it is missing or does not decode.
     */
    fun loadBitmapFile(path: String): Bitmap? {
        TraceRegistry.readBitmapTrace.start()
        val options = BitmapFactory.Options()
        // ARGB_8888 takes four bytes per pixel, so a 2000 x 2000 image takes 16,000,000 bytes.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = BitmapFactory.decodeFile(path, options)
        TraceRegistry.readBitmapTrace.stop()
        return bitmap
    }

    /**
     * Maps a srcWidth x srcHeight image onto dstWidth x dstHeight, each axis scaled separately.
     */
    fun createFitMatrix(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): Matrix {
        val matrix = Matrix()
        // FILL scales x and y independently, so mapping 100 x 50 onto 200 x 200 gives factors 2
        // and 4, and the aspect ratio is not kept.
        matrix.setRectToRect(
            RectF(0f, 0f, srcWidth.toFloat(), srcHeight.toFloat()),
            RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat()),
            Matrix.ScaleToFit.FILL
        )
        return matrix
    }

    fun rescaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap? =
        Bitmap.createScaledBitmap(bitmap, width, height, true)

    /** Scales to the given width, keeping the aspect ratio. */
    fun scaleBitmapToWidth(bitmap: Bitmap, width: Int): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.height * width / bitmap.width), true)

    /** Scales to the given height, keeping the aspect ratio; a bitmap of that height is returned as is. */
    fun scaleBitmap(bitmap: Bitmap, newHeight: Int): Bitmap {
        if (bitmap.height == newHeight) return bitmap
        // Integer division truncates, and the width is at least 1; a 1000 x 600 bitmap scaled to
        // height 300 gets width 1000 * 300 / 600 = 500.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.width * newHeight / bitmap.height), newHeight, true)
    }

    /**
     * The two images side by side at the first one's height (stacked at its width for version 2
     * scenes); invert puts the second image first.
     */
    fun mergeBitmaps(first: Bitmap, second: Bitmap, invert: Boolean, isV2: Boolean): Bitmap {
        // a is drawn first (left or top) and b second, but the shared size still comes from first,
        // so invert changes only the order.
        val a = if (invert) second else first
        val b = if (invert) first else second
        val result: Bitmap
        if (isV2) {
            val width = first.width
            // Both heights are scaled to the shared width; a 400 x 300 first and a 200 x 100
            // second give heights 300 and 100 * 400 / 200 = 200, for a 400 x 500 result.
            val heightA = a.height * width / a.width
            val heightB = b.height * width / b.width
            result = Bitmap.createBitmap(width, heightA + heightB, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // A null source rect draws the whole bitmap, stretched into the destination rect.
            canvas.drawBitmap(a, null, Rect(0, 0, width, heightA), null)
            canvas.drawBitmap(b, null, Rect(0, heightA, width, heightA + heightB), null)
        } else {
            val height = first.height
            // Both widths are scaled to the first image's height; a 400 x 300 first and a 150 x
            // 100 second give widths 400 and 150 * 300 / 100 = 450, for an 850 x 300 result.
            val widthA = a.width * height / a.height
            val widthB = b.width * height / b.height
            result = Bitmap.createBitmap(widthA + widthB, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawBitmap(a, null, Rect(0, 0, widthA, height), null)
            canvas.drawBitmap(b, null, Rect(widthA, 0, widthA + widthB, height), null)
        }
        return result
    }

    /**
     * Converts a YUV_420_888 camera image to an ARGB bitmap; null for any other format.
     */
    @JvmStatic
    fun toBitmap(image: Image): Bitmap? {
        if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 3) return null
        val width = image.width
        val height = image.height
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // The offsets use each plane's row and pixel strides, because rows can be padded
                // and U and V can be interleaved; masking with 0xff turns the signed byte into 0
                // to 255.
                val y = (yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xff).toFloat()
                // Chroma is stored at half resolution in both directions, so the pixel at row 5,
                // col 7 reads the sample at 2, 3; subtracting 128 centres it on zero.
                val u = (uBuffer.get((row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xff) - 128f
                val v = (vBuffer.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xff) - 128f
                // These are the full-range BT.601 YUV-to-RGB coefficients, so y 128 with u and v
                // at 0 gives gray 128, 128, 128; coerceIn clamps any overshoot into 0 to 255.
                val r = (y + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (y - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255)
                val b = (y + 1.772f * u).toInt().coerceIn(0, 255)
                // Packs opaque alpha, then red, green and blue, into one ARGB int, the layout that
                // createBitmap reads from an int array.
                pixels[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** JPEG, base64 without line breaks. */
    fun toBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // NO_WRAP leaves out the line breaks that the DEFAULT flag inserts every 76 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun encodeBitmapToBase64(bitmap: Bitmap): String = toBase64(bitmap)

    fun decodeBase64Bitmap(text: String): Bitmap? {
        return try {
            // Bad base64 throws IllegalArgumentException, which is logged and gives null; bytes
            // that decode but are not an image give null from decodeByteArray.
            val bytes = Base64.decode(text, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            Util.logException(e)
            null
        }
    }

    private fun copyToGallery(resolver: ContentResolver, collection: android.net.Uri, values: ContentValues, write: (OutputStream) -> Unit) {
        // insert returns null when the provider refuses the row; that case is logged, and nothing
        // is written.
        val uri = resolver.insert(collection, values)
        if (uri == null) {
            AppLogger.logWarning("BitmapUtils", "gallery insert failed: " + values)
            return
        }
        // A null stream skips the write; use closes the stream after write, whether it returns or
        // throws.
        resolver.openOutputStream(uri)?.use(write)
    }

    /** Copies a video file into the gallery's Movies folder (API 29 and later). */
    fun saveVideoToGallery(activity: Activity, path: String) {
        try {
            val file = File(path)
            val values = ContentValues()
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // RELATIVE_PATH, the column that places the entry under Movies, exists only from API
            // 29.
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            // The file's bytes are copied into the new gallery entry, and the source file stays
            // where it is.
            copyToGallery(activity.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) { out ->
                FileInputStream(file).use { it.copyTo(out) }
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    /** Registers a video file with the gallery where it lies (before API 29). */
    fun saveVideoToGalleryLegacy(resolver: ContentResolver, file: File, activity: Activity) {
        try {
            val values = ContentValues()
            values.put(MediaStore.Video.Media.TITLE, file.name)
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // DATA points the gallery row at the existing file's path, so no bytes are copied.
            @Suppress("DEPRECATION")
            values.put(MediaStore.Video.Media.DATA, file.absolutePath)
            if (resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) == null) {
                AppLogger.logWarning("BitmapUtils", "gallery insert failed: " + file)
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    /** Writes the bitmap into the gallery's Pictures folder (API 29 and later). */
    fun saveImageToGallery(activity: Activity, bitmap: Bitmap, format: Bitmap.CompressFormat, mimeType: String, displayName: String) {
        try {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // The row's MIME type comes only from mimeType, while format alone decides the
            // encoding, always at quality 90.
            copyToGallery(activity.contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) { out ->
                bitmap.compress(format, 90, out)
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    /** Adds an image file to the gallery (before API 29). */
    fun saveImageToGalleryLegacy(resolver: ContentResolver, file: File) {
        try {
            // insertImage reads the image at the file's path and adds it to the gallery, titled
            // with the file name.
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.insertImage(resolver, file.absolutePath, file.name, null)
        } catch (e: Exception) {
            Util.logException(e)
        }
    }
}
