/*
 * Builds and runs one note's 3D content as an ARCore-anchored Sceneform node. The content comes
 * from a pillar or flat quad for text, image and invisible notes, a video player for "@gif", a
 * reference-anchor builder for "@ref", or an OBJ or GLB file under basePath. loadAsync downloads
 * the model, and loadModel builds a node chain: this node, then positionNode, then animationNode,
 * then geometryNode, then a wrapper that holds the renderable. Drag, rotate and scale gestures
 * change target poses, anchors or the position node. onUpdate eases toward those targets every
 * frame, turns the content and a translucent "zebra" plate toward the camera, and advances
 * animations. Selection, placement hit tests and collision shapes go to the master scene's model
 * when there is one, and onEndTransformation starts a timer that saves and uploads the scene.
 */
package one.realnote.app.ar

import android.graphics.Bitmap
import android.net.Uri
import com.google.ar.core.Anchor
import com.google.ar.core.Pose
import com.google.ar.core.exceptions.NotTrackingException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.CollisionShape
import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.MathHelper
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import one.realnote.app.AnchorPose
import one.realnote.app.AnchorType
import one.realnote.app.ArAnchor
import one.realnote.app.AppLogger
import one.realnote.app.BitmapUtils
import one.realnote.app.ContentDisplay
import one.realnote.app.FrozenArCoreScene
import one.realnote.app.Global
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity
import one.realnote.app.ModelManager
import one.realnote.app.R
import one.realnote.app.RealnoteGlRenderer
import one.realnote.app.RealnoteSceneViewFragment
import one.realnote.app.SelectionModel
import one.realnote.app.SocketIoClient
import one.realnote.app.Util
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.animation.Animation
import one.realnote.app.render3D.wavefront.WavefrontLoader
import one.realnote.app.geometry.Vector2
import one.realnote.app.http.SceneUploadQueue
import one.realnote.app.render3D.ux.MasterController

/**
 * Each instance belongs to one ContentDisplay. Every node it creates is named with that scene's
 * instanceId as suffix, so nodes from different scenes can be told apart in the scene graph.
 */
class ArModelNode(val display: ContentDisplay) : AnchorNode() {

    init {
        // Gives a name such as "main.<instanceId>".
        name = nameFor("main")
        // The highlight material lives in the companion object and is shared by all nodes. It is
        // requested on the UI thread, and until that future completes highlightMaterials leaves
        // materials unchanged.
        if (highlightMaterial == null) {
            KotlinUtils.runOnUiThread {
                MaterialFactory.makeOpaqueWithColor(
                    MainActivity.getInstance(),
                    Color(android.graphics.Color.rgb(230, 115, 0))
                ).thenAccept { material -> highlightMaterial = material }
            }
        }
    }

    var modelName: String = display.displayModelName
    var modelParameters = ModelConfig()
        private set
    /**
     * Set when loadModel starts and cleared when the node chain has been built or the scene future
     * fails, so a second loadModel in between returns a completed null future.
     */
    private val loadingFlag = AtomicBoolean(false)
    private var visible = true
    /**
     * Height-to-width ratio for quad and pillar content: the built height is baseScale * scale.
     */
    private var baseScale = 1.0f
    var currentScale = 1.0f
        private set
    /**
     * Anchors replaced in applyAnchorState are collected here instead of being detached.
     */
    private val previousAnchors = ArrayList<Anchor>()
    /**
     * The last anchor made by setNewAnchorPosition. It is detached only when it is still the
     * current anchor at the next move.
     */
    private var movedAnchor: Anchor? = null
    var anchorType: AnchorType = AnchorType.UNDEFINED
    /**
     * Multiplied by the frame time to get the easing factor: at 60 fps, 0.0167 * 12 ≈ 0.2 of the
     * remaining distance per frame.
     */
    private val smoothingRate = 12f

    /**
     * The last bitmap given to a gif note. It is handed to a newly created VideoPlayer so the
     * first frame shows.
     */
    private var gifBitmap: Bitmap? = null

    /**
     * Thin translucent yellow plate attached as a child of this node. updateVisibilityByDistance
     * adds it and removeZebraCrossing or refreshShadows remove it.
     */
    var zebraNode: Node? = null
    /**
     * Null means the user never set a rotation. alignRotationToCamera keeps facing-up free notes
     * turned to the camera only while this is null.
     */
    private var rotation: Float? = null

    var pendingOffset = 0.0f
    /**
     * True while an async zebra update started by updateVisibilityByDistance is running, so frames
     * in between start no second job.
     */
    var updatePending = false

    private var initialFocusDone = false
    private var focusPending = false
    private var placed: Boolean = false

    /**
     * Per-submesh materials saved while the highlight material is shown. Null means no highlight
     * is applied.
     */
    private var originalMaterials: ArrayList<Material>? = null
    private var gifPlayer: VideoPlayer? = null
    private var selected: Boolean = false
    var animationNode: AnimatedNode? = null
    private var boundingBoxNode: Node? = null
    var geometryNode: Node? = null
    var positionNode: Node? = null
    var modelRenderable: Renderable? = null
        private set
    var renderedModelNode: Node? = null
        private set
    /**
     * Created after loading and advanced once per frame in onUpdate.
     */
    private var modelAnimator: AnimationPlayer? = null
    /**
     * World-space targets that smoothTransform eases toward and clears once they are reached.
     */
    private var targetPosition: Vector3? = null
    private var targetRotation: Quaternion? = null
    /**
     * Local targets for positionNode, set by setLocalTransform when smoothing is asked for.
     */
    private var localTargetPosition: Vector3? = null
    private var localTargetRotation: Quaternion? = null
    /**
     * Distance and state from the last full visibility check, used to skip repeated zebra work.
     */
    private var lastDistance = 0f
    private var lastNearState = false
    /**
     * Prevents overlapping geometry rebuilds in refreshRotationModel. setUpdating clears it when a
     * rebuild finishes.
     */
    private var updating = false
    private var idleTimer: Timer? = null

    /**
     * Created lazily by getPlacementStrategy and kept for the node's lifetime.
     */
    private var placementStrategy: SurfaceSelector? = null

    /**
     * Set by setTextureFromBitmap when a texture has semi-transparent pixels. It then keeps
     * loadModel and refreshShadows from enabling shadow casting.
     */
    private var noShadow: Boolean = false

    /**
     * Local up axis turned into world space: +Y for GPS-placed content standing on the ground,
     * otherwise +Z (forward negated), the normal of upright content.
     */
    val upDirection: Vector3
        get() {
            val vector = if (isFacingUp) Vector3.up() else Vector3.forward().scaled(-1f)
            return localToWorldDirection(vector)
        }

    fun isPlaced(): Boolean = placed

    fun setPlaced(value: Boolean) {
        this.placed = value
    }

    /**
     * A snapshot of the current anchor and its type, which can be restored later through
     * applyAnchorState.
     */
    fun getAnchorState(): ArAnchor {
        return ArAnchor(anchor, anchorType)
    }

    /**
     * The current world pose with its anchor type. applyWorldPose accepts the same shape back.
     */
    fun getWorldPose(): AnchorPose {
        return AnchorPose(worldPosition, worldRotation, anchorType)
    }

    /**
     * Needs RealnoteSceneViewFragment.instance to be set, or the !! throws.
     */
    val cameraPosition: Vector3
        get() {
            val arSceneView = RealnoteSceneViewFragment.instance!!.arSceneView
            return arSceneView.scene.camera.worldPosition
        }

    /**
     * On pillar surfaces the scale is built into the regenerated geometry, so the stored
     * currentScale is reported. Elsewhere it is the position node's uniform x scale, or 1 before
     * the model has loaded.
     */
    var scale: Float
        get() {
            if (this.isPillarSurface) return currentScale
            val positionNode = positionNode
            return if (positionNode != null) positionNode.localScale.x else 1.0f
        }
        set(newValue) {
            AppLogger.logInfo("Realnote3dModel", "setScale " + newValue)
            currentScale = newValue
            if (!isPillarSurface) {
                val positionNode = positionNode
                if (positionNode != null) positionNode.localScale = Vector3(currentScale, currentScale, currentScale)
            }
        }

    /**
     * Follows the scene's GPS placement flag, which decides the up axis, rotation axis and plane
     * used throughout this class.
     */
    val isFacingUp: Boolean get() = display.scene.isGpsPlacement

    /**
     * A note hanging under a reference model never counts as renderable itself.
     */
    var isRenderable: Boolean
        get() {
            if (parentModel != null) return false
            return visible
        }
        set(newValue) {
            // Switching from hidden to visible clears the distance cache, so the next check runs
            // in full and rebuilds the zebra. Hiding the note, or a note with a parent model,
            // drops the zebra.
            val old = this.visible
            this.visible = newValue
            if (newValue && parentModel == null) {
                if (!old) {
                    lastDistance = 0f
                    lastNearState = false
                }
                updateVisibilityByDistance()
                faceZebraToCamera()
            } else {
                removeZebraCrossing()
            }
        }

    /**
     * An unset rotation reads as 0 degrees.
     */
    val rotationValue: Float?
        get() = rotation ?: 0.0f

    val rotationDegrees: Float
        get() = rotation ?: 0.0f

    /**
     * Turns positionNode to the absolute angle around the same axis upDirection uses. On pillar
     * surfaces only the value is stored, because the angle is part of the generated cylinder
     * segment.
     */
    fun setRotationValue(newValue: Float?) {
        AppLogger.logInfo("Realnote3dModel", "setrotation " + newValue)
        rotation = newValue
        if (!this.isPillarSurface) {
            val positionNode = positionNode
            val quaternion = if (display.scene.isGpsPlacement)
                Quaternion(Vector3.up(), rotationDegrees)
            else
                Quaternion(Vector3.forward().scaled(-1.0f), rotationDegrees)
            positionNode?.setLocalRotation(quaternion)
        }
    }

    /**
     * True only for text, image or invisible content whose reference model is named "pillar". That
     * content is drawn as a curved strip around the pillar instead of a flat quad.
     */
    val isPillarSurface: Boolean
        get() {
            val value = parentModel?.modelName
            val isPillar = value != null && value == "pillar"

            val isTextOrImage = when (modelName) {
                "text", "image", "invisible" -> true
                else -> false
            }

            return isPillar && isTextOrImage
        }

    /**
     * The material and visualizer changes happen before the flag is stored.
     */
    var isSelectedState: Boolean
        get() = selected
        set(value) {
            if (value) applySelection() else removeSelection()
            selected = value
        }

    /**
     * True while this scene is the current scene.
     */
    val isPreviewMode: Boolean get() = this.display.scene.isCurrentScene

    /**
     * Attached scenes forward selection, collision and placement to the master scene's model.
     */
    private val isAttachedToMaster: Boolean get() = this.display.scene.hasMasterSceneGuid()

    val rootModel: ArModelNode?
        get() {
            if (display.scene.isPlayground && Global.isNearby) return null

            if (display.scene.referenceScene != null) {
                val referenceScene = display.scene.referenceScene!!
                if (referenceScene.isPlayground) {
                    return if (Global.isNearby) {
                        this
                    } else {
                        display.scene.referenceScene!!.contentDisplay.realnoteModel
                    }
                }
            }

            if (isInTrackingMode) return this

            // walk up the node tree until a reference model is found
            var node: Node? = parent
            while (node != null) {
                if (node is ArModelNode && node.modelName == "@ref") {
                    return node
                }
                node = node.parent
            }
            return this
        }

    /**
     * Unlike isPillarSurface, this holds for any content type whose reference model is named
     * "pillar".
     */
    val isPillarType: Boolean
        get() {
            val value = parentModel?.modelName
            if (value != null) {
                return value == "pillar"
            }
            return false
        }

    private val masterModel: ArModelNode?
        get() = display.scene.masterScene?.contentDisplay?.realnoteModel

    val masterModelOrSelf: ArModelNode
        get() = masterModel ?: this

    /**
     * Found through the display's reference scene, not through the node parent chain.
     */
    val parentModel: ArModelNode?
        get() = display.scene.referenceScene?.contentDisplay?.realnoteModel

    /**
     * Reads "modelGreen.webp" from the model's folder. The result is whatever BitmapUtils returns
     * for a missing file.
     */
    fun loadGreenPreview(): Bitmap? {
        val webpFile = this.getResolvedModelPath() + "/modelGreen.webp"
        return BitmapUtils.loadBitmapFile(webpFile)
    }

    /**
     * A gif note has no preview image, so it returns a fully transparent bitmap the size of the
     * video, or null before a player exists.
     */
    fun loadPreview(): Bitmap? {
        if (modelName == "@gif") {
            val gifPlayer = this.gifPlayer
            if (gifPlayer != null) {
                val bitmap = Bitmap.createBitmap(gifPlayer.getVideoWidth(), gifPlayer.getVideoHeight(), Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(0)
                return bitmap
            }
            return null
        }
        val webpFile = this.getResolvedModelPath() + "/model.webp"
        return BitmapUtils.loadBitmapFile(webpFile)
    }

    val isSelectionLocked get() = this.display.scene.isLocalOnly

    /** Set once a preview model has been dragged; the translation gesture then skips its angle check. */
    var isLocked = false

    /**
     * Projects the centre of the renderable's box collision shape, taken through the wrapper node
     * under geometryNode, onto the frozen frame. The centre counts as on screen when x is within
     * the view width and y lies in a centred square band. For a 1080×2340 view, y must lie between
     * 630 and 1710. It returns null when there is no box, no wrapper, no projection, or an
     * exception.
     */
    fun isNoteOnScreen(frozenArCoreScene: FrozenArCoreScene): Boolean? {
        try {
            val collisionShape = modelRenderable?.collisionShape
            if (collisionShape is Box) {
                val center = collisionShape.center
                val worldCenter = this.geometryNode?.children?.get(0)?.localToWorldPoint(center)
                if (worldCenter != null) {
                    val centerCoordinates = floatArrayOf(worldCenter.x, worldCenter.y, worldCenter.z)
                    val centerPointOnScreen = frozenArCoreScene.getCameraProjector()?.toScreenPoint(centerCoordinates)

                    val viewWidth = frozenArCoreScene.getViewWidth()
                    val lowY: Double = frozenArCoreScene.getViewHeight() / 2.0 - frozenArCoreScene.getViewWidth() / 2.0
                    val highY: Double = frozenArCoreScene.getViewHeight() / 2.0 + frozenArCoreScene.getViewWidth() / 2.0

                    AppLogger.logVerbose("Realnote3dModel", "checkIfNoteOnScreen: centerPointOnScreen = $centerPointOnScreen")
                    if (centerPointOnScreen != null) {
                        return centerPointOnScreen.x >= 1 && centerPointOnScreen.x < viewWidth &&
                                centerPointOnScreen.y > lowY && centerPointOnScreen.y < highY
                    }
                }
            }
            return null
        } catch (e: Exception) {
            Util.logException(e)
            return null
        }
    }

    /**
     * Returns a future for built-in content kinds and null for file-backed models, which tells
     * loadModel to use the OBJ or GLB loaders instead.
     */
    private fun createModelNode(
        rotation: Float?,
        scale: Float
    ): CompletableFuture<Node>? {
        val rot = rotation ?: 0.0f
        if (modelName == "@ref") {
            return ReferenceAnchorBuilder.build(isFacingUp)
        }
        if (modelName == "@gif") {
            val gifUrl = display.gifUrlOrPath
            // Gif content uses a default config instead of one loaded for the model name.
            modelParameters = ModelConfig()
            val gifPlayer = VideoPlayer()
            val nodePromise = gifPlayer.playVideo(gifUrl, true, isFacingUp)
            // Replays the last bitmap received before the player existed.
            gifPlayer.updateFrame(gifBitmap)
            this.gifPlayer = gifPlayer
            return nodePromise
        }
        if (modelName != "text" && modelName != "image" && modelName != "invisible") {
            return null
        }
        val promise = CompletableFuture<Node>()
        val parentModel = this.parentModel
        val parentModelName: String? = display.scene.referenceScene?.contentDisplay?.displayModelName
        // On a pillar the content becomes a curved segment. Its radius grows 1 cm per display
        // index, so index 2 gets 0.46 m and stacked notes do not overlap.
        if (parentModel != null && parentModelName != null && parentModelName == "pillar") {
            val builder = CylinderSegmentBuilder()
            builder.angle = rot
            builder.width = scale
            builder.height = baseScale * scale
            builder.segmentSize = 0.02f
            builder.radius = displayIndex * 0.01f + 0.44f
            builder.createRenderable().thenAccept { renderable -> promise.complete(wrapRenderable(renderable)) }
        } else {
            // Elsewhere a flat quad scale wide and baseScale * scale tall.
            FlatContentBuilder.buildQuad(scale, baseScale * scale)
                .thenAccept { renderable -> promise.complete(wrapRenderable(renderable)) }
        }
        return promise
    }

    /**
     * Plain concatenation of basePath and the name, so any separator must already end basePath.
     */
    private fun getResolvedModelPath(nameModel: String? = null): String {
        val name = nameModel ?: modelName
        return basePath + name
    }

    /**
     * The file URL form that loadGLB passes to Uri.parse.
     */
    private fun getResolvedPathUrl(nameModel: String?): String {
        return "file://" + getResolvedModelPath(nameModel)
    }

    /**
     * Builds names such as "geometry.<instanceId>".
     */
    private fun nameFor(suffix: String): String {
        return suffix + "." + display.scene.instanceId
    }

    /**
     * Puts back the material saved for each submesh index. The saved list is dropped even when
     * there is no renderable.
     */
    private fun restoreOriginalMaterials() {
        val renderable = modelRenderable
        if (renderable != null && originalMaterials != null) {
            for (index in 0 until renderable.submeshCount) {
                renderable.setMaterial(index, originalMaterials!![index])
            }
        }
        this.originalMaterials = null
    }

    /**
     * Returns true when a highlight was already applied or at least one submesh got the highlight
     * material. Submeshes whose material is null keep a null entry and are not replaced. Nothing
     * happens while the shared highlight material is not ready.
     */
    private fun highlightMaterials(): Boolean {
        var highlighted = originalMaterials != null
        if (highlightMaterial != null && originalMaterials == null) {
            val renderable = modelRenderable
            if (renderable != null) {
                val size = renderable.submeshCount
                originalMaterials = ArrayList(size)
                for (index in 0 until size) {
                    val origin = renderable.getMaterial(index)
                    originalMaterials!!.add(index, origin)
                    if (origin != null) {
                        renderable.setMaterial(index, highlightMaterial!!)
                        highlighted = true
                    }
                }
            }
        }
        return highlighted
    }

    /**
     * GPS-placed scenes can always be placed. A tracking-mode scene with a reference model can be
     * placed only when that model's placement strategy has no surface constraint.
     */
    fun canPlaceHere(): Boolean {
        val scene = display.scene
        scene.referenceScene
        val parent = parentModel
        if (scene.isGpsPlacement) {
            return true
        }
        if (scene.isAnchorDisplayed && parent != null) {
            val selector = parent.getPlacementStrategy()
            if (selector.constraint == SurfaceSelector.SurfaceConstraint.None) {
                return true
            }
        }
        return false
    }

    /**
     * Position of this scene in the master's attached list. indexOf returns -1 when the scene is
     * absent, and max raises that to 0, as it does when there is no master.
     */
    private val displayIndex: Int
        get() = max(0, display.scene.masterScene?.attachedScenes?.indexOf(display.scene) ?: 0)

    /**
     * An attached note hit-tests with its own current scale instead of the given factor. The test
     * runs on the master's placement strategy, or on this node's own when there is no master.
     */
    fun findPlacementHit(
        ray: Ray,
        scaleFactor: Float,
        startPointDelta: Vector3
    ): SurfaceSelector.SurfaceHit? {
        val scale = if (isAttachedToMaster) this.scale else scaleFactor
        return masterModelOrSelf.getPlacementStrategy().hitTest(ray, scale, startPointDelta)
    }

    /**
     * Runs synchronously on the UI thread, so materials are restored and the bounding box is
     * hidden before the caller continues.
     */
    private fun removeSelection() {
        if (isAttachedToMaster) {
            masterModel?.removeSelection()
            return
        }

        KotlinUtils.runOnUiThreadSync("removeSelection") {
            AppLogger.logVerbose("Realnote3dModel", "removeSelection going to call restoreOriginalMaterial")
            restoreOriginalMaterials()
            activeSelection?.handleTap()
            boundingBoxNode?.isEnabled = false
            SelectionVisualizer.detach(this)
        }
    }

    /**
     * The field is cleared at once, so checks on later frames already see no zebra. The node is
     * detached later on the UI thread.
     */
    private fun removeZebraCrossing() {
        val oldZebra = this.zebraNode
        if (oldZebra != null) {
            this.zebraNode = null
            KotlinUtils.runOnUiThread("RemoveZebraCrossing") {
                oldZebra.setParent(null)
            }
        }
    }

    /**
     * The && chain short-circuits, so highlightMaterials runs only when the user is not logged in,
     * the scene is not placed, and the content is not text, image or invisible.
     */
    fun applySelection() {
        if (isAttachedToMaster) {
            masterModel?.applySelection()
            return
        }

        AppLogger.logInfo("Realnote3dModel", "applySelection " + display.displayModelName)

        KotlinUtils.runOnUiThreadSync("applySelection") {
            if (!Global.isLoggedIn && !display.scene.isPlaced &&
                !isTextOrImageOrInvisible && !highlightMaterials()
            ) {
                isInTrackingMode
            }
            SelectionVisualizer.attachTo(this)
        }
    }

    /**
     * positionNode must exist, so this needs a loaded model. A free note without anchor or
     * reference gets anchored where it ended. The save timer starts after rotate, scale and
     * transform gestures, and after translate gestures only in tracking mode.
     */
    fun onEndTransformation(transformationType: TransformationType) {
        AppLogger.logVerbose("Realnote3dModel", "onEndTransformation: " + positionNode!!.localPosition + " " + transformationType)
        if (this.anchor == null && parentModel == null) {
            this.fixWithAnchor()
        }
        if (transformationType != TransformationType.Translate || isInTrackingMode) {
            startSelectionTimer()
        }
    }

    /**
     * Anchors the node at its current world pose through the AR session. Calling it while an
     * anchor exists trips the assertion. Failures are logged and leave the node unanchored.
     */
    fun fixWithAnchor() {
        try {
            if (anchor != null) {
                Util.assertTrue(false)
            } else {
                val pose = AnchorPose(this.worldPosition, this.worldRotation)
                val anchor = RealnoteSceneViewFragment.instance?.arSceneView?.session?.createAnchor(pose)
                if (anchor == null) {
                    AppLogger.logWarning("Realnote3dModel", "fixWithAnchor failed")
                } else {
                    setAnchor(anchor)
                }
            }
        } catch (e: Exception) {
            AppLogger.logWarning("Realnote3dModel", "fixWithAnchor failed")
        }
    }

    /**
     * Each call cancels the pending timer, so a burst of gestures gives one save five seconds
     * after the last. Only scenes that are not current are handled: other scenes stop rendering,
     * the creation date is reset, and the new pose, scale and rotation go out over the socket at
     * once.
     */
    private fun startSelectionTimer() {
        idleTimer?.cancel()
        idleTimer = null

        if (!display.scene.isCurrentScene) {
            val scene = display.scene
            one.realnote.app.Scenes.instance.stopRenderingScenesExcept(scene)
            scene.dateCreated = org.joda.time.DateTime.now()

            val lat = scene.location.latitude
            val lng = scene.location.longitude
            val guid = scene.guid
            val parentGuid = scene.referenceScene?.guid
            val dateCreated = scene.dateCreated.toString()
            val mappedPose = scene.contentDisplay.persistentPose
            val placement = scene.contentDisplay.modelRelativePose
            SocketIoClient.emitUpdateNote(
                lat,
                lng,
                guid,
                parentGuid,
                dateCreated,
                mappedPose,
                placement,
                scale,
                rotationValue
            )
            // save and upload the scene once the transformation has settled
            idleTimer = Timer()
            // The scene is checked again when the timer fires, because it may have become current
            // during the five seconds.
            idleTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    idleTimer?.cancel()
                    idleTimer = null

                    val scene = display.scene
                    if (!scene.isCurrentScene) {
                        scene.saveToLocalCache(false, true)
                        SceneUploadQueue.getInstance().enqueueScene(scene)
                    }
                }
            }, 5000L)
        }
    }

    /**
     * Has no effect while no scene view fragment exists.
     */
    fun attachToScene() {
        val arFragment = RealnoteSceneViewFragment.instance
        if (arFragment != null) {
            val arSceneView = arFragment.arSceneView
            this.setParent(arSceneView.scene)
        }
    }

    /**
     * Ignored in preview mode. A placed scene opens itself, and an unplaced one opens its root
     * master scene.
     */
    fun onTap() {
        if (!isPreviewMode) {
            AppLogger.logInfo("Realnote3dModel", "onTap " + this.display.scene.guid)
            if (display.scene.isPlaced) {
                one.realnote.app.SceneManager.getInstance().onNoteClicked(display.scene)
            } else {
                one.realnote.app.SceneManager.getInstance().onNoteClicked(display.scene.rootMasterScene)
            }
        }
    }

    fun setVisible(visible: Boolean) {
        isRenderable = visible
    }

    fun setHighlighted(highlighted: Boolean) { if (highlighted) highlightMaterials() else restoreOriginalMaterials() }

    fun setTouched(touched: Boolean) {
        display.scene.isTouched = touched
    }

    /**
     * Clears the pending flag so startFocusIfNeeded may queue another focus animation, and stops
     * only a focus animation, not others.
     */
    fun cancelFocus() {
        focusPending = false
        val animationNode = this.animationNode
        if (animationNode != null) {
            val focus = animationNode.animation
            if (focus != null && focus.isFocusing) {
                focus.reset()
            }
        }
    }

    /**
     * Does nothing while a focus animation is already running. The first call plays the "found"
     * animation (skipped in tracking mode) and marks the initial focus done. Later calls start a
     * focus animation only when MasterController has no selection and none is pending.
     */
    fun startFocusIfNeeded() {
        val animationNode = this.animationNode
        if (animationNode != null) {
            val activeAnimation = animationNode.animation
            val alreadyFocusing = activeAnimation != null &&
                    activeAnimation.isFocusing &&
                    activeAnimation.isRunning
            if (alreadyFocusing) return

            if (!Global.isFocusAnimationDisabled && !Global.isNearby) {
                if (!initialFocusDone) {
                    if (!isInTrackingMode) {
                        animationNode.animation = createFoundAnimation()
                    }
                    initialFocusDone = true
                } else if (MasterController.selected == null && !focusPending) {
                    focusPending = true
                    animationNode.animation = buildFocusAnimation()
                }
            }
        }
    }

    /**
     * The focus axis follows the facing: Y for upright GPS content, Z otherwise.
     */
    fun buildFocusAnimation(): Animation {
        val focus: Animation = if (isFacingUp) {
            Animation.create("focusY")
        } else {
            Animation.create("focusZ")
        }
        focus.start()
        return focus
    }

    fun createFoundAnimation(): Animation {
        val foundAnim = Animation.create("found")
        // The animation currently on the node is passed to start.
        foundAnim.start(this.animationNode?.animation)
        return foundAnim
    }

    fun setFocusAnimation(value: Animation?) {
        animationNode?.animation = value
    }

    fun isAlwaysFacingToCamera(): Boolean = modelParameters.isAlwaysFacingToCamera()

    /**
     * Easing runs first, so camera facing and the zebra work from this frame's updated pose.
     */
    override fun onUpdate(frameTime: FrameTime) {
        smoothTransform(frameTime.deltaSeconds)

        val modelAnimatorVal = modelAnimator
        if (modelAnimatorVal != null) {
            modelAnimatorVal.advance()
        }
        if (isAlwaysFacingToCamera()) {
            alignRotationToCamera()
        }

        updateVisibilityByDistance()
        faceZebraToCamera()
    }

    /**
     * Attached notes return the master's shape, so taps on them resolve to the master's geometry.
     */
    override fun getCollisionShape(): CollisionShape? {
        val master = masterModel
        if (master != null) {
            return master.modelRenderable?.collisionShape
        }
        return modelRenderable?.collisionShape
    }

    /**
     * Once within 5 cm of its target the position snaps to it; rotation snaps when only the w
     * components differ by less than 0.01. A world target left pending drops the anchor, because
     * an AnchorNode follows its anchor and would undo the smoothed pose. A local target moves the
     * position node also when no world target is pending.
     */
    private fun smoothTransform(dt: Float) {
        var targetT = targetPosition
        var targetR = targetRotation
        // Only the w components are compared, so rotations that differ only in x, y or z snap at
        // once.
        if (targetR != null && abs(targetR.w - worldRotation.w) < 0.01) {
            worldRotation = targetR
            targetRotation = null
            targetR = null
        }

        if (targetT != null && Vector3.subtract(targetT, worldPosition).length() < 0.05) {
            worldPosition = targetT
            targetPosition = null
            targetT = null
        }

        if (targetT == null && targetR == null && localTargetPosition == null) {
            return
        }

        if (anchor != null && (targetT != null || targetR != null)) {
            AppLogger.logWarning(
                "Realnote3dModel",
                "updateTrackedPoseSmooth: anchor is set, remove anchor"
            )
            anchor = null
        }

        // Easing factor for this frame, for example 0.016 s * 12 = 0.192. At 1/12 s or more it
        // clamps to 1 and the target is reached in one step.
        val t = MathHelper.clamp(dt * smoothingRate, 0f, 1f)
        if (targetT != null) {
            // depth moves slower than the lateral axes unless the model faces up
            val dEdge2 = if (isFacingUp) t else t / 5f
            worldPosition = lerpInCamera(worldPosition, targetT, t, t, dEdge2)
        }

        if (targetR != null) {
            worldRotation = Quaternion.slerp(worldRotation, targetR, t)
        }

        val localT = localTargetPosition
        val localR = localTargetRotation
        val positionNode = this.positionNode
        // Both local targets are needed, and all three axes move at a fifth of the world rate.
        if (localT != null && localR != null && positionNode != null) {
            val dEdge = t / 5f
            val p: Vector3 = positionNode.localPosition
            positionNode.localPosition = lerpInCamera(p, localT, dEdge, dEdge, dEdge)
            positionNode.localRotation = Quaternion.slerp(positionNode.localRotation, localR, dEdge)
        }
    }

    /**
     * Interpolates in the camera's local space, so movement across the screen and movement in
     * depth can use different rates. With z going from -2 to -4 at a rate of 0.04, the new z is
     * -2.08. The result is turned back into world space.
     */
    fun lerpInCamera(a: Vector3, b: Vector3, dEdge0: Float, dEdge1: Float, dEdge2: Float): Vector3 {
        val camera = RealnoteSceneViewFragment.instance!!.arSceneView.scene.camera
        val a1 = camera.worldToLocalPoint(a)
        val b1 = camera.worldToLocalPoint(b)
        val interpolated = Vector3(
            MathHelper.lerp(a1.x, b1.x, dEdge0),
            MathHelper.lerp(a1.y, b1.y, dEdge1),
            MathHelper.lerp(a1.z, b1.z, dEdge2)
        )
        return camera.localToWorldPoint(interpolated)
    }

    /**
     * Keeps the zebra plate in step with the camera: it exists while the note counts as tilted
     * down, and is removed otherwise. The camera distance is measured in this node's local space.
     */
    private fun updateVisibilityByDistance() {
        try {
            if (!isRenderable || isInTrackingMode) return

            val camera = RealnoteSceneViewFragment.instance!!.arSceneView.scene.camera
            val referencePosition = worldToLocalPoint(camera.worldPosition)

            updateZebraHeight()

            var referenceDistance = referencePosition.length()

            // In preview, closer than 1 m, nothing changes.
            if (isPreviewMode && referenceDistance < 1) {
                return
            }

            // Content that is not facing up always counts as tilted down. Facing-up content counts
            // only when the position node sits more than 0.2 m above or below this node.
            var tiltedDown = false
            if (this.isFacingUp) {
                val locNode = this.positionNode
                if (locNode != null && abs(locNode.localPosition.y) > 0.2f) {
                    tiltedDown = true
                }
            } else {
                tiltedDown = true
            }

            // Skips the update while a zebra exists, the distance has changed by less than 0.5 and
            // the state is the same. With a last distance of 3.0, a distance of 3.3 is skipped and
            // 3.6 goes on.
            if (zebraNode != null && abs(referenceDistance - lastDistance) < 0.5 && lastNearState == tiltedDown) {
                return
            }
            lastDistance = referenceDistance
            lastNearState = tiltedDown

            // Only one async job runs at a time. Frames arriving meanwhile are dropped, and the
            // cached distance is already updated for them.
            if (!updatePending) {
                updatePending = true
                KotlinUtils.asyncWithoutResult {
                    try {
                        if (tiltedDown) {
                            pendingOffset = referenceDistance
                            if (zebraNode == null) {
                                KotlinUtils.runOnUiThread("AddZebraCrossing") {
                                    MaterialFactory.makeTransparentWithColor(
                                        MainActivity.getInstance(),
                                        Color(1.0f, 0.85f, 0.0f, 0.5f)
                                    ).thenAccept { material ->
                                        // An earlier frame's request may have made it meanwhile.
                                        if (zebraNode != null) return@thenAccept
                                        val zebra = Node()
                                        zebra.name = nameFor("zebraCrossing")
                                        // A slab 0.6 m by 0.3 m and 1 mm thick, centred on this
                                        // node.
                                        zebra.renderable = ShapeFactory.makeCube(
                                            Vector3(0.6f, 0.001f, 0.3f), Vector3.zero(), material
                                        )
                                        zebra.setParent(this@ArModelNode)
                                        zebraNode = zebra
                                        updateZebraHeight()
                                        faceZebraToCamera()
                                    }
                                }
                            }
                        } else {
                            removeZebraCrossing()
                        }
                    } catch (e: Exception) {
                        Util.logException(e)
                    }
                    updatePending = false
                }
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
    }

    /**
     * The previous anchor is kept in previousAnchors rather than detached. A null state clears the
     * anchor and marks the node as freely placed.
     */
    fun applyAnchorState(anchorState: ArAnchor?) {
        if (anchorState != null) {
            AppLogger.logVerbose("Realnote3dModel", "preview1-- set realnoteAnchor " + anchorState.type)
            val oldAnchor = anchor
            if (oldAnchor != null) {
                previousAnchors.add(oldAnchor)
            }

            anchor = anchorState.anchor
            if (oldAnchor != null && oldAnchor != anchorState.anchor) {
                AppLogger.logInfo("Realnote3dModel", "preview1-- DONT detach old anchor for stabability!")
            }
            anchorType = anchorState.type
        } else {
            anchor = null
            anchorType = AnchorType.FreeAchor
        }
    }

    /**
     * Without a pending target the node jumps to the pose. With one, the pose becomes the new
     * target and is eased toward by smoothTransform. The node is enabled in both cases.
     */
    fun applyWorldPose(newValue: AnchorPose) {
        anchorType = newValue.anchorType
        if (targetPosition == null) {
            worldPosition = newValue.position
            worldRotation = newValue.rotation
        }
        targetPosition = newValue.position
        targetRotation = newValue.rotation
        this.setEnabled(true)
    }

    val isInTrackingMode: Boolean
        get() = this.display.scene.isAnchorDisplayed

    /**
     * Smooth mode only stores targets for smoothTransform. Otherwise the pose is applied at once
     * and pending local targets are dropped. On pillar surfaces the rotation is applied
     * immediately and rotateBy(0) rebuilds the curved geometry.
     */
    fun setLocalTransform(position: Vector3, rotation: Quaternion, smooth: Boolean) {
        if (this.isPillarSurface) {
            val positionNode = this.positionNode
            if (positionNode != null) {
                positionNode.localRotation = rotation
            }
            rotateBy(0f)
        }

        if (smooth) {
            localTargetPosition = position
            localTargetRotation = rotation
        } else {
            localTargetPosition = null
            localTargetRotation = null
            val positionNode = this.positionNode
            if (positionNode != null) {
                positionNode.localPosition = position
            }
            val positionNode1 = this.positionNode
            if (positionNode1 != null) {
                positionNode1.localRotation = rotation
            }
        }
    }

    /**
     * Adds the delta to the stored angle, for example 30 + 15 = 45 degrees. If the master is a
     * pillar surface the geometry is rebuilt at the new angle. Otherwise setRotationValue turns
     * the position node to the new absolute angle. Returns true in every case shown.
     */
    fun rotateBy(deltaDegrees: Float): Boolean {
        val rot = rotation ?: 0.0f
        val newValue = rot + deltaDegrees
        val master = masterModelOrSelf
        if (master.isPillarSurface) {
            refreshRotationModel(newValue, master.currentScale)
        } else {
            val positionNode = positionNode
            if (positionNode != null) {
                setRotationValue(newValue)
                // Outside tracking mode the axis comes from this node's frame, inside it from the
                // position node's frame.
                val axis = if (!isInTrackingMode) {
                    if (isFacingUp) localToWorldDirection(Vector3.up())
                    else localToWorldDirection(Vector3.forward().scaled(-1.0f))
                } else {
                    if (isFacingUp) positionNode.localToWorldDirection(Vector3.up())
                    else positionNode.localToWorldDirection(Vector3.forward().scaled(-1.0f))
                }

                AppLogger.logInfo("Realnote3dModel", "onRotate " + axis)
                val deltaRotation = Quaternion(axis, deltaDegrees)

                val baseRotation: Quaternion = positionNode.worldRotation
                // setRotationValue has already turned the node by the delta, so the base rotation
                // is kept as it is and the delta is not applied a second time.
                val newRotation: Quaternion = baseRotation

                AppLogger.logInfo("Realnote3dModel", "baseRotation=" + baseRotation)
                AppLogger.logInfo("Realnote3dModel", "rot=$deltaRotation")
                AppLogger.logInfo("Realnote3dModel", "rot1=$newRotation")
                positionNode.worldRotation = newRotation
            }
        }

        // Outside tracking mode the selection visual is refit to the new pose.
        if (!isInTrackingMode) {
            SelectionVisualizer.updateScale(this)
        }

        return true
    }

    /**
     * Rebuilds only when the angle or scale changes by more than 0.01 and no rebuild is running.
     * The new values are stored first, so repeated calls with the same values do nothing.
     */
    private fun refreshRotationModel(rotation: Float, scale: Float) {
        if ((abs(rotation - rotationDegrees) > 0.01 || abs(scale - currentScale) > 0.01) && !updating) {
            updating = true
            this.rotation = rotation
            currentScale = scale
            if (positionNode != null && geometryNode != null) {
                KotlinUtils.runOnUiThread("updateRotationSensitiveModel") {
                    // Regenerates the geometry for the new angle and scale and puts it on the
                    // wrapper under geometryNode. The first material of the old renderable is
                    // kept, so textures survive the rebuild.
                    val future = createModelNode(rotation, scale)
                    val futureAccepted = future?.thenAccept { node ->
                        try {
                            val current = modelRenderable
                            val newRenderable = node.renderable
                            if (current != null && newRenderable != null) {
                                val material = current.getMaterial(0)
                                node.renderable?.setMaterial(0, material)

                                val wrapperRenderable = geometryNode!!.children[0]
                                wrapperRenderable.renderable = newRenderable

                                this.modelRenderable = newRenderable
                            }
                            AppLogger.logVerbose("Realnote3dModel", "updateRotationSensitiveModel: this.modelRenderable was set to it.renderable")
                        } catch (e: Exception) {
                            Util.logException(e)
                        }
                        setUpdating(false)
                    }
                    futureAccepted?.exceptionally { e ->
                        setUpdating(false)
                        Util.logException(e)
                        null
                    }
                }
            } else {
                // Without a loaded node chain there is nothing to rebuild, so the flag is released
                // at once.
                updating = false
            }
        }
    }

    /**
     * Local y = the renderer's depth threshold + camera height above this node. With the camera
     * 1.5 m above and a threshold of -1.2, the plate sits at 0.3.
     */
    fun updateZebraHeight() {
        // keep the zebra crossing at a fixed height relative to the camera
        val y = RealnoteGlRenderer.INSTANCE.getDepthThreshold().toFloat() + (cameraPosition.y - worldPosition.y)
        zebraNode?.localPosition = Vector3(0f, y, 0f)
    }

    /**
     * Only the horizontal direction to the camera is used, so the plate stays level. Looking along
     * the negated direction turns its +Z side toward the camera.
     */
    fun faceZebraToCamera() {
        val zebra = zebraNode
        if (zebra != null) {
            val camera = RealnoteSceneViewFragment.instance!!.arSceneView.scene.camera
            val dir = worldToLocalPoint(camera.worldPosition)
            dir.y = 0f
            zebra.localRotation = Quaternion.lookRotation(dir.scaled(-1f), Vector3.up())
        }
    }

    /**
     * Applies when the model config asks for camera facing, or for free, upright notes that the
     * user has not rotated and that are not locked. Wall-anchored notes are reset to identity
     * instead.
     */
    fun alignRotationToCamera() {
        if (modelParameters.isAlwaysFacingToCamera() ||
            !isInTrackingMode && isFacingUp && rotation == null && !isSelectionLocked
        ) {
            if (anchorType != AnchorType.WallAnchor) {
                val camera = RealnoteSceneViewFragment.instance!!.arSceneView.scene.camera
                // Only the yaw is kept: x and z are cleared and the rest is normalised. (0.1, 0.7,
                // 0.05, 0.7) becomes (0, 0.707, 0, 0.707), a 90° turn about Y.
                val worldRotation = camera.worldRotation
                worldRotation.x = 0f
                worldRotation.z = 0f
                worldRotation.normalize()
                positionNode?.worldRotation = worldRotation
            } else {
                this.positionNode?.localRotation = Quaternion.identity()
            }
        }
    }

    val isTextOrImageOrInvisible get() = when (modelName) { "text", "image", "invisible" -> true; else -> false }

    /**
     * Tracking-mode notes slide along surfaces of their parent model. Other notes are re-anchored
     * freely in the world.
     */
    fun updatePosition(newP: Vector3, startPointDelta: Vector3) {
        if (isInTrackingMode) {
            translateByRay(newP, startPointDelta)
        } else {
            updateFreePosition(newP, startPointDelta)
        }
    }

    /**
     * Moves the anchor or target first, so turning toward the camera and the zebra use the new
     * spot. Wall anchors keep their orientation.
     */
    fun updateFreePosition(newP: Vector3, startPointDelta: Vector3) {
        synchronized(this.worldPosition) {
            AppLogger.logInfo("Realnote3dModel", "preview1-- updateFreePositionWithRay  " + this.worldPosition + " -> newP: " + newP)
            setNewAnchorPosition(newP)
            isFacingUp
            AppLogger.logInfo("Realnote3dModel", "newPos: " + newP)

            if (this.anchorType != AnchorType.WallAnchor) {
                alignRotationToCamera()
            }

            faceZebraToCamera()
        }
    }

    /**
     * Casts a ray from the camera through newP. If any step finds no hit, the method returns early
     * and nothing changes.
     */
    private fun translateByRay(newP: Vector3, startPointDelta: Vector3) {
        val parentScene = parentModel?.display?.scene?.resolveMasterScene()
        // Scale of the model in the parent's master scene, or 1 when none can be found.
        val rootScale: Float = parentScene?.contentDisplay?.realnoteModel?.scale ?: 1f

        // Parents that only accept attachable surfaces make the note use the hit-test path, as
        // preview and unplaced notes do.
        val treatLikeWall = parentModel?.getPlacementStrategy()?.constraint ==
                SurfaceSelector.SurfaceConstraint.RestrictedToAttachableSurface

        var newPos = Vector3()
        val ray = Ray(this.cameraPosition, Vector3.subtract(newP, this.cameraPosition))
        AppLogger.logInfo("Realnote3dModel", "Translation a " + treatLikeWall + "  " + (treatLikeWall || this.isPreviewMode || !placed))

        val rot: Quaternion?
        if (!treatLikeWall && !this.isPreviewMode && placed) {
            // Placed notes slide within their own plane, keeping the offset between the grab point
            // and the note.
            val planePoint = projectRayOnModelPlane(ray) ?: return
            // A start offset with more than 2 cm along the up direction is rejected and the note
            // goes to the plane point itself, so the drag stays within the plane.
            if (Vector3.dot(startPointDelta, this.upDirection) > 0.02) {
                AppLogger.logWarning("Realnote3dModel", "invalid startPointDelta $startPointDelta")
                newPos = planePoint
            } else {
                newPos = Vector3.add(planePoint, startPointDelta)
            }
            rot = null
        } else {
            // The parent's placement strategy gives both position and orientation. Any anchor is
            // dropped, because the pose is now driven by targets.
            val planeHit = parentModel?.findPlacementHit(ray, rootScale, startPointDelta) ?: return
            val noAnchor = anchor == null
            Util.assertTrue(noAnchor)
            if (!noAnchor) {
                anchor = null
            }
            newPos = planeHit.toPose().position
            val hitRotation = planeHit.toPose().rotation
            rot = hitRotation

            // On a pillar the note sits 1 cm in front of the surface. Each display index adds
            // another 1 cm, so index 3 on a pillar ends up 4 cm out.
            if (isPillarType) {
                val zOffset = Vector3.back().scaled(0.01f)
                this.worldRotation = hitRotation
                val zOffsetTrans = Quaternion.rotateVector(hitRotation, zOffset)
                AppLogger.logInfo("Realnote3dModel", "zOffsetTrans=$zOffsetTrans")
                newPos = Vector3.add(newPos, zOffsetTrans)
            }
            if (this.displayIndex > 0) {
                val zOffset = Vector3.back().scaled(this.displayIndex * 0.01f)
                this.worldRotation = hitRotation
                val zOffsetTrans = Quaternion.rotateVector(hitRotation, zOffset)
                AppLogger.logInfo("Realnote3dModel", "zOffsetTrans=$zOffsetTrans")
                newPos = Vector3.add(newPos, zOffsetTrans)
            }
        }

        AppLogger.logInfo("Realnote3dModel", "newP=" + newPos + " worldPosition=" + this.worldPosition + " local=" + this.positionNode?.localPosition)
        // The position is eased in smoothTransform, while the zebra plate jumps to it at once.
        this.targetPosition = newPos
        zebraNode?.worldPosition = newPos
        placed = true

        if (rot != null) {
            this.targetRotation = rot
        }

        // A zero turn reapplies the stored rotation, which also rebuilds pillar geometry.
        this.rotateBy(0.0f)

        one.realnote.app.Scenes.instance.stopRenderingScenesExcept(display.scene)
    }

    /**
     * Intersects the ray with the plane through the pending target, or the current position, whose
     * normal is upDirection. The ray is sampled one unit along from its origin.
     */
    fun projectRayOnModelPlane(ray: Ray): Vector3? {
        val rayPoint = ray.getPoint(1.0f)
        val rayDirection = ray.direction
        val up = upDirection
        val planePoint = targetPosition ?: worldPosition
        var result = PlaneLineIntersector.intersectLine(planePoint, up, rayPoint, rayDirection)
        // looking upwards or parallel to the ground: place the model at the maximum distance
        if (isFacingUp && !isInTrackingMode && (ray.direction.y >= 0f || result == null)) {
            result = Vector3.add(
                Vector3(rayPoint.x, planePoint.y, rayPoint.z),
                Vector3(rayDirection.x, 0.0f, rayDirection.z).normalized().scaled(Global.maxDistance)
            )
        }
        Util.assertTrue(result != null)
        if (result != null) {
            // A hit farther than maxDistance is replaced by the point maxDistance along the ray,
            // dropped straight down onto the plane. With a maxDistance of 10 and a shallow hit 25
            // m away, the note lands under the point 10 m out.
            if (Vector3.subtract(result, rayPoint).length() > Global.maxDistance) {
                val farPoint = ray.getPoint(Global.maxDistance)
                result = PlaneLineIntersector.intersectLine(planePoint, up, farPoint, Vector3.down())
            }
        }
        return result
    }

    /**
     * A scene that is not being previewed, and is not the current selection, gets a fresh ARCore
     * anchor at the new position and keeps the old anchor's rotation (identity when there was
     * none); an anchor made by an earlier call is detached when replaced. If the session is paused
     * or not tracking, the old anchor stays.
     */
    fun setNewAnchorPosition(desiredWorldPosition: Vector3) {
        // The current selection and preview scenes fall through to the eased target path below.
        if (!isPreviewMode && SelectionModel.currentScene() != display.scene) {
            AppLogger.logInfo("Realnote3dModel", "setNewAnchorPosition existing Scene $desiredWorldPosition")
            // existing scenes need an anchored node
            KotlinUtils.runOnUiThreadSync("setNewAnchorPosition") {
                // The old anchor's rotation is kept, so moving does not turn the note.
                val oldPose = anchor?.pose ?: Pose.IDENTITY
                val newPose = Pose(
                    floatArrayOf(desiredWorldPosition.x, desiredWorldPosition.y, desiredWorldPosition.z),
                    oldPose.rotationQuaternion
                )
                val arSceneView = RealnoteSceneViewFragment.instance!!.arSceneView
                try {
                    val session = arSceneView.session!!
                    val newAnchor = session.createAnchor(newPose)
                    // The anchor of the previous move is released once it is replaced here.
                    if (anchor == movedAnchor) movedAnchor?.detach()
                    movedAnchor = newAnchor
                    setAnchor(newAnchor)
                } catch (e1: SessionPausedException) {
                    AppLogger.logWarning("Realnote3dModel", "cant set anchor, ArSession Paused")
                } catch (e1: NotTrackingException) {
                    AppLogger.logWarning("Realnote3dModel", "cant set anchor, ArCore is not tracking")
                }
            }
            return
        }

        // In preview, positions within 1 m of the camera are ignored.
        if (Vector3.subtract(desiredWorldPosition, cameraPosition).length() < 1f) {
            return
        }

        anchor = null
        AppLogger.logInfo("Realnote3dModel", "setNewAnchorPosition previewScene desiredPosition=" + desiredWorldPosition)
        this.targetPosition = desiredWorldPosition
    }

    /**
     * Completes with null, never exceptionally, when the download fails, loading fails, or a load
     * is already running. The work starts off the caller's thread.
     */
    fun loadAsync(): CompletableFuture<Node?> {
        val promise = CompletableFuture<Node?>()
        KotlinUtils.asyncWithoutResult {
            ModelManager.ensureDownloaded(modelName).thenAccept { response ->
                if (!response) {
                    promise.complete(null)
                } else {
                    loadModel().thenAccept { node ->
                        promise.complete(node)
                    }.exceptionally { e ->
                        Util.logException(e)
                        promise.complete(null)
                        null
                    }
                }
            }.exceptionally { e ->
                Util.logException(e)
                promise.complete(null)
                null
            }
        }
        return promise
    }

    /**
     * Tries a built-in content builder first, then OBJ when the config gives a model height,
     * otherwise GLB, and OBJ again when no GLB file exists. If nothing fits, the user sees a
     * toast, the failure is recorded, and the future fails.
     */
    private fun loadModel(model: String? = null): CompletableFuture<Node?> {
        val name = model ?: modelName
        if (this.loadingFlag.getAndSet(true)) {
            AppLogger.logInfo("Realnote3dModel", "Load Model is already running for model $modelName")
            return KotlinUtils.returnAndCompleteFuture(null)
        }
        val promise = CompletableFuture<Node?>()
        AppLogger.logInfo("Realnote3dModel", "loadModel " + modelName + " running...")
        modelParameters.loadModel(name)

        var promiseScene: CompletableFuture<Node>? = createModelNode(rotationValue, currentScale)
        if (promiseScene == null) {
            // A config height of 0 or less picks GLB.
            var renderablePromise = if (modelParameters.getModelHeight() > 0) {
                AppLogger.logInfo("Realnote3dModel", "load model obj")
                loadObjModel(name)
            } else {
                AppLogger.logInfo("Realnote3dModel", "load model glb")
                loadGLB(name)
            }
            if (renderablePromise == null) {
                AppLogger.logWarning("Realnote3dModel", "load model loader is null, thus loading obj, but this should not happen")
                renderablePromise = loadObjModel(name)
            }
            if (renderablePromise != null) {
                val nodePromise = CompletableFuture<Node>()
                promiseScene = nodePromise
                renderablePromise
                    .thenAccept { renderable ->
                        modelRenderable = renderable

                        // The first renderable loaded for a model name is cached. Later loads do
                        // not replace it.
                        if (!renderableCache.containsKey(modelName)) {
                            renderableCache[modelName] = renderable
                        }
                        renderable.isShadowCaster = modelParameters.isCastShadow() && Global.isSessionFlag() && !noShadow
                        renderable.isShadowReceiver = Global.isSessionFlag()

                        renderedModelNode = wrapRenderable(renderable)
                        nodePromise.complete(renderedModelNode)
                    }.exceptionally { e ->
                        Util.logException(e)
                        nodePromise.completeExceptionally(e)
                        null
                    }
            }
        }
        if (promiseScene == null) {
            AppLogger.logInfo("Realnote3dModel", "Load Model loader null for all possibilities")
            var modelNameOrPlaceholder = this.modelName
            if (modelNameOrPlaceholder.isBlank()) {
                modelNameOrPlaceholder = "-missing modelName-"
            }
            val alertMsg = MainActivity.getInstance().getString(R.string.model_load_fail)
            val errorMsg = if (Global.isPendingSync) "$alertMsg: $modelNameOrPlaceholder" else alertMsg
            RealnoteManager.getInstance()?.sendNewToastEvent("error", errorMsg, "long")
            FirebaseCrashlytics.getInstance().recordException(Exception("Model could not be loaded: $modelNameOrPlaceholder"))
            promise.completeExceptionally(Exception("model.glb & model.gltf NOT FOUND"))
        } else {
            // The node chain is built on the UI thread, and the future completes with
            // positionNode, the node callers move and rotate.
            promiseScene.thenAccept { renderableWrapper ->
                KotlinUtils.runOnUiThread("loadModel") {
                    val renderable = renderableWrapper.renderable!!
                    modelRenderable = renderable
                    if (!renderableCache.containsKey(modelName)) {
                        renderableCache[modelName] = renderable
                    }

                    renderable.isShadowCaster = modelParameters.isCastShadow() && Global.isSessionFlag()
                    renderable.isShadowReceiver = Global.isSessionFlag()

                    val geometryParent = Node()
                    geometryParent.name = nameFor("geometry")
                    renderableWrapper.setParent(geometryParent)
                    geometryParent.localScale = Vector3(1f, 1f, 1f)

                    val positionNode = Node()
                    positionNode.name = nameFor("position")
                    positionNode.setParent(this)
                    this.positionNode = positionNode

                    val animationNode = AnimatedNode()
                    animationNode.name = nameFor("animation")
                    animationNode.setParent(this.positionNode)
                    this.animationNode = animationNode
                    geometryParent.setParent(animationNode)

                    this.geometryNode = geometryParent
                    // A selection set before loading finished is applied now that materials exist.
                    if (this.isSelectedState) {
                        this.applySelection()
                    }
                    loadBoundingBox()

                    this.modelAnimator = AnimationPlayer(renderableWrapper)

                    this.loadingFlag.set(false)

                    promise.complete(positionNode)
                }
            }.exceptionally { e ->
                Util.logException(e)
                this.loadingFlag.set(false)
                promise.completeExceptionally(e)
                null
            }
        }
        return promise
    }

    /**
     * Builds a hidden translucent orange box around the model for selection feedback. Each side is
     * the collision box times the config scale plus 0.2 m, with a minimum of 0.2 m: a 0.5×0.02×0.3
     * box at scale 2 becomes 1.2×0.24×0.8.
     */
    private fun loadBoundingBox() {
        val renderable = modelRenderable
        val geometry = geometryNode
        val positionNode = positionNode
        if (renderable != null && geometry != null && positionNode != null) {
            MaterialFactory.makeTransparentWithColor(MainActivity.getInstance(), Color(1.0f, 0.4f, 0.0f, 0.5f))
                .thenAccept { material ->
                    val box = renderable.collisionShape as Box
                    val size = box.size.scaled(modelParameters.getScale())
                    val centerLocal = box.center.scaled(modelParameters.getScale())
                    size.x += 0.2f
                    size.y += 0.2f
                    size.z += 0.2f
                    if (size.x < 0.2f) {
                        size.x = 0.2f
                    }
                    if (size.y < 0.2f) {
                        size.y = 0.2f
                    }
                    if (size.z < 0.2f) {
                        size.z = 0.2f
                    }
                    AppLogger.logVerbose(
                        "Realnote3dModel",
                        "loadBoundingBox " + modelName + "  " + size + "  " + centerLocal + "  " + modelParameters.getScale()
                    )
                    val cube = ShapeFactory.makeCube(size, centerLocal, material)
                    // The box has no collision shape, so it never catches taps meant for the
                    // model.
                    cube.collisionShape = null
                    val node = Node()
                    node.name = nameFor("boundingBox")
                    node.renderable = cube
                    node.setParent(geometryNode)
                    node.isEnabled = false
                    boundingBoxNode = node
                }
        }
    }

    /**
     * Returns null when model.obj is missing or reading fails, which lets loadModel try other
     * loaders or report failure.
     */
    private fun loadObjModel(modelName: String? = null): CompletableFuture<Renderable>? {
        return try {
            val file = File(this.getResolvedModelPath(modelName) + "/model.obj")
            if (!file.exists()) {
                AppLogger.logInfo("Realnote3dModel", "No obj file for " + this.modelName)
                return null
            }
            val stream = FileInputStream(file)
            WavefrontLoader().loadModel(
                this.getResolvedModelPath(),
                BufferedReader(InputStreamReader(stream))
            )
        } catch (exception: Exception) {
            Util.logException(exception)
            null
        }
    }

    /**
     * Returns null when no model.glb exists, so loadModel can fall back to OBJ. The Filament glTF
     * build runs on the UI thread, and its registry id lets Sceneform reuse a renderable already
     * built for the same model name.
     */
    private fun loadGLB(modelName: String?): CompletableFuture<Renderable>? {
        val promise = CompletableFuture<Renderable>()
        val context = MainActivity.getInstance()
        val glbFile = this.getResolvedPathUrl(modelName) + "/model.glb"
        if (!File(this.getResolvedModelPath(modelName) + "/model.glb").exists()) {
            AppLogger.logInfo("Realnote3dModel", "loadGLB file dosent exist: $modelName")
            return null
        }

        KotlinUtils.runOnUiThread("loadGLB") {
            try {
                ModelRenderable.builder()
                    .setSource(context, Uri.parse(glbFile))
                    .setIsFilamentGltf(true)
                    .setRegistryId(this.modelName)
                    .build()
                    .thenAccept { thisModelRenderable ->
                        AppLogger.logInfo("Realnote3dModel", "loadGLB done: $modelName")
                        thisModelRenderable.collisionShape
                        promise.complete(thisModelRenderable)
                    }
                    .exceptionally { e ->
                        Util.logException(e)
                        promise.completeExceptionally(e)
                        null
                    }
            } catch (e: Exception) {
                Util.logException(e)
                promise.completeExceptionally(e)
            }
        }
        return promise
    }

    /**
     * Wraps a renderable in a node that carries the model config and its uniform scale. Any
     * failure while positioning is logged, and the node is still returned.
     */
    fun wrapRenderable(renderable: Renderable): Node {
        val node = Node()
        node.modelParameterConfig = this.modelParameters

        renderable.collisionShape
        node.renderable = renderable

        node.localScale = Vector3(
            this.modelParameters.getScale(),
            this.modelParameters.getScale(),
            this.modelParameters.getScale()
        )

        try {
            val isAnimated = (node.renderableInstance?.filamentAsset?.animator?.animationCount ?: 0) > 0
            // For static "poly" models standing upright, the node is lifted by extents.y -
            // center.y so the bottom of the bounding box rests on the origin. With a centre of 0.3
            // and extents of 0.5 it is lifted 0.2.
            if (this.isFacingUp && !isAnimated && this.modelName.contains("poly")) {
                // move the lowest point of the model onto the node origin
                val centerY = (this.modelRenderable!!.collisionShape as Box).center.y
                val modelOffsetToZero = (this.modelRenderable!!.collisionShape as Box).extents.y - centerY
                node.localPosition = Vector3(0f, modelOffsetToZero, 0f)
            }
        } catch (e: Exception) {
            AppLogger.logWarning("Realnote3dModel", "updateAttachedPositionWithRay ERROR setting new y position : $e")
        }

        return node
    }

    /**
     * Removes only the selection visual. The highlight materials and the bounding box stay as they
     * are.
     */
    fun removeSelectionSilently() {
        KotlinUtils.runOnUiThreadSync("removeSelection") {
            SelectionVisualizer.detach(this)
        }
    }

    /**
     * Releases the video player, drops the renderable, detaches from the scene and clears the
     * anchor. Anchors kept in previousAnchors are left alone.
     */
    fun destroy() {
        gifPlayer?.release()
        this.modelRenderable = null
        setParent(null)
        applyAnchorState(null)
    }

    /**
     * Chosen once by the display's model name: a pillar placement, a fixed plane for the
     * chalkboard, or a box placement for every other model.
     */
    fun getPlacementStrategy(): SurfaceSelector {
        if (placementStrategy == null) {
            if (display.displayModelName == "pillar") {
                placementStrategy = PillarPlacement(this)
            } else if (display.displayModelName == "chalkboard") {
                val planeSelector = PlaneSurfaceSelector(this)
                planeSelector.axisU = Vector3(1.0f, 0.0f, 0.0f)
                val topLeft = Vector3(-1.0548f, 2.5648f, 0.38583f)
                val bottomLeft = Vector3(-1.0548f, 0.2137f, 1.1316f)
                val offset = 0.02f
                planeSelector.axisU = Vector3(1.0f, 0.0f, 0.0f)
                // V runs from the bottom-left to the top-left corner, about 2.47 m long. U × V
                // gives a normal that points up and toward +Z.
                planeSelector.axisV = Vector3.subtract(topLeft, bottomLeft)
                val length = planeSelector.axisV.length()
                planeSelector.axisV = planeSelector.axisV.normalized()
                planeSelector.normal = Vector3.cross(planeSelector.axisU, planeSelector.axisV)
                // The plane sits 2 cm in front of the board surface, so notes do not z-fight with
                // it.
                planeSelector.origin = Vector3.add(bottomLeft, planeSelector.normal.scaled(offset))
                // Allowed area in plane (U, V) coordinates: a rectangle 2.0252 wide and as tall as
                // the V edge.
                planeSelector.polygon = arrayListOf(
                    Vector2(0.0, 0.0),
                    Vector2(2.0252, 0.0),
                    Vector2(2.0252, length.toDouble()),
                    Vector2(0.0, length.toDouble())
                )
                placementStrategy = planeSelector
            } else {
                placementStrategy = BoxPlacement(this)
            }
        }
        return placementStrategy!!
    }

    /**
     * On pillar surfaces the geometry is rebuilt at the new size. Elsewhere the position node is
     * rescaled. Returns true in every case shown.
     */
    fun applyScale(newValue: Float): Boolean {
        if (isPillarSurface) {
            refreshRotationModel(rotationDegrees, newValue)
        } else {
            scale = newValue
        }

        if (!this.isInTrackingMode) {
            SelectionVisualizer.updateScale(this)
        }
        return true
    }

    /**
     * Shadow receiving follows the same flag as casting here. The zebra is dropped so the next
     * visibility check builds it again in full.
     */
    fun refreshShadows() {
        val castShadow = modelParameters.isCastShadow() && Global.isSessionFlag() && !noShadow
        modelRenderable?.isShadowCaster = castShadow
        modelRenderable?.isShadowReceiver = castShadow
        zebraNode?.setParent(null)
        zebraNode = null
        updateVisibilityByDistance()
    }

    /**
     * Gif notes store the bitmap and forward it to the player, then report success at once. Other
     * notes complete with false when no renderable exists, or when the model has unloaded before
     * the material is ready.
     */
    fun setTextureFromBitmap(bitmap: Bitmap): CompletableFuture<Boolean> {
        if (this.isGifModel()) {
            this.gifBitmap = bitmap
            gifPlayer?.updateFrame(bitmap)
            return KotlinUtils.returnAndCompleteFuture(true)
        }
        val promise = CompletableFuture<Boolean>()
        val renderable = this.modelRenderable
        if (renderable != null) {
            var mat0: Material? = null
            try {
                mat0 = renderable.getMaterial(0)
            } catch (e: Exception) {
                Util.logException(e)
            }
            KotlinUtils.runOnUiThread("setTexture") {
                Texture.builder()
                    .setSource(bitmap)
                    .build()
                    .thenAccept { texture ->
                        val size = bitmap.width * bitmap.height
                        val pixels = IntArray(size)
                        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                        // A single pixel with alpha below 128 makes the whole note transparent and
                        // shadowless.
                        for (pixel in pixels) {
                            if (android.graphics.Color.alpha(pixel) < 128) {
                                noShadow = true
                            }
                        }

                        if (noShadow) {
                            val model = this.modelRenderable
                            if (model != null) {
                                model.isShadowCaster = false
                                model.isShadowReceiver = false
                            }
                        }

                        val materialFuture = if (noShadow) {
                            MaterialFactory.makeTransparentWithTexture(MainActivity.getInstance(), texture)
                        } else {
                            MaterialFactory.makeOpaqueWithTexture(MainActivity.getInstance(), texture)
                        }
                        materialFuture?.thenAccept { material ->
                            val currentRenderable = this.modelRenderable
                            if (currentRenderable != null) {
                                material.setFloat("metallic", 0.0f)
                                material.setFloat("roughness", 1.0f)
                                material.setFloat("reflectance", 0.0f)

                                // the texture goes to the submesh named "texture", otherwise to the first one
                                var submeshIndex = 0
                                // The last submesh named "texture" wins. Without one, submesh 0
                                // gets the material.
                                for (index in 0 until currentRenderable.submeshCount) {
                                    if (currentRenderable.getSubmeshName(index) == "texture") {
                                        submeshIndex = index
                                    }
                                }

                                currentRenderable.setMaterial(submeshIndex, material)
                                promise.complete(true)
                            } else {
                                promise.complete(false)
                            }
                        }
                    }
            }
        } else {
            promise.complete(false)
        }

        return promise
    }

    fun isGifModel() = modelName == "@gif"

    fun setUpdating(updating: Boolean) {
        this.updating = updating
    }

    fun detachFromParent() {
        setParent(null)
    }

    /**
     * toString gives upper-case names such as "TRANSLATE".
     */
    enum class TransformationType {
        Scale,
        Rotate,
        Translate,
        Transform;

        override fun toString(): String {
            return super.toString().uppercase()
        }
    }

    /**
     * Applies the next time quad or pillar geometry is built.
     */
    fun setBaseScale(scale: Float) {
        this.baseScale = scale
    }

    companion object {
        /**
         * Root folder that each model's name is appended to.
         */
        var basePath = ""

        var highlightMaterial: Material? = null

        private val activeSelection: TapNode? = null

        /**
         * Shared by all nodes and keyed by model name, holding the first renderable loaded for
         * each name.
         */
        val renderableCache = HashMap<String, Renderable>()

        /**
         * The node is created on the UI thread, because its init and Sceneform nodes need it, and
         * the future completes once construction is done.
         */
        fun createNew(display: ContentDisplay): CompletableFuture<ArModelNode> {
            val promise = CompletableFuture<ArModelNode>()
            KotlinUtils.runOnUiThread("createNew") {
                promise.complete(ArModelNode(display))
            }
            return promise
        }
    }
}
