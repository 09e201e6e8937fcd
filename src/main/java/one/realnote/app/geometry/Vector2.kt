/*
 * Represents a mutable 2D vector in doubles, which can hold a position on the horizontal plane
 * taken from an ARCore pose. add, subtract, scale, normalize and the setters change the instance
 * and return it for chaining, so callers that need the old value call copy first. heading and
 * compassBearing turn the direction into degrees, each with its own convention.
 */
package one.realnote.app.geometry

import com.google.ar.core.Pose

import java.io.Serializable

import kotlin.math.atan2
import kotlin.math.sqrt

class Vector2 : Serializable {
    var x = 0.0
        private set
    var y = 0.0
        private set

    constructor()

    constructor(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    constructor(x: Float, y: Float) {
        this.x = x.toDouble()
        this.y = y.toDouble()
    }

    constructor(v: Vector2) {
        set(v)
    }

    /**
     * Takes the translation's x and z and drops the vertical y, so a translation of (1, 2, 3)
     * becomes [1.0:3.0].
     */
    constructor(p: Pose){
        val translation = p.translation
        setXY(translation[0].toDouble(), translation[2].toDouble())
    }

    fun add(v: Vector2): Vector2 {
        x += v.x
        y += v.y
        return this
    }

    fun heading(): Double {
        // radians to degrees
        val angle = atan2(y, x) * 57.29577866666166
        // Maps the atan2 result to [0, 360): (0, -1) gives -90 and returns 270.
        return if (angle < 0) angle + 360 else angle
    }

    /**
     * Measured from the -y direction, with the result in (-180, 180]: (0, -1) gives 0, (1, 0)
     * gives -90 and (0, 1) gives 180.
     */
    fun compassBearing(): Double {
        var angle = atan2(-y, x) * 57.29577866666166 - 90
        if (angle < 0) {
            angle += 360.0
        }

        return if (angle > 180) angle - 360 else angle
    }

    fun copy(): Vector2 {
        return Vector2(this)
    }

    fun dot(v: Vector2): Double {
        return x * v.x + y * v.y
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null) {
            return false
        }

        if (Vector2::class.java != other.javaClass) {
            return false
        }

        val o = other as Vector2

        // Compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0, matching hashCode.
        if (java.lang.Double.doubleToLongBits(x) != java.lang.Double.doubleToLongBits(o.x)) {
            return false
        }

        return if (java.lang.Double.doubleToLongBits(y) != java.lang.Double.doubleToLongBits(o.y))
            false
        else
                    true

    }

    fun distanceTo(v: Vector2): Double {
        val dx = v.x - x
        val dy = v.y - y

        return sqrt(dx * dx + dy * dy)
    }

    override fun hashCode(): Int {
        val prime = 31L
        var result = 1L
        result = prime * result + java.lang.Double.doubleToLongBits(x)
        result = prime * result + java.lang.Double.doubleToLongBits(y)
        // Keeps only the low 32 bits of the long accumulator.
        return result.toInt()
    }

    fun length(): Double {
        return sqrt(x * x + y * y)
    }

    fun scale(scalar: Double): Vector2 {
        x *= scalar
        y *= scalar
        return this
    }

    fun normalize(): Vector2 {
        val len = length()
        // A zero vector is left as it is instead of becoming NaN.
        if (len != 0.0) {
            x /= len
            y /= len
        }
        return this
    }

    fun setXY(x: Double, y: Double): Vector2 {
        this.x = x
        this.y = y
        return this
    }

    fun set(v: Vector2): Vector2 {
        x = v.x
        y = v.y
        return this
    }

    fun subtract(v: Vector2): Vector2 {
        x -= v.x
        y -= v.y
        return this
    }

    override fun toString(): String {
        return "[$x:$y]"
    }

    companion object {
        private const val serialVersionUID = 913902788239530931L
    }
}
