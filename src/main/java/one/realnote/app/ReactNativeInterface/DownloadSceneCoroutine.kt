/*
 * Resolves a promise with scene JSON, generated for an initial share or downloaded by guid.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.bridge.Promise
import one.realnote.app.AppLogger
import one.realnote.app.Scene
import one.realnote.app.SceneManager
import one.realnote.app.Scenes
import one.realnote.app.TestSceneGenerator

class DownloadSceneCoroutine(val manager: RealnoteManager, val sceneId: String, val promise: Promise) {
    suspend fun invokeSuspend() {
    val sceneGuid = sceneId
    // Ids containing "_isInitialShare" get a generated scene, which is handed to
    // SceneToJsonConsumer once its future completes.
    if (sceneGuid.contains("_isInitialShare")) {
        AppLogger.logInfo(manager.TAG, "-> is initial share note -> create generic note from scratch!")
        TestSceneGenerator.createInitialShareScene().thenAccept(SceneToJsonConsumer(this))
    } else {
        val scene = Scenes.getInstance()!!.findSceneByGuid(sceneGuid)
        val creationTimeStamp: Long
        // A known scene's creation time, e.g. 1700000123456 ms, becomes 1700000123000; unknown
        // guids use 0.
        if (scene != null) {
            // truncated to whole seconds
            creationTimeStamp = scene.dateCreated!!.getMillis() / 1000 * 1000
        } else {
            creationTimeStamp = 0
        }
        val loadedScene: Scene? = SceneManager.getInstance().downloadScene(sceneGuid, creationTimeStamp)
        // A null download still goes to sceneToJson along with the guid.
        val sceneJson = manager.sceneToJson(loadedScene, sceneGuid)
        promise.resolve(sceneJson)
    }
    }
}
