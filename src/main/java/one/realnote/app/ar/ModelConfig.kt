/*
 * Holds one 3D model's display settings, which loadModel fills from that model's model.json:
 * margins, size, scale, optional x/y/z bounds, shadow and camera-facing flags, and a list of
 * placement fields. Before a successful load, the getters give the initial defaults. The per-field
 * getters then find fields null, log a warning and return their fallback.
 */
package one.realnote.app.ar

import one.realnote.app.AppLogger
import one.realnote.app.Util
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream

class ModelConfig {
    /**
     * The six bounds stay null unless model.json has "xmin"; once it does, all six are read, and
     * any that are missing become NaN through optDouble.
     */
    private var zMax: Double? = null
    private var zMin: Double? = null
    private var yMax: Double? = null
    private var yMin: Double? = null
    private var xMax: Double? = null
    private var xMin: Double? = null
    private var enabled = false
    private var leftMargin = 0
    private var topMargin = 0
    private var modelHeight = 0
    private var modelWidth = 0
    /**
     * True only when model.json gave a positive scale; in every other case scale is reset to 1.0.
     */
    private var scaled = false
    private var alwaysFacingToCamera = false
    private var scale = 1.0f

    private var castShadow = true
    private var numberOfFields = 0
    private var fields: JSONArray? = null


    /**
     * getString serves as a presence test: it throws for a missing key, and only then is the
     * default stored, so values already in the object are kept. The same object is returned.
     */
    private fun putDefault(json: JSONObject, key: String, value : Any): JSONObject {
        try {
            json.getString(key)
        } catch (e: Exception) {
            json.put(key, value)
        }
        return json
    }

    /**
     * No separator is added before the result, e.g. "ship" gives "ship/model.json", which is
     * appended directly to ArModelNode.basePath.
     */
    private fun modelJsonPath(path: String): String {
        return "$path/model.json"
    }

    fun getZMin(): Double? {
        return zMin
    }

    fun getZMax(): Double? {
        return zMax
    }

    fun getYMax(): Double? {
        return yMax
    }

    fun getYMin(): Double? {
        return yMin
    }

    fun getXMax(): Double? {
        return xMax
    }

    fun getXMin(): Double? {
        return xMin
    }

    fun isAlwaysFacingToCamera(): Boolean {
        return alwaysFacingToCamera
    }

    fun isCastShadow(): Boolean {
        return castShadow
    }

    /**
     * The value is read as a string and parsed with toInt, so 120 or "120" give 120. A value of
     * 12.5, a bad index or an unloaded config logs a warning and gives -99.
     */
    fun getFieldHeight(index : Int): Int {
        return try {
            fields!!.getJSONObject(index).getString("height").toInt()
        } catch (e: Exception) {
            AppLogger.instance.logWarning("ModelParameterConfig", "Could not get field height from json object.");
            -99;
        }
    }

    fun getFieldWidth(index : Int): Int {
        return try {
            fields!!.getJSONObject(index).getString("width").toInt()
        } catch (e: Exception) {
            AppLogger.instance.logWarning("ModelParameterConfig", "Could not get field width from json object.");
            -99;
        }
    }

    fun getModelHeight(): Int {
        return modelHeight
    }

    fun getFieldLeft(index : Int): Int {
        return try {
            fields!!.getJSONObject(index).getString("left").toInt()
        } catch (e: Exception) {
            AppLogger.instance.logWarning("ModelParameterConfig", "Could not get left field margin from json object.");
            -99;
        }
    }

    fun getLeftMargin(): Int {
        return leftMargin
    }

    /**
     * Unlike the other field getters, a failure here falls back to 0 rather than -99.
     */
    fun getFieldRotationAngle(index : Int): Float {
        return try {
            fields!!.getJSONObject(index).getString("rotationAngle").toFloat();
        } catch (e: Exception) {
            AppLogger.instance.logWarning("ModelParameterConfig", "Could not get rotation angle from json object.");
            0f;
        }
    }

    fun getScale(): Float {
        return scale
    }

    fun isEnabled(): Boolean{
        return enabled
    }

    fun getFieldTop(index : Int): Int {
        return try {
            fields!!.getJSONObject(index).getString("top").toInt()
        } catch (e: Exception) {
            AppLogger.instance.logWarning("ModelParameterConfig", "Could not get top field margin from json object.");
            -99;
        }
    }

    fun getTopMargin(): Int {
        return topMargin
    }

    fun getModelWidth(): Int {
        return modelWidth
    }

    /**
     * Names containing "@" return true at once and leave every setting at its default. Any
     * exception, such as a missing file or invalid JSON, logs a warning and returns false, keeping
     * whatever values were already assigned.
     */
    fun loadModel(modelName: String): Boolean {
        try {
            if (modelName.contains("@")) {
                return true;
            }
            val jsonConfig = File(ArModelNode.basePath + modelJsonPath(modelName));
            val fileInputStream = FileInputStream(jsonConfig);
            val jsonText = Util.instance.readText(fileInputStream);
            fileInputStream.close();
            val json = JSONObject(jsonText);
            leftMargin = json.optInt("leftMargin", 0);
            topMargin = json.optInt("topMargin", 0);
            modelWidth = json.optInt("width", 0);
            modelHeight = json.optInt("height", 0);

            // -99 marks an absent scale. For example, 0.5 is kept, while a missing, zero or
            // negative scale leaves scaled false and scale at 1.0.
            scale = json.optDouble("scale",-99.0).toFloat();
            if (json.has("xmin")) {
                xMin = json.optDouble("xmin");
                xMax = json.optDouble("xmax");
                yMin = json.optDouble("ymin");
                yMax = json.optDouble("ymax");
                zMin = json.optDouble("zmin");
                zMax = json.optDouble("zmax");
            }
            scaled = scale > 0;
            if (!scaled) {
                scale = 1.0f;
            }
            val minScale = json.optDouble("minScale", 0.1);
            val maxScale = json.optDouble("maxScale", 2.0);
            numberOfFields = json.optInt("numberOfFields", 0);

            val backfaceCulling = json.optBoolean("backfaceCulling", true);
            val minDistance = json.optDouble("minPlacementDistance", 1.5);
            var fieldsTemp = json.optJSONArray("fields");
            // If there are no fields defined in the json (but field count is set to > 0), we set one field (covering everything).
            if (fieldsTemp == null && numberOfFields > 0) {
                // With width 800 and height 600, this yields one field at 0,0 sized 800 by 600,
                // however large numberOfFields is.
                fieldsTemp = JSONArray("[{ \"left\": 0, \"top\": 0, \"width\": $modelWidth, \"height\": $modelHeight, \"rotationAngle\": 0}]");
            } else {
                if (fieldsTemp != null) {
                    var jsonObj : JSONObject;
                    for (index in 0 until fieldsTemp.length()){
                        jsonObj = fieldsTemp.getJSONObject(index);
                        // Defaults are rebuilt for each field from the model size. For an 800 by
                        // 600 model, {"left":10} becomes left 10, top 0, width 800, height 600,
                        // rotationAngle 0.
                        var defaults : Map<String, Int> = mapOf("left" to 0, "top" to 0, "width" to modelWidth, "height" to modelHeight, "rotationAngle" to 0);
                        for (entry in defaults.entries.iterator()) {
                            putDefault(jsonObj, entry.key, entry.value);
                        }
                        fieldsTemp.put(index, jsonObj);
                    }
                }
            }
            fields = fieldsTemp;

            castShadow = json.optBoolean("castShadow", true);
            alwaysFacingToCamera = json.optBoolean("alwaysFacingToCamera", false);
        } catch (e: Exception) {
            AppLogger.instance.logWarning("ModelParameterConfig", "Error reading 3D model json file for model $modelName, exception: $e");
            return false;
        }
        return true;
    }


}
