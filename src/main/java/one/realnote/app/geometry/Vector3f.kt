/*
 * Represents a mutable 3D vector in double precision, built from components, float arrays, another
 * vector or an ARCore pose translation. Arithmetic goes through set(x, y, z), which along with
 * setY is the only place the components are written. Each operation changes the instance and
 * returns it, so callers copy first to keep the original. toFloatArray narrows the values back to
 * floats for APIs that take them.
 */
package one.realnote.app.geometry

import com.google.ar.core.Pose

import java.io.Serializable

import one.realnote.app.AppLogger

class Vector3f : Serializable {

    var x = 0.0
        private set
    var y = 0.0
        private set
    var z = 0.0
        private set
    /**
     * Log tag used when a null pose is passed in.
     */
    private val tag: String

    companion object{
        private const val serialVersionUID = 3840054589595372522L

        init {
            Vector3f(1.0, 0.0, 0.0)
            Vector3f(0.0, 1.0, 0.0)
            Vector3f(0.0, 0.0, 1.0)
            Vector3f(0.0, 0.0, 0.0)
        }
    }

    constructor() {
        tag = "Vector3"
    }

    constructor(x: Double, y: Double, z: Double) {
        tag = "Vector3"
        set(x, y, z)
    }

    constructor(x: Float, y: Float, z: Float) : this(x.toDouble(), y.toDouble(), z.toDouble())

    constructor(vector: Vector3f) {
        tag = "Vector3"
        set(vector)
    }

    /**
     * A null pose leaves the vector at (0, 0, 0) and only logs a warning.
     */
    constructor(pose: Pose?) {
        tag = "Vector3"
        if (pose != null) {
            setFromArray(pose.getTranslation())
        } else {
            AppLogger.instance.logWarning(tag, "Pose p == null")
        }
    }


    /**
     * Reads the first three elements; a shorter array throws ArrayIndexOutOfBoundsException and
     * extra elements are ignored.
     */
    constructor(values: FloatArray) {
        tag = "Vector3"
        set(values[0].toDouble(), values[1].toDouble(), values[2].toDouble())
    }

    fun addComponents(dx: Double, dy: Double, dz: Double): Vector3f {
        set(x + dx, y + dy, z + dz)
        return this
    }

    fun add(vector: Vector3f): Vector3f {
        addComponents(vector.x, vector.y, vector.z)
        return this
    }

    fun copy(): Vector3f {
        return Vector3f(this)
    }

    /**
     * Multiplies by the reciprocal. Dividing by 0.0 gives infinite components, and NaN where a
     * component was 0.0.
     */
    fun divide(scalar: Double): Vector3f {
        scale(1 / scalar)
        return this
    }

    fun dot(vector: Vector3f): Double {
        return x * vector.x + y * vector.y + z * vector.z
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (Vector3f::class.java != other.javaClass) {
            return false
        }
        val o = other as Vector3f
        // Bit-pattern comparison: NaN equals NaN and 0.0 differs from -0.0, consistent with
        // hashCode.
        if (java.lang.Double.doubleToLongBits(x) != java.lang.Double.doubleToLongBits(o.x)) {
            return false
        }
        if (java.lang.Double.doubleToLongBits(y) != java.lang.Double.doubleToLongBits(o.y)) {
            return false
        }

        return if (java.lang.Double.doubleToLongBits(z) != java.lang.Double.doubleToLongBits(o.z)) {
            false
        } else
                    true

    }

    fun distanceTo(vector: Vector3f): Double {
        return Math.sqrt(
            (vector.x - x) * (vector.x - x)
                    + (vector.y - y) * (vector.y - y)
                    + (vector.z - z) * (vector.z - z)
        )
    }

    override fun hashCode(): Int {
        val prime = 31L
        var result = 1L
        result = prime * result + java.lang.Double.doubleToLongBits(x)
        result = prime * result + java.lang.Double.doubleToLongBits(y)
        // The long accumulator is truncated to its low 32 bits.
        result = prime * result + java.lang.Double.doubleToLongBits(z)
        return result.toInt()
    }

    fun length(): Double {
        return Math.sqrt(x * x + y * y + z * z)
    }

    fun scale(scalar: Double): Vector3f {
        set(x * scalar, y * scalar, z * scalar)
        return this
    }

    fun scale(scalar: Float) = scale(scalar.toDouble())

    /**
     * (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8); a zero vector is left unchanged rather
     * than divided by zero.
     */
    fun normalize(): Vector3f {
        val len = length()
        if (len != 0.0) {
            divide(len)
        }
        return this
    }

    fun set(x: Double, y: Double, z: Double): Vector3f {
        this.x = x
        this.y = y
        this.z = z
        return this
    }

    fun set(vector: Vector3f): Vector3f {
        set(vector.x, vector.y, vector.z)
        return this
    }

    /**
     * Same three-element rule as the array constructor; ARCore translations are laid out as x, y,
     * z.
     */
    fun setFromArray(values: FloatArray): Vector3f {
        set(values[0].toDouble(), values[1].toDouble(), values[2].toDouble())
        return this
    }

    fun setY(y: Double) {
        this.y = y
    }

    fun subtractComponents(dx: Double, dy: Double, dz: Double): Vector3f {
        set(x - dx, y - dy, z - dz)
        return this
    }

    fun subtract(a_vec: Vector3f): Vector3f {
        subtractComponents(a_vec.x, a_vec.y, a_vec.z)
        return this
    }

    override fun toString(): String {
        // Plain comma-separated output without brackets, unlike Vector2.
        return "$x,$y,$z"
    }

    fun toFloatArray(): FloatArray {
        // Narrowing to float can lose precision.
        return floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat())
    }
}
