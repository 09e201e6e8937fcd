/*
 * Draws the per-frame overlay: it clears the canvas, lets the GL renderer draw onto it and, in
 * debug mode, adds a scene photo, a preview image and two translucent text panels. `draw` is the
 * only entry point. It stores the canvas in a field that `drawLine` reads, so the stat helpers
 * work only inside a `draw` call. The left panel lists scene, detection, threshold and memory
 * figures through `drawLine`. The right panel lists `PerfTimer` averages. Both panels share
 * `panelHeight`, which grows to fit the stat lines, and `PerfTimer.report` runs at most once every
 * five seconds.
 */
package one.realnote.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.SystemClock
import java.util.ArrayList

class DebugOverlay {
    /**
     * Time of the last `PerfTimer.report` call, from `SystemClock.elapsedRealtime`, in
     * milliseconds.
     */
    private var lastLogTime: Long = 0
    /**
     * Cached decode of the file at `photoPath`. It is reused each frame until the path changes or
     * the label is cleared.
     */
    private var photoBitmap: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    /**
     * Canvas of the current `draw` call, read by `drawLine`.
     */
    private var canvas: Canvas? = null
    /**
     * Baseline of the next stat line, relative to the translated panel origin.
     */
    private var cursorY: Float = 0F
    private var photoPath:String = "";
    /**
     * Background height shared by both panels. It starts at 400 and only ever grows.
     */
    private var panelHeight: Float = 400.0f;
    private var lineHeight:Float = 35.0f;
    private var textPaint: Paint = Paint()

    private fun drawStats() {

            val canvas=this.canvas
            if (canvas!=null) {
                drawPreview(canvas);
                // An empty label drops both the cached photo and its path. A label with no
                // matching scene keeps the previous photo.
                if (Global.getDataStore().getLabel().length > 0) {
                    val scene =
                        Scenes.instance!!.findAttachableSceneByGuid(Global.getDataStore().getLabel())
                    if (scene!=null) {
                        val path = scene.imageText
                        // A new path discards the cached bitmap so the block below decodes the new
                        // file.
                        if (photoPath != path) {
                            photoBitmap = null
                            photoPath = path
                        }
                    }
                }
                else{
                    photoBitmap = null;
                    photoPath="";
                }

                // If decoding fails, `photoBitmap` stays null while `photoPath` is set, so the
                // decode is attempted again on the next frame.
                if (photoBitmap == null && photoPath!="") {
                    val options = BitmapFactory.Options()
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    photoBitmap = BitmapFactory.decodeFile(photoPath, options)
                }
                if (photoBitmap!=null) {
                    // The whole photo is scaled into a fixed 384×680 px box starting at y = 900,
                    // with no aspect correction.
                    canvas.drawBitmap(
                        photoBitmap!!, Rect(
                            0, 0, photoBitmap!!.width, photoBitmap!!.height
                        ), Rect(
                            0, 900, 384, 1580
                        ), Paint()
                    )
                }
                // The timings panel is drawn before this frame's stat lines, so it uses the
                // `panelHeight` left by the previous frame.
                drawTimings(canvas);

                // Save and translate so the stat panel starts 300 px down. The matching `restore`
                // follows the stat lines.
                canvas.save();
                canvas.translate(0.0f, 300.0f);

                // White at alpha 200, so the panel background is translucent.
                textPaint.setARGB(200, 255, 255, 255)
                canvas.drawRect(0f, 0f, 450f, panelHeight, textPaint)

                textPaint.color= Color.BLACK;

                textPaint.isFakeBoldText= true;
                textPaint.textSize= 30.0f;
                // The first baseline sits one `lineHeight` below the panel top so the text is not
                // clipped.
                cursorY = lineHeight

                val scenes= Scenes.instance!!;
                drawLine("Scenes: SD: " + scenes.snapshotScenes().size + " Near: " + scenes.getNearScenes().size)

                drawLine(".. Max: " + Global.maxNotesOnScreen + " Dis: " + Scenes.deferredCount)

                drawLine("Con:    G " + Scenes.connectedGpsCount + "/ M " + Scenes.connectedMatchCount + "/ A " + Scenes.attachedCount)

                drawLine("Uncon: G "+ Scenes.unconnectedGpsCount + "/M "+ Scenes.unconnectedMatchCount + "/ A " + Scenes.attachCount + "  ")

                drawLine("GpsAcc: " +LocationService.instance.gpsAccuracy.toInt()+ "m")

                drawLine("Update time: " +(Util.instance.roundFloat(TraceRegistry.instance.fps,4)) + "  fps")

                drawLine("Similarity values: " + Util.instance.roundFloat(Global.lastScore,5))

                drawLine("Anchors: " + Global.anchorCount + " Detect: " +FrameDetectionTracker.detections.size +" / " +  FrameDetectionTracker.trackedBoxes.size)
                drawLine("Thresh/Label Perc: " + (Global.similarityThreshold*100.0).toInt()+"  | " + (Global.anchorLabelPercentage*100.0).toInt())
                drawLine("M1: "+ Global.levelIndex)
                drawLine("M2: "+ Global.matchCount)
                drawLine("M3: "+ Global.pendingCount)

                drawLine("Mem: " + toMegabytes(Runtime.getRuntime().totalMemory()) +
                        "/" + toMegabytes(Runtime.getRuntime().maxMemory()) + " mb")

                // There are thirteen lines, so `cursorY` ends at 35 + 13×35 = 490. That exceeds
                // 400, so `panelHeight` becomes 490 and later frames draw a taller background.
                if(cursorY>panelHeight){
                    panelHeight=cursorY;
                }

                canvas.restore();

                // Throttles `PerfTimer.report` to intervals longer than 5000 ms.
                val now = SystemClock.elapsedRealtime()
                    if (now - lastLogTime > 5000) {
                        lastLogTime = now
                        PerfTimer.report()
                    }
            }

    }

    private fun drawPreview(canvas: Canvas) {
        if (previewBitmap!=null) {
            // Scales the preview to 400 px wide and keeps its aspect ratio with integer maths. For
            // example, an 800×600 bitmap gives 600×400/800 = 300, so it fills y 1000 to 1300.
            canvas.drawBitmap(
                previewBitmap!!, Rect(
                    0, 0, previewBitmap!!.getWidth(), previewBitmap!!.getHeight()
                ), Rect(
                    0, 1000, 400,
                    1000 + previewBitmap!!.getHeight()*400 / previewBitmap!!.getWidth()
                ), Paint()
            )
        }
    }

    private fun drawTimings(canvas: Canvas) {
        canvas.save()
        // Anchors the timings panel to the right edge of the canvas, 450 px wide and 300 px down.
        canvas.translate((canvas.width - 450).toFloat(), 300.0f)
        val p = Paint()
        p.setARGB(200, 255, 255, 255)
        canvas.drawRect(0f, 0f, 450f, panelHeight, p)

        p.color = Color.BLACK
        p.isFakeBoldText = true
        p.textAlign = Paint.Align.LEFT
        p.textSize = 30.0f

        // Each timer takes 35 px, plus 30 px more when it has a non-empty tag. The background
        // height comes from `panelHeight`, not from this count.
        var yPos = 35

        val timers = PerfTimer.getAllTimers()
        // Iterates over a copy, so changes to the timer collection during the loop do not affect
        // this pass.
        for (timer in ArrayList(timers)) {

            p.color = Color.GRAY
            canvas.drawText(
                timer.className + "." + timer.name + ": " + Util.instance.roundFloat(
                    timer.average,
                    4
                )
                    .toString() + " ms", 10f, yPos.toFloat(), p
            )
            if (timer.tag != null && timer.tag != "") {
                yPos += 30
                p.color = Color.BLACK
                canvas.drawText(timer.tag.toString(), 10f, yPos.toFloat(), p)
            }
            yPos += 35
        }


        canvas.restore()


    }

    private fun drawLine(text: String) {
        // If no canvas has been set, nothing is drawn, but the cursor still advances.
        canvas?.drawText(text, 10f, cursorY, textPaint)
        cursorY += lineHeight
    }

    fun draw(canvas: Canvas) {
        this.canvas=canvas
        // Clears every pixel to transparent first, so nothing from the previous frame remains.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        val renderer = RealnoteGlRenderer.getInstance()
        // The renderer draws first, so the debug panels end up on top of its output.
        if (renderer!=null) {
            renderer.draw(canvas);
        }

        if (Global.isDebugMode) {
            drawStats()
        }
    }

    fun setDebugVisible(visible: Boolean) {
    }

    fun toMegabytes(bytes: Long): Int {
        // Converts bytes to whole mebibytes, rounding down. For example, 3,000,000 bytes gives
        // 2.86, which becomes 2.
        return Math.floor((bytes / 1024.0f / 1024.0f).toDouble()).toFloat().toInt()
    }
}
