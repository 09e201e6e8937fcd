/*
 * Keeps a mutable list of AI Detection objects for the current frame and runs filtering passes
 * over it. The passes drop overlapping, small, weak, out-of-bounds or unanchored entries, and most
 * of them recycle each Detection as they remove it. Other methods refresh each entry from a
 * FrozenArCoreScene, compute feature vectors, crop bitmaps, and draw boxes, circles and labels
 * onto a Canvas mapped to image coordinates. Drawing and overlap removal work on a shallow clone,
 * so the clone can be sorted or shrunk without reordering the live list. The clone still shares
 * the Detection objects with the live list. A lazily created AlexClassifier is shared through the
 * companion object.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Style
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import one.realnote.app.classifier.AlexClassifier

/**
 * A Detection list with in-place filters; removals use iterators or a snapshot so entries can be
 * dropped while the list is being walked.
 */
class AiDetections : ArrayList<Detection>() {
    /**
     * Pairs the other detection with the overlap value that computeOverlap returned for it.
     */
    class OverlapMatch(val detection: Detection, val score: Float)

    /**
     * Removes the smaller member of each strongly overlapping pair. For example, A with area 400
     * and B with area 900 at overlap 0.7 removes and recycles A. With equal areas the matched
     * detection is dropped.
     */
    fun removeOverlapping() {
        finishAll()

        /**
         * Iterating this list directly while removing from it would throw
         * ConcurrentModificationException, so the loop walks a snapshot instead.
         */
        val clone = clone()
        AppLogger.instance.logInfo(
            TAG,
            "removeOverlappingDetections ==================== "
        )
        for (detection in clone) {
            // Skips entries already removed earlier in this pass as the smaller partner of another
            // pair.
            if (contains(detection)) {
                val match = findBestOverlap(detection)
                if (match != null) AppLogger.instance.logInfo(
                    TAG,
                    "removeOverlappingDetections " + detection.id + " / " + match.detection.id + "  " + match.score
                )
                // The comparison is strict, so an overlap of exactly 0.5 keeps both detections.
                if (match != null && match.score > 0.5f) {
                    if (detection.area < match.detection.area) {
                        remove(detection)
                        detection.recycle()
                    } else {
                        remove(match.detection)
                        match.detection.recycle()
                    }
                }
                if (match == null) AppLogger.instance.logInfo(
                    TAG,
                    "removeOverlappingDetections " + detection.id + " no intersection "
                )
            }
        }
    }

    /**
     * A detection is dropped only when both sides are under 20. A 15x40 box is kept, while a 15x19
     * box is recycled and removed.
     */
    fun removeSmall() {
        finishAll()

        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val detection = iterator.next()
            val bounds = detection.bounds
            if (bounds.width() < 20 && bounds.height() < 20) {
                AppLogger.instance.logInfo(
                    TAG,
                    "removeToSmallDetection " + detection.id
                )
                detection.recycle()
                iterator.remove()
            }
        }
    }

    /**
     * Keeps the first maxSize entries, so the current list order decides which ones survive. If
     * maxSize is at least the current size, nothing happens.
     */
    fun trimTo(maxSize: Int) {
        if (size > maxSize) {
            removeRange(maxSize, size)
        }
    }

    /**
     * Keeps only detections hit at least 3 times. A hitCount of 2 is recycled and removed.
     */
    fun removeWeak() {
        finishAll()

        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val detection = iterator.next()
            if (detection.hitCount < 3) {
                detection.recycle()
                iterator.remove()
            }
        }
    }

    /**
     * Each detection first gets a chance to create its center anchor. Entries that still have no
     * anchor are removed from the list without being recycled here.
     */
    fun dropWithoutAnchor(frozenArCoreScene: FrozenArCoreScene) {
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val detection = iterator.next()
            detection.ensureCenterAnchor(frozenArCoreScene)
            if (detection.anchors.getAnchor() == null) {
                AppLogger.instance.logWarning(
                    TAG,
                    "no arAnchor for detection, remove it " + detection.id
                )
                iterator.remove()
            }
        }
    }

    /**
     * Overwrites the frame-tracking fields of every entry with values read from the scene.
     * firstSeenFrame receives the global frame index.
     */
    fun updateFromScene(frozenArCoreScene: FrozenArCoreScene) {
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val detection = iterator.next()
            detection.startFrame = frozenArCoreScene.getOrientation()
            detection.anchorFrame = frozenArCoreScene.getPointCount()
            detection.minDistance = frozenArCoreScene.getPointCount()
            detection.lastSeenFrame = frozenArCoreScene.getPointCount()
            detection.firstSeenFrame = Global.currentFrameIndex
        }
    }

    /**
     * Refreshes the bounds of non-center detections against the given scene. Center detections
     * keep their bounds.
     */
    fun applyScene(frozenArCoreScene: FrozenArCoreScene) {
        forEachDetection { detection: Detection ->
            if (!detection.isCenter) {
                detection.updateBounds(frozenArCoreScene)
            }
        }
    }


    /**
     * The try wraps the whole loop, so the first exception stops feature computation for every
     * remaining detection. The completion message is still logged.
     */
    fun computeAlexVectors() {
        try {
            for (detection in this) {
                detection.computeFeatures()
            }
        } catch (exception: Exception) {
            Util.instance.logException(exception)
        }

        AppLogger.instance.logInfo(TAG, "calcAlexVectors done")
    }

    /**
     * Passes callerInfo through to checkCenterAnchor for every non-center detection.
     */
    private fun updateAll(callerInfo: String, currentFramePointCloud: FrozenArCoreScene) {
        for (detection in this) {
            if (!detection.isCenter) {
                detection.checkCenterAnchor(callerInfo, currentFramePointCloud)
            }
        }
    }

    private fun finishAll() {
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            iterator.next().recycled
        }
    }

    /**
     * ArrayList.clone makes a shallow copy. The copy shares the Detection objects, so recycling or
     * updating through either list affects both. The lock only excludes other code that also
     * synchronizes on this list.
     */
    public override fun clone(): AiDetections {
        var clone: AiDetections? = null
        synchronized(this) {
            clone = super.clone() as AiDetections
        }
        return clone!!
    }

    /**
     * Entries whose crop reports failure are removed. size is passed unchanged to each
     * cropDetection call.
     */
    fun cropDetections(bmp: Bitmap, size: Int = 0) {
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val current = iterator.next()
            val success = current.cropDetection(bmp, size)
            if (!success) {
                AppLogger.instance.logInfo(
                    TAG,
                    "(A) cropDetectionBitmap failed remove: " + current.id
                )
                iterator.remove()
            }
        }
    }

    /**
     * In debug mode, a logged-in user with the screenshot mask hidden gets full detection boxes;
     * otherwise debug info is drawn. The circles below are drawn independently, so with debug on,
     * a user logged in and the mask hidden, both boxes and circles appear.
     */
    fun draw(canvas: Canvas, currentFramePointCloud: FrozenArCoreScene) {
        if (Global.isDebugMode) {
            if (Global.isLoggedIn) {
                val mask: View = MainActivity.getInstance().screenshotMask
                if (mask.visibility == View.INVISIBLE) {
                    drawDebugDetections(canvas, currentFramePointCloud)
                } else {
                    drawDebugInfo(canvas, currentFramePointCloud)
                }
            } else {
                drawDebugInfo(canvas, currentFramePointCloud)
            }
        }

        // draw detection circles on screen
        if (Global.isLoggedIn) {
            val mask: View = MainActivity.getInstance().screenshotMask
            if (mask.visibility == View.INVISIBLE) {
                drawDetectionCircles(canvas, currentFramePointCloud)
            }
        }
    }

    /**
     * Returns the other entry with the largest overlap, or null when none overlaps. Because the
     * best value starts at 0, only strictly positive overlaps count. On ties the earliest entry
     * wins.
     */
    fun findBestOverlap(currentDetection: Detection): OverlapMatch? {
        val iterator = this.iterator()
        var bestOverlap = 0f
        var bestDetection: Detection? = null
        while (iterator.hasNext()) {
            val detection = iterator.next()
            if (detection !== currentDetection) {
                val overlap = currentDetection.computeOverlap(detection)
                if (overlap > bestOverlap) {
                    bestOverlap = overlap
                    bestDetection = detection
                }
            }
        }
        if (bestDetection == null) {
            return null
        }
        return OverlapMatch(bestDetection, bestOverlap)
    }

    /**
     * Tests the centered bounds against the image size. The right and bottom checks use >=, so
     * with an image width of 640 a right edge of 639 is kept and 640 is removed.
     */
    fun removeOutOfBounds(frozenArCoreScene: FrozenArCoreScene) {
        finishAll()

        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val detection = iterator.next()
            val rect = detection.getCenteredBounds()
            if (rect.left < 0 || rect.right >= frozenArCoreScene.getImageWidth() || rect.top < 0
                || rect.bottom >= frozenArCoreScene.getImageHeight()
            ) {
                detection.recycle()
                iterator.remove()
            }
        }
    }

    /**
     * Rect.intersect modifies its receiver, so the test runs on a copy. Detections that do not
     * overlap rect are removed without being recycled.
     */
    private fun retainWithin(rect: Rect) {
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val detection = iterator.next()
            if (!Rect(detection.bounds).intersect(rect)) {
                iterator.remove()
            }
        }
    }

    /**
     * The action must not add to or remove from this list, or the iterator throws.
     */
    private fun forEachDetection(action: (Detection) -> Unit) {
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            action(iterator.next())
        }
    }

    /**
     * Maps image coordinates onto the view by centering the scaled image, then scaling, then
     * rotating about the image center. For example, a view 1080 wide with an image 640 wide at
     * scale 1.5 gives a scaled width of 960 and an x offset of (1080-960)/2 = 60.
     */
    private fun drawDebugDetections(canvas: Canvas, currentFramePointCloud: FrozenArCoreScene) {
        val scaleFactor = currentFramePointCloud.pointScale

        canvas.getWidth()
        canvas.getHeight()
        // Dividing by the scale keeps on-screen text about constant. At scale 1.5 this is 40 image
        // units, which appear as 60 pixels on screen.
        val fontSize = (30 / scaleFactor * 2)
        val redTextPaint = Paint()
        redTextPaint.setColor(Color.RED)
        redTextPaint.setTextSize(fontSize)
        val pen = Paint()
        pen.setColor(Color.WHITE)
        pen.setStyle(Style.STROKE)
        pen.setStrokeWidth(1f)
        pen.setTextSize(fontSize)
        val textPen = Paint()
        textPen.setColor(Color.BLACK)
        val textSize = (20 / scaleFactor * 2)
        textPen.setTextSize(textSize)
        textPen.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))

        val scaledWidth = (currentFramePointCloud.getViewWidth() - currentFramePointCloud.getImageWidth() * scaleFactor)
        val scaledHeight = (currentFramePointCloud.getViewHeight() - currentFramePointCloud.getImageHeight() * scaleFactor)

        canvas.save()
        canvas.translate(scaledWidth / 2f, scaledHeight / 2f)
        canvas.scale(scaleFactor, scaleFactor)
        canvas.rotate(
            -Math.toDegrees(currentFramePointCloud.getScaleFactor().toDouble()).toFloat(),
            currentFramePointCloud.getImageWidth() / 2f,
            currentFramePointCloud.getImageHeight() / 2f
        )

        // Sorting and bounds updates run on a clone so the live list order is untouched. The
        // bounds changes still reach the shared Detection objects.
        val detections = clone()
        detections.applyScene(currentFramePointCloud)

        val rect = Rect(0, 0, currentFramePointCloud.getImageWidth(), currentFramePointCloud.getImageHeight())

        // If sorting throws, the exception is logged and nothing more is drawn.
        try {
            detections.sortWith(ScoreRectComparator(rect, currentFramePointCloud))
        } catch (e: Exception) {
            Util.instance.logException(e)
            return
        }

        val shadowPen = Paint()
        shadowPen.setColor(Color.WHITE)

        for (detection in detections) {
            pen.setStyle(Style.STROKE)

            if (detection.isCenter) continue

            val projected = detection.projectBounds(currentFramePointCloud, false)

            if (projected == null) continue

            // Detections hit fewer than 2 times are not drawn.
            if (detection.hitCount < 2) continue

            // Opacity fades linearly with frames since the last sighting. 0 frames gives 255, 50
            // frames gives 127, and 100 frames is fully transparent.
            val alpha = ((100 - detection.getFramesSinceLastSeen()) * 2.55f).toInt()
            pen.setColor(Color.argb(alpha, 255, 255, 255))

            // Past 100 frames the fade colour is replaced by opaque red.
            if (detection.getFramesSinceLastSeen() > 100) {
                pen.setColor(Color.RED)
            }

            // Gives 2.5 image units divided by the scale, which is about 2.5 pixels on screen.
            pen.setStrokeWidth(5f / scaleFactor * 0.5f)
            pen.setStyle(Style.STROKE)

            // Checked last, so green for more than 5 hits overrides both the fade colour and the
            // stale red.
            if (detection.hitCount > 5) {
                pen.setColor(Color.GREEN)
            }

            canvas.drawRect(
                projected.left.toFloat(),
                projected.top.toFloat(),
                projected.right.toFloat(),
                projected.bottom.toFloat(),
                pen
            )

            // ID labels are drawn only while a sync is pending.
            if (Global.isPendingSync) {
                val metrics = Paint.FontMetrics()
                textPen.getFontMetrics(metrics)

                val strokeWidth = 5f / scaleFactor * 2
                val x = (projected.left + 10).toFloat()
                val y = (projected.bottom - 10).toFloat()

                val text = detection.id.toString()

                val textWidth = textPen.measureText(text)

                // A white backing box padded by strokeWidth on each side keeps the black ID text
                // readable.
                canvas.drawRect(
                    x - strokeWidth,
                    y - 10 + metrics.top - strokeWidth,
                    x + textWidth + strokeWidth,
                    y + metrics.bottom + strokeWidth,
                    shadowPen
                )
                canvas.drawText(text, x, y, textPen)
            }
        }


        // Draws the tracker's boxes in yellow with their track IDs, under the same canvas
        // transform as the detections.
        if (Global.isPendingSync) {
            for (box in FrameDetectionTracker.trackedBoxes) {
                pen.setStyle(Style.STROKE)
                pen.setColor(Color.YELLOW)
                pen.setStrokeWidth(2f)

                // The rect is rebuilt from the center and half-sizes using integer division, so an
                // odd width loses one pixel.
                val width = box.bounds.width() / 2
                val height = box.bounds.height() / 2

                val rect = Rect(
                    box.bounds.centerX() - width,
                    box.bounds.centerY() - height,
                    box.bounds.centerX() + width,
                    box.bounds.centerY() + height
                )

                val text = box.trackId.toString()

                canvas.drawRect(
                    rect.left.toFloat(),
                    rect.bottom.toFloat(),
                    rect.right.toFloat(),
                    rect.top.toFloat(),
                    pen
                )
                canvas.drawText(text, (rect.left + 10).toFloat(), (rect.bottom - 10).toFloat(), textPen)
            }
        }

        canvas.restore()
    }

    /**
     * Uses the same transform and the same filtering as the debug boxes. It marks only detections
     * that were seen within the last 100 frames and hit more than 5 times.
     */
    private fun drawDetectionCircles(canvas: Canvas, currentFramePointCloud: FrozenArCoreScene) {
        val scaleFactor = currentFramePointCloud.pointScale

        val pen = Paint()
        pen.setColor(Color.WHITE)
        pen.setStyle(Style.STROKE)
        pen.setStrokeWidth(1f)
        val textSize = (30 / scaleFactor * 2)
        pen.setTextSize(textSize)

        val scaledWidth = (currentFramePointCloud.getViewWidth() - currentFramePointCloud.getImageWidth() * scaleFactor)
        val scaledHeight = (currentFramePointCloud.getViewHeight() - currentFramePointCloud.getImageHeight() * scaleFactor)

        canvas.save()

        canvas.translate(scaledWidth / 2f, scaledHeight / 2f)
        canvas.scale(scaleFactor, scaleFactor)
        canvas.rotate(
            -Math.toDegrees(currentFramePointCloud.getScaleFactor().toDouble()).toFloat(),
            currentFramePointCloud.getImageWidth() / 2f,
            currentFramePointCloud.getImageHeight() / 2f
        )

        val detections = clone()
        detections.applyScene(currentFramePointCloud)

        val rect = Rect(0, 0, currentFramePointCloud.getImageWidth(), currentFramePointCloud.getImageHeight())

        try {
            // If sorting throws, the exception is logged and no circles are drawn.
            detections.sortWith(ScoreRectComparatorAlt(rect, currentFramePointCloud))
        } catch (e: Exception) {
            Util.instance.logException(e)
            return
        }

        val shadowPen = Paint()
        shadowPen.setColor(Color.WHITE)
        for (detection in detections) {
            pen.setStyle(Style.STROKE)

            if (detection.isCenter) continue
            val projected = detection.projectBounds(currentFramePointCloud, false)
            if (projected == null) continue
            // Entries with 2 to 5 hits pass this filter but still get no circle.
            if (detection.hitCount < 2) continue

            if (detection.getFramesSinceLastSeen() < 100) {
                if (detection.hitCount > 5) {
                    val outlinePen = Paint()
                    outlinePen.setStyle(Style.STROKE)
                    outlinePen.setStrokeWidth(2f)
                    outlinePen.setColor(Color.WHITE)

                    val fillPen = Paint()
                    fillPen.setStyle(Style.STROKE)
                    fillPen.setStrokeWidth(2f)
                    fillPen.setColor(Color.WHITE)

                    // fill circle
                    fillPen.setStyle(Style.FILL_AND_STROKE)
                    // A filled white dot of radius 7 image units is drawn at the exact center of
                    // the projected bounds.
                    canvas.drawCircle(projected.exactCenterX(), projected.exactCenterY(), 7f, fillPen)
                }
            }
        }


        // Draws the tracker's boxes in yellow without labels.
        if (Global.isPendingSync) {
            for (box in FrameDetectionTracker.trackedBoxes) {
                pen.setStyle(Style.STROKE)
                pen.setColor(Color.YELLOW)
                pen.setStrokeWidth(2f)

                val width = box.bounds.width() / 2
                val height = box.bounds.height() / 2

                val rect = Rect(
                    box.bounds.centerX() - width,
                    box.bounds.centerY() - height,
                    box.bounds.centerX() + width,
                    box.bounds.centerY() + height
                )

                canvas.drawRect(
                    rect.left.toFloat(),
                    rect.bottom.toFloat(),
                    rect.right.toFloat(),
                    rect.top.toFloat(),
                    pen
                )
            }
        }

        canvas.restore()
    }


    /**
     * Runs only while a sync is pending. It works on a clone that gets scene bounds and anchor
     * checks, sorts it by ascending similarity, drops entries outside the image, and keeps the
     * highest-similarity tail.
     */
    private fun drawDebugInfo(canvas: Canvas, currentFramePointCloud: FrozenArCoreScene) {
        if (Global.isPendingSync == false) return

        val scaleFactor = currentFramePointCloud.pointScale

        canvas.getWidth()
        canvas.getHeight()
        val fontSize = (30 / scaleFactor * 2)

        val redTextPaint = Paint()
        redTextPaint.setColor(Color.RED)
        redTextPaint.setTextSize(fontSize)

        val strokeWidth = 5f / scaleFactor * 2
        val pen = Paint()
        pen.setColor(Color.RED)
        pen.setStyle(Style.STROKE)
        pen.setStrokeWidth(strokeWidth)
        pen.setTextSize(fontSize)

        val scaledWidth = (currentFramePointCloud.getViewWidth() - currentFramePointCloud.getImageWidth() * scaleFactor)
        val scaledHeight = (currentFramePointCloud.getViewHeight() - currentFramePointCloud.getImageHeight() * scaleFactor)

        canvas.save()

        canvas.translate(scaledWidth / 2f, scaledHeight / 2f)
        canvas.scale(scaleFactor, scaleFactor)
        canvas.rotate(-Math.toDegrees(currentFramePointCloud.getScaleFactor().toDouble()).toFloat(), currentFramePointCloud.getImageWidth() / 2f, currentFramePointCloud.getImageHeight() / 2f)

        val detections = clone()
        detections.applyScene(currentFramePointCloud)
        detections.updateAll("debugDraw", currentFramePointCloud)

        // Sorts by ascending similarity, so the lowest-similarity entries sit at the front for the
        // cut below.
        detections.sortWith(ConfidenceComparator)

        val rect = Rect(0, 0, currentFramePointCloud.getImageWidth(), currentFramePointCloud.getImageHeight())

        detections.retainWithin(rect)

        // keep the 500 most similar detections
        if (detections.size > 500) {
            // Removes the front of the list. For example, 620 entries lose the 120 with the lowest
            // similarity.
            detections.removeRange(0, detections.size - 500)
        }

        for (aiDetection in detections) {
            // firstSeenFrame is used directly as the ARGB colour of the box.
            pen.setColor(aiDetection.firstSeenFrame)
            pen.setStyle(Style.STROKE)

            if (aiDetection.isCenter == false) {
                val pos = Rect(aiDetection.bounds)

                val boxPen = Paint(pen)
                boxPen.setStrokeWidth(strokeWidth)

                // Boxes with similarity below 0.6 get a thin stroke of 1/scale*2 instead of
                // 5/scale*2.
                if (aiDetection.similarity < 0.6f) boxPen.setStrokeWidth(1f / scaleFactor * 2)
                canvas.drawRect(pos.left.toFloat(), pos.top.toFloat(), pos.right.toFloat(), pos.bottom.toFloat(), boxPen)

                pen.setStyle(Style.FILL)
            }

            val labelBackgroundPaint = Paint()
            labelBackgroundPaint.setColor(Color.WHITE)

            val paint = Paint()
            paint.setColor(Color.BLACK)

            val textSize = (20 / scaleFactor * 2)
            paint.setTextSize(textSize)
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))

            for (aiDetection in detections) {
                val rect = Rect(aiDetection.bounds)

                var detectionText = ""

                // The "f:" prefix appears only once a detection has more than one hit.
                if (aiDetection.hitCount > 1) {
                    detectionText += "f:" + aiDetection.hitCount.toString()
                }

                if (aiDetection.matchedScene != null) {
                    // Similarity and weight are shown as truncated percentages. For example, 0.734
                    // displays as 73.
                    detectionText = detectionText + " best:" + (100 * aiDetection.similarity).toInt().toString() + " " + (100 * aiDetection.weight).toInt().toString() + " Scn:" + aiDetection.matchedScene?.instanceId.toString()
                }

                val metrics = Paint.FontMetrics()
                paint.getFontMetrics(metrics)

                val x = (rect.left + 10).toFloat()
                val y = (rect.bottom - 10).toFloat()

                var text = "ID:" + aiDetection.id

                text += detectionText

                val textWidth = paint.measureText(text)
                val emptyTextWidth = paint.measureText("")

                // The label background spans the wider of the text and the empty string, padded by
                // strokeWidth.
                canvas.drawRect(x - strokeWidth, y - 10 + metrics.top - strokeWidth, x + Math.max(textWidth, emptyTextWidth) + strokeWidth, y + metrics.bottom + strokeWidth, labelBackgroundPaint)

                canvas.drawText(text, x, y, paint)
            }
        }
        canvas.restore()
    }


    /**
     * Orders detections by ascending similarity.
     */
    object ConfidenceComparator : Comparator<Detection> {
        override fun compare(o1: Detection, o2: Detection): Int {
            return o1.similarity.compareTo(o2.similarity)
        }
    }

    /**
     * Orders detections by ascending computeScore against the image rect. The score is recomputed
     * for both detections on every comparison.
     */
    class ScoreRectComparator(private val rect: Rect, private val scene: FrozenArCoreScene) : Comparator<Detection> {
        override fun compare(o1: Detection, o2: Detection): Int {
            return o1.computeScore(rect, this.scene).compareTo(o2.computeScore(this.rect, scene))
        }
    }

    /**
     * Orders detections by ascending computeScore in the same way as ScoreRectComparator.
     */
    class ScoreRectComparatorAlt(private val rect: Rect, private val scene: FrozenArCoreScene) : Comparator<Detection> {
        override fun compare(o1: Detection, o2: Detection): Int {
            return o1.computeScore(rect, this.scene).compareTo(o2.computeScore(this.rect, scene))
        }
    }

    companion object {
        private const val TAG = "AiDetections"

        // shared classifier, created lazily from the app assets
        private var sharedModel: AlexClassifier? = null
        /**
         * Returns the cached classifier and creates it on first access once MainActivity exists.
         * If nothing is cached and no activity exists, the !! throws NullPointerException.
         */
        val model: AlexClassifier
            get() {
                if (sharedModel == null && MainActivity.getInstance() != null) {
                    sharedModel = AlexClassifier.create(
                        MainActivity.getInstance()!!.assets, false
                    )
                }
                return sharedModel!!
            }
    }
}
