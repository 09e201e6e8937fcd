/*
 * Turns one frozen AR camera frame and its projected point cloud into anchor poses for placing
 * content. Callers first load state through the setters: bitmap or image size, view size, image
 * matrix, point cloud and camera pose from updateCameraPose. The pose finders then either hit-test
 * the live ARCore frame for planes or pick the stored cloud point nearest a screen location.
 * createAnchor turns a chosen pose into an ArAnchor. The class also converts between view and
 * image coordinates, draws tracked detections, and reports GPS and scene-quality events. Plane
 * points already used for placement are shared by every instance through the companion list
 * usedPoints.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import com.google.ar.core.Camera
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.exceptions.NotTrackingException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.geometry.Vector2
import one.realnote.app.geometry.Vector3f
import org.joda.time.DateTime
import java.util.Arrays
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class FrozenArCoreScene(private val arSession: Session) {
    /**
     * Stored and returned as given; nothing in this class derives it from the cloud.
     */
    private var pointCount: Int = 0
    /**
     * Replaced with FrameDetectionTracker.detections on every drawScene call, so a value from
     * setSceneObjects lasts only until the next draw.
     */
    private var sceneObjects = AiDetections()
    private var pendingObjects = AiDetections()
    /**
     * Set from the bitmap in setBitmap or directly by setImageWidth; with the view size it drives
     * pointScale and the image/view conversions.
     */
    private var imageWidth:Int = 0
    private var imageHeight: Int = 0
    private var viewWidth:Int = 0
    private var viewHeight:Int = 0
    /**
     * Vertical fraction of the view used for centre hit tests and centre point-cloud lookups; 0.5
     * means mid-height.
     */
    private val screenCenterRatio = 0.5f

    private var orientation:Int = 0
    private var scaleFactor:Float = 0.0f

    /**
     * Stays the identity pose until updateCameraPose reads a frame, so hit tests and fallbacks
     * that run earlier measure from the world origin.
     */
    private var cameraPose: AnchorPose = AnchorPose.of(Pose.IDENTITY)
    private var bitmap: Bitmap? = null
    /**
     * Flat triples (x, y, score) per cloud point, written by setPointCloud in the same order as
     * pointCloud, so triple i matches floats 4*i..4*i+3.
     */
    private var screenPoints: IntArray? = null

    /**
     * Keeps updateGpsQuality from queueing a second async check while one is still running.
     */
    private var qualityCheckPending = false

    /**
     * Four floats per point; the first three are read as the world position of the point.
     */
    private var pointCloud: FloatArray? = null
    /**
     * Per-point ids in cloud order; getPointsInRect uses them as feature labels and skips every
     * point while this is null.
     */
    private var pointIds: IntArray? = null

    /**
     * Maps image coordinates into the coordinate space of screenPoints; the lookups that use it
     * dereference it with !!, so it must be set first.
     */
    private var imageMatrix: Matrix? = null
    /**
     * Optional; when present, getPoseForRectCenter maps the rectangle centre through it before
     * solving for a pose.
     */
    private var screenTransform: Matrix? = null

    /**
     * Minimum gap, in ARCore world units (metres), between plane points handed out by
     * findPlanePoint; also its step size.
     */
    private val pointSpacing = 1.0

    /**
     * Projects a world position to image coordinates through projectToScreen, so it needs a
     * current AR frame.
     */
    private fun toScreenPoint(d: Vector3f): Point {
        val p3d = floatArrayOf(d.x.toFloat(), d.y.toFloat(), d.z.toFloat())
        return projectToScreen(p3d)
    }

    /**
     * Finds a pose at the image centre (horizontal middle, screenCenterRatio of the height). It
     * picks the cloud point whose screen position is nearest that centre after imageMatrix maps
     * it. With no points it falls back to a spot two metres ahead of the camera. Either way the
     * pose is rebuilt from PoseUtils.computeRelativeTranslation against the camera pose and
     * PoseUtils.keepYawOnly of the camera pose.
     */
    private fun getCameraCenterPose() : AnchorPose {

        val inpts = floatArrayOf(imageWidth/2f, imageHeight*screenCenterRatio, 0f, 0f)
        val destPoints = FloatArray(4)
        // Only one point is mapped, so only the first two floats of each array are used.
        imageMatrix!!.mapPoints(destPoints, 0, inpts, 0, 1)
        val sx = destPoints[0].toInt()
        val sy = destPoints[1].toInt()

        val features = ArrayList<Feature>()

        // fallback: a point two meters in front of the camera
        val d = Vector3f(cameraPose.translation)
        // getTransformedAxis(2, -2) is the camera's z axis scaled by -2; the camera looks down -z,
        // so this lands two metres in front of it.
        d.add(Vector3f(cameraPose.getTransformedAxis(2, -2.0f)))

        var poseInCenterOfScreenWithPointCloud =
            AnchorPose.of(
                floatArrayOf(d.x.toFloat(),d.y.toFloat(),d.z.toFloat()),
                cameraPose.rotationQuaternion)
        poseInCenterOfScreenWithPointCloud =
            AnchorPose(PoseUtils.computeRelativeTranslation(poseInCenterOfScreenWithPointCloud, cameraPose),
                PoseUtils.keepYawOnly(cameraPose))

        // No screen points at all means the two-metre fallback is returned.
        if (screenPoints == null || screenPoints!!.isEmpty()) {
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "no screenPoints"
            )
            return poseInCenterOfScreenWithPointCloud
        }

        // Three ints per point, so the point count is a third of the array length.
        val pointsLength = screenPoints!!.size / 3

        var minDistance = Int.MAX_VALUE
        var currentSelection = -1

        for (i in 0 until pointsLength) {

            val px = screenPoints!![i * 3]
            val py = screenPoints!![i * 3 + 1]
            val score = screenPoints!![i * 3 + 2]
            val d = Util.instance.distance(px, py, sx, sy)

            val f = Feature()
            // index holds the pixel distance to the target, which is the key PointDepthComparator
            // later sorts on.
            f.index = d
            f.setPosition(Point(px, py))
            // Copies this point's four cloud floats; descriptor[0..2] become the chosen world
            // position below.
            pointCloud?.let { f.descriptor = it.copyOfRange(4*i, 4*i + 4) }
            // screenPoints stores distance to the camera times 100 as an int; dividing by 100
            // restores it, e.g. 223 becomes 2.23.
            f.setScore(score.toFloat() / 100f)

            features.add(f)

            // Strict comparison, so among points at equal distance the earliest one in the cloud
            // wins.
            if (d<minDistance) {
                minDistance = d
                currentSelection = i
            }
        }

        if (currentSelection!=-1) {

            // Replaces the fallback with the nearest cloud point's world position, then rebuilds
            // it the same way as the fallback.
            poseInCenterOfScreenWithPointCloud =
                AnchorPose(
                    floatArrayOf(features[currentSelection].descriptor[0],features[currentSelection].descriptor[1],features[currentSelection].descriptor[2]),
                    cameraPose.rotationQuaternion)
            poseInCenterOfScreenWithPointCloud =
                AnchorPose(PoseUtils.computeRelativeTranslation(poseInCenterOfScreenWithPointCloud, cameraPose),
                    PoseUtils.keepYawOnly(cameraPose))
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "poseInCenterOfScreenWithPointCloud " + poseInCenterOfScreenWithPointCloud.toString()
            )
        }else {
            AppLogger.instance.logVerbose("FrozenArCoreScene", "No 3d points found")
        }

        return poseInCenterOfScreenWithPointCloud
    }

    /**
     * Hit-tests the current frame at the view's horizontal centre and screenCenterRatio of its
     * height. The first vertical plane hit whose pose lies inside the plane polygon becomes a
     * WallAnchor pose. It returns null when there is no frame or no such hit.
     */
    private fun findVerticalWallPose(): AnchorPose? {

        val fragment = RealnoteSceneViewFragment.instance
        val arSceneView = fragment?.arSceneView
        val frame = arSceneView?.arFrame
        if (arSceneView == null || frame == null)
            return null
        // ARCore returns hits sorted nearest first, so the loop takes the closest qualifying wall.
        val hitResults = frame.hitTest((arSceneView.width / 2).toFloat(), (arSceneView.height * screenCenterRatio).toFloat())
        for (hit: HitResult in hitResults){

            val trackable = hit.trackable

            if (trackable is Plane) {

                val plane = trackable

                if (plane.getType() == Plane.Type.VERTICAL) {
                    if (plane.isPoseInPolygon(hit.hitPose)) {
                        val anchorPose = AnchorPose.of(hit.hitPose)
                        // ARCore aligns a plane hit pose's y axis with the plane normal;
                        // flattening it to its x and z parts gives the wall's facing direction on
                        // the floor.
                        val wallPointer = Vector2(anchorPose.yAxis[0], anchorPose.yAxis[2])
                        val wallHeading = wallPointer.heading()
                        // The rotation keeps only a turn about world up, derived from that
                        // heading, so the anchor stands upright facing along the wall normal.
                        val hitWallRotation = -wallHeading.toFloat() + 90f
                        val rotationQuaternion = Quaternion()
                        rotationQuaternion.set(Vector3.up(), hitWallRotation)
                        val wallPose = AnchorPose(anchorPose.position, rotationQuaternion)

                        wallPose.anchorType = AnchorType.WallAnchor
                        return wallPose
                    }
                }
            }
        }
        return null
    }

    /**
     * Same nearest-cloud-point search as getCameraCenterPose, but around the given image point
     * instead of the centre. Every path returns a pose, including the two-metre fallback when
     * there are no screen points.
     */
    private fun getPoseFromPointCloudAt(x: Float, y: Float): AnchorPose? {
        val inpts = floatArrayOf(x, y, 0f, 0f)
        val destPoints = FloatArray(4)
        imageMatrix!!.mapPoints(destPoints, 0, inpts, 0, 1)
        val sx = destPoints[0].toInt()
        val sy = destPoints[1].toInt()

        val features = ArrayList<Feature>()

        // fallback: a point two meters in front of the camera
        val d = Vector3f(cameraPose.translation)
        d.add(Vector3f(cameraPose.getTransformedAxis(2, -2.0f)))

        var poseInCenterOfScreenWithPointCloud =
            AnchorPose.of(
                floatArrayOf(d.x.toFloat(),d.y.toFloat(),d.z.toFloat()),
                cameraPose.rotationQuaternion)
        poseInCenterOfScreenWithPointCloud =
            AnchorPose(PoseUtils.computeRelativeTranslation(poseInCenterOfScreenWithPointCloud, cameraPose),
                PoseUtils.keepYawOnly(cameraPose))

        if (screenPoints == null || screenPoints!!.isEmpty()) {
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "no screenPoints"
            )
            return poseInCenterOfScreenWithPointCloud
        }

        val pointsLength = screenPoints!!.size / 3

        var minDistance = Int.MAX_VALUE
        var currentSelection = -1

        for (i in 0 until pointsLength) {

            val px = screenPoints!![i * 3]
            val py = screenPoints!![i * 3 + 1]
            val score = screenPoints!![i * 3 + 2]
            val d = Util.instance.distance(px, py, sx, sy)

            val f = Feature()
            f.index = d
            f.setPosition(Point(px, py))
            pointCloud?.let { f.descriptor = it.copyOfRange(4*i, 4*i + 4) }
            f.setScore(score.toFloat() / 100f)

            features.add(f)

            if (d<minDistance) {
                minDistance = d
                currentSelection = i
            }
        }

        if (currentSelection!=-1) {

            poseInCenterOfScreenWithPointCloud =
                AnchorPose(
                    floatArrayOf(features[currentSelection].descriptor[0],features[currentSelection].descriptor[1],features[currentSelection].descriptor[2]),
                    cameraPose.rotationQuaternion)
            poseInCenterOfScreenWithPointCloud =
                AnchorPose(PoseUtils.computeRelativeTranslation(poseInCenterOfScreenWithPointCloud, cameraPose),
                    PoseUtils.keepYawOnly(cameraPose))
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "poseInCenterOfScreenWithPointCloud " + poseInCenterOfScreenWithPointCloud.toString()
            )
        }else {
            AppLogger.instance.logVerbose("FrozenArCoreScene", "No 3d points found")
        }

        return poseInCenterOfScreenWithPointCloud
    }

    /**
     * Looks for a spot on the plane at least pointSpacing from every point in usedPoints. It
     * starts at the hit position, and each of two passes restarts there. The first pass walks
     * along the camera's negative x axis and the second along the positive one, one pointSpacing
     * per step. It returns null without a camera or when no spot is found. When addToUsed is true,
     * the returned spot is recorded so later calls avoid it.
     */
    private fun findPlanePoint(plane: Plane, pose: Pose, addToUsed: Boolean): Vector3f? {

        val d = Vector3f(pose)
        // Pass 0 searches one side and pass 1 the other; each restarts from the original hit
        // position d.
        for (i in 0..1) {
            var point = d.copy()

            val camera = getCamera()
            // Without a current camera the inner loop is skipped, so that pass finds nothing.
            if (camera != null)

                // The range is inclusive, so each pass makes usedPoints.size + 1 attempts. With
                // one used point sitting on the hit, attempt 0 steps one metre aside and attempt 1
                // tests the new spot.
                for (j in 0..usedPoints.size) {
                    if (!isNearUsedPoint(point)) {
                        val poseToCheck = Pose(point.toFloatArray(), pose.rotationQuaternion)
                        if (plane.isPoseInPolygon(poseToCheck)) {
                            // Only visible placements reserve their spot; invisible probes can
                            // return the same spot again.
                            if (addToUsed)
                                usedPoints.add(point.copy())
                            return point
                        }
                    } else {
                        // step along the camera's x axis by pointSpacing: negative on the first pass, positive on the second

                        var xDirection = Vector3f(camera.displayOrientedPose.xAxis)
                        xDirection.scale(-pointSpacing)
                        if (i==1) {
                            xDirection= Vector3f(camera.displayOrientedPose.xAxis)
                            xDirection.scale(pointSpacing)
                        }
                        point = point.copy()
                        point.add(xDirection)
                    }
                }
        }
        return null
    }

    /**
     * True when d is strictly closer than pointSpacing to any reserved point; a point exactly 1.0
     * away is not near.
     */
    private fun isNearUsedPoint(d: Vector3f) : Boolean {

        for (usedPoint in usedPoints){
            if (d.distanceTo(usedPoint)<pointSpacing)
                return true
        }
        return false
    }

    /**
     * Hit-tests the frame at view point (x, y). A vertical plane hit inside its polygon yields a
     * WallAnchor pose. An upward-facing plane more than 0.5 m below the camera yields a floor
     * point, checked against rayLength and spaced by findPlanePoint. Hits that fail these checks
     * fall through to the next hit, except that a failed rayLength check returns null at once.
     */
    private fun getHitPoseAtScreen(x: Float, y: Float, visible: Boolean , rayLength: Float?) : AnchorPose? {

        val fragment = RealnoteSceneViewFragment.instance
        val arSceneView = fragment?.arSceneView
        val frame = arSceneView?.arFrame
        if (arSceneView == null || frame == null)
            return null
        val hitResults = frame.hitTest(x, y)
        for (hit: HitResult in hitResults){

            val trackable = hit.trackable

            if (trackable is Plane) {

                val plane = trackable

                if (plane.getType() == Plane.Type.VERTICAL) {
                    if (plane.isPoseInPolygon(hit.hitPose)) {
                        val anchorPose = AnchorPose.of(hit.hitPose)
                        val wallPointer = Vector2(anchorPose.yAxis[0], anchorPose.yAxis[2])
                        val wallHeading = wallPointer.heading()
                        val hitWallRotation = -wallHeading.toFloat() + 90f
                        val rotationQuaternion = Quaternion()
                        rotationQuaternion.set(Vector3.up(), hitWallRotation)
                        val wallPose = AnchorPose(anchorPose.position, rotationQuaternion)

                        wallPose.anchorType = AnchorType.WallAnchor

                        return wallPose
                    }
                    // A vertical hit outside its polygon is skipped rather than tested as a floor.
                    continue
                }

                if (plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {

                    val centerPose = plane.centerPose
                    // Requires the plane centre to be more than half a metre below the camera,
                    // which filters out tables and other surfaces near eye level.
                    if (centerPose.translation[1] - cameraPose.translation[1] < -0.5) {

                        val fHitPose = hit.hitPose
                        val vHitPose = Vector3f(fHitPose)

                        // For hits nearer than rayLength, the point rayLength ahead of the camera
                        // must also lie on this plane. For example, with rayLength 3 and a hit 2
                        // away, the spot 3 units ahead at the hit's height is tested.
                        if (rayLength != null) {
                            val cameraPositionVector = Vector2(cameraPose)
                            val vHit = Vector2(hit.hitPose)
                            if (cameraPositionVector.distanceTo(vHit) < rayLength) {

                                val cameraPositionVector = Vector2(cameraPose)
                                var cameraDirection = Vector2(cameraPose.getTransformedAxis(2, 1.0f)[0], cameraPose.getTransformedAxis(2, 1.0f)[2])
                                cameraDirection.normalize()
                                // The camera looks down its negative z axis, so scaling the
                                // flattened z axis by -rayLength points forward.
                                cameraDirection.scale(-rayLength.toDouble())
                                val shortRay = cameraPositionVector.copy()
                                shortRay.add(cameraDirection)

                                // The probe's x and z come from the shortened ray and its y from
                                // the hit, so it sits on the plane's height.
                                val shortRayHitLimit = Pose(
                                    floatArrayOf(shortRay.x.toFloat(), vHitPose.y.toFloat(), shortRay.y.toFloat()),
                                    fHitPose.rotationQuaternion
                                )
                                if (!plane.isPoseInPolygon(shortRayHitLimit))
                                    return null
                            }
                        }

                        // In override mode the raw hit is used as is, without reserving or
                        // spacing.
                        if (Global.isOverride) {
                            if (plane.isPoseInPolygon(fHitPose))
                                return AnchorPose.of(fHitPose)
                            return null
                        }else {
                            // visible decides whether the chosen spot is reserved in usedPoints.
                            val possiblePose = findPlanePoint(plane, fHitPose, visible)
                            if (possiblePose != null) {
                                var newPose = AnchorPose.of(
                                    possiblePose.toFloatArray(),
                                    fHitPose.rotationQuaternion
                                )
                                // Records the chosen pose; the caller receives a separate
                                // AnchorPose built from it.
                                lastHitPose = newPose

                                newPose = AnchorPose(newPose)
                                return newPose
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Picks a reference floor with a hit test low in the view (80% of the height): the first
     * upward plane more than 0.5 m below the camera. It then hit-tests the view centre and accepts
     * an upward plane hit on that floor or on one within 0.2 m of its height. Only the first
     * accepted centre hit is used, so a failed check there returns null rather than trying further
     * hits.
     */
    private fun findFloorHitPose(visible: Boolean, rayLength: Float?): AnchorPose? {

        val fragment = RealnoteSceneViewFragment.instance
        val arSceneView = fragment?.arSceneView
        val frame = arSceneView?.arFrame
        if (arSceneView == null || frame == null)
            return null

        // first upward facing plane lower in the view that lies below the camera
        var plane : Plane? = null
        // Hitting lower in the view favours the floor close to the user's feet.
        var hitResults = frame.hitTest((arSceneView.width / 2).toFloat(), (arSceneView.height * 0.8).toFloat())
        for (hit: HitResult in hitResults) {

            val trackable = hit.trackable
            if (trackable is Plane) {

                if (trackable.getType() != Plane.Type.HORIZONTAL_UPWARD_FACING)
                    continue
                val centerPose = trackable.getCenterPose()
                if (centerPose.translation[1] - cameraPose.translation[1] < -0.5) {
                    plane = trackable
                    break
                }
            }
        }

        if (plane == null)
            return null

        // The placement itself comes from the centre of the view.
        hitResults = frame.hitTest((arSceneView.width / 2).toFloat(), (arSceneView.height * 0.5).toFloat())
        for (hit: HitResult in hitResults) {

            val trackable = hit.trackable

            if (trackable is Plane) {
                val hPlane = trackable
                if (hPlane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING) {

                    if (trackable != plane)
                        // Reference centre at y = -1.4: a plane at -1.3 differs by 0.1 and is
                        // kept; one at -1.0 differs by 0.4 and is skipped.
                        if (!(abs(plane.centerPose.translation[1] - hPlane.centerPose.translation[1]) < 0.2))
                            continue

                    val fHitPose = hit.hitPose
                    val vHitPose = Vector3f(fHitPose)

                    if (rayLength != null) {
                        val cameraPositionVector = Vector2(cameraPose)
                        val vHit = Vector2(hit.hitPose)
                        if (cameraPositionVector.distanceTo(vHit) < rayLength) {

                            val cameraPositionVector = Vector2(cameraPose)
                            var cameraDirection = Vector2(cameraPose.getTransformedAxis(2, 1.0f)[0], cameraPose.getTransformedAxis(2, 1.0f)[2])
                            cameraDirection.normalize()
                            cameraDirection.scale(-rayLength.toDouble())
                            val shortRay = cameraPositionVector.copy()
                            shortRay.add(cameraDirection)

                            val shortRayHitLimit = Pose(
                                floatArrayOf(shortRay.x.toFloat(), vHitPose.y.toFloat(), shortRay.y.toFloat()),
                                fHitPose.rotationQuaternion
                            )
                            if (!hPlane.isPoseInPolygon(shortRayHitLimit))
                                return null
                        }
                    }

                    if (Global.isOverride) {
                        if (hPlane.isPoseInPolygon(fHitPose))
                            return AnchorPose.of(fHitPose)
                        return null
                    }else {
                        val possiblePose = findPlanePoint(hPlane, fHitPose, visible)
                        if (possiblePose != null) {
                            var newPose = AnchorPose.of(
                                possiblePose.toFloatArray(),
                                fHitPose.rotationQuaternion
                            )
                            lastHitPose = newPose

                            newPose = AnchorPose(newPose)
                            return newPose
                        }
                        // Unlike getHitPoseAtScreen, a crowded plane ends the search here instead
                        // of trying the next hit.
                        return null
                    }
                }
            }
        }
        return null
    }

    /**
     * Converts a view-space point to image space in place: it recentres on the view centre,
     * divides by pointScale, then recentres on the image. With a 1080x2340 view and a 480x640
     * image the scale is 2.25, so (765, 1170) becomes (100, 0) and then (340, 320). Results are
     * truncated toward zero.
     */
    private fun screenToImagePoint(point: Point): Point {
        point.x -= (viewWidth / 2)
        point.x = (point.x / pointScale).toInt()
        point.y -= (viewHeight / 2)
        point.y = (point.y / pointScale).toInt()
        point.x += imageWidth/2
        point.y += imageHeight/2
        return point
    }

    /**
     * Null whenever the scene view fragment, its view or its current frame is missing.
     */
    private fun getCamera(): Camera? {
        val fragment = RealnoteSceneViewFragment.instance
        val arSceneView = fragment?.arSceneView
        val frame = arSceneView?.arFrame
        return frame?.camera
    }

    fun hasPointCloud() : Boolean {
        return pointCloud != null && this.pointCloud!!.isNotEmpty()
    }

    /**
     * Scale from image pixels to view pixels: width ratio in portrait, height ratio otherwise.
     */
    val pointScale: Float
        get() = if (viewHeight > viewWidth) {
            viewWidth.toFloat()/imageWidth
        }else {
            viewHeight.toFloat() / imageHeight
        }

    /**
     * Last floor point chosen by the plane hit tests.
     */
    private var lastHitPose: AnchorPose? = null

    /**
     * Collects cloud points whose image position falls in imageRect grown by 20 pixels on each
     * side. Each feature carries its id label, its cloud floats and, as index, its screen distance
     * to the rectangle centre mapped through imageMatrix. With no screen points the list is empty.
     */
    fun getPointsInRect(imageRect: Rect, inFrontOfCamera: Boolean): FeatureList {

        val searchMargin = 20
        val rect = Rect(imageRect.left - searchMargin, imageRect.top - searchMargin, imageRect.right + searchMargin, imageRect.bottom + searchMargin)

        // Only the centre is mapped; it is the reference for each feature's index.
        val inpts = floatArrayOf(rect.centerX().toFloat(), rect.centerY().toFloat())
        val destPoints = FloatArray(4)
        imageMatrix!!.mapPoints(destPoints, 0, inpts, 0, 1)
        val sx = destPoints[0].toInt()
        val sy = destPoints[1].toInt()

        val pointList = FeatureList()

        if (this.screenPoints == null) {
            Util.instance.logMessage("screenPoints == null")
            return pointList
        }

        if (this.screenPoints!!.isEmpty()) {
            AppLogger.instance.logWarning(
                "FrozenArCoreScene",
                "screenPoints.length == 0"
            )
            return pointList
        }

        val pointsLength = this.screenPoints!!.size / 3
        for (i in 0 until pointsLength) {
            val px = this.screenPoints!![i * 3]
            val py = this.screenPoints!![i * 3 + 1]
            val point = Point(px, py)
            // Converts a fresh Point, so the stored screenPoints stay untouched.
            screenToImagePoint(point)
            // Android Rect.contains includes left and top but excludes right and bottom.
            if (rect.contains(point.x, point.y)) {
                val d = Util.instance.distance(px, py, sx, sy)

                val f = Feature()
                // Without ids no point can be labelled, so every point is skipped with a warning.
                if (pointIds != null) {
                    f.setLabel(pointIds!![i])
                }else {
                    AppLogger.instance.logWarning(
                        "FrozenArCoreScene",
                        "ids == null"
                    )
                    continue
                }
                f.index = d
                f.setPosition(Point(px, py))
                pointCloud?.let { f.descriptor = it.copyOfRange(4*i, 4*i + 4) }
                pointList.add(f)
            }
        }

        return pointList
    }

    /**
     * Estimates a world pose under the rectangle centre. It starts from the in-rect cloud point
     * nearest that centre and slides it within the camera's x/y plane until its projection lands
     * on the centre. The rotation is the camera's. It returns null when no cloud point lies in the
     * rectangle.
     */
    fun getPoseForRectCenter(rect: Rect): Pose? {

        var centerPoint = Point(rect.centerX(),rect.centerY())

        // The centre is compared with projectToScreen output below, so screenTransform, when set,
        // brings it into that space.
        if (screenTransform != null) {
            val points = floatArrayOf(centerPoint.x.toFloat(), centerPoint.y.toFloat())
            screenTransform!!.mapPoints(points)
            centerPoint = Point(points[0].roundToInt(), points[1].roundToInt())
        }

        var pointList = getPointsInRect(rect, true)

        if (pointList.size == 0) {
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "pointList.length == 0"
            )
            return null
        }

        // Ascending index puts the point closest on screen to the rectangle centre first.
        pointList.sortWith(PointDepthComparator)

        val v = Vector3f(
            pointList[0].descriptor[0],
            pointList[0].descriptor[1],
            pointList[0].descriptor[2]
        )
        // Unit camera axes; projecting v and v + vX + vY gives the pixel change for one unit along
        // each axis.
        val vX = Vector3f(cameraPose.getTransformedAxis(0, 1f))
        val vY = Vector3f(cameraPose.getTransformedAxis(1, 1f))
        val vpXY = v.copy()
        vpXY.add(vX)
        vpXY.add(vY)
        val p0 = toScreenPoint(v)
        val pXY = toScreenPoint(vpXY)
        val dXv = vX.copy()
        val diffX = centerPoint.x - p0.x
        // Example: p0.x = 500, pXY.x = 600, centre x = 550 gives rateX = 0.5, so v moves half a
        // unit along the camera x axis.
        val rateX = diffX.toFloat() / (pXY.x - p0.x)  //rate of diff of p0 to pX and p-to-hit to p0
        val unitLen = 1.0
        val scaledRateX = (rateX/unitLen).toFloat()
        dXv.scale(scaledRateX)

        val dYv = vY.copy()
        val diffY = centerPoint.y - p0.y
        val rateY = diffY.toFloat() / (pXY.y - p0.y)  //rate of diff of p0 to pY and p-to-hit to p0
        val scaledRateY = (rateY/unitLen).toFloat()
        dYv.scale(scaledRateY)

        val vShifted = v.copy()
        vShifted.add(dXv)
        vShifted.add(dYv)
        val pHit = toScreenPoint(vShifted)

        val dx = (pHit.x - centerPoint.x).toFloat()
        val dy = (pHit.y - centerPoint.y).toFloat()
        // Re-projects the shifted point and only logs whether it lands within 5 pixels; the pose
        // is returned either way.
        if (abs(dx) > 5 || abs(dy) > 5)
            AppLogger.instance.logWarning(
                "FrozenArCoreScene",
                "getPoseForCenterOfRect failed dx=$dx  dy=$dy"
            )
        else
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "getPoseForCenterOfRect OK dx=$dx  dy=$dy"
            )

        return Pose(vShifted.toFloatArray(), cameraPose.rotationQuaternion)
    }

    /**
     * Prefers a wall hit at the view centre and falls back to the point-cloud centre pose, so it
     * never returns null.
     */
    fun getCenterPose(): AnchorPose {
        var anchorPose: AnchorPose? = null

        val hitTrace = TraceRegistry.instance.frozenSceneHittestTrace
        hitTrace.start()
        // Only the wall hit test is timed by the trace.
        anchorPose = findVerticalWallPose()
        hitTrace.stop()
        if (anchorPose == null)
            anchorPose = getCameraCenterPose()
        return anchorPose
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    fun getViewWidth(): Int {
        return viewWidth
    }

    /**
     * Builds a new CameraProjection from the current frame's camera on each call; null without a
     * frame.
     */
    fun getCameraProjector(): CameraProjection? {
        val camera = getCamera()
        if (camera != null) {
            val projection = CameraProjection()
            projection.updateCamera(camera)
            return projection
        } else {
            return null
        }
    }

    /**
     * Precondition: a current AR frame exists, since the !! throws a NullPointerException
     * otherwise. The projected point is converted from view to image space.
     */
    fun projectToScreen(p3d: FloatArray) : Point {
        val point = getCameraProjector()!!.toScreenPoint(p3d)
        return screenToImagePoint(point)
    }

    /**
     * A null bitmap is ignored, so the previous bitmap and its size stay in place.
     */
    fun setBitmap(newBitmap: Bitmap?) {
        newBitmap?.let {
            bitmap = newBitmap
            imageWidth = it.width
            imageHeight = it.height
        }
    }

    fun setImageHeight(imageHeight: Int) {
        this.imageHeight = imageHeight
    }

    fun setImageWidth(imageWidth: Int) {
        this.imageWidth = imageWidth
    }

    /**
     * Takes the display-oriented camera pose of the current frame; without a frame the last pose
     * is kept.
     */
    fun updateCameraPose() {
        val fragment = RealnoteSceneViewFragment.instance
        val arSceneView = fragment?.arSceneView
        val frame = arSceneView?.arFrame
        val camera = frame?.getCamera()
        if (camera != null) {
            cameraPose = AnchorPose.of(camera.getDisplayOrientedPose())
        }
    }

    fun setPendingObjects(pendingObjects: AiDetections) {
        this.pendingObjects = pendingObjects
    }

    fun setPointSpacing(spacing: Double) {

    }

    fun setPointCount(pointCount: Int) {
        this.pointCount = pointCount
    }

    fun setSceneObjects(objects: AiDetections) {
        this.sceneObjects = objects
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun setScaleFactor(scaleFactor: Float) {
        this.scaleFactor = scaleFactor
    }

    fun setScreenTransform(screenTransform: Matrix?) {
        this.screenTransform = screenTransform
    }

    /**
     * Stores the cloud and ids and rebuilds screenPoints as a triple (screen x, screen y, distance
     * times 100) per point. Nothing changes when there is no camera projector or fPoints is null.
     * An empty array is stored and leaves an empty screenPoints.
     */
    fun setPointCloud(fPoints: FloatArray?, ids: IntArray) {

        val renderer = getCameraProjector()
        if (renderer != null) {

            if (fPoints == null) {
                Util.instance.logMessage("(fPoints == null)")
                return
            }
            if (fPoints.isEmpty()) {
                AppLogger.instance.logVerbose(
                    "FrozenArCoreScene",
                    "ERROR: setPointCloud with empty pointlist"
                )
            }
            this.pointCloud = fPoints
            this.pointIds = ids
            // Four floats per point, matching how descriptors are sliced elsewhere.
            val pointCount = fPoints.size / 4
            // A buffer of another size is replaced, so it holds exactly the current cloud's
            // triples.
            if (this.screenPoints == null) {
                this.screenPoints = IntArray(pointCount * 3)
            } else if (this.screenPoints!!.size != pointCount * 3) {
                this.screenPoints = IntArray(pointCount * 3)
            }
            var i = 0
            var s = 0
            while (i < fPoints.size) {
                val p3 = Arrays.copyOfRange(fPoints, i, i + 4)
                val p = getCameraProjector()!!.toScreenVector(p3)
                var distance = 0f;
                for (k in 0..2) {
                    var dv = fPoints[i + k] - getCameraProjector()!!.getCameraTranslation()!![k]
                    distance += dv * dv
                }
                // Distance from the camera in hundredths, truncated: a point at (1, 0, 2) with the
                // camera at the origin is sqrt(5) ≈ 2.236 away and scores 223.
                val score = (sqrt(distance.toDouble()) * 100).toInt()
                if (this.screenPoints != null) {
                    this.screenPoints!![s++] = p.x.toInt()
                    this.screenPoints!![s++] = p.y.toInt()
                    this.screenPoints!![s++] = score
                    i += 4
                } else {
                    AppLogger.instance.logWarning(
                        "FrozenArCoreScene",
                        "points == null"
                    )
                }
            }
        }
    }

    fun setViewHeight(viewHeight: Int) {
        this.viewHeight = viewHeight
    }

    fun setViewWidth(viewWidth: Int) {
        this.viewWidth = viewWidth
    }

    fun setImageMatrix(imageMatrix: Matrix?) {
        this.imageMatrix = imageMatrix
    }

    /**
     * Anchors a pose in the ARCore session and wraps it with its type. It returns null and logs
     * for a null pose, a null anchor or any exception. Not tracking gets its own info log.
     */
    fun createAnchor(pose: Pose?, anchorType :AnchorType = AnchorType.FreeAchor):ArAnchor? {
        var message: String
        if (pose != null) {
            // Preset so that a SessionPausedException, whose catch is empty, reaches the final log
            // with this message.
            message = "ArCore paused";
            try {

                val anchor = arSession.createAnchor(pose)
                if (anchor != null) {
                    return ArAnchor(anchor, anchorType)
                } else {
                    message = "mArCoreSession.createAnchor returns null";
                }
            } catch (e : NotTrackingException) {
                AppLogger.instance.logInfo("FrozenArCoreScene", "createAnchor: could not create anchor: ArCore not tracking")
                return null
            }
            catch (e : SessionPausedException) {
            }
            catch (e : Exception) {
                // Exceptions without a message are logged with an empty reason.
                message = e.message ?: ""
            }
        } else {
            message = "pose == null"
        }
        Util.instance.logMessage("createAnchor: could not create anchor: $message")
        return null
    }

    /**
     * Draws only when the tracker currently has detections.
     */
    fun drawScene(canvas: Canvas) {
        sceneObjects = FrameDetectionTracker.detections
        if (sceneObjects.size>0){
            sceneObjects.draw(canvas, this)
        }
    }

    /**
     * Schedules an async check that reports whether GPS is good enough. A fix within the last 30
     * seconds counts as good, and so does an available marker. Nothing happens when neither a
     * selected nor a pending scene exists, or while a check is pending.
     */
    fun updateGpsQuality(){

        val selectedScene = Scenes.selectedScene
        val pendingScene = Scenes.pendingScene
        if (selectedScene == null && pendingScene == null)
            return

        if (qualityCheckPending)
            return
        qualityCheckPending = true
        KotlinUtils.asyncWithoutResult(3) {

            val lastTime = LocationService.instance.lastFixTime
            AppLogger.instance.logInfo(
                "FrozenArCoreScene",
                "Location time: $lastTime"
            )

            // The fix counts as fresh while it is under 30 seconds old.
            val checkTime = lastTime.plusSeconds(30)
            var gpsQualityOk = checkTime.isAfterNow;
            val selectedScene = Scenes.selectedScene
            // With no selected scene the override flag stands in for a master scene.
            val hasMaster =selectedScene?.hasMasterSceneGuid() ?: Global.isOverride
            var markerAvailable = hasMaster || Global.isNearby
            if (!gpsQualityOk && !markerAvailable){
                RealnoteManager.getInstance()?.sendQualityEvent(false)
                // The warning toast shows on the first failure and then at most once every 2
                // seconds, with startedAt as the throttle timestamp.
                if (MainActivity.getInstance().startedAt == null) {
                    MainActivity.getInstance().startedAt = DateTime.now()
                    MainActivity.getInstance().showToast(MainActivity.getInstance().getString(R.string.gps_not_good_enough), false, false, true, true)
                }else {
                    val checkTime = MainActivity.getInstance().startedAt!!.plusMillis(2000)
                    if (checkTime.isBeforeNow) {
                        MainActivity.getInstance().startedAt = DateTime.now()
                        MainActivity.getInstance().showToast(MainActivity.getInstance().getString(R.string.gps_not_good_enough), false, false, true, true)
                    }
                }
            }else {
                RealnoteManager.getInstance()?.sendQualityEvent(true)
            }
            qualityCheckPending = false;
        }
    }

    /**
     * Wraps getFloorPose in a FloorAnchor; null when no floor pose is found or anchoring fails.
     */
    fun getFloorAnchor(visible: Boolean, rayLength: Float?): ArAnchor? {

        val position = getFloorPose(visible, rayLength)
        if (position != null) {
            val anchor = createAnchor(position, AnchorType.FloorAnchor)
            if (anchor == null) {
                AppLogger.instance.logWarning("FrozenArCoreScene", "createAnchor failed")
                return null
            }
            return anchor
        }
        return null
    }

    /**
     * Reports progress: full when either scene resolves a master scene. Otherwise it reports
     * summed detection hit counts over 8, capped at 1.0 with fresh GPS and 0.9 without. For
     * example, 6 hits gives 0.75, and 10 hits gives 1.0 or 0.9. The same throttled toast shows
     * when GPS is stale.
     */
    fun updateSceneQuality(){

        val selectedScene = Scenes.selectedScene
        val pendingScene = Scenes.pendingScene
        if (selectedScene?.resolveMasterScene()!=null || pendingScene?.resolveMasterScene()!=null) {
            RealnoteManager.getInstance()?.sendPercentageEvent(1.0)
            return
        }
        val checkTime = LocationService.instance.lastFixTime.plusSeconds(30)
        var quality = checkTime.isAfterNow;
        // The raw hit total is also published through Global.fillRatio before the ratio is capped.
        val hitTotal = sceneObjects.sumBy { obj -> obj.hitCount }.toDouble()
        Global.fillRatio = hitTotal
        if (quality) {
            RealnoteManager.getInstance()?.sendPercentageEvent((hitTotal/8).coerceAtMost( 1.0))
        }else{
            RealnoteManager.getInstance()?.sendPercentageEvent((hitTotal/8).coerceAtMost( 0.9))
            if (MainActivity.getInstance().startedAt == null) {
                MainActivity.getInstance().startedAt = DateTime.now()
                MainActivity.getInstance().showToast(MainActivity.getInstance().getString(R.string.gps_not_good_enough), false, false, true, true)
            }else {
                val checkTime = MainActivity.getInstance().startedAt!!.plusMillis(2000)
                if (checkTime.isBeforeNow) {
                    MainActivity.getInstance().startedAt = DateTime.now()
                    MainActivity.getInstance().showToast(MainActivity.getInstance().getString(R.string.gps_not_good_enough), false, false, true, true)
                }
            }
        }
    }

    /**
     * Timed wrapper around findFloorHitPose; defaults to a non-reserving probe with no ray limit.
     */
    fun getFloorPose(visible: Boolean = false, rayLength: Float? = null): AnchorPose? {
        val floorPose: AnchorPose?
        val hitTrace = TraceRegistry.instance.frozenSceneHittestTrace
        hitTrace.start()
        floorPose = findFloorHitPose(visible, rayLength)
        hitTrace.stop()

        return floorPose
    }

    /**
     * Inverse of screenToImagePoint and also in place: image (340, 320) with scale 2.25 maps back
     * to view (765, 1170).
     */
    fun screenToViewPoint(p: Point): Point {
        p.x -= (imageWidth/2)
        p.x = (p.x * pointScale).toInt()
        p.y -= (imageHeight/2)
        p.y = (p.y * pointScale).toInt()
        p.x += (viewWidth/2)
        p.y += (viewHeight/2)
        return p
    }

    /**
     * x and y are view coordinates for plane hit tests and image coordinates for the point-cloud
     * lookup. The point-cloud path always yields a pose, so only anchoring can fail there. Both
     * paths tag the anchor as FloorAnchor.
     */
    fun getSurfaceAnchor(findUpwardPlane: Boolean, x: Float, y: Float, visible: Boolean = false, rayLength: Float? = null): ArAnchor? {

        var position: AnchorPose? = null

        position = if (findUpwardPlane)
            getHitPoseAtScreen(x, y, visible, rayLength)
        else
            getPoseFromPointCloudAt(x, y)

        if (position != null) {
            val anchor = createAnchor(position, AnchorType.FloorAnchor)
            if (anchor == null) {
                AppLogger.instance.logWarning("FrozenArCoreScene", "getSurfaceAnchorForScreenPoint: createAnchor failed")
            }

            return anchor
        }
        return null
    }

    /**
     * The anchor takes the pose's own type, so a wall hit produces a WallAnchor.
     */
    fun getCenterAnchor(): ArAnchor? {

        val position = getCenterPose()
        val anchor = createAnchor(position, position.anchorType)
        if (anchor == null) {
            AppLogger.instance.logVerbose("FrozenArCoreScene", "anchorInCenterOfScreen: could not create anchor")
        }

        return anchor
    }

    fun getBitmap(): Bitmap? {
        return bitmap
    }

    fun getImageHeight(): Int {
        return imageHeight
    }

    fun getImageWidth(): Int {
        return imageWidth
    }

    fun getCameraPose(): AnchorPose? {
        return cameraPose
    }

    /**
     * A new AnchorPose built from the current camera pose.
     */
    fun getCameraPoseCopy(): AnchorPose? {
        return AnchorPose(cameraPose)
    }

    fun getPendingObjects(): AiDetections {
        return this.pendingObjects
    }

    fun getPointCount(): Int {
        return this.pointCount
    }

    fun getSceneObjects(): AiDetections {
        return this.sceneObjects
    }

    fun getPointCloud(): FloatArray? {
        return this.pointCloud
    }

    fun getOrientation(): Int {
        return this.orientation
    }

    fun getScaleFactor(): Float {
        return this.scaleFactor
    }

    companion object {

        /**
         * Shared by every instance; findPlanePoint adds to it for visible placements, and it is
         * not cleared anywhere in this class.
         */
        private val usedPoints = ArrayList<Vector3f>()
    }

}
