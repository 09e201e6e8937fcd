/*
 * Gives an attachable scene's image URI, or an empty string when the guid matches none.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.SceneManager
import one.realnote.app.Scenes

fun getContextImageCoroutine(guid: String): String? =
    if (Scenes.getInstance()!!.findAttachableSceneByGuid(guid) == null) {
        ""
    } else {
        SceneManager.getSceneImageUri(guid)
    }
