/*
 * Stores a quaternion as four doubles with the scalar part w last, so the identity built by the
 * no-argument constructor is (0, 0, 0, 1). set and setIdentity change the instance in place and
 * return it for chaining.
 */
package one.realnote.app.geometry

import java.io.Serializable

class Quaternion : Serializable {

    constructor() {
        setIdentity()
    }

    /**
     * Kotlin runs these initializers before any secondary constructor body, so the values set in
     * the constructors are kept.
     */
    private var x: Double = 0.0
    private var y: Double = 0.0
    private var z: Double = 0.0
    private var w : Double = 0.0

    constructor(
        x: Double,
        y: Double,
        z: Double,
        w: Double
    ) {
        set(x, y, z, w)
    }

    fun set(
        x: Double,
        y: Double,
        z: Double,
        w: Double
    ): Quaternion {
        this.x = x
        this.y = y
        this.z = z
        this.w = w
        return this
    }

    fun setIdentity(): Quaternion {
        set(0.0,0.0,0.0,1.0)
        return this
    }
    companion object {
        private const val serialVersionUID = -7661875440774897168L

        init {
            Quaternion(0.0,0.0,0.0,0.0)
            Quaternion(0.0,0.0,0.0,0.0)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Quaternion) {
            return false
        }

        // Plain != on doubles: 0.0 equals -0.0, and a NaN component makes two distinct instances
        // unequal.
        return if (x != other.x ||
            y != other.y ||
            z != other.z ||
            w != other.w
        ) false else true
    }

    override fun toString(): String {
        return "["+x+"|"+y+"|"+z+"|"+w+"]"
    }
}
