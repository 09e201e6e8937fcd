/*
 * Tracks where one object sits in AR: a live ArAnchor when one is attached, otherwise a fallback
 * pose, plus a persistent pose that is saved to and loaded from JSON. getCurrentPose picks the
 * anchor over the fallback. computeTransform and normalizeToOrigin compare that current pose with
 * the persistent pose or with a given origin, using yaw only. loadFromJson and writeJson move the
 * persistent pose through a seven-value "pose" array, and "poseType" "W" marks a wall anchor.
 * setAnchor controls the anchor's lifetime and detaches any anchor it replaces.
 */
package one.realnote.app

import com.google.ar.core.Pose
import com.google.ar.sceneform.math.Vector3
import org.json.JSONArray
import org.json.JSONObject

class AnchorHolder {
    private var anchor: ArAnchor? = null
    private var fallbackPose: AnchorPose? = null
    private var persistentPose: AnchorPose? = null

    /**
     * Packs the persistent pose as [tx, ty, tz, qx, qy, qz, qw], which is ARCore's x,y,z,w
     * quaternion order. It returns null when there is no persistent pose, so writeJson then writes
     * nothing.
     */
    private fun getPersistentPoseArray(): FloatArray? {
        var pose: Pose? = persistentPose
        var values: FloatArray? = null
        if (pose != null) {
            values = FloatArray(7)
            pose.getTranslation(values, 0)
            pose.getRotationQuaternion(values, 3)
        }

        return values
    }

    /**
     * Seven values are read as a translation followed by a quaternion starting at index 3. Any
     * other length goes to Pose.makeTranslation as a translation only, which leaves the rotation
     * at identity.
     */
    private fun setPersistentPoseFromArray(array: FloatArray?) {
        if (array == null) {
            persistentPose = null
        } else {
            if (array.size == 7) {
                persistentPose = AnchorPose(
                    array,
                    array.copyOfRange(3, 7))
            } else {
                persistentPose = AnchorPose(Pose.makeTranslation(array))
            }
        }
    }

    fun getAnchor(): ArAnchor? { return anchor }

    /**
     * A live anchor's pose wins, and the fallback pose is used only while no anchor is set.
     */
    fun getCurrentPose(): AnchorPose? {
        val anchor = this.anchor
        return if (anchor != null) {
            AnchorPose(anchor.pose)
        } else
            fallbackPose
    }

    fun getPersistentPose(): AnchorPose? {
        return persistentPose
    }

    /**
     * Returns the yaw-only transform that carries the persistent pose onto the current pose, or
     * null if either pose is missing.
     */
    fun computeTransform(): Pose? {
        val persistentYawPose = persistentPose?.yawOnly()
        val currentPose = getCurrentPose()?.yawOnly()

        if (persistentYawPose == null) {
            Util.instance.logMessage("this.relativePersistentPose == null")
            return null
        }

        if (currentPose == null) {
            Util.instance.logMessage("this.currentPose == null")
            return null
        }

        val relativeTransform = relativeTransform(persistentYawPose, currentPose)

        // Debug check while a sync is pending: applying the transform to the persistent pose
        // should land within 0.1 of the current position, and any larger gap is logged.
        if (Global.isPendingSync) {
            val pr = relativeTransform.compose(this.persistentPose)
            val pos = AnchorPose(pr).position
            if (Vector3.subtract(pos, currentPose.position).length() > 0.1)
                Util.instance.logMessage("transformation is wrong")
        }
        return relativeTransform
    }

    fun detachAnchor() {
        setAnchor(null)
    }

    fun loadFromJson(json: JSONObject) {
        try {
            // "pose" takes precedence, and "pose3D" is read only when "pose" is absent.
            var poseArray = json.optJSONArray("pose")
            if (poseArray == null)
                poseArray = json.optJSONArray("pose3D")

            if (poseArray != null) {
                var array = FloatArray(poseArray.length())
                for (i in 0..poseArray.length() - 1) {
                    array[i] = poseArray.getDouble(i).toFloat()
                }

                setPersistentPoseFromArray(array)
                val poseType = json.optString("poseType", "")
                if (poseType == "W")
                    persistentPose?.anchorType = AnchorType.WallAnchor
            } else {
                Util.instance.logMessage("pose missing in JSON")
            }
        } catch (ex: Exception) {
            Util.instance.logException(ex)
        }
    }

    /**
     * Expresses the current yaw-only pose in the frame of originNormalized as origin⁻¹ · current.
     * With no current pose it returns the identity pose.
     */
    fun normalizeToOrigin(originNormalized: AnchorPose): AnchorPose {
        val currentPose = getCurrentPose()

        Util.instance.assertTrue(currentPose != null)

        if (currentPose != null) {
            val currentYawPose = currentPose.yawOnly()

            val originInverse = originNormalized.inverse()
            val result = originInverse.compose(currentYawPose)

            val resultPose = AnchorPose(result)
            if (Global.isPendingSync) {
                val t = relativeTransform(resultPose, getCurrentPose()!!)
                val pr = t.compose(resultPose)
                val pos = AnchorPose(pr).position
                if (Vector3.subtract(pos, getCurrentPose()!!.position).length() > 0.1)
                    Util.instance.logMessage("transformation is wrong")

            }

            return resultPose
        }

        return AnchorPose(Pose.IDENTITY)
    }


    /**
     * Replaces the persistent pose with the current pose taken relative to the origin, and copies
     * over the current pose's anchor type.
     */
    fun rebaseOrigin(originNormalized: AnchorPose) {
        this.persistentPose = normalizeToOrigin(originNormalized)
        getCurrentPose()?.let {
            this.persistentPose?.anchorType = it.anchorType
        }
    }

    /**
     * Computes to · from⁻¹ on yaw-only poses, so composing the result with from gives to. For
     * example, from at x=1 and to at x=3, both unrotated, give a pure translation of +2 in x.
     */
    fun relativeTransform(from: AnchorPose, to: AnchorPose): AnchorPose {
        val fromInv = from.yawOnly().inverse()
        val transform = to.yawOnly().compose(fromInv)
        return AnchorPose(transform)
    }

    fun releaseAnchor() {
        setAnchor(null)
    }

    /**
     * Setting the same anchor again does nothing. Otherwise the old anchor is detached while its
     * monitor is held, and only then is the new one stored.
     */
    fun setAnchor(newAnchor: ArAnchor?) {
        val previousAnchor = anchor
        if (previousAnchor != newAnchor) {
            if (previousAnchor != null) {
                synchronized(previousAnchor) {
                    previousAnchor.detach()
                }
            }
            anchor = newAnchor
        }
    }

    /**
     * The fallback is stored even when an anchor exists, but getCurrentPose ignores it until the
     * anchor is cleared.
     */
    fun setFallbackPose(pose: AnchorPose?) {
        if (anchor != null) {
            Util.instance.logMessage("currentAnchor allready set, cant change pose")
        }
        fallbackPose = pose
    }

    fun setPersistentPose(pose: AnchorPose?) {
        persistentPose = pose
    }

    fun writeJson(json: JSONObject, isReset: Boolean = false) {
        try {
            val poseValues = getPersistentPoseArray()
            if (poseValues != null) {
                var array = JSONArray()
                // The three translation values are rounded with precision 3 and the quaternion
                // components with precision 5, through roundFloat.
                for (i in 0..poseValues.size-1) {
                    if (i < 3)
                        array.put(Util.instance.roundFloat(poseValues[i], 3))
                    else
                        array.put(Util.instance.roundFloat(poseValues[i], 5))
                }
                json.put("pose", array)
                if (persistentPose?.anchorType == AnchorType.WallAnchor)
                    json.put("poseType", "W")
            }
        } catch (ex: Exception) {
            Util.instance.logException(ex)
        }
    }
}
