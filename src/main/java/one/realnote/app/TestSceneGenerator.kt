/*
 * Builds placeholder AR scenes for testing and one initial share scene, keeping all state in a
 * single process-wide object. generateScenes anchors scenes at the floor pose of a
 * FrozenArCoreScene. Its first call creates the chalkboard set; later calls add scenes only after
 * updateTemplates has picked the next template and raised updatedScenes. removeLastScene and
 * hideScenes take test scenes back out of the Scenes near list and out of memory, and hideScenes
 * also resets the flags so the next generateScenes starts over. createInitialShareScene caches its
 * scene in currentScene until clearCurrentScene is called.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock

import com.google.ar.core.Pose

import java.util.concurrent.CompletableFuture

import kotlin.random.Random

import one.realnote.app.geometry.Vector3f

object TestSceneGenerator {
    /**
     * Each entry names a raw image resource that createInitialShareScene decodes. gpsAnchored
     * chooses GPS placement instead of an image anchor cluster.
     */
    private val initialShareTemplates = listOf(
        SceneTemplate("", "frame", 0.0, 1.0f, gpsAnchored = false, resourceId = R.raw.frame_1),
        SceneTemplate("", "frame", 0.0, 1.0f, gpsAnchored = false, resourceId = R.raw.frame_2),
        SceneTemplate("", "frame", 0.0, 1.0f, gpsAnchored = false, resourceId = R.raw.frame_3),
        SceneTemplate("", getWoodModelId(), 0.0, 1.0f, gpsAnchored = true, resourceId = R.raw.wood_1),
        SceneTemplate("", getWoodFrameModelId(), 0.0, 1.0f, gpsAnchored = false, resourceId = R.raw.wood_frame_1)
    )

    private val chalkboardTemplates = listOf(
        SceneTemplate("Chalkboard 1", "chalkboard", angle = 0.0, scale = 1.0f)
    )
    /**
     * Scenes created so far. hideScenes replaces this with a new list, so lists returned earlier
     * by generateScenes keep their old contents.
     */
    private var testScenes = ArrayList<Scene>()
    private var shareId = ""
    private var shareBitmap: Bitmap? = null

    /**
     * Filled by updateTemplates and read by the append branch of generateScenes; it stays empty
     * until updateTemplates runs.
     */
    private var currentTemplates: ArrayList<SceneTemplate> = arrayListOf()

    private var currentScene: Scene? = null

    /**
     * generatedScenes means the chalkboard set exists, and updatedScenes means updateTemplates has
     * queued currentTemplates for the next generateScenes. showScenes is only set and read through
     * showScenes and isScenesShown.
     */
    private var showScenes = false
    private var generatedScenes = false
    private var updatedScenes = false
    /**
     * -1 means no share template has been chosen yet. Once picked at random, the index stays fixed
     * for the life of the object, even across clearCurrentScene.
     */
    private var shareTemplateIndex = -1
    /**
     * Picks the next template from how many test scenes exist. Counts 0-4 give chalkboards
     * numbered count + 1, and 5-9 give the Piggy model. Counts 10-14 give chalkboards numbered
     * count - 4, so 10 gives Chalkboard 6, and 15 and up give the Giraffe model. Setting
     * updatedScenes makes the next generateScenes append scenes from it.
     */
    fun updateTemplates() {
        val testCount = testScenes.size
        if (testCount < 5) {
            currentTemplates = arrayListOf(
                SceneTemplate(
                    "Chalkboard ${testCount + 1}",
                    "chalkboard",
                    angle = 0.0,
                    scale = 1.0f
                )
            )
        } else if (testCount < 10) {
            currentTemplates = arrayListOf(
                SceneTemplate(
                    "Piggy",
                    "cd4856f1-6827-418f-b586-ff632de53359",
                    angle = 0.0,
                    scale = 0.5f
                )
            )
        } else if (testCount < 15) {
            currentTemplates = arrayListOf(
                SceneTemplate(
                    "Chalkboard ${testCount - 4}",
                    "chalkboard",
                    angle = 0.0,
                    scale = 1.0f
                )
            )
        } else {
            currentTemplates = arrayListOf(
                SceneTemplate(
                    "Giraffe",
                    "18293509-f877-4bff-bf57-5e57158a17be",
                    angle = 0.0,
                    scale = 0.5f
                )
            )
        }
        updatedScenes = true
    }

    /**
     * If currentScene is cached, the returned future completes with it at once. Otherwise a new
     * scene is built and the future completes after the display model loads: with the scene, which
     * is then cached, or with null if loading reports false.
     */
    fun createInitialShareScene(): CompletableFuture<Scene> {
        val future = CompletableFuture<Scene>()
        AppLogger.instance.logInfo("TestScenesGenerator", "Create initial share scene")
        val startTime = SystemClock.elapsedRealtime()

        if (shareTemplateIndex == -1) {
            shareTemplateIndex = Random.nextInt(initialShareTemplates.size)
        }

        if (currentScene == null) {
            val scene = Scene()
            scene.userId = Global.userId
            scene.isInitialShare = true
            scene.updateLocationFromMaster()
            val display = scene.contentDisplay
            display.userId = Global.userId
            val template = initialShareTemplates[shareTemplateIndex]
            display.displayModelName = template.modelName
            val content = display.content
            content.userId = Global.userId
            content.template = template.modelName
            content.svg = "initialShare"
            // The bitmap is decoded and saved as PNG only once. shareId is taken from the first
            // content's guid, and every later share scene is given that guid and the same bitmap.
            if (shareBitmap == null) {
                val activity = MainActivity.getInstance()
                shareBitmap = BitmapFactory.decodeResource(activity.resources, template.resourceId)
                shareId = content.guid
                BitmapUtils.instance.savePng(shareBitmap!!, content.getContentPath())
            }
            content.guid = shareId
            content.setContentBitmap(shareBitmap)
            if (template.gpsAnchored) {
                scene.placementType = LocationMode.GPS
            } else {
                scene.addImageAnchorCluster()
                scene.placementType = LocationMode.MATCHING
            }
            // Measured before ensureModelLoaded finishes, so the logged time excludes model
            // loading.
            val duration = SystemClock.elapsedRealtime() - startTime
            AppLogger.instance.logInfo(
                "TestScenesGenerator",
                "Creating initial share scene done in $duration milliseconds"
            )
            display.ensureModelLoaded().thenAccept {
                if (it) {
                    currentScene = scene
                    future.complete(scene)
                } else {
                    future.complete(null)
                }
            }
        } else {
            future.complete(currentScene)
        }
        return future
    }

    /**
     * Draws the text in white at (300, 300) on an 800 by 1000 bitmap filled with a nearly
     * transparent background and stores it as the content image. The scene is owned by admin, kept
     * in memory, placed by GPS and has its anchor shown.
     */
    private fun createTestScene(text: String, modelName: String, scale: Float): Scene {
        try {
            AppLogger.instance.logVerbose("TestScenesGenerator", "createNewScene")
            val bmp = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawARGB(1, 1, 1, 1)
            val paint = Paint()
            paint.color = Color.WHITE
            paint.textSize = 50f
            canvas.drawText(text, 300f, 300f, paint)

            val scene = Scene()
            scene.userId = "admin"
            scene.updateLocationFromMaster()
            val display = scene.contentDisplay
            display.userId = "admin"
            val content = scene.contentDisplay.content
            content.userId = "admin"
            content.saveContentImage(bmp)
            display.displayModelName = modelName
            display.userScale = scale
            scene.placementType = LocationMode.GPS
            scene.isInMemory = true
            scene.isAnchorDisplayed = true
            return scene
        } catch (ex: Exception) {
            Util.instance.logException(ex)
            // On any failure a bare Scene is returned without content, anchor or placement.
            return Scene()
        }
    }

    /**
     * Detaches the newest test scene from the Scenes near list, recounts, drops it from testScenes
     * and frees it from memory. Does nothing when no test scene exists.
     */
    fun removeLastScene() {
        if (testScenes.isNotEmpty()) {
            val lastScene = testScenes[testScenes.size - 1]
            Scenes.getInstance()!!.getNearScenes().remove(lastScene)
            Scenes.getInstance()!!.updateSceneCounts()
            testScenes.remove(lastScene)
            lastScene.removeFromMemory()
        }
    }

    fun isScenesShown(): Boolean {
        return showScenes
    }

    /**
     * Clearing both the generated and updated flags makes the next generateScenes rebuild the
     * chalkboard set instead of appending.
     */
    fun hideScenes() {
        AppLogger.instance.logVerbose("TestScenesGenerator", "hideScenes")
        updatedScenes = false
        showScenes  = false
        generatedScenes = false
        Scenes.getInstance()!!.getNearScenes().removeAll(testScenes)
        Scenes.getInstance()!!.updateSceneCounts()
        for (scene in testScenes) {
            scene.removeFromMemory()
        }
        testScenes = ArrayList()
    }
    /**
     * Only drops the cache. The chosen share template, bitmap and shareId stay, so the next
     * initial share scene reuses the same image.
     */
    fun clearCurrentScene() {
        currentScene = null
    }

    fun showScenes() {
        showScenes = true
        AppLogger.instance.logVerbose("TestScenesGenerator", "showScenes = $showScenes")
    }

    /**
     * Handles three cases. If scenes are already generated and nothing is queued, testScenes
     * itself is returned. On the first run, chalkboardTemplates are built and the result becomes
     * the new testScenes. Otherwise currentTemplates are built and appended. showScenes is not
     * checked here.
     */
    fun generateScenes(frozenArCoreScene: FrozenArCoreScene): ArrayList<Scene> {
        val result = ArrayList<Scene>()
        if (generatedScenes && !updatedScenes) {
            return testScenes
        } else {
            if (!generatedScenes) {
                generatedScenes = true
                for (template in chalkboardTemplates) {
                    val createdScene =
                        createTestScene(
                            template.text,
                            template.modelName,
                            template.scale
                        )
                    // The anchor position is the floor pose plus an offset from the camera x axis
                    // scaled by template.angle. That angle is 0.0 in every template here, so the
                    // anchor sits at the floor pose. Its rotation is the floor's when a floor pose
                    // exists.
                    val floor = frozenArCoreScene.getFloorPose()
                    val middleFloor = Vector3f(floor)
                    val cameraXAxis = frozenArCoreScene.getCameraPose()!!.xAxis
                    val offset = Vector3f(cameraXAxis)
                    offset.scale(template.angle)
                    middleFloor.add(offset)
                    val anchor = frozenArCoreScene.createAnchor(
                        Pose(
                            middleFloor.toFloatArray(),
                            if (floor != null) floor.rotationQuaternion else null
                        )
                    )
                    // Resetting generatedScenes lets a later call retry the whole first set.
                    // Scenes already created in this call are returned but not kept in testScenes.
                    if (anchor == null) {
                        generatedScenes = false
                        return result
                    }
                    createdScene.setDisplayAnchor(anchor, frozenArCoreScene)
                    result.add(createdScene)
                }
                testScenes = result
                return result
            } else {
                updatedScenes = false
                for (template in currentTemplates) {
                    val createdScene =
                        createTestScene(
                            template.text,
                            template.modelName,
                            template.scale
                        )
                    val floor = frozenArCoreScene.getFloorPose()
                    val middleFloor = Vector3f(floor)
                    val cameraXAxis = frozenArCoreScene.getCameraPose()!!.xAxis
                    val offset = Vector3f(cameraXAxis)
                    offset.scale(template.angle)
                    middleFloor.add(offset)
                    val anchor = frozenArCoreScene.createAnchor(
                        Pose(
                            middleFloor.toFloatArray(),
                            if (floor != null) floor.rotationQuaternion else null
                        )
                    )
                    // Raising updatedScenes again keeps the queued templates for a retry. Scenes
                    // already made in this loop are returned but not appended to testScenes.
                    if (anchor == null) {
                        updatedScenes = true
                        return result
                    }
                    createdScene.setDisplayAnchor(anchor, frozenArCoreScene)
                    result.add(createdScene)
                }
                testScenes.addAll(result)
                return result
            }
        }
    }

    private fun getWoodFrameModelId(): String {
        return "5350c975-ca6b-4c60-8a26-0e41e9ff4f63"
    }

    private fun getWoodModelId(): String {
        return "a117bddc-53fa-4e1d-8acf-37d143047862"
    }

    /**
     * width and height are plain constructor parameters and are not stored. A resourceId of -1
     * means no resource.
     */
    class SceneTemplate(
        val text: String,
        val modelName: String,
        val angle: Double,
        val scale: Float,
        width: Int = -1,
        height: Int = -1,
        val gpsAnchored: Boolean = false,
        val resourceId: Int = -1
    )
}
