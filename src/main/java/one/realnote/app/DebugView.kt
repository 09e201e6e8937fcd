package one.realnote.app

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * The view in activity_main that shows the DebugOverlay: the renderer's overlay, and the stats
 * panels in debug mode. It redraws every frame between resume() and pause().
 */
class DebugView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val overlay = DebugOverlay()
    private var running = false

    fun setShowPerformanceData(show: Boolean) {
        overlay.setDebugVisible(show)
    }

    fun resume() {
        running = true
        postInvalidateOnAnimation()
    }

    fun pause() {
        running = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        overlay.draw(canvas)
        if (running) postInvalidateOnAnimation()
    }
}
