package one.realnote.app

import android.graphics.Point

class Feature {
    fun setLabel(label: Int) {

    }

    fun setScore(score: Float) {

    }

    fun setPosition(position: Point) {

    }

    var index: Int = 0
    /**
     * Reading descriptor before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var descriptor: FloatArray
}
