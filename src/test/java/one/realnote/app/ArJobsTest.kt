package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.collision.Ray
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.Renderable
import com.facebook.react.bridge.ReadableMap
import java.awt.image.BufferedImage
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import one.realnote.app.ar.ArModelNode
import one.realnote.app.ar.GifMediaPlayer
import one.realnote.app.ar.VideoPlayer
import one.realnote.app.http.SceneUploadQueue
import one.realnote.app.render3D.wavefront.WavefrontLoader
import one.realnote.app.render3D.ux.MasterController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The AR jobs J50-J58 on frames and touches fed through the AR stand-ins (see DetectionArTest). */
@RunWith(RobolectricTestRunner::class)
class ArJobsTest {
    private lateinit var host: AppHarness
    private lateinit var fragment: RealnoteSceneViewFragment
    private val seen = ArrayList<Map.Entry<String, Any?>>()
    private var width = 0
    private var height = 0

    companion object {
        /** A served model: a zip with a one-triangle OBJ and its material, as public/downloadAssets gives it. */
        @JvmStatic
        @BeforeClass
        fun serveModel() {
            val dir = File(System.getProperty("java.io.tmpdir"), "ar-jobs-assets-" + ProcessHandle.current().pid())
            dir.mkdirs()
            ZipOutputStream(FileOutputStream(File(dir, "tri.zip"))).use { zip ->
                zip.putNextEntry(ZipEntry("model.obj"))
                zip.write("mtllib model.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvn 0 0 1\nusemtl red\nf 1/1/1 2/1/1 3/1/1\n".toByteArray())
                zip.putNextEntry(ZipEntry("model.mtl"))
                zip.write("newmtl red\nKd 1 0 0\n".toByteArray())
            }
            ZipOutputStream(FileOutputStream(File(dir, "brokenglb.zip"))).use { zip ->
                zip.putNextEntry(ZipEntry("model.glb"))
                zip.write("not a glb".toByteArray())
            }
            // the same triangle with its preview mask and no size in a model config
            ZipOutputStream(FileOutputStream(File(dir, "masked.zip"))).use { zip ->
                zip.putNextEntry(ZipEntry("model.obj"))
                zip.write("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".toByteArray())
                zip.putNextEntry(ZipEntry("model.webp"))
                ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", zip)
            }
            System.setProperty("realnote.server.assets", dir.path)
        }
    }

    @Before
    fun setUp() {
        host = AppHarness.start()
        fragment = host.openArView()
        width = RealnoteGlRenderer.getInstance().surfaceWidth
        height = RealnoteGlRenderer.getInstance().surfaceHeight
    }

    @After
    fun tearDown() {
        host.stop()
    }

    private fun nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Runs frames until the event arrives (10 s at most); returns its data. */
    private fun waitFor(event: String, test: (Any?) -> Boolean = { true }): Any? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            seen.addAll(host.events())
            seen.firstOrNull { it.key == event && test(it.value) }?.let { return it.value }
            nextFrame()
            Thread.sleep(10)
        }
        throw AssertionError("no $event event; got $seen")
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            nextFrame()
            Thread.sleep(10)
        }
    }

    /**
     * Downloads a served model before a test loads it: the start's log-in may meet the last test's
     * stale session, and the app sends no download while it reconnects.
     */
    private fun downloaded(model: String) = until("$model downloaded") { ModelManager.ensureDownloaded(model).get(10, TimeUnit.SECONDS) }

    private fun field(data: Any?, name: String): Any? = (data as ReadableMap).toHashMap()[name]

    /** A note model 2 m in front of the camera with a collision box, as a loaded note stands. */
    private fun modelAhead(scene: Scene = Scene()): ArModelNode {
        val model = ArModelNode(scene.contentDisplay)
        model.setParent(fragment.arSceneView.scene)
        model.worldPosition = Vector3(0f, 0f, -2f)
        val position = Node()
        position.setParent(model)
        model.positionNode = position
        val geometry = Node()
        geometry.setParent(position)
        geometry.collisionShape = Box(Vector3(1f, 1f, 0.1f), Vector3.zero())
        nextFrame()
        return model
    }

    private fun tap(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        fragment.handleTouch(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        fragment.handleTouch(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun twoFingers(action: Int, x0: Float, y0: Float, x1: Float, y1: Float): MotionEvent {
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = x0; y = y0 }, MotionEvent.PointerCoords().apply { x = x1; y = y1 })
        val time = SystemClock.uptimeMillis()
        return MotionEvent.obtain(time, time, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun j50FramesFeedTheRendererAndClearTheTrackingToast() {
        // A scene to find makes each frame's camera image go, rotated, to the renderer.
        val camera = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
        camera.eraseColor(Color.GRAY)
        val session = fragment.arSceneView.session!!
        session.setCameraImage(camera)
        Scenes.selectedScene = Scene()
        until("a captured frame") { RealnoteGlRenderer.INSTANCE.currentFrame?.getBitmap()?.height == camera.width }
        val captured = RealnoteGlRenderer.INSTANCE.currentFrame!!.getBitmap()!!
        assertEquals(camera.height, captured.width)
        assertEquals(camera.width, captured.height)

        // While tracking runs, each frame clears the tracking-failure toast.
        assertEquals("trackingFailure", field(waitFor("hideToast"), "ref"))
    }

    @Test
    fun j50RendererCentresTheImageOnATallSurface() {
        // The renderer sizes itself from the view of its first frame, a portrait one (480 x 640 while unmeasured).
        val view = fragment.arSceneView
        if (view.width == 0) view.layout(0, 0, 480, 640)
        assertTrue(view.height * 360 != view.width * 640)
        val renderer = RealnoteGlRenderer.getInstance()
        renderer.initialized = false
        renderer.onFrame(view, null, view.arFrame!!.acquirePointCloud())
        RealnoteGlRenderer.INSTANCE.currentFrame = null
        // The centre of the 360 x 640 image is drawn at the surface's centre.
        val transform = org.robolectric.util.ReflectionHelpers.getField<android.graphics.Matrix>(renderer, "transform")
        val centre = floatArrayOf(180f, 320f)
        transform.mapPoints(centre)
        assertEquals(view.width / 2f, centre[0], 0.5f)
        assertEquals(view.height / 2f, centre[1], 0.5f)
    }

    @Test
    fun j50LongTrackingLossRestartsArEachTime() {
        val session = fragment.arSceneView.session!!
        Global.trackingEnabled = true
        try {
            for (round in 1..2) {
                session.setTrackingState(TrackingState.TRACKING, TrackingFailureReason.NONE)
                nextFrame()
                nextFrame()
                session.setTrackingState(TrackingState.PAUSED, TrackingFailureReason.NONE)
                // Over 10 s without tracking pauses AR; it resumes a second later.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
                val last = fragment.arSceneView.arFrame
                until("frames again after restart $round") { fragment.arSceneView.arFrame !== last }
            }
        } finally {
            Global.trackingEnabled = false
        }
    }

    @Test
    fun j50SceneformErrorIsReportedOnceAndClearedWhenFramesCome() {
        HealthMonitor.onResume()
        HealthMonitor.onPause()
        Global.allowedFlag = true
        try {
            // Frames start again from none, as after a resume.
            fragment.onPause()
            fragment.onResume()
            HealthMonitor.tick()
            HealthMonitor.tick()
            assertTrue(host.events().none { it.key == "hideToast" && field(it.value, "ref") == "SceneformError" })
            until("a frame") { fragment.hasFrameTimestamp() }
            HealthMonitor.tick()
            assertTrue(host.events().any { it.key == "hideToast" && field(it.value, "ref") == "SceneformError" })
        } finally {
            Global.allowedFlag = false
        }
    }

    @Test
    fun j50ReplacedArViewEndsItsFrameWorker() {
        host.call("startSceneviewFragment")
        nextFrame()
        assertNotSame(fragment, RealnoteSceneViewFragment.instance)
        // Only the shown fragment's worker still takes captured frames.
        until("one frame worker") {
            Thread.getAllStackTraces().values.count { trace ->
                trace.any { it.className == RealnoteSceneViewFragment::class.java.name }
            } == 1
        }
    }

    @Test
    fun j51NoteAtTheCentreGetsFocusAndLosesIt() {
        val scene = Scene()
        val model = modelAhead(scene)
        val focus = waitFor("newNoteInFocus")
        assertEquals(scene.guid, field(focus, "sceneGuid"))
        assertEquals(scene.contentDisplay.content.guid, field(focus, "contentGuid"))

        seen.clear()
        model.setParent(null)
        waitFor("noNoteInFocus")
        assertTrue(seen.none { it.key == "newNoteInFocus" })
    }

    @Test
    fun j51FocusIsCheckedOnTheUiThread() {
        modelAhead()
        // The focus checks of a second, while the UI thread renders nothing.
        Thread.sleep(1000)
        assertTrue(host.events().none { it.key == "newNoteInFocus" })
        waitFor("newNoteInFocus")
    }

    @Test
    fun j52TapsFixThePreviewAndSelectOrDeselectNotes() {
        // A tap on empty space reports that no note was clicked; deselectAllModels resolves true.
        tap(width / 2f, height / 4f)
        waitFor("noNoteClicked")
        assertEquals("true", host.resolve("deselectAllModels"))

        // A tap on a note opens it and leaves it shown; a tap on the selected note deselects it.
        val scene = Scene()
        val model = modelAhead(scene)
        tap(width / 2f, height / 2f)
        assertEquals(scene.guid, field(waitFor("noteClicked"), "sceneGuid"))
        assertTrue(model.isRenderable)
        seen.clear()
        tap(width / 2f, height / 2f)
        assertNull(MasterController.selected)
        waitFor("noNoteClicked")

        // A preview scene is fixed where the tap meets the floor.
        model.setParent(null)
        val preview = Scene()
        Scenes.selectedScene = preview
        fragment.arSceneView.session!!.setCameraImage(Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888))
        until("a captured frame") { RealnoteGlRenderer.INSTANCE.currentFrame != null }
        tap(width / 2f, height * 0.9f)
        val fixed = waitFor("sceneFixed")
        assertEquals(preview.guid, field(fixed, "sceneGuid"))
        assertEquals(true, field(fixed, "fixed"))
        assertTrue(preview.isPlaced)
    }

    @Test
    fun j52TapWithoutSurfaceLeavesAWallPreviewUnfixed() {
        val preview = Scene()
        Scenes.selectedScene = preview
        RealnoteGlRenderer.INSTANCE.currentFrame = null
        fragment.arSceneView.session!!.setCameraImage(Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888))
        until("a captured frame") { RealnoteGlRenderer.INSTANCE.currentFrame != null }
        try {
            // Tracking is lost, so neither the floor nor the point cloud gives an anchor.
            fragment.arSceneView.session!!.setTrackingState(TrackingState.PAUSED, TrackingFailureReason.NONE)
            nextFrame()
            tap(width / 2f, height * 0.9f)
            assertEquals(false, field(waitFor("placeNoteSurfaceQuality"), "hasSurface"))
            assertTrue(seen.none { it.key == "sceneFixed" })
            assertFalse(preview.isPlaced)
        } finally {
            // The next test waits for a frame of its own.
            RealnoteGlRenderer.INSTANCE.currentFrame = null
        }
    }

    @Test
    fun j53j55PinchScalesTwistRotatesAndTheNoteIsAnchored() {
        val scene = Scene()
        val model = modelAhead(scene)
        MasterController.select(model)
        val cx = width / 2f
        val cy = height / 2f
        val time = SystemClock.uptimeMillis()
        fragment.handleTouch(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, cx - 100, cy, 0))
        fragment.handleTouch(twoFingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        // The first move after the hold starts the gesture; the next ones scale (300/200 = 1.5) and twist.
        fragment.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy))
        fragment.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, cx - 150, cy, cx + 150, cy))
        assertEquals(1.5f, model.currentScale, 0.01f)
        val before = model.positionNode!!.worldRotation
        fragment.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, cx - 150, cy - 20, cx + 150, cy + 20))
        assertTrue(before.toString() != model.positionNode!!.worldRotation.toString())

        // Out of range (base 1 x 6 = 6) is dropped.
        val kept = model.currentScale
        fragment.handleTouch(twoFingers(MotionEvent.ACTION_MOVE, cx - 600, cy, cx + 600, cy))
        assertEquals(kept, model.currentScale, 0f)

        // The end of the gesture anchors the free note (J55).
        // Another user at the same place hears of the change at once.
        val other = io.socket.client.IO.socket(System.getProperty("realnote.socketUrl"))
        val entered = java.util.concurrent.CountDownLatch(1)
        val updated = java.util.concurrent.CompletableFuture<Any?>()
        other.on("onEnterRoom") { entered.countDown() }
        other.on("onNoteUpdated") { updated.complete(it[0]) }
        other.connect()
        other.emit("moveToPosition", org.json.JSONObject().put("latitude", 0.0).put("longitude", 0.0))
        try {
            assertTrue(entered.await(10, java.util.concurrent.TimeUnit.SECONDS))
            assertNull(model.anchor)
            fragment.handleTouch(twoFingers(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy, cx + 150, cy))
            assertNotNull(model.anchor)
            val update = updated.get(10, java.util.concurrent.TimeUnit.SECONDS) as org.json.JSONObject
            assertEquals(scene.guid, update.getString("guid"))
            assertEquals(model.currentScale.toDouble(), update.getDouble("userScale"), 0.001)
        } finally {
            other.close()
        }
        // 5 s after the last change the note is saved and queued for upload.
        until("the saved note") { !scene.isRemoteOnly() && SceneUploadQueue.getInstance().isQueued(scene.guid) }
    }

    @Test
    fun j53j54TurnsScalesAndDragsKeepTheNotesPose() {
        // A twist by 30 degrees turns the note by 30 degrees, not twice that.
        val model = modelAhead()
        model.rotateBy(30f)
        val expected = Quaternion(if (model.isFacingUp) Vector3.up() else Vector3.back(), 30f)
        val turned = model.positionNode!!.localRotation
        assertEquals(expected.x, turned.x, 0.0001f)
        assertEquals(expected.y, turned.y, 0.0001f)
        assertEquals(expected.z, turned.z, 0.0001f)
        assertEquals(expected.w, turned.w, 0.0001f)

        // A note on a pillar scaled before its nodes are loaded still follows later scales.
        val pillar = Scene()
        pillar.contentDisplay.displayModelName = "pillar"
        pillar.contentDisplay.realnoteModel = ArModelNode(pillar.contentDisplay)
        Scenes.instance.addScene(pillar, false)
        val onPillar = Scene()
        onPillar.referenceGuid = pillar.guid
        onPillar.contentDisplay.displayModelName = "text"
        val pillarNote = ArModelNode(onPillar.contentDisplay)
        assertTrue(pillarNote.isPillarSurface)
        pillarNote.applyScale(2f)
        pillarNote.positionNode = Node().also { it.setParent(pillarNote) }
        pillarNote.geometryNode = Node().also { it.setParent(pillarNote.positionNode) }
        pillarNote.applyScale(3f)
        nextFrame()
        assertEquals(3f, pillarNote.currentScale, 0f)

        // Each move of a dragged note re-anchors it; the anchor of the move before is let go.
        val session = fragment.arSceneView.session!!
        val dragged = modelAhead()
        val anchorsBefore = session.allAnchors.size
        for (i in 1..5) dragged.updatePosition(Vector3(0.1f * i, 0f, -2f), Vector3.zero())
        assertNotNull(dragged.anchor)
        assertEquals(anchorsBefore + 1, session.allAnchors.size)

        // A placed note in tracking mode dragged with a start offset off its plane moves to the touch point.
        val tracked = Scene()
        tracked.isAnchorDisplayed = true
        val slid = modelAhead(tracked)
        slid.setPlaced(true)
        slid.updatePosition(Vector3(0.3f, 0f, -2f), Vector3(0f, 0f, 0.5f))
        until("the note at the touch point") { Vector3.subtract(slid.worldPosition, Vector3(0.3f, 0f, -2f)).length() < 0.01f }

        // After the user stepped 1 m back, a drag still puts the note where the touch ray meets its plane.
        session.setCameraPose(com.google.ar.core.Pose.makeTranslation(floatArrayOf(0f, 0f, 1f)))
        until("the camera 1 m back") { fragment.arSceneView.scene.camera.worldPosition.z > 0.99f }
        val stepped = Scene()
        stepped.isAnchorDisplayed = true
        val far = modelAhead(stepped)
        far.setPlaced(true)
        far.updatePosition(Vector3(0.3f, 0f, -2f), Vector3.zero())
        until("the note at the touch point seen from 1 m back") { Vector3.subtract(far.worldPosition, Vector3(0.3f, 0f, -2f)).length() < 0.01f }
    }

    @Test
    fun j51FramesMoveAttachedNotesAndKeepOneZebraCrossing() {
        // A smooth local pose (as an attached note gets from its master) is reached over the frames.
        val model = modelAhead()
        model.setLocalTransform(Vector3(0.5f, 0f, 0f), Quaternion.identity(), true)
        until("the local pose") { Vector3.subtract(model.positionNode!!.localPosition, Vector3(0.5f, 0f, 0f)).length() < 0.05f }

        // Two frames before the first zebra crossing is made give one zebra crossing, not two.
        val note = ArModelNode(Scene().contentDisplay)
        for (frame in 1..2) {
            note.onUpdate(FrameTime())
            val end = System.currentTimeMillis() + 10_000
            while (note.updatePending && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        nextFrame()
        assertEquals(1, note.children.count { it.name.startsWith("zebraCrossing") })
    }

    @Test
    fun j56ServedObjModelIsLoadedAndScaled() {
        val display = Scene().contentDisplay
        display.displayModelName = "tri"
        downloaded("tri")
        val model = ArModelNode(display)
        val node = model.loadAsync()
        until("the model") { node.isDone }
        assertNotNull(node.get())
        assertNotNull(model.modelRenderable)
        assertTrue(model.applyScale(2f))
        assertEquals(Vector3(2f, 2f, 2f).toString(), model.positionNode!!.localScale.toString())

        // J54: a ray beside the model meets its front face outside the box; the hit is clamped to the box.
        val hit = model.findPlacementHit(Ray(Vector3(50f, 0.5f, 5f), Vector3(0f, 0f, -1f)), 1f, Vector3.zero())
        assertNotNull(hit)
        val box = model.modelRenderable!!.collisionShape as Box
        val edge = model.geometryNode!!.children[0].localToWorldPoint(Vector3.add(box.center, box.extents))
        assertEquals(edge.x, hit!!.point.x, 0.001f)

        // A model the server does not have gives null.
        val missing = Scene().contentDisplay
        missing.displayModelName = "nosuchmodel"
        val none = ArModelNode(missing).loadAsync()
        until("the missing model") { none.isDone }
        assertNull(none.get())

        // A served GLB that cannot be read gives null too, and a texture set before the load is not taken.
        val broken = Scene().contentDisplay
        broken.displayModelName = "brokenglb"
        val brokenModel = ArModelNode(broken)
        val texture = brokenModel.setTextureFromBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        assertEquals(false, texture.getNow(null))
        val brokenNode = brokenModel.loadAsync()
        until("the unreadable model") { brokenNode.isDone }
        assertNull(brokenNode.get())
    }

    @Test
    fun j56ObjFacesWithoutOrWithAnUnknownMaterialAreShown() {
        val dir = File(host.activity.cacheDir, "objmodel")
        dir.mkdirs()
        // A keyword beginning with d (disp) does not cost the materials after it.
        File(dir, "model.mtl").writeText("newmtl red\nKd 1 0 0\ndisp red_disp.png\nnewmtl blue\nKd 0 0 1\n")
        val triangle = "v 0 0 0\nv 1 0 0\nv 0 1 0\n"
        fun load(obj: String): Pair<WavefrontLoader, Renderable> {
            val loader = WavefrontLoader()
            val future = loader.loadModel(dir.path, BufferedReader(StringReader(obj)))
            until("the OBJ model") { future.isDone }
            return Pair(loader, future.get())
        }
        val (blueLoader, blue) = load("mtllib model.mtl\n${triangle}usemtl blue\nf 1 2 3\n")
        assertEquals(1, blue.submeshCount)
        assertTrue(blue.getMaterial(0) === blueLoader.mtlLibrary!!["blue"]!!.getMaterial())

        // Faces before any usemtl, and faces of a material the library lacks, get the default material.
        assertEquals(1, load(triangle + "f 1 2 3\n").second.submeshCount)
        val (_, unknown) = load("mtllib model.mtl\n${triangle}usemtl green\nf 1 2 3\n")
        assertEquals(1, unknown.submeshCount)
        assertNotNull(unknown.getMaterial(0))
    }

    @Test
    fun j56DeletedNoteOnAModelWithoutASizeStillFinishesLoading() {
        val display = Scene().contentDisplay
        display.content.fromJson(org.json.JSONObject().put("guid", "gone").put("fieldId", "0").put("deleted", true))
        display.displayModelName = "masked"
        downloaded("masked")
        val loaded = display.ensureModelLoaded()
        until("the model loaded") { loaded.isDone }
        assertTrue(loaded.get())
    }

    @Test
    fun j57GifNoteIsShownOnAQuadAndAnUndecodableOneAsPlaceholder() {
        // A 4 x 3 GIF of two frames, picked from the gallery; JavaScript passes its content URI.
        val gif = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        ImageIO.createImageOutputStream(gif).use { out ->
            writer.output = out
            writer.prepareWriteSequence(null)
            for (rgb in intArrayOf(0xFF0000, 0x0000FF)) {
                val frame = BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB)
                frame.setRGB(0, 0, 4, 3, IntArray(12) { rgb }, 0, 4)
                writer.writeToSequence(IIOImage(frame, null, null), null)
            }
            writer.endWriteSequence()
        }
        val uri = android.net.Uri.parse("content://media/external/images/media/57")
        shadowOf(host.activity.contentResolver).registerInputStream(uri, gif.toByteArray().inputStream())
        host.call("previewNewNote", org.json.JSONObject().put("scale", 1.0).put("text", "gif").put("template", "default")
            .put("svg", "").put("gifUrl", uri.toString()))
        until("the GIF note on its quad") { Scenes.selectedScene?.contentDisplay?.realnoteModel?.modelRenderable != null }
        val preview = Scenes.selectedScene!!.contentDisplay.realnoteModel!!.loadPreview()!!
        assertEquals(4, preview.width)
        assertEquals(3, preview.height)

        // The player's picture fills the surface it draws on.
        shadowOf(host.activity.contentResolver).registerInputStream(uri, gif.toByteArray().inputStream())
        val gifPlayer = GifMediaPlayer(uri.toString(), ExternalTexture())
        val surface = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        gifPlayer.drawable!!.draw(Canvas(surface))
        assertEquals(Color.RED, surface.getPixel(0, 0))
        gifPlayer.release()

        // A video that cannot be opened fails the note's future instead of throwing.
        val video = VideoPlayer().playVideo(File(host.activity.cacheDir, "none.mp4").toURI().toString(), false, false)
        assertTrue(video.isCompletedExceptionally)

        val file = File(host.activity.cacheDir, "broken.gif")
        file.writeText("not a gif")
        val player = VideoPlayer()
        player.playVideo(file.toURI().toString(), true, false)
        assertEquals(99, player.getVideoWidth())
        assertEquals(99, player.getVideoHeight())
        player.release()
    }

    @Test
    fun j58NoteUpdatedByAnotherUserIsAnnounced() {
        // The app (re)opens its socket as on resume and enters the room of its position (0, 0 here).
        SocketIoClient.reconnect()
        val other = io.socket.client.IO.socket(System.getProperty("realnote.socketUrl"))
        other.connect()
        try {
            val update = org.json.JSONObject()
            update.put("latitude", 0.0)
            update.put("longitude", 0.0)
            update.put("guid", "unknown-note-guid")
            update.put("lastModified", org.joda.time.DateTime.now().toString())
            val end = System.currentTimeMillis() + 10_000
            var toast: Any? = null
            while (toast == null && System.currentTimeMillis() < end) {
                other.emit("moveToPosition", update)
                other.emit("updateNote", update)
                Thread.sleep(300)
                nextFrame()
                seen.addAll(host.events())
                toast = seen.firstOrNull { it.key == "newToast" && field(it.value, "ref") == "error" }?.value
            }
            // The server does not have the note, so its download fails.
            assertEquals("download new or modified note nearby failed", field(toast, "text"))
        } finally {
            other.close()
            SocketIoClient.disconnect()
        }
    }
}
