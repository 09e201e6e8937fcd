/*
 * Starts an asynchronous glTF load of the footprint model and sends the result to
 * FootprintLoadedConsumer on success or FootprintLoadErrorHandler on failure. SelectionVisualizer
 * runs it on the UI thread.
 */
package one.realnote.app.ar

import com.google.ar.sceneform.rendering.ModelRenderable
import one.realnote.app.MainActivity
import one.realnote.app.R

internal object FootprintLoader : () -> Unit {

    override fun invoke() {
        ModelRenderable.builder()
                .setSource(MainActivity.getInstance(), R.raw.sceneform_footprint)
                .setIsFilamentGltf(true)
                .build()
                .thenAccept(FootprintLoadedConsumer)
                .exceptionally(FootprintLoadErrorHandler)
    }
}
