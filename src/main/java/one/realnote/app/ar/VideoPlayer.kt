/*
 * Plays a video into an ExternalTexture and returns, through a future, a node holding a quad whose
 * material samples that texture and keys out a tint colour. Controllable sources use
 * GifMediaPlayer, and others use MediaPlayer.create, which fails the future when it returns null.
 * The current player is kept in a field so that release, the size getters and updateFrame can
 * reach it. Those getters and updateFrame act only on a GifMediaPlayer.
 */
package one.realnote.app.ar

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.ExternalTexture
import java.util.concurrent.CompletableFuture
import one.realnote.app.MainActivity

class VideoPlayer
{

        private var player: MediaPlayer? = null
        // This colour is passed to the material as keyColor.
        private val chromaKeyColor: Color = Color(0.1843f, 1.0f, 0.098f)



        fun playVideo(videoUrl: String, isControllable: Boolean, hasReflection: Boolean): CompletableFuture<Node>   {
                val activity = MainActivity.getInstance()
                val modelCompletableFuture = CompletableFuture<Node>()

                val texture = ExternalTexture()

                var mediaPlayer:MediaPlayer
                if(isControllable) {
                        // GifMediaPlayer receives the texture along with the URL.
                        mediaPlayer = GifMediaPlayer(videoUrl,texture)

                } else {
                        // create gives null for a video that cannot be opened; the note's future fails.
                        mediaPlayer = MediaPlayer.create(activity, Uri.parse(videoUrl))
                                ?: return modelCompletableFuture.also { it.completeExceptionally(IllegalArgumentException("cant play video: $videoUrl")) }
                }

                // The player renders into the texture's surface, and playback loops and starts
                // before the quad exists.
                mediaPlayer.setSurface(texture.surface)
                mediaPlayer.isLooping = true
                mediaPlayer.start()
                player = mediaPlayer
                // The note is a quad in the player's aspect that shows the texture, with the tint
                // colour keyed out.
                val aspect = if (mediaPlayer.videoWidth > 0) mediaPlayer.videoHeight.toFloat() / mediaPlayer.videoWidth else 1f
                FlatContentBuilder.buildQuad(1f, aspect).thenAccept { renderable ->
                        val material = renderable.getMaterial(0).makeCopy()
                        material.setExternalTexture("videoTexture", texture)
                        material.setFloat4("keyColor", chromaKeyColor)
                        renderable.setMaterial(0, material)
                        modelCompletableFuture.complete(Node().also { it.renderable = renderable })
                }
                return modelCompletableFuture
        }

        fun getVideoHeight(): Int {
                // Only a GifMediaPlayer reports a size; any other player, or none at all, gives
                // 99.
                if(player is GifMediaPlayer) {
                        val p = player as GifMediaPlayer
                        return p.videoHeight
                }
                return 99
        }

        fun getVideoWidth(): Int {
                if(player is GifMediaPlayer) {
                        val p = player as GifMediaPlayer
                        return p.videoWidth
                }
                return 99
        }

        fun release() {
                player?.release()
                player = null
                updateFrame(null)
        }

        // A null bitmap clears the GifMediaPlayer's overlay; for any other player this does
        // nothing.
        fun updateFrame(bitmap: Bitmap?) {
                if(player is GifMediaPlayer) {
                        val p = player as GifMediaPlayer
                        p.overlay = bitmap
                }
        }
}
