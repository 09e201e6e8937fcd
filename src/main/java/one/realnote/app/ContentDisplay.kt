/*
 * Holds the state of one placed note in an AR scene and drives the lazily loaded ArModelNode that
 * renders it. That state covers its model name, scale and rotation, geographic fix, scopes and
 * poses. ensureModelLoaded is the gate most operations pass through: it shows a small placeholder,
 * creates and loads the model, and textures it from the Note content. It then parents the model to
 * a master display's animation node or re-anchors it, and applies the current pose. Placement
 * methods write their results into persistentPose, and updatePosesFromModel copies the node's pose
 * back before toJson serializes it. fromJson fills a new or reused instance from such a JSON
 * object, and user scale and rotation live in fields until a model exists, then are mirrored onto
 * it.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.ar.core.Pose
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.animation.Animation
import one.realnote.app.ar.AnimatedNode
import one.realnote.app.ar.ArModelNode
import one.realnote.app.ar.ModelConfig
import one.realnote.app.geometry.Vector3f
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class ContentDisplay(val scene: Scene) {

    /**
     * Serialized as "version"; fromJson overwrites it with the stored value, defaulting to 1 when
     * the key is absent.
     */
    private var version = Global.RetriesSlow

    /**
     * Random until fromJson replaces it with the stored "guid".
     */
    var guid = UUID.randomUUID().toString()

    /**
     * Longitude at index 0, latitude at index 1; recordLocation, toJson and fromJson all use this
     * order.
     */
    val coordinates = DoubleArray(2)

    /**
     * Keeps the scale while no model exists; ensureModelLoaded copies it onto the model once the
     * node is created.
     */
    private var storedUserScale = 1.0f

    /**
     * Null whenever the scene has no master scene object; ensureModelLoaded and
     * attachToMasterInternal parent this model under the master model's animation node.
     */
    val masterDisplay: ContentDisplay?
        get() = scene.masterScene?.contentDisplay

    /**
     * UTC creation time pushed one second ahead and cut to whole seconds, e.g. 7.650 s past the
     * minute becomes 8.000 s; toJson writes it with toString and fromJson replaces it when stored.
     */
    private var dateCreated: DateTime? = DateTime(DateTimeZone.UTC).plusSeconds(1).withMillisOfSecond(0)

    var displayModelName = "@notset@"
        set(value) {
            // Everything from the first dot on is dropped, so "pillar.glb" is stored as "pillar";
            // a name without a dot is kept whole.
            field = value.substringBefore(".")
        }

    val defaultHeight = 1.5f

    private var addressString = ""

    var userId = ""

    var gifUrl: String? = null

    /**
     * Prefers the remote gifUrl; otherwise builds a file URI from gifFilePath.
     */
    val gifUrlOrPath: String
        get() {
            if (gifUrl != null) {
                return gifUrl!!
            }
            return "file://" + gifFilePath
        }

    /**
     * One file per scene, named from the scene guid with an "s-" prefix inside the activity's gif
     * directory.
     */
    val gifFilePath: String
        get() = MainActivity.getInstance().gifsDirectory + "s-" + scene.guid + ".gif"

    /**
     * Returns the stored value even when a model exists, unlike userRotation, which reads the
     * model.
     */
    val rotationValue: Float?
        get() = storedUserRotation

    private var storedUserRotation: Float? = null

    /**
     * Reads from the model once loaded, so rotation changes made on the node are seen; assigning
     * null clears the stored value but leaves the model's rotation unchanged.
     */
    var userRotation: Float?
        get() {
            val model = realnoteModel
            return if (model != null) model.rotationValue else storedUserRotation
        }
        set(value) {
            storedUserRotation = value
            if (realnoteModel != null && value != null) {
                realnoteModel?.setRotationValue(value)
            }
        }

    val scaleValue: Float
        get() = storedUserScale

    /**
     * Same split as userRotation, except the setter forwards every value to a loaded model.
     */
    var userScale: Float
        get() {
            val model = realnoteModel
            return if (model != null) model.scale else storedUserScale
        }
        set(value) {
            storedUserScale = value
            realnoteModel?.scale = value
        }

    /**
     * Once set, ensureModelLoaded answers false at once; nothing in this class clears it again.
     */
    private var modelLoadFailed = false
    private var textureMissing = false

    /**
     * True only when a master scene object is present and the scene also reports itself as
     * referenced by that master.
     */
    fun isAttachedScene(): Boolean {
        if (scene.masterScene == null) {
            return false
        }
        return scene.isMasterReferenced
    }

    /**
     * Snaps the display to the floor: when the current pose's Y differs from the floor's Y by more
     * than 0.1, a new anchor is created with the same X, Z and rotation and Y set to the floor.
     * E.g. pose Y 0.35 and floor Y 0.0 give an anchor at Y 0.0, while pose Y 0.05 stays where it
     * is.
     */
    fun updateHeight(frozenArCoreScene: FrozenArCoreScene) {
        val pose = persistentPose.getCurrentPose()
        val floorPose = frozenArCoreScene.getFloorPose(false)

        // Both poses are needed; if either is missing the anchor stays unchanged.
        if (pose == null || floorPose == null) {
            return
        }

        val floorY = floorPose.translation[1]

        val translation = pose.translation
        if (Math.abs(translation[1] - floorY) > 0.1) {
            translation[1] = floorY
            val quaternion = pose.rotationQuaternion
            val newAnchor = frozenArCoreScene.createAnchor(com.google.ar.core.Pose(translation, quaternion))
            // If anchor creation fails, the old anchor is kept.
            if (newAnchor != null) {
                persistentPose.setAnchor(newAnchor)
            }
        }
    }

    /**
     * Copies the last known fix into coordinates and geoAccuracy; without a location source, the
     * previous values stay, which are zeros for a new display.
     */
    fun recordLocation() {
        if (LocationService.locationSource != null) {
            val fix = LocationService.locationSource!!.getLastLocation()
            coordinates[0] = fix.getLongitude()
            coordinates[1] = fix.getLatitude()
            geoAccuracy = fix.getAccuracy().toDouble()
        }
    }

    /**
     * Each single call is synchronized; toJson writes "#public" in place of an empty list.
     */
    val scopes: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    /**
     * The note this display renders; it supplies the texture bitmap, its own scopes and the
     * "contents" JSON.
     */
    val content = Note(this)

    /**
     * Null until ensureModelLoaded creates it, and again after delete or onRemovedFromCollection;
     * previewModel is the small placeholder shown while it loads.
     */
    internal var realnoteModel: ArModelNode? = null
    internal var previewModel: ArModelNode? = null

    private var geoAccuracy = 0.0

    // Persisted -> write to JSON
    var persistentPose = AnchorHolder()
        internal set

    /**
     * The model's local pose under its parent node; starts as identity, is refreshed by
     * updatePosesFromModel and is written as "relativePose".
     */
    var modelRelativePose: AnchorPose = AnchorPose.parser.parse(Pose.IDENTITY)

    /**
     * Set by freezePose; while it is null, updatePosesFromModel does not rebase the world pose of
     * displays without a master scene guid.
     */
    private var cameraPose: AnchorPose? = null

    /**
     * Runs after the fields declared above it are initialized, so the fix lands in coordinates and
     * geoAccuracy.
     */
    init {
        recordLocation()
    }

    /**
     * getAndSet in ensureModelLoaded lets only one caller start a load; it is set back to false
     * after a successful load or an exception.
     */
    val modelLoading = AtomicBoolean(false)

    /**
     * Counts consecutive updates that would move a wall-anchored model in the current scene onto a
     * non-wall pose or anchor; every applied update sets it back to 0.
     */
    private var anchorMismatchCount = 0

    /**
     * Kept here so that a model loaded later picks up the value in ensureModelLoaded.
     */
    var visible: Boolean = true
        set(value) {
            field = value
            realnoteModel?.setVisible(value)
        }

    /**
     * Text, image and invisible displays use the note bitmap directly. Other models need a mask
     * preview, and without one the result is null. The note is painted into field 0 of a
     * model-sized canvas, rescaled to the model size and composited onto the mask. If the note
     * can't be rendered, the bare mask is returned.
     */
    private fun buildTexture(model: ArModelNode): Bitmap? {
        return if (displayModelName.equals("text") || displayModelName.equals("image") || displayModelName.equals("invisible")) {
            content.getContentBitmap()
        } else {
            val singleColorMaskBitmap = model.loadPreview()
            val singleColoredMaskTexture = model.loadGreenPreview()
            if (singleColorMaskBitmap != null) {
                TraceRegistry.instance.createContentBitmapScaledTrace.start()
                // Reads the layout from realnoteModel rather than the argument; refreshTexture and
                // ensureModelLoaded both set realnoteModel to that same node before calling.
                val config = realnoteModel!!.modelParameters
                val modelWidth = config.getModelWidth()
                val modelHeight = config.getModelHeight()
                val left = config.getLeftMargin()
                val top = config.getTopMargin()

                // Step 1: get not scaled contentBitmap
                val contentBitmapUnscaled = renderTexture(config)
                if (contentBitmapUnscaled == null) {
                    return singleColorMaskBitmap
                } else {
                    // Step 2: rescale
                    val scaledContentBitmap: Bitmap?
                    if (modelWidth != 0 && modelHeight != 0) {
                        scaledContentBitmap = BitmapUtils.instance.rescaleBitmap(contentBitmapUnscaled, modelWidth, modelHeight)
                    } else {
                        return contentBitmapUnscaled
                    }
                    return compositeTexture(singleColorMaskBitmap, singleColoredMaskTexture, scaledContentBitmap, left, top)
                }
            } else {
                return null
            }
        }
    }

    /**
     * Draws content field 0 onto a transparent model-sized bitmap. With a zero width or height the
     * plain content bitmap is returned instead, or null when the content is deleted.
     */
    private fun renderTexture(config: ModelConfig): Bitmap? {
        TraceRegistry.instance.createDisplayBitmapTrace.start()

        val modelWidth = config.getModelWidth()
        val modelHeight = config.getModelHeight()

        // Without a layout, the note bitmap is used as it stands; a deleted note yields null,
        // which buildTexture answers with the bare mask.
        if (modelWidth == 0 || modelHeight == 0) {
            if (!content.isDeleted()) {
                return content.getContentBitmap()
            }
            return null
        }

        val resultBitmap = Bitmap.createBitmap(modelWidth, modelHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(resultBitmap)
            // Fully transparent fill, so areas outside field 0 let the mask show through after
            // compositing.
            canvas.drawARGB(0, 0, 0, 0)

            // field 0 holds the content
            val width = if (config.isEnabled()) config.getFieldHeight(0) else config.getFieldWidth(0)
            val height = if (config.isEnabled()) config.getFieldWidth(0) else config.getFieldHeight(0)
            val left = config.getFieldLeft(0)
            val top = config.getFieldTop(0)
            // The note is scaled to the field and turned by the field's rotation angle, then drawn
            // at the field's left and top.
            val contentBitmapUnscaled = content.getScaledBitmap(width, height, config.getFieldRotationAngle(0))
            if (contentBitmapUnscaled != null) {
                canvas.drawBitmap(contentBitmapUnscaled, left.toFloat(), top.toFloat(), null)
            } else {
                AppLogger.instance.logWarning(TAG, "fieldBitmap == null")
            }
        } catch (e: Exception) {
            // Drawing errors are only logged; the partly drawn bitmap is still returned.
            Util.instance.logException(e)
        }
        TraceRegistry.instance.createDisplayBitmapTrace.stop()
        return resultBitmap
    }

    /**
     * Layers from bottom to top are a mutable copy of the mask preview, the scaled content at
     * (left, top), then the green preview over the whole area. A green preview whose size differs
     * from the mask returns the uncomposited mask instead. Any drawing error, including a null
     * content bitmap, returns null.
     */
    private fun compositeTexture(singleColorMaskBitmap: Bitmap,
                 singleColoredMaskTexture: Bitmap?, scaledContentBitmap: Bitmap?, left: Int, top: Int): Bitmap? {
        // Step 3: Composite all layers

        TraceRegistry.instance.drawBitmapsIntoFieldsTrace.start()

        val maskWidth = singleColorMaskBitmap.width
        val maskHeight = singleColorMaskBitmap.height
        try {
            TraceRegistry.instance.drawBitmapsIntoFieldsOpsTrace.start()
            // Canvas needs a mutable bitmap, and drawing on a copy leaves the mask itself
            // untouched, so it can still be returned by the size check below.
            val resultBitmap = singleColorMaskBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(scaledContentBitmap!!, left.toFloat(), top.toFloat(), null)
            if (singleColoredMaskTexture != null) {
                if (singleColoredMaskTexture.height != maskHeight ||
                        singleColoredMaskTexture.width != maskWidth) {
                    AppLogger.instance.logWarning(TAG, "Couldn't draw contentBitmap " +
                            "into textureBitmap, because mask does not match textureBitmap " +
                            "in size")
                    return singleColorMaskBitmap
                }
                canvas.drawBitmap(singleColoredMaskTexture, 0f, 0f, null)
            }
            TraceRegistry.instance.drawBitmapsIntoFieldsOpsTrace.stop()

            TraceRegistry.instance.drawBitmapsIntoFieldsTrace.stop()
            return resultBitmap
        } catch (ex: Exception) {
            AppLogger.instance.logWarning(TAG, "Couldn't draw contentBitmap into textureBitmap")
            return null
        }
    }

    /**
     * Rebuilds the texture from the current note content; a null result leaves the old texture in
     * place, and without a model nothing happens.
     */
    fun refreshTexture() {
        realnoteModel?.let {
            val texture = buildTexture(it)
            if (texture != null) {
                it.setTextureFromBitmap(texture)
            }
        }
    }

    /**
     * Releases the anchor, destroys the model and drops the cached note bitmap; errors are logged,
     * not thrown.
     */
    fun onRemovedFromCollection() {
        try {
            AppLogger.instance.logInfo(TAG, "Display removed from collection -> done")
            persistentPose.releaseAnchor()
            realnoteModel?.destroy()
            realnoteModel = null
            content.clearContentBitmap()
        } catch (ex: Exception) {
            Util.instance.logException(ex)
        }
    }

    /**
     * Both nodes are destroyed on the UI thread; the fields holding them are not cleared here.
     */
    fun removeFromMemory() {
        KotlinUtils.runOnUiThread("removeFromMemory") {
            previewModel?.destroy()
            realnoteModel?.destroy()
        }
    }

    /**
     * Only for displays without a master scene guid; others trip the assertion and nothing
     * changes. The model is re-attached to the scene and bound to the held anchor's inner anchor,
     * or to none when no anchor is held.
     */
    fun resetAnchor() {
        val notAttached = !scene.hasMasterSceneGuid()
        Util.instance.assertTrue(notAttached)
        if (notAttached) {
            val anchor: ArAnchor? = persistentPose.getAnchor()
            val model = realnoteModel
            model?.attachToScene()
            model?.setAnchor(anchor?.anchor)
        }
    }

    /**
     * Place the model at the given pose.
     */
    fun placeModelAt(pose: AnchorPose, frozenArCoreScene: FrozenArCoreScene): CompletableFuture<Boolean> {
        val result = CompletableFuture<Boolean>()
        // The load result is not checked; whether realnoteModel exists afterwards decides the
        // outcome.
        ensureModelLoaded().thenAccept { success ->

            if (realnoteModel != null) {
                val positionNode: Node? = realnoteModel!!.positionNode

                if (positionNode != null) {
                    // Sets the world pose on the position node, then stores the node's resulting
                    // local pose, which is relative to its parent, as the persistent pose.
                    positionNode.worldPosition = pose.position
                    positionNode.worldRotation = pose.rotation
                    persistentPose.setPersistentPose(AnchorPose.parser.parse(
                        positionNode.localPosition, positionNode.localRotation))

                    result.complete(true)
                }
            } else {
                result.complete(false)
            }
        }
        return result
    }

    /**
     * Applies the pose to the model and to the preview model.
     */
    fun applyPoses(displayPose: AnchorPose): Boolean {
        // The && keeps applyPose from running without a main model; the preview is shrunk to 20%
        // every time it is moved.
        val modelMoved = realnoteModel != null && applyPose(realnoteModel, displayPose)
        val previewMoved = previewModel?.let {
            it.positionNode?.localScale = Vector3(0.2f, 0.2f, 0.2f)
            applyPose(it, displayPose)
        } ?: false
        // True if either node moved.
        return modelMoved || previewMoved
    }

    private fun applyPose(model: ArModelNode?, pose: AnchorPose): Boolean {

        // Recorded before any check, so the fallback pose is updated even when the move is then
        // skipped.
        persistentPose.setFallbackPose(pose)

        val notAttached = !scene.hasMasterSceneGuid()
        Util.instance.assertTrue(notAttached)
        if (!notAttached) {
            // when updating a "follower", we do not move!
            return false
        }

        if (model == null) {
            Util.instance.logMessage("model == null")
            return false
        }

        // Only in the current scene is a wall anchor sticky. A non-wall pose is ignored for the
        // first 29 consecutive attempts and applied on the 30th: the counts 1 to 29 return false,
        // and the 30th reaches applyWorldPose and resets the count.
        if (scene.isCurrentScene) {
            val oldPose = model.getWorldPose()
            if (oldPose != null) {
                if (oldPose.anchorType == AnchorType.WallAnchor &&
                        pose.anchorType != AnchorType.WallAnchor) {
                    anchorMismatchCount++

                    // Skip the first switches away from a wall anchor.
                    if (anchorMismatchCount < 30) {
                        AppLogger.instance.logInfo(TAG, "SKIP setAnchor type="
                                + pose.anchorType + " old=" + oldPose.anchorType)
                        return false
                    }
                }
            }
        }
        // Any applied update, the 30th mismatch included, starts the count over.
        anchorMismatchCount = 0

        model.applyWorldPose(pose)

        // Outside the current scene, restore the model's relative pose
        if (!scene.isCurrentScene) {
            val positionNode: Node? = model.positionNode
            // Only once a persistent pose exists is the node's local transform restored from
            // modelRelativePose, after the world pose has moved the model.
            if (positionNode != null && persistentPose.getPersistentPose() != null) {
                positionNode.localRotation = modelRelativePose.rotation
                positionNode.localPosition = modelRelativePose.position
            }
        }
        // faceZebraToCamera runs after every applied move.
        model.faceZebraToCamera()
        return true
    }

    /**
     * Re-attaches the model to the persistent anchor on the UI thread.
     */
    fun syncAnchorToModel() {
        KotlinUtils.runOnUiThreadSync {
            val anchor = persistentPose.getAnchor()
            realnoteModel?.attachToScene()
            realnoteModel?.setAnchor(anchor?.anchor)
        }
    }

    /**
     * Undoes syncAnchorToModel: the model is let go of its anchor, so the preview follows the
     * camera again.
     */
    fun unfixPosition() {
        KotlinUtils.runOnUiThreadSync {
            persistentPose.releaseAnchor()
            realnoteModel?.setAnchor(null)
        }
    }

    /**
     * Tells React Native whether the display currently sits on a found wall or floor surface.
     */
    fun validateSurface() {
        val anchorType = persistentPose.getCurrentPose()?.anchorType
        val params = com.facebook.react.bridge.WritableNativeMap()
        // Any other anchor type, or no current pose at all, reports false.
        params.putBoolean("hasSurface", anchorType == AnchorType.WallAnchor || anchorType == AnchorType.FloorAnchor)
        one.realnote.app.ReactNativeInterface.RealnoteManager.getInstance()?.sendEvent("placeNoteSurfaceQuality", params)
    }

    /**
     * Refused, with a future completed as false, for displays with a master scene guid. Otherwise
     * the anchor is stored at once and applied after the model loads. A failed load, or a load
     * already running, completes false.
     */
    fun placeAtAnchor(displayAnchor: ArAnchor): CompletableFuture<Boolean> {
        if (scene.hasMasterSceneGuid()) {
            Util.instance.logMessage("this.scene.isAttached")
            return KotlinUtils.returnAndCompleteFuture(false)
        }

        persistentPose.setAnchor(displayAnchor)
        val result = CompletableFuture<Boolean>()
        ensureModelLoaded().thenAccept { isLoaded ->
            if (isLoaded) {
                applyAnchor(displayAnchor)
                result.complete(true)
            } else {
                Util.instance.assertTrue(false)
                result.complete(false)
            }
        }
        return result
    }

    /**
     * Uses the same wall-anchor rule as applyPose, plus one more check once 30 consecutive
     * mismatches are reached: the switch happens only if the anchor moved at least 0.01. A skipped
     * small move keeps the count growing, so every later attempt tests the distance again.
     */
    private fun applyAnchor(anchor: ArAnchor): Boolean {
        val notAttached = !scene.hasMasterSceneGuid()
        Util.instance.assertTrue(notAttached)
        if (!notAttached) {
            // when updating a "follower", we do not move!
            return false
        }

        val model = realnoteModel
        if (model == null) {
            Util.instance.logMessage("model == null")
            return false
        }

        if (scene.isCurrentScene) {
            val oldAnchor = model.getAnchorState()
            if (oldAnchor != null) {
                if (oldAnchor.type == AnchorType.WallAnchor &&
                        anchor.type != AnchorType.WallAnchor) {
                    anchorMismatchCount++

                    if (anchorMismatchCount < 30) {
                        AppLogger.instance.logInfo(TAG, "SKIP setAnchor type=${anchor.type} old=${oldAnchor.type}")
                        return false
                    }

                    // After 30 mismatches, still skip negligible moves.
                    val delta = Vector3f(oldAnchor.pose).distanceTo(Vector3f(anchor.pose))
                    // E.g. a shift of 0.005 on the 30th attempt is skipped, while a shift of 0.02
                    // is applied and resets the count.
                    if (delta < 0.01) {
                        AppLogger.instance.logInfo(TAG, "SKIP setAnchor type=${anchor.type} old=${oldAnchor.type}")
                        return false
                    }
                }
            }
        }
        anchorMismatchCount = 0

        AppLogger.instance.logInfo(TAG, "setAnchor type=${anchor.type}")

        // The model moves first; then the same anchor is stored in persistentPose, replacing the
        // one set by placeAtAnchor.
        model.applyAnchorState(anchor)
        persistentPose.setAnchor(anchor)

        if (anchor.type == AnchorType.WallAnchor) {
            // Walls: only reset the rotation.
            model.setLocalRotation(Quaternion.identity())
        } else {
            // Otherwise align the rotation and face the camera.
            model.alignRotationToCamera()
            model.faceZebraToCamera()
        }

        // Outside the current scene, restore the model's relative pose
        if (!scene.isCurrentScene) {

            val positionNode: Node? = model.positionNode
            // Only with a stored persistent pose is modelRelativePose applied, both through
            // setLocalTransform without interpolation and directly on the position node.
            if (positionNode != null && persistentPose.getPersistentPose() != null) {
                realnoteModel?.setLocalTransform(modelRelativePose.position, modelRelativePose.rotation, false)

                positionNode.localPosition = modelRelativePose.position
                positionNode.localRotation = modelRelativePose.rotation
            }
        }

        model.faceZebraToCamera()
        return true
    }

    fun setModelEnabled(enabled: Boolean) {
        realnoteModel?.let {
            it.isSelectedState = enabled
        }
        // Disabling also clears the selection through removeSelectionSilently.
        if (!enabled) {
            realnoteModel?.removeSelectionSilently()
        }
    }

    /**
     * The model name becomes "delete", and ModelRemover captures the current node before the field
     * is cleared, so the UI-thread task still destroys it. ensureModelLoaded then loads the model
     * for the new name, and the returned future reports that load.
     */
    fun delete(): CompletableFuture<Boolean> {
        displayModelName = "delete"
        val toBeRemoved = realnoteModel
        KotlinUtils.runOnUiThread("removeFromMemory", ModelRemover(toBeRemoved))
        realnoteModel = null
        return ensureModelLoaded()
    }

    /**
     * Removing first means each incoming scope ends up once, at the end. E.g. [a, b] merged with
     * [b, c] gives [a, b, c], and [b, a] merged with [b] gives [a, b].
     */
    fun mergeScopes(scopes: List<String>) {
        this.scopes.removeAll(scopes)
        this.scopes.addAll(scopes)
    }

    fun connectToMaster(): CompletableFuture<Boolean> {
        AppLogger.instance.logInfo(TAG, "connectAttachedDisplayToMaster ${scene.guid} --> master: ${scene.masterScene?.guid}")

        // Fails with false only when there is neither a master scene guid nor a master scene
        // object.
        if (!scene.hasMasterSceneGuid() && scene.masterScene == null) {
            Util.instance.logMessage("!this.scene.isAttached")
            return KotlinUtils.returnAndCompleteFuture(false)
        }

        val result = CompletableFuture<Boolean>()
        // Attaching happens only while the scene isn't in memory yet; attachToMasterInternal then
        // marks it in memory. A scene already in memory is connected, so the future completes true.
        if (!scene.isInMemory) {
            AppLogger.instance.logInfo(TAG, "connectAttachedDisplayToMaster A ${scene.guid}")
            // Completes true after attaching even if the load failed; attachToMasterInternal then
            // returns early on a null model.
            ensureModelLoaded().thenAccept {
                AppLogger.instance.logInfo(TAG, "connectAttachedDisplayToMaster B ${scene.guid}")
                attachToMasterInternal()
                result.complete(true)
            }
        } else {
            result.complete(true)
        }

        return result
    }

    // Model loading

    fun ensureModelLoaded(): CompletableFuture<Boolean> {
        if (displayModelName.isEmpty()) {
            return KotlinUtils.returnAndCompleteFuture(true)
        }

        if (realnoteModel != null) {
            return KotlinUtils.returnAndCompleteFuture(true)
        }

        if (modelLoadFailed) {
            return KotlinUtils.returnAndCompleteFuture(false)
        }

        // getAndSet checks and claims in one step, so two racing callers cannot both start a load;
        // the second gets false rather than the running load's future.
        if (modelLoading.getAndSet(true)) {
            Util.instance.logMessage("modelIsLoading")
            return KotlinUtils.returnAndCompleteFuture(false)
        }

        val result = CompletableFuture<Boolean>()
        KotlinUtils.asyncWithoutResult {
            // The placeholder is requested only when none exists, and virtual models get none; its
            // future is not awaited.
            if (previewModel == null) {
                if (!ModelManager.isVirtualModel(displayModelName)) {
                    ensureWaitingModelLoaded()
                }
            }

            ArModelNode.createNew(this).thenAccept { model ->
                realnoteModel = model

                model.scale = scaleValue
                model.setRotationValue(rotationValue)

                content.getContentBitmap()?.let {
                    // The base scale is the note bitmap's height divided by its width, e.g. a 1000
                    // x 500 bitmap gives 0.5.
                    val baseScale = it.height.toFloat() / it.width.toFloat()
                    model.setBaseScale(baseScale)
                }
                AppLogger.instance.logInfo(TAG, "try to load model: $displayModelName")
                model.loadAsync().thenAccept { loadedModel ->
                    if (loadedModel == null) {
                        AppLogger.instance.logWarning(TAG, "failed to load model: $displayModelName")
                        modelLoadFailed = true
                        result.complete(false)
                    } else {
                        AppLogger.instance.logInfo(TAG, "succesfully loaded model: $displayModelName")
                        realnoteModel = model

                        model.scale = scaleValue
                        model.setRotationValue(rotationValue)

                        // The texture needs realnoteModel set, which the assignment above
                        // guarantees.
                        val texture = buildTexture(model)
                        if (texture != null) {
                            model.setTextureFromBitmap(texture)
                        } else {
                            textureMissing = false
                            AppLogger.instance.logVerbose(TAG, "There is no texture data for this model $displayModelName")
                        }
                        model.setVisible(visible)
                        model.setFocusAnimation(Animation.create("RotationBounce1"))

                        // If the master's model is already loaded, the node goes under its
                        // animation node. Otherwise a display without a master scene guid, outside
                        // the playground and the current scene, is re-anchored to its persistent
                        // anchor.
                        val masterAnimationNode: AnimatedNode? = masterDisplay?.realnoteModel?.animationNode
                        if (masterAnimationNode != null) {
                            model.setParent(masterAnimationNode)
                        } else {
                            val notAttached = !scene.hasMasterSceneGuid()
                            Util.instance.assertTrue(notAttached)
                            if (notAttached && !scene.isPlayground && !scene.isCurrentScene) {
                                // not attached to a master scene, so we reset the anchor.
                                resetAnchor()
                            }
                        }

                        // The field is cleared before the placeholder is destroyed, so the
                        // applyPoses call below moves only the main model.
                        val preview = previewModel
                        previewModel = null
                        preview?.destroy()

                        persistentPose.getCurrentPose()?.let {
                            applyPoses(it)
                        }
                        modelLoading.set(false)
                        result.complete(true)
                    }
                }.exceptionally { ex ->
                    Util.instance.logException(ex)
                    modelLoading.set(false)
                    result.complete(false)
                    null
                }
            }
        }
        return result
    }

    /**
     * Loads the placeholder model and attaches it to the scene at 20% size.
     */
    fun ensureWaitingModelLoaded(): CompletableFuture<Boolean> {
        val result = CompletableFuture<Boolean>()
        KotlinUtils.asyncWithoutResult {
            // No placeholder in the current scene, in the playground, or for displays whose master
            // scene is the playground; the future then completes true at once.
            if (scene.isCurrentScene || scene.isPlayground) {
                result.complete(true)
            } else if (scene.hasMasterSceneGuid() && scene.masterScene?.isPlayground == true) {
                // Placeholder is not shown in playground
                result.complete(true)
            } else {
                ArModelNode.createNew(this).thenAccept { placeholder ->
                    previewModel = placeholder
                    placeholder.modelName = "loading"
                    // Completes after the placeholder is attached; the result of its own load is
                    // not inspected.
                    placeholder.loadAsync().thenAccept {
                        // Flip the preview and shrink it to 20%.
                        if (!scene.isGpsPlacement) {
                            val rotation = Quaternion.axisAngle(com.google.ar.sceneform.math.Vector3.right(), 90f)
                            previewModel?.positionNode?.localRotation = rotation
                        }
                        previewModel?.positionNode?.localScale = Vector3(0.2f, 0.2f, 0.2f)

                        // Positioned only if this display has a current position: at the master
                        // display's current position when there is a master, otherwise at its own.
                        if (persistentPose.getCurrentPose()?.position != null) {
                            val master = masterDisplay
                            if (master != null) {
                                previewModel?.positionNode?.worldPosition = master.persistentPose.getCurrentPose()?.position
                            } else {
                                previewModel?.positionNode?.worldPosition = persistentPose.getCurrentPose()?.position
                            }
                        }
                        // Hidden whenever a master display exists.
                        previewModel?.setVisible(masterDisplay == null)
                        previewModel?.attachToScene()
                        result.complete(true)
                    }
                }
            }
        }
        return result
    }

    /**
     * Parents the model to the master's animation node and restores its relative pose.
     */
    fun attachToMasterInternal(interpolated: Boolean = false) {
        // Returns unchanged unless the master display, its model and this model all exist; in that
        // case scene.isInMemory is not set.
        val master = masterDisplay ?: return

        if (master.realnoteModel == null) {
            Util.instance.logMessage("this.scene.masterScene?.contentDisplay?.realnoteModel == null")
            return
        }

        if (realnoteModel == null) {
            Util.instance.logMessage("this.realnoteModel == null")
            return
        }

        // From here on, the model's local transform is relative to the master's animation node.
        this.realnoteModel!!.setParent(master.realnoteModel!!.animationNode)
        if (realnoteModel!!.positionNode != null) {
            if (isAttachedScene()) {
                // Local position is 0
                realnoteModel!!.positionNode!!.localRotation = Quaternion()
                realnoteModel!!.positionNode!!.localPosition = Vector3()
                realnoteModel!!.setLocalRotation(Quaternion())
                realnoteModel!!.setLocalPosition(Vector3())
            } else {
                val newPosition: AnchorPose
                if (master.realnoteModel?.modelName.equals("pillar")) {
                    newPosition = modelRelativePose.yawOnly()
                } else {
                    newPosition = modelRelativePose
                }

                // With a stored persistent pose, that pose then overrides the relative one on the
                // model's local transform. updatePosesFromModel rewrites modelRelativePose and the
                // persistent pose from the resulting node.
                realnoteModel?.setLocalTransform(newPosition.position, newPosition.rotation, interpolated)

                val storedPose: AnchorPose? = persistentPose.getPersistentPose()
                if (storedPose != null) {
                    realnoteModel?.setLocalTransform(modelRelativePose.position, modelRelativePose.rotation, false)

                    realnoteModel?.setLocalPosition(storedPose.position)
                    realnoteModel?.setLocalRotation(storedPose.rotation)
                    realnoteModel?.rotateBy(0f)

                    // Store the resulting pose of the node right away.
                    updatePosesFromModel()
                }

                AppLogger.instance.logVerbose(TAG, "setAttachedPositionAndRotationToModel pos $newPosition ")
            }
        } else {
            Util.instance.logMessage("modelPosition != null")
        }
        // The model is marked placed but hidden, and the scene is flagged as in memory, so later
        // connectToMaster calls complete without attaching again.
        realnoteModel?.setPlaced(true)

        realnoteModel!!.setVisible(false)

        scene.isInMemory = true
    }

    /**
     * Convert the display description into a JSON object.
     */
    fun toJson(): JSONObject? {
        try {
            val root = JSONObject()
            root.put("version", version)
            root.put("guid", guid)
            root.put("displayModel", displayModelName)

            if (gifUrl != null) {
                root.put("gifUrl", gifUrl)
            }

            run {
                // GeoLocation
                val geoLocation = JSONObject()
                val geoCoordinates = JSONArray()
                geoCoordinates.put(coordinates[0])
                geoCoordinates.put(coordinates[1])
                geoLocation.put("coordinates", geoCoordinates)
                root.put("geoLocation", geoLocation)
            }

            // Written as an ISO-8601 string, which fromJson parses back.
            root.put("dateCreated", dateCreated!!.toString())

            root.put("userId", userId)

            root.put("geoAccuracy", geoAccuracy)
            // Always written as 0.
            root.put("adist", 0)

            if (addressString.length > 0) {
                root.put("addressString", addressString)
            }

            // Read through the getters, so a loaded model's current scale and rotation are saved
            // rather than the stored ones.
            root.put("userScale", userScale.toDouble())

            if (userRotation != null) {
                root.put("userRotation", userRotation!!.toDouble())
            }

            // Pulls the node's current pose first, so the saved persistent and relative poses
            // match the model on screen.
            updatePosesFromModel()
            persistentPose.writeJson(root)

            modelRelativePose.writeToJson(root, "relativePose")
            AppLogger.instance.logInfo(TAG, "toJson modelRelativePose=${modelRelativePose}")

            // content object is always an array
            val contents = JSONArray()

            // The note's scopes are merged into this display's list before it is written.
            mergeScopes(content.scopes)

            val contentJson = content.toJson()
            if (contentJson != null) {
                contents.put(contentJson)
                root.put("contents", contents)
            } else {
                // A note that cannot be serialized makes the whole display serialize to null.
                return null
            }

            if (scopes.isNotEmpty()) {
                val scopesJson = JSONArray()
                for (scope in scopes) {
                    scopesJson.put(scope)
                }
                root.put("scopes", scopesJson)
            } else {
                // An empty scope list is saved as ["#public"].
                val scopesJson = JSONArray()
                scopesJson.put("#public")
                root.put("scopes", scopesJson)
            }
            return root
        } catch (ex: Exception) {
            // serialization errors yield null
        }
        return null
    }

    /**
     * Stores the camera pose and rebases the persistent pose onto it.
     */
    fun freezePose(cameraPoseNormalized: AnchorPose) {
        // Kept for updatePosesFromModel, which rebases later world poses onto this same camera
        // pose.
        this.cameraPose = cameraPoseNormalized

        persistentPose.rebaseOrigin(cameraPoseNormalized)

        AppLogger.instance.logInfo(TAG, "freezePose forward=${persistentPose.getPersistentPose()?.forwardDirection}")
    }

    /**
     * Copies the model's current pose back into modelRelativePose and persistentPose; without a
     * model only the log line runs. Displays with a master scene guid store the model's local pose
     * as persistent and its world pose as fallback. Others store the world pose as fallback and
     * rebase it onto the frozen camera pose, once freezePose has run.
     */
    fun updatePosesFromModel() {
        val model = realnoteModel
        if (model != null) {
            // Store the pose of the modelPosition node
            val positionNode: Node? = model.positionNode
            if (positionNode != null) {
                modelRelativePose = AnchorPose.parser.parse(positionNode.localPosition, positionNode.localRotation)
                AppLogger.instance.logInfo(TAG, "updatePosesFromModel rel=${modelRelativePose}")
            }

            if (scene.hasMasterSceneGuid()) {
                val currentWorldPose = AnchorPose.parser.parse(model.worldPosition, model.worldRotation)
                persistentPose.setFallbackPose(currentWorldPose)
                persistentPose.setPersistentPose(AnchorPose.parser.parse(
                        model.localPosition, model.localRotation))
            } else {
                // Rebase the world pose onto the frozen camera pose.
                val frozenCameraPose = cameraPose
                if (frozenCameraPose != null) {
                    val worldPosition = model.worldPosition
                    val worldRotation = model.worldRotation
                    val localPose = AnchorPose.parser.parse(worldPosition, worldRotation)
                    persistentPose.setFallbackPose(localPose)
                    persistentPose.rebaseOrigin(frozenCameraPose)
                }
            }
        }
        AppLogger.instance.logInfo(TAG, "updatePosesFromModel mainPersistent=${persistentPose.getPersistentPose()}")
    }

    fun hideModel() {
        realnoteModel?.setVisible(false)
    }

    fun showModel() {
        realnoteModel?.setVisible(true)
    }

    fun onFocusChanged(focused: Boolean) {
        // Intentionally empty.
    }

    companion object {
        private const val TAG = "ContentDisplay"

        /**
         * With a null item, the given or new display is returned unchanged. A missing "version",
         * "guid" or "displayModel", or any other parse error, is logged and yields null. Keys that
         * are absent fall back to defaults where the code gives one (userScale 1.0, empty userId
         * and addressString, geoAccuracy 0); the other fields keep their current values.
         */
        fun fromJson(scene: Scene, item: JSONObject?, display: ContentDisplay?, workgroupMirror: Boolean): ContentDisplay? {
            try {
                var outputDisplay: ContentDisplay
                if (display != null) {
                    // reuse an existing display
                    outputDisplay = display
                } else {
                    // create a new display
                    outputDisplay = ContentDisplay(scene)
                }

                if (item == null) {
                    return outputDisplay
                }

                // A missing "version" throws here, so the whole parse returns null.
                val version = item.getInt("version")
                outputDisplay.guid = item.getString("guid")
                outputDisplay.version = item.optInt("version", 1)
                outputDisplay.displayModelName = item.getString("displayModel")

                outputDisplay.gifUrl = item.optString("gifUrl", null)
                val geoLocation = item.optJSONObject("geoLocation")
                if (geoLocation != null) {
                    val coordinatesJson = geoLocation.getJSONArray("coordinates")
                    val longitude = coordinatesJson.getDouble(0)
                    val latitude = coordinatesJson.getDouble(1)
                    outputDisplay.coordinates[0] = longitude
                    outputDisplay.coordinates[1] = latitude
                }

                val dateCreatedText = item.optString("dateCreated", "")
                if (dateCreatedText.length > 0) {
                    // Joda's DateTime(Object) parses the ISO-8601 text that toJson writes.
                    outputDisplay.dateCreated = DateTime(dateCreatedText)
                }

                outputDisplay.userId = item.optString("userId", "")

                outputDisplay.addressString = item.optString("addressString", "")

                outputDisplay.geoAccuracy = item.optDouble("geoAccuracy", 0.0)

                // The userScale setter also forwards the value to a loaded model on a reused
                // display.
                outputDisplay.userScale = item.optDouble("userScale", 1.0).toFloat()
                if (item.has("userRotation")) {
                    AppLogger.instance.logVerbose(TAG, "fromJSONObject found userRotation, setting it to ${item.getDouble("userRotation")}")
                    outputDisplay.userRotation = item.optDouble("userRotation", 0.0).toFloat()
                }

                if (item.has("pose")) {
                    outputDisplay.persistentPose.loadFromJson(item)
                } else {
                    // Only version 2 and later are expected to carry a pose; older data skips the
                    // warning.
                    if (version >= 2) {
                        AppLogger.instance.logWarning(TAG, "pose missing in JSON")
                    }
                }

                if (item.has("relativePose")) {
                    outputDisplay.modelRelativePose = AnchorPose.parser.parse(item, "relativePose")
                }

                AppLogger.instance.logInfo(TAG, "fromJson modelRelativePose=${outputDisplay.modelRelativePose}")

                // Parse the scopes of the scene.
                val scopesJson = item.optJSONArray("scopes")
                // A present "scopes" array replaces the current list, and an absent one leaves it
                // as is; a non-string entry throws and makes the parse return null.
                if (scopesJson != null) {
                    outputDisplay.scopes.clear()
                    for (i in 0 until scopesJson.length()) {
                        outputDisplay.scopes.add(scopesJson.get(i) as String)
                    }
                }

                return outputDisplay
            } catch (ex: Exception) {
                Util.instance.logException(ex)
            }

            return null
        }
    }
}
