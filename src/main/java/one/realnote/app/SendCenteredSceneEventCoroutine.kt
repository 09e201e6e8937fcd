package one.realnote.app

import com.facebook.react.bridge.WritableNativeMap
import kotlinx.coroutines.CoroutineScope
import one.realnote.app.ReactNativeInterface.RealnoteManager

/**
 * Tells React Native which scene is now centred on screen ("" for none), for picking the scene
 * to analyse.
 */
@Suppress("FunctionName")
fun SendCenteredSceneEventCoroutine(scene: Scene?): suspend CoroutineScope.() -> Unit = {
    val params = WritableNativeMap()
    params.putString("sceneGuid", scene?.guid ?: "")
    RealnoteManager.getInstance()?.sendEvent("centeredSceneChanged", params)
}
