/*
 * Holds one note's metadata, text and svg, converts the note to and from JSON, and manages its
 * content image as a PNG named by guid. All notes share the directory set in the companion, and
 * paths are built from contentDir, which stays null until setContentDir is called. The bitmap is
 * cached in memory: getContentBitmap decodes the file only while the cache is empty, and
 * getScaledBitmap, saveContentImage and setContentBitmap all read or replace that cache.
 * clearContentBitmap makes the next read go back to disk. saveContentImage writes the cache to the
 * file and stamps it with lastModified.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONObject

class Note(display: ContentDisplay) {

    var guid: String = UUID.randomUUID().toString()
    var userId: String = ""
    private var type = "simpleText"
    private var fieldId = "0"
    private var upVotes = 1
    private var downVotes = 0
    private var deleted = false
    private var userUpVoted = true
    /**
     * Synchronized list. fromJson replaces its contents only when the JSON has a scopes array.
     */
    var scopes: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    var text = ""
    var svg = ""
    var template = ""
    private var contentBitmap: Bitmap? = null
    private var lastModified: DateTime

    private fun contentPath(): String {
        return contentDir + guid + ".content.png"
    }

    /**
     * Returns the cached image at the requested size, or null with a warning when no image could
     * be loaded.
     */
    fun getScaledBitmap(width: Int, height: Int, rotationAngle: Float): Bitmap? {
        var bitmap: Bitmap? = null
        // The trace covers the whole lookup, because the also block stops it after let has
        // finished.
        TraceRegistry.instance.createContentBitmapTrace.start().let {
            var contentBitmap = getContentBitmap()
            // A non-zero angle is passed to rotateBitmap, and the result replaces the cache. Later
            // calls then start from the rotated image.
            if (rotationAngle != 0.0f && contentBitmap != null)
            {
                contentBitmap = Util.instance.rotateBitmap(contentBitmap!!, rotationAngle)
                this.contentBitmap = contentBitmap
            }
            if (getContentBitmap() != null)
            {
                // When the size already matches, the cached object itself is returned rather than
                // a copy. Otherwise it is scaled without filtering, e.g. a 200x100 cache requested
                // at 100x50 yields a new 100x50 bitmap.
                when
                {
                    (getContentBitmap()!!.height != height || getContentBitmap()!!.width != width) -> bitmap = Bitmap.createScaledBitmap(getContentBitmap()!!, width, height, false)
                    else -> {bitmap = getContentBitmap()}
                }
            }
            else
            {
                AppLogger.instance.logWarning("Content", "ContentBitmap == null")
            }
        }.also { TraceRegistry.instance.createContentBitmapTrace.stop() }
        return bitmap
    }

    /**
     * guid and fieldId are required, and a missing one throws, is logged and gives false. Fields
     * assigned before the failing key keep their new values, e.g. a missing fieldId leaves guid
     * already replaced.
     */
    fun fromJson(json: JSONObject): Boolean {
        try {

            guid = json.getString("guid")
            fieldId = json.getString("fieldId")
            type = json.optString("type","simpleText")
            template = json.optString("template","")
            svg = json.optString("svg","")
            deleted = json.optBoolean("deleted",false)

            // DateTime parses an ISO 8601 string. An empty value keeps the constructor's time, and
            // an unparseable one throws, so the method returns false.
            val lastModified = json.optString("lastModified","")
            if(lastModified.isNotEmpty())
                this.lastModified = DateTime(lastModified)

            text = json.optString("text","")
            userId = json.optString("userId","")
            val scale = json.optInt("scale",100)
            userId = json.optString("userId","")

            // Missing keys read differently from a fresh note: userUpVoted becomes false and
            // upVoteCount becomes 0, while a new Note starts with true and 1.
            userUpVoted = json.optBoolean("userUpVoted",false)
            upVotes = json.optInt("upVoteCount",0)
            downVotes = json.optInt("downVoteCount",0)

            val jsonArray = json.optJSONArray("scopes")
            if(jsonArray != null)
            {
                scopes.clear()
                (0 until jsonArray.length()).forEach { scopes.add(jsonArray.get(it) as String) }

            }

        }
        catch (e: Exception) {
            Util.instance.logException(e)
            return false
        }
        return true
    }

    fun getContentBitmap(): Bitmap? {
        TraceRegistry.instance.loadBitmapTrace.start().let {

            // BitmapFactory.decodeFile returns null for a missing or undecodable file rather than
            // throwing. That null stays cached, so the next call tries the disk again. Only a
            // thrown exception substitutes the error bitmap.
            if(contentBitmap == null) {
                try {
                    val options = BitmapFactory.Options().apply {
                    }

                    contentBitmap = BitmapFactory.decodeFile(contentPath(), options)
                } catch (e: Exception) {
                    AppLogger.instance.logWarning("Content", "load content detectionBitmap failed: " + contentPath())

                    contentBitmap = createErrorBitmap()
                }
            }
        }.also { TraceRegistry.instance.loadBitmapTrace.stop() }
        return contentBitmap
    }

    /**
     * Milliseconds since the epoch, UTC.
     */
    fun getLastModifiedMillis(): Long {
        return lastModified.millis
    }

    fun getContentPath(): String {
        return contentDir + guid + ".content.png"
    }

    fun isDeleted(): Boolean
    {
        return deleted
    }

    fun hasSvgContent(): Boolean
    {
        AppLogger.instance.logInfo("Content", "svg content is: " + svg);
        // Any of these known empty encodings counts as no content: the empty string, an empty
        // array, or arrays wrapping empty strings or arrays in escaped layers. Any other value
        // needs at least one ASCII letter, so "[1,2]" also gives false.
        if (svg == "" ||
            svg == "[]" ||
            svg == "[\"[]\"]" ||
            svg == "[\"\"]" ||
            svg == "[\"[\\\"\\\"]\"]" ||
            svg == "[\"[\\\"[\\\\\\\"\\\\\\\"]\\\"]\"]" ||
            svg == "[\"[\\\"[]\\\"]\"]")
        {
            return false;
        }
        return svg.contains(Regex("[a-zA-Z]"))
    }



    /**
     * Always false while tracking is enabled. Otherwise userId is compared with Global.userId, and
     * both are logged when they differ.
     */
    val isMyOwnNote : Boolean
    get()
    {
        if(Global.trackingEnabled)
            return false
        else
        {
            val result = userId == Global.userId
            if(!result) AppLogger.instance.logInfo("Content", "isMyOwnNote " + userId + " " + Global.userId)
            return result
        }

    }

    val isUserUpVoted: Boolean
    get()
    {
        return userUpVoted;
    }

    /**
     * Removes only the file. The in-memory bitmap stays cached until clearContentBitmap is called.
     */
    fun deleteContentImage() {
        val file = File(getContentPath())

        if (file.exists()) {
            if (file.delete()) {
                AppLogger.instance.logInfo("Content", "ContentImage successfully deleted")
            } else {
                AppLogger.instance.logWarning("Content", "ContentImage was not deleted!!")
            }
        }
    }

    // remove cache bitmap
    fun clearContentBitmap(): Unit {
        contentBitmap = null
    }

    fun setContentBitmap(bitmap: Bitmap?) {
        contentBitmap = bitmap;
    }

    /**
     * A null bitmap is logged and ignored. Otherwise it replaces the cache before it is written.
     */
    fun saveContentImage(bitmap: Bitmap?) {

        if (bitmap == null) {
            Util.instance.logMessage("setContentImage (img == null)")
            return
        }

        this.contentBitmap = bitmap

        // The cache was just set, so getContentBitmap returns the same bitmap without reading the
        // disk.
        BitmapUtils.instance.savePng(getContentBitmap(), getContentPath())

        val file = File(getContentPath())

        // Gives the file the note's lastModified time.
        if (!file.setLastModified(lastModified.millis)) {
            AppLogger.instance.logWarning("Content", "Setting file last changed date on content image failed")
        }

    }

    fun setUserUpVoted(userUpVoted: Boolean) {
        this.userUpVoted = userUpVoted
    }

    /**
     * Any exception yields null instead of a partial object.
     */
    fun toJson(): JSONObject? {

        try {
            val jsonData = JSONObject()
            jsonData.put("guid", guid)
            jsonData.put("fieldId", fieldId)
            jsonData.put("type", type)

            // When hasSvgContent is true, a fixed one-element Text array is written in place of
            // the real svg. Only values it counts as empty are written as they are.
            if(hasSvgContent())
                jsonData.put("svg", "[{\"type\":\"Text\"}]")
            else
                jsonData.put("svg", svg)

            jsonData.put("template", template)

            // The key is written only when deleted is true. fromJson treats a missing key as
            // false, so the round trip keeps the value.
            if(deleted)
                jsonData.put("deleted", true)

            jsonData.put("text", text)

            // DateTime.toString gives ISO 8601, which fromJson's DateTime(String) parses back.
            val date: String = lastModified.toString()
            jsonData.put("lastModified", date)



            jsonData.put("userId", userId)
            jsonData.put("userUpVoted", userUpVoted)
            jsonData.put("upVoteCount", upVotes)
            jsonData.put("downVoteCount", downVotes)

            if(scopes.isNotEmpty()) {
                val scopes = JSONArray()

                this.scopes.forEach { scopes.put(it) }

                jsonData.put("scopes", scopes)
            }
            else
            {
                // An empty list is written as ["#public"], so reading that JSON back gives the
                // note that one scope.
                val scopes = JSONArray()
                scopes.put("#public")
                jsonData.put("scopes", scopes)
            }

            return jsonData
        } catch (ex: Exception) {
            return null
        }

    }

    /**
     * Fallback image when decoding throws: 100x100, transparent, with red text drawn at baseline
     * y=10.
     */
    private fun createErrorBitmap(): Bitmap {
        val errorBitmap = Bitmap.createBitmap(100,100,Bitmap.Config.ARGB_8888)

        //create a canvas, that will draw into our bmp
        val canvas = Canvas(errorBitmap);
        val paint = Paint();
        paint.color = Color.RED;
        canvas.drawText("ContenImage missing", 10f,10f, paint);

        return errorBitmap;
    }

    companion object {
        /**
         * Shared by every Note.
         */
        private var contentDir: String? = null

        fun setContentDir(contentDir: String): Unit {
            Companion.contentDir =  contentDir
        }
    }

    init {
        lastModified = DateTime(DateTimeZone.UTC)
        this.guid = UUID.randomUUID().toString()
        // Rounds the creation time up to the next whole second, e.g. 12:00:05.700 UTC becomes
        // 12:00:06.000.
        lastModified = lastModified?.plusSeconds(1)?.withMillisOfSecond(0)!!

    }

}
