/*
 * Runs ML Kit object detection on camera bitmaps, one request at a time, and hands the results to
 * a background worker thread. processFrame rotates the bitmap to undo the scene's angle when
 * logged in, then starts an asynchronous process() call unless one is already in flight; frames
 * that arrive meanwhile are dropped, and after 2000 ms of dropping, the detector is recreated. The
 * success listener turns the results into AiDetections, publishes the boxes to
 * FrameDetectionTracker, and offers a DetectionBatch to a one-slot queue. The worker thread starts
 * when the object is first used, takes each batch and routes it by the selected scene.
 * processFrame starts no detection until initialize, resetDetector or a reset creates the
 * detector.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.location.Location
import android.os.Build
import android.os.Process
import android.os.SystemClock
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import java.util.concurrent.LinkedBlockingDeque
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object RealnoteObjectDetector {
    @JvmField val instance = this
    /**
     * Pairs one result set with the scene frame it was computed from, so the worker handles both
     * together.
     */
    class DetectionBatch(nextDetections: AiDetections, frozenArCoreScene: FrozenArCoreScene) {
        val detections: AiDetections
        val frame: FrozenArCoreScene

        init {
            this.detections = nextDetections
            this.frame = frozenArCoreScene
        }
    }

    /**
     * Capacity 1: the success listener adds only when the queue is empty, so at most one batch
     * waits, and newer results are dropped until the worker takes it.
     */
    private val resultQueue = LinkedBlockingDeque<DetectionBatch>(1)
    /**
     * Counts started detection requests; each value is also written into the scene as its point
     * count.
     */
    var frameCounter = 0
        private set
    var height = 0
        private set
    var width = 0
        private set
    private val detectionRunnable: Runnable
    /**
     * Counts consecutive successful results that had no detections; going past 50 asks for a
     * reset.
     */
    private var emptyFrameCount = 0
    /**
     * Set by the empty-result counter or the 2000 ms stall check, and consumed by the next
     * processFrame call.
     */
    private var needsReset = false
    private val detectTimer = PerfTimer.create("Detect", "SSD.recognize", String::class.java)

    val detections = AiDetections()

    /**
     * Stores the size, builds a fit matrix from width x height into 300 x 300 along with its
     * inverse, and then creates a fresh detector.
     */
    fun initialize(width: Int, height: Int, measuredWidth: Int, measuredHeight: Int): Boolean {
        RealnoteObjectDetector.height = height
        RealnoteObjectDetector.width = width
        AppLogger.instance.logDebug("RealnoteObjectDetector", "Initializing at size $width x $height")
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        val inverse = Matrix()
        inverseTransformMatrix = inverse
        val matrix = BitmapUtils.instance.createFitMatrix(
            width,
            height,
            300,
            300,
        )
        transformMatrix = matrix
        // The inverse Matrix is stored at 96 before it is filled; because it is the same object,
        // the field ends up holding the inverted fit matrix.
        matrix!!.invert(inverse)
        recreateDetector()
        return true
    }

    /**
     * After this, processFrame skips detection until resetDetector, initialize or a stall reset
     * creates a new detector.
     */
    fun release() {
        try {
            detector?.close()
            detector = null
        } catch (ex: java.lang.Exception) {
            Util.instance.logException(ex)
        }
    }

    fun resetDetector() {
        recreateDetector()
    }

    fun processFrame(frozenArCoreScene: FrozenArCoreScene, cameraImageSmall: Bitmap) {
        var cameraImageSmall = cameraImageSmall
        try {
            // The value from getScaleFactor is used as an angle in radians. The scene gets the
            // inverse of the same rotate-and-scale that is applied to the bitmap, so boxes found
            // in the rotated bitmap can be mapped back.
            if (Global.isLoggedIn) {
                frozenArCoreScene.setScreenTransform(
                    createInverseRotationMatrix(cameraImageSmall, frozenArCoreScene.getScaleFactor())
                )
                TraceRegistry.instance.rotateTrace.start()
                cameraImageSmall = rotateBitmap(cameraImageSmall, frozenArCoreScene.getScaleFactor())
                TraceRegistry.instance.rotateTrace.stop()
                frozenArCoreScene.setBitmap(cameraImageSmall)
            }
            val lastDetectionTask: Task<List<DetectedObject>>? = pendingTask
            // The first skipped frame records the time and returns. Later frames keep returning
            // until more than 2000 ms have passed, then fall through to a reset. For example, with
            // a start of 10000, a frame at 11500 returns, and one at 12100 (2100 ms later) sets
            // needsReset.
            if (detectionInFlight) {
                AppLogger.instance.logVerbose("RealnoteObjectDetector", "runFirebaseObjectDetectorInRealTime: SKIP")
                if (skip_detector_request_start_time == 0L) {
                    skip_detector_request_start_time = SystemClock.elapsedRealtime()
                    return
                }
                if (SystemClock.elapsedRealtime() - skip_detector_request_start_time > 2000) {
                    needsReset = true
                } else {
                    return
                }
            }
            // The frame that triggers the reset is not detected; the next call runs on the new
            // detector.
            if (needsReset) {
                // try to reset
                needsReset = false
                AppLogger.instance.logWarning(
                    "RealnoteObjectDetector",
                    (("try to reset ObjDetector (isComplete:" +
                            (if ((lastDetectionTask == null)) "null" else lastDetectionTask.isComplete)) + '}')
                )
                pendingTask = null
                detectionInFlight = false
                skip_detector_request_start_time = 0
                recreateDetector()
                return
            }
            // Clears the stall timer, so a later stall is measured from its own first skipped
            // frame.
            skip_detector_request_start_time = 0
            val gps_location = LocationService.instance.state.location
            TraceRegistry.instance.imageToFirebaseTrace.start()
            // Rotation 0 is passed because any needed rotation was already applied to the bitmap
            // above.
            val image = InputImage.fromBitmap(cameraImageSmall, 0)
            TraceRegistry.instance.imageToFirebaseTrace.stop()
            if (detector != null) {
                // Set before process(). The success or failure listener clears it; a request that
                // never completes blocks frames until the 2000 ms reset clears it.
                detectionInFlight = true
                // Post-increment, so the first request writes 0 into the scene.
                frozenArCoreScene.setPointCount(RealnoteObjectDetector.frameCounter++)

                // Let's start DETECTOR

                detectTimer.start()
                TraceRegistry.instance.detectorTrace.start()
                AppLogger.instance.logVerbose("RealnoteObjectDetector", "runFirebaseObjectDetectorInRealTime: start")
                // The listeners capture this frame and location, which pairs the result with its
                // input even when it arrives later.
                pendingTask = detector!!.process(image)
                    .addOnSuccessListener(
                        DetectionSuccessListener(
                            gps_location,
                            frozenArCoreScene,
                        )
                    )
                    .addOnFailureListener(DetectionFailureListener)
            }
        } catch (ex: Exception) {
            Util.instance.logException(ex)
        }
    }

    /**
     * Objects without a bounding box are skipped. The track id is the index among kept objects, so
     * it is not stable across frames. The ML Kit tracking id, when present, goes to id.
     */
    private fun createDetections(
        detected_objects: kotlin.collections.List<DetectedObject>,
        gps_location: Location,
    ): AiDetections {
        val result = AiDetections()
        var keptCount = 0
        val trackedObjects = ArrayList<FrameDetectionTracker.TrackedBox>()
        for (detectedObject in detected_objects) {
            val boundingBox = detectedObject.getBoundingBox()
            if (boundingBox != null) {
                val d = Detection()
                // Only kept objects advance the counter. For objects [box, no box, box], the track
                // ids are 0 and 1 and the labels are "o0" and "o1".
                d.trackId = keptCount++
                d.label = "o" + d.trackId
                d.location = gps_location
                if (detectedObject.getTrackingId() != null) {
                    d.id = detectedObject.getTrackingId()!!
                }
                d.confidence = -1f
                d.bounds = Rect(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom)
                d.bounds = boundingBox
                // -1 marks a box with no ML Kit tracking id in the tracker list.
                val trackingId = if ((detectedObject.getTrackingId() != null)) detectedObject.getTrackingId()!! else -1
                result.add(d)
                trackedObjects.add(FrameDetectionTracker.TrackedBox(boundingBox, trackingId))
            }
        }
        // Replaces the list as a whole, so trackedBoxes holds only the boxes from the most recent
        // successful result, including results that the full queue drops.
        FrameDetectionTracker.trackedBoxes.clear()
        FrameDetectionTracker.trackedBoxes.addAll(trackedObjects)
        return result
    }

    /**
     * Rotates about the centre, then scales by (|cos|·w + |sin|·h)/w, which is the same formula
     * rotateBitmap uses. For a 400 x 300 bitmap at π/2, that gives (0 + 300)/400 = 0.75, and at
     * angle 0 it gives 1. The inverse is returned, so it maps rotated-bitmap points back.
     */
    private fun createInverseRotationMatrix(input: Bitmap, rotationAngle: Float): Matrix {
        val matrix = Matrix()

        // Rotate around the center point
        val degrees = Math.toDegrees(rotationAngle.toDouble()).toFloat()
        matrix.preRotate(degrees, input.width / 2f, input.height / 2f)
        val radians = rotationAngle.toDouble()
        val scale = (abs(cos(radians)) * input.width + abs(sin(radians)) * input.height) / input.width

        // scale to fill
        matrix.postScale(scale.toFloat(), scale.toFloat(), input.width / 2f, input.height / 2f)
        val inverse = Matrix()
        matrix.invert(inverse)
        return inverse
    }

    /**
     * Closes the old client first. The new one runs in stream mode with multiple objects and no
     * classification.
     */
    private fun recreateDetector() {
        detector?.close()
        val options = ObjectDetectorOptions.Builder()
            .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
            .enableMultipleObjects()
            .build()
        detector = ObjectDetection.getClient(options)

    }

    /**
     * The output keeps the input's width, height and config; parts of the rotated, scaled image
     * that fall outside that frame are cut off.
     */
    private fun rotateBitmap(bmp: Bitmap, angle: Float): Bitmap {
        val center_x = bmp.width.toFloat() / 2
        val center_y = bmp.height.toFloat() / 2

        val angleDegrees = Math.toDegrees(angle.toDouble()).toFloat()

        val scale = ((abs(sin(angle.toDouble())) * bmp.height + abs(
            cos(angle.toDouble())
        ) * bmp.width) / (bmp.width)).toFloat()
        val matrix = Matrix()

        matrix.preRotate(angleDegrees, center_x, center_y)
        matrix.postScale(scale, scale, center_x, center_y)

        val scaledBmp = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config!!)
        val canvas = Canvas(scaledBmp)
        canvas.drawBitmap(bmp, matrix, Paint())
        return scaledBmp
    }


    private var inverseTransformMatrix: Matrix? = null
    private var transformMatrix: Matrix? = null
    private var detector: ObjectDetector? = null
    /**
     * True from the start of process() until a listener or a stall reset clears it, and
     * processFrame starts nothing while it is set.
     */
    private var detectionInFlight = false
    /**
     * Read only for the isComplete value in the reset log message.
     */
    private var pendingTask: Task<List<DetectedObject>>? = null
    /**
     * 0 means no skip streak is running.
     */
    private var skip_detector_request_start_time: Long = 0

    /**
     * Runs once per completed request with the location and frame captured when that request
     * started.
     */
    private class DetectionSuccessListener(
        private val gps_location: Location,
        private val streamFrame: FrozenArCoreScene,
    ) : OnSuccessListener<List<DetectedObject>> {
        override fun onSuccess(results: List<DetectedObject>) {
            try {
                detectTimer.stop()
                val detections = createDetections(results, gps_location)
                AppLogger.instance.logVerbose("RealnoteObjectDetector", "DETDEB runFirebaseObjectDetectorInRealTime done. found: " + detections.size + "#")
                // The 51st empty result in a row (51 > 50) requests a reset and restarts the
                // count, while any non-empty result sets the count back to 0.
                if (detections.size == 0) {
                    emptyFrameCount++
                    if (emptyFrameCount > 50) {
                        // we would try to reset if nothing found for a long time
                        emptyFrameCount = 0
                        needsReset = true
                    }
                } else {
                    // reset counter
                    emptyFrameCount = 0
                }
                // If the worker has not yet taken the previous batch, this result is not queued.
                if (resultQueue.isEmpty()) {
                    TraceRegistry.instance.detectorTrace.stop()
                    resultQueue.add(DetectionBatch(detections, this.streamFrame))
                }
                pendingTask = null
                detectionInFlight = false
                AppLogger.instance.logVerbose("RealnoteObjectDetector", "successListener done " + frameCounter)
            } catch (ex: Exception) {
                detectTimer.stop()
                pendingTask = null
                detectionInFlight = false
                Util.instance.logException(ex)
            }
        }
    }

    /**
     * Clears the in-flight state so that the next frame starts a new request; failures do not
     * count toward the empty-result reset.
     */
    private object DetectionFailureListener : OnFailureListener {
        override fun onFailure(e: java.lang.Exception) {
            pendingTask = null
            detectionInFlight = false
            AppLogger.instance.logInfo("RealnoteObjectDetector", "runFirebaseObjectDetectorInRealTime FailureListener")
            detectTimer.stop()
            Util.instance.logException(e)
        }
    }

    /**
     * Loops forever on its own thread, and take() blocks until the success listener queues a
     * batch.
     */
    private object DetectionWorker : Runnable {
        override fun run() {
            if ((Build.VERSION.SDK_INT >= 28)) {
                Process.setThreadPriority(4)
            } else {
                Process.setThreadPriority(4)
            }
            while (true) {
                try {
                    // wait until anything plugged into queue
                    val frameDetections = resultQueue.take()
                    TraceRegistry.instance.detectorTrace.stop()
                    // With no selected scene, the batch goes to trackAndDetect. With a selected
                    // scene and auto-connect off, collectDetections runs only when
                    // resolveMasterScene returns null, and then handleCompletedFrozenScene runs
                    // either way. With auto-connect on, the batch is discarded.
                    if (Scenes.selectedScene == null) {
                        FrameDetectionTracker.instance.trackAndDetect(
                            frameDetections.detections,
                            frameDetections.frame,
                        )
                    } else {
                        if (!Global.isAutoConnect) {
                            if (Scenes.selectedScene!!.resolveMasterScene() == null) {
                                AppLogger.instance.logVerbose(
                                    "RealnoteObjectDetector",
                                    "runFirebaseObjectDetectorInRealTime CALL calcPersistentDetectionsDuringPreview",
                                )
                                FrameDetectionTracker.instance.collectDetections(
                                    frameDetections.detections,
                                    frameDetections.frame,
                                )
                            }
                            CommandExecutor.instance.handleCompletedFrozenScene(
                                frameDetections.frame,
                            )
                            AppLogger.instance.logVerbose(
                                "RealnoteObjectDetector",
                                "runFirebaseObjectDetectorInRealTime FINISH calcPersistentDetectionsDuringPreview detections= " + detections.size,
                            )
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Util.instance.logException(e)
                }
            }
        }
    }

    /**
     * Runs on first access to the object, so the worker is waiting on the queue before any
     * detection can finish.
     */
    init {
        DetectionSequenceMap()
        val worker: Runnable = DetectionWorker
        Thread(worker).start()
        detectionRunnable = worker
        ArrayList<Any>()
    }
}
