/*
 * Holds a glTF animator, one animation index, a start time and that animation's duration, which is
 * read once from the animator.
 */
package one.realnote.app.ar

import com.google.android.filament.gltfio.Animator

class AnimationInfo(val animator: Animator, val index: Int, startTimeL: Long)
{
    val startTime = startTimeL
    val duration = animator.getAnimationDuration(index)
}
