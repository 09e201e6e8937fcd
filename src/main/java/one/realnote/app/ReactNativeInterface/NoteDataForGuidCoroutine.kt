/*
 * Builds a JSON string that describes the scene with the given guid for the JavaScript side. A
 * scene known locally is filled in by SceneManager and marked as not loading. An unknown scene is
 * marked as loading, and a background download of that scene starts, so a later call can find it.
 */
package one.realnote.app.ReactNativeInterface

import com.beust.klaxon.JsonObject
import one.realnote.app.LocationService
import one.realnote.app.SceneManager
import one.realnote.app.Scenes
import one.realnote.app.KotlinUtils
import one.realnote.app.Util

class NoteDataForGuidCoroutine(private val sceneGuid:String) {
    suspend fun invokeSuspend(): Any {

        val sceneJson: JsonObject = JsonObject()

        var success = true

        val scene = Scenes.getInstance()!!.findSceneByGuid(sceneGuid);

        sceneJson["sceneGuid"] = sceneGuid;
        sceneJson["guid"] = sceneGuid;

        if(scene!=null) {

            scene.distanceToLocation(LocationService.instance.getLocationTracker().getCurrentLocation())


            success = SceneManager.getInstance().extendJsonObject(sceneJson, scene)
            sceneJson["loading"] = false;
        }else{
            sceneJson["loading"] = true;
            // Scene is not known locally yet: request it in the background
            KotlinUtils.asyncWithoutResult(3) {
                SceneManager.getInstance().downloadSceneAndRecalcDetections(sceneGuid, 0L, false)
            }
        }

        // success stays true on the unknown-scene path, so the error flag is set only when
        // extendJsonObject returns false.
        if (!success) {
                Util.instance.logMessage("getNoteDataForGuid: " + sceneGuid + " Scene == null")
                sceneJson["error"] = true
            }

        return sceneJson.toJsonString();
    }
}
