/*
 * Extends the ARCore Pose with an anchor type and converts it to and from Sceneform vectors and
 * quaternions and JSON. Every constructor and companion factory ends in the primary constructor,
 * which takes a translation array and a rotation array. writeToJson and fromJson share one
 * seven-number layout: the translation first, then the x, y, z, w quaternion.
 */
package one.realnote.app

import com.google.ar.core.Pose
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.Util.logException
import one.realnote.app.Util.logMessage
import one.realnote.app.Util.roundFloat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the three-argument constructor sets anchorType. Every other constructor and factory,
 * including fromJson, leaves it at FreeAchor.
 */
class AnchorPose(translationValues: FloatArray, rotationValues: FloatArray) : Pose(translationValues, rotationValues) {
    var anchorType = AnchorType.FreeAchor

    constructor(p: Pose) : this(p.translation, p.rotationQuaternion)
    constructor(p: Vector3, r: Quaternion) : this(
        floatArrayOf(
            p.x,
            p.y,
            p.z
        ), floatArrayOf(r.x, r.y, r.z, r.w)
    )

    constructor(worldPosition: Vector3, worldRotation: Quaternion, anchorType: AnchorType) : this(
        worldPosition, worldRotation
    ) {
        this.anchorType = anchorType
    }

    /**
     * Sceneform's forward vector rotated by this pose's quaternion, recomputed on every read.
     */
    val forwardDirection: Vector3
        get() = Quaternion.rotateVector(rotation, Vector3.forward())

    /**
     * Zeroes the x and z parts of the quaternion and renormalizes, so only the y and w parts
     * remain. The result keeps this position but gets the default anchor type. The rotation getter
     * builds a new Quaternion on each read, so zeroing its parts leaves this pose unchanged.
     */
    fun yawOnly(): AnchorPose {
        val rotation = rotation
        rotation.x = 0f
        rotation.z = 0f
        rotation.normalize()
        return AnchorPose(position, rotation)
    }

    val position: Vector3
        get() {
            val t = translation
            return Vector3(t[0], t[1], t[2])
        }
    val rotation: Quaternion
        get() {
            val q = rotationQuaternion
            return Quaternion(q[0], q[1], q[2], q[3])
        }

    fun writeToJson(json: JSONObject, name: String) {
        try {
            // translation (3 values) followed by rotation quaternion (4 values)
            val values = FloatArray(7)
            getTranslation(values, 0)
            getRotationQuaternion(values, 3)
            val fArray = JSONArray()
            for (i in 0..6) {
                // roundFloat receives 3 for the three translation entries and 5 for the four
                // quaternion entries.
                if (i < 3) fArray.put(roundFloat(values[i], 3)) else fArray.put(roundFloat(values[i], 5))
            }
            // The key is added only after all seven values are collected. If anything throws
            // earlier, json gets no entry under name.
            json.put(name, fArray)
        } catch (e: Exception) {
            logException(e)
        }
    }

    override fun toString(): String {
        return super.toString() + " " + anchorType
    }

    companion object {
        fun of(p: Pose) = AnchorPose(p)
        fun of(t: FloatArray, q: FloatArray) = AnchorPose(t, q)
        /**
         * Returns the companion itself, so that parser.parse(...) and AnchorPose.parse(...) are
         * the same call.
         */
        val parser get() = this
        fun parse(p: Pose) = AnchorPose(p)
        fun parse(p: Vector3, r: Quaternion) = AnchorPose(p, r)
        fun parse(json: JSONObject, name: String) = fromJson(json, name)

        fun fromJson(json: JSONObject, name: String): AnchorPose {
            try {
                val fArray = json.optJSONArray(name)
                if (fArray != null) {
                    val values = FloatArray(7)
                    var i = 0
                    // Copies as many entries as the array holds. Fewer than seven leave trailing
                    // zeros. More than seven overflow the buffer, which ends in the catch and
                    // returns the identity pose.
                    while (i < fArray.length()) {
                        values[i] = fArray.getDouble(i).toFloat()
                        i += 1
                    }
                    // The whole buffer is passed as the translation, and Pose reads its first
                    // three entries. Entries 3 to 6 become the quaternion.
                    return AnchorPose(
                        values, values.copyOfRange(3, 7)
                    )
                } else {
                    logMessage("pose missing in JSON")
                }
            } catch (e: Exception) {
                logException(e)
            }
            // Reached when the key is missing or parsing throws, so callers get the identity pose
            // and never null.
            return AnchorPose(Pose.IDENTITY)
        }
    }
}
