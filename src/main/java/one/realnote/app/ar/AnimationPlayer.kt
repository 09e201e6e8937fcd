/*
 * Loops model animations by wall-clock time. At construction it records animation 0 of the node's
 * Filament asset, with the current time as its start. Each advance call takes the elapsed time,
 * wraps it by the track duration, applies it and then refreshes the bone matrices.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.utilities.AndroidPreconditions
import java.util.ArrayList
import java.util.concurrent.TimeUnit

// Play model animations

class AnimationPlayer(private val node: Node) {
    private val tracks: MutableList<AnimationInfo> = ArrayList()
    /**
     * A track is added only if the node already has a renderable instance with at least one
     * animation; otherwise tracks stays empty and advance does nothing. Each call appends another
     * entry.
     */
    fun collectTracks() {
        AndroidPreconditions.checkUiThread()
        val asset = node.renderableInstance?.filamentAsset
        if (asset != null && asset.animator.animationCount > 0) {
            tracks.add(AnimationInfo(asset.animator, 0, System.nanoTime()))
        }
    }

    fun advance() {
        // Example: 3.5 s after the start with a 2 s duration, time = 3.5 % 2 = 1.5 s, so the
        // animation restarts once per duration.
        val now = System.nanoTime()
        for (track in tracks) {
            val elapsedNanos = now - track.startTime
            val seconds = elapsedNanos.toDouble() / TimeUnit.SECONDS.toNanos(1)
            val time = seconds % track.duration
            track.animator.applyAnimation(track.index, time.toFloat())
            track.animator.updateBoneMatrices()
        }
    }

    init {
        collectTracks()
    }
}
