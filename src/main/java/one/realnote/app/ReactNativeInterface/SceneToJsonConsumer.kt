/*
 * Converts a received Scene to JSON using the DownloadSceneCoroutine's manager and scene id, then
 * resolves that coroutine's promise with it.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.Scene
import java.util.function.Consumer

class SceneToJsonConsumer(private val downloadScene: DownloadSceneCoroutine) : Consumer<Scene> {
    override fun accept(scene: Scene) {
        val json = downloadScene.manager.sceneToJson(scene, downloadScene.sceneId)
        downloadScene.promise.resolve(json)
    }
}
