/*
 * Drives the detection and AR-scene code through a running app harness under Robolectric, using
 * the renderer's surface size as both the view size and the image size. setUp starts the harness
 * and opens the AR view, and tearDown stops it after each test. Three helpers feed the tests:
 * cameraImage paints an 80-pixel red square on a grey frame, frozenScene wraps that frame with the
 * current AR frame's camera pose and point cloud, and detect passes both to the object detector.
 * detect then idles the main looper until the tracker has taken the scene's objects. The tests
 * cover tracking across two frames, tap selection, point-cloud replacement, view scaling, feature
 * extraction and the transform of a turned frame.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.collision.Box
import com.google.ar.sceneform.math.Vector3
import java.time.Duration
import one.realnote.app.ar.ArModelNode
import one.realnote.app.render3D.ux.MasterController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's detection and AR-scene path on frames of the AR stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetectionArTest {
    private lateinit var host: AppHarness
    private lateinit var fragment: RealnoteSceneViewFragment
    private var width = 0
    private var height = 0

    @Before
    fun setUp() {
        host = AppHarness.start()
        fragment = host.openArView()
        // View and image get the same size, so the identity image matrix set in frozenScene maps
        // image pixels one to one onto the view.
        width = RealnoteGlRenderer.getInstance().surfaceWidth
        height = RealnoteGlRenderer.getInstance().surfaceHeight
    }

    @After
    fun tearDown() {
        host.stop()
    }

    private fun nextFrame() {
        // Moves the main looper's clock 20 ms ahead and runs what falls due in that time, so the
        // scene gets at least one update between frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The camera image: a grey floor with one red object at the given left/top. */
    private fun cameraImage(left: Int, top: Int): Bitmap {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.GRAY)
        // The square covers left to left + 79 and top to top + 79, so callers must keep left + 80
        // ≤ width and top + 80 ≤ height, or setPixel throws.
        for (x in left until left + 80) {
            for (y in top until top + 80) {
                bmp.setPixel(x, y, Color.RED)
            }
        }
        return bmp
    }

    /** A frozen scene of the current AR frame, built as the renderer builds it, with its point cloud. */
    private fun frozenScene(bitmap: Bitmap): FrozenArCoreScene {
        val view = fragment.arSceneView
        // Needs an open AR session and a current frame; both are force-unwrapped, and either being
        // null fails the test with an exception.
        val scene = FrozenArCoreScene(view.session!!)
        scene.setViewWidth(width)
        scene.setViewHeight(height)
        scene.setImageWidth(width)
        scene.setImageHeight(height)
        scene.updateCameraPose()
        scene.setImageMatrix(Matrix())
        scene.setBitmap(bitmap)
        // ARCore's points buffer holds four floats per point (x, y, z, confidence) and the ids
        // buffer one int per point; both are copied before release, because the buffers are no
        // longer valid afterwards.
        val cloud = view.arFrame!!.acquirePointCloud()
        val points = FloatArray(cloud.points.remaining())
        cloud.points.get(points)
        val ids = IntArray(cloud.ids.remaining())
        cloud.ids.get(ids)
        cloud.release()
        scene.setPointCloud(points, ids)
        return scene
    }

    /** Runs the detector on the frame and waits until the tracker has taken the detector's result. */
    private fun detect(scene: FrozenArCoreScene, bitmap: Bitmap) {
        val before = FrameDetectionTracker.frameCount
        RealnoteObjectDetector.processFrame(scene, bitmap)
        // The wait is bounded to 10 s; on timeout the frame-count assertion below still decides
        // the result.
        val end = System.currentTimeMillis() + 10_000
        // The tracker ends by taking the frame's scene objects as its detections.
        while (FrameDetectionTracker.detections !== scene.getSceneObjects() && System.currentTimeMillis() < end) {
            // Runs what the detector posted to the main thread, and the sleep gives background
            // work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Each processFrame call must advance the tracker's frame count by exactly one.
        assertEquals(before + 1, FrameDetectionTracker.frameCount)
    }

    @Test
    fun detectionOfOneFrameIsFoundAgainOnTheNext() {
        // The object lies on the floor in the lower half of the view, where the point cloud is.
        FrameDetectionTracker.clearState()
        Scenes.selectedScene = Scene()
        RealnoteObjectDetector.initialize(width, height, width, height)

        // The square's centre is (width/2, 3·height/4); the second square is moved 8 px right and
        // 4 px down, so the two overlap on 72 × 76 of their 80 × 80 pixels.
        val first = cameraImage(width / 2 - 40, height * 3 / 4 - 40)
        detect(frozenScene(first), first)
        assertEquals(1, FrameDetectionTracker.detections.size)
        // single() fails unless the first frame opened exactly one track.
        val trackId = FrameDetectionTracker.tracker.keys.single()

        nextFrame()
        val second = cameraImage(width / 2 - 32, height * 3 / 4 - 36)
        detect(frozenScene(second), second)

        assertEquals(1, FrameDetectionTracker.tracker.size)
        val sequence = FrameDetectionTracker.tracker[trackId]
        assertNotNull(sequence)
        // A hit count of 2 shows the second frame's detection joined the same track instead of
        // opening a new one.
        assertEquals(2, sequence!!.getLatestDetection().hitCount)
        assertEquals(1, FrameDetectionTracker.detections.size)
    }

    @Test
    fun tappedModelIsSelected() {
        // The collision box, 1 × 1 × 0.1 and centred on its node, sits on a child node, while the
        // test expects the parent ArModelNode to be selected.
        val model = ArModelNode(Scene().contentDisplay)
        model.setParent(fragment.arSceneView.scene)
        model.worldPosition = Vector3(0f, 0f, -2f)
        val geometry = Node()
        geometry.setParent(model)
        geometry.collisionShape = Box(Vector3(1f, 1f, 0.1f), Vector3.zero())
        nextFrame()

        val x = width / 2f
        val y = height / 2f
        val time = SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart, make a short tap without movement.
        val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0)
        RealnoteSceneViewFragment.handleTouch(down)
        RealnoteSceneViewFragment.handleTouch(up)

        assertSame(model, MasterController.selected)
    }

    @Test
    fun frozenSceneSearchesOnlyItsCurrentPointCloud() {
        val bitmap = cameraImage(0, 0)
        val scene = frozenScene(bitmap)
        val points = scene.getPointCloud()!!
        val all = scene.getPointsInRect(Rect(0, 0, width, height), true).size
        assertTrue(all > 2)
        // The next cloud holds two points.
        scene.setPointCloud(points.copyOf(8), intArrayOf(1, 2))
        // copyOf(8) keeps the first two points (four floats each), paired with ids 1 and 2, so
        // finding more than two would mean the earlier cloud was still searched.
        val found = scene.getPointsInRect(Rect(0, 0, width, height), true)
        assertTrue(found.size <= 2)
    }

    @Test
    fun imagePointScalesToTheViewByAFractionalScale() {
        val scene = FrozenArCoreScene(fragment.arSceneView.session!!)
        scene.setViewWidth(1080)
        scene.setViewHeight(1920)
        scene.setImageWidth(480)
        scene.setImageHeight(640)
        // The scale is 1080 / 480 = 2.25.
        val p = scene.screenToViewPoint(Point(340, 300))
        // The expected values fit an image scaled to fill the width and centred in height: x = 340
        // · 2.25 = 765; y = 300 · 2.25 = 675, plus (1920 − 640 · 2.25) / 2 = 240, gives 915.
        assertEquals(765, p.x)
        assertEquals(915, p.y)
    }

    @Test
    fun detectionCropOfTheModelSizeStaysUsableAfterItsFeatures() {
        // The crop is checked after extraction to be neither recycled nor changed, so a caller can
        // still use it.
        val crop = Bitmap.createBitmap(IntArray(114 * 114) { Color.RED }, 114, 114, Bitmap.Config.ARGB_8888)
        assertNotNull(ImageSimilarity.extractFeatures(crop))
        assertFalse(crop.isRecycled)
        assertEquals(Color.RED, crop.getPixel(10, 10))
    }

    @Test
    fun turnedFrameIsMappedBackWithTheTurnsScale() {
        // The device is turned a quarter turn (in radians) while the user is logged in.
        val bitmap = cameraImage(0, 0)
        val scene = frozenScene(bitmap)
        scene.setScaleFactor((Math.PI / 2).toFloat())
        RealnoteObjectDetector.initialize(width, height, width, height)
        // The login flag is static, so the finally block resets it even if processFrame throws,
        // and other tests never see it set.
        Global.isLoggedIn = true
        try {
            RealnoteObjectDetector.processFrame(scene, bitmap)
        } finally {
            Global.isLoggedIn = false
        }
        // The frame is scaled by height / width to fill it; the inverse scales back by width / height.
        val m = FloatArray(9)
        org.robolectric.util.ReflectionHelpers.getField<Matrix>(scene, "screenTransform").getValues(m)
        // The square root of the absolute determinant of the matrix's 2 × 2 part gives its scale
        // whatever the rotation: a quarter turn scaled by s has determinant s², whose root is s.
        assertEquals(width.toFloat() / height, Math.sqrt(Math.abs(m[0] * m[4] - m[1] * m[3]).toDouble()).toFloat(), 0.001f)
    }
}
