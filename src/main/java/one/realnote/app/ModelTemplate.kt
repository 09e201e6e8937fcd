package one.realnote.app

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ModelTemplate {
    private val tag = "ContentTemplate"
    var name: String = ""
        private set
    var containingFolder: String = ""
        private set
    var json: JsonObject =
        JsonObject()
        private set

    /**
     * Adds a key only when it is absent, so values from the template, including explicit ones, are
     * kept.
     */
    private fun putIfAbsent(target: JsonObject, key: String, value: Any) {
        if (!target.containsKey(key)) {
            target.put(key, value)
        }
    }

    fun load(jsonText: String, containingFolder: String, previewFile: File?): Boolean {
        return try {
            var previewURL = ""
            if (previewFile != null) {
                previewURL = "file:///" + Uri.fromFile(previewFile).path!!
            }
            json =
                JsonParser.parse(jsonText)
            putIfAbsent(
                json,
                "numberOfFields",
                0
            )
            putIfAbsent(
                json,
                "isGpsNote",
                true
            )
            putIfAbsent(
                json,
                "isFieldTemplate",
                false
            )
            putIfAbsent(
                json,
                "distance",
                3.5
            )
            putIfAbsent(
                json,
                "isImgNote",
                false
            )
            putIfAbsent(
                json,
                "isEditable",
                false
            )
            putIfAbsent(
                json,
                "modelEnding",
                ".obj"
            )
            // A missing `export` block defaults to width and height of 0.
            if (!json.containsKey("export")) json.put("export",
                JsonParser.parse("{ \"width\": 0, \"height\": 0 }")
            )

            // Without an `editing` block, the area spans the preview image's size. For example, a
            // 1080×1920 preview gives right = 1080 and bottom = 1920. With no preview, both are 0
            // and `previewImage` is empty.
            if (!json.containsKey("editing")) {
                var previewWidth = 0
                var previewHeight = 0
                val editing: JsonObject =
                    JsonObject()
                if (previewURL != "") {
                    val currentActivity: Activity? =
                        MainActivity.getInstance()
                    // Decodes the full preview through the current activity's content resolver
                    // only to read its dimensions.
                    val previewBitmap: Bitmap? = MediaStore.Images.Media.getBitmap(
                        currentActivity?.contentResolver,
                        Uri.fromFile(previewFile)
                    )
                    if (previewBitmap != null) {
                        previewWidth = previewBitmap.width
                        previewHeight = previewBitmap.height
                    }
                }
                editing["top"] = 0
                editing["left"] = 0
                editing["bottom"] = previewHeight
                editing["right"] = previewWidth
                editing["previewImage"] = previewURL
                json.put("editing", editing)
            } else {
                // A template that carries its own `editing` block becomes editable, overriding the
                // `isEditable` default of false.
                json["isEditable"] = true
                val editing =
                    json["editing"] as JsonObject?
                if (editing!!["previewImage"] != null) editing["previewImage"] = "file:///" + Util.instance.getTypeDirectory(
                    "models"
                ) + containingFolder + "/" + editing["previewImage"] else editing["previewImage"] =
                    "file:///" + Util.instance.getTypeDirectory("models") + containingFolder + "/modelPreview.png"
            }
            // Reads back the `editing` object from either branch, so later steps work on the same
            // instance.
            val editing: JsonObject = json["editing"] as JsonObject
            // Without `backgrounds`, one background is created with a fully transparent colour and
            // the preview URL for both images.
            if (json["backgrounds"] == null) {
                val backgroundsArray: JsonArray<JsonObject> =
                    JsonArray<JsonObject>()
                json.put("backgrounds", backgroundsArray)
                val backgroundObj: JsonObject =
                    JsonObject()
                val backgroundColors: JsonArray<String> =
                    JsonArray<String>()
                backgroundColors.add("#00000000")
                backgroundObj["backgroundColors"] = backgroundColors
                backgroundsArray.add(backgroundObj)
                val existingImages = "file:///" + Util.instance.getTypeDirectory(
                    "models"
                ) + containingFolder + "/modelPreview.png"

                backgroundObj["tinyPreviewImage"] = previewURL
                backgroundObj["backgroundImage"] = previewURL
            } else {
                val backgroundsArray: JsonArray<JsonObject> =
                    json["backgrounds"] as JsonArray<JsonObject>
                val backgrounds =
                    backgroundsArray.size
                // Every background gets the transparent colour list if it has none, and its image
                // names are resolved to URLs.
                for (i in 0 until backgrounds) {
                    var backgroundObj: JsonObject =
                        backgroundsArray.get(i) as JsonObject
                    if (backgroundObj["backgroundColors"] == null) {
                        val backgroundColors: JsonArray<String> =
                            JsonArray<String>()
                        backgroundColors.add("#00000000")
                        backgroundObj["backgroundColors"] = backgroundColors
                    }
                    val previewString = backgroundObj["tinyPreviewImage"].toString()
                    // Depending on whether it contains "/", the names are joined to the models
                    // directory directly or to this template's folder.
                    if (previewString.contains("/")) {
                        // For example, `shared/a.png` becomes the models directory plus
                        // `shared/a.png`, while `a.png` becomes the models directory plus the
                        // folder and then `/a.png`.
                        backgroundObj["tinyPreviewImage"] =
                            "file:///" + Util.instance.getTypeDirectory("models") + backgroundObj["tinyPreviewImage"].toString()
                        if (backgroundObj["backgroundImage"] != null) backgroundObj["backgroundImage"] =
                            "file:///" + Util.instance.getTypeDirectory("models") + backgroundObj["backgroundImage"].toString()
                    } else {
                        backgroundObj["tinyPreviewImage"] = "file:///" + Util.instance.getTypeDirectory(
                            "models"
                        ) + containingFolder + "/" + backgroundObj["tinyPreviewImage"]
                        if (backgroundObj["backgroundImage"] != null) backgroundObj["backgroundImage"] = "file:///" + Util.instance.getTypeDirectory(
                            "models"
                        ) + containingFolder + "/" + backgroundObj["backgroundImage"]
                    }
                }
            }
            // The editing background image is resolved inside this template's folder.
            if (editing["backgroundImage"] != null) editing["backgroundImage"] =
                "file:///" + Util.instance.getTypeDirectory(
                    "models"
                ) + containingFolder + "/" + editing["backgroundImage"]
            // The model file name is the folder name plus the ending. For example, folder `chair`
            // with `.obj` gives `chair.obj`. A null ending falls back to `.obj`.
            if (json["modelEnding"] != null) json["model"] =
                containingFolder + json["modelEnding"].toString() else json["model"] =
                "$containingFolder.obj"
            this.containingFolder = containingFolder
            json["editing"] = editing
            AppLogger.instance.logVerbose(tag, "formJsonString")
            // replace the %date% and %user% placeholders in the SVG texts
            val defaultObj: JsonObject? =
                json["default"] as JsonObject?
            if (defaultObj != null) {
                if (defaultObj["SVG"] != null) {
                    AppLogger.instance.logVerbose(tag, "SVGs nicht null")
                    val svgArray: JsonArray<JsonObject> =
                        defaultObj["SVG"] as JsonArray<JsonObject>
                    val svgs = svgArray.size
                    for (i in 0 until svgs) {
                        val svgObj: JsonObject =
                            svgArray[i] as JsonObject
                        if (svgObj["text"] != null) {
                            AppLogger.instance.logVerbose(tag, "text not null")
                            val pattern = "dd. MMM yy"
                            val dateFormat = SimpleDateFormat(
                                pattern, Locale.getDefault()
                            )
                            val currentDate = dateFormat.format(Date())
                            // A `text` value that is not a string throws here, and `load` returns
                            // false.
                            var text = svgObj["text"] as String
                            // The date is formatted per SVG entry as "dd. MMM yy" in the default
                            // locale.
                            text = text.replace("%date%", currentDate)
                            text = text.replace("%user%",
                                Global.username
                            )
                            svgObj["text"] = text
                        }
                    }
                }
            }
            // A missing name becomes "MISSINGNAME". A non-string name throws, and `load` returns
            // false.
            name = json.getOrDefault("name", "MISSINGNAME") as String
            true
        } catch (e: Exception) {
            Util.instance.logException(e)
            false
        }
    }

    /**
     * True only when the key holds boolean true. A missing key or any other value gives false.
     */
    val isAttachable: Boolean
        get() = json.boolean("isAttachable") == true

    val isPlayground: Boolean
        get() = json.boolean("isPlayground") == true

    /**
     * Serialises the current JSON with pretty-printing turned on.
     */
    fun toJsonString(): String {
        return json.toJsonString(true)
    }
}
