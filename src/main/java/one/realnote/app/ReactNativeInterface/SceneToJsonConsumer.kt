package one.realnote.app.ReactNativeInterface

import one.realnote.app.Scene2
import java.util.function.Consumer

class SceneToJsonConsumer(private val downloadScene: DownloadSceneCoroutine) : Consumer<Scene2> {
    override fun accept(scene: Scene2) {
        // manager, sceneId and promise are read from downloadScene when the scene arrives, not at
        // construction.
        val json = downloadScene.manager.sceneToJson(scene, downloadScene.sceneId)
        downloadScene.promise.resolve(json)
    }
}
