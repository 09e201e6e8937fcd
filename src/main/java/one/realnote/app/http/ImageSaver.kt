/*
 * Writes a bitmap as a JPEG at quality 90 to <guid>.jpg in the scene image directory, replacing
 * any file of that name. Returns the absolute path, or an empty string if writing throws.
 */
package one.realnote.app.http

import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream

import one.realnote.app.Scene

object ImageSaver {
    public fun saveBitmap(guid: String, finalBitmap: Bitmap):String {
        val root: String = Scene.getImageDirectory()
        val myDir = File(root)
        // A directory that cannot be created shows up as the exception caught below.
        myDir.mkdirs()
        val fname = "$guid.jpg"
        val file = File(myDir, fname)
        if (file.exists()) file.delete()
        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // No image was saved, so there is no path to return.
            return ""
        }
        return file.absolutePath
    }
}
