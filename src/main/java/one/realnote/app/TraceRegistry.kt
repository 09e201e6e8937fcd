/*
 * Holds one PerfTimer per named code section so that the capture, detection, loading and drawing
 * paths share the same timers. Each public field is created once, in declaration order, when the
 * object is first used. getOrCreate adds timers by name at run time and keeps them in traceMap, so
 * a repeated name gets the same instance. A few accessor functions and the fps property give
 * callers narrower handles on the capture-queue, rotate and per-frame timers.
 */
package one.realnote.app

object TraceRegistry {
    @JvmField val instance = this
    private val traceMap = mutableMapOf<String, PerfTimer>()
    /**
     * Only constructs a PerfTimer and does not store it. The fixed fields below are held by their
     * own properties, and only getOrCreate puts timers into traceMap.
     */
    private fun registerTrace(name: String, isOnDemand: Boolean): PerfTimer {
        return PerfTimer(name, isOnDemand)
    }

    /**
     * The on-demand flag is true only here, for glMapBuffRangeTrace and bufferCopyTrace, and for
     * every timer made by getOrCreate.
     */
    val stopwatchHittestLoop = registerTrace("HitTestFocusNote.Loop", true)
    val bundleToDataTrace = registerTrace("Json.decodeScenes", false)
    val fpsTrace = registerTrace("Fragment.onUpdate.FPS", false)
    val onUpdateTrace = registerTrace("Fragment.onUpdate", false)
    val captureOpenGlTrace = registerTrace("Capture.FromOpenGl", false)
    val detectorTrace = registerTrace("StartTask.Detector", false)
    val previewMatchingTrace = registerTrace("StartTask.PreviewMatching", false)
    val detectionMatchingTrace = registerTrace("StartTask.DetectionMatching", false)
    val captureStartObjectDetectorTrace = registerTrace("Capture.StartObjectDetector", false)
    val captureAcquireCameraImageTrace = registerTrace("Capture.acquireCameraImage", false)
    val rotateFullImageTrace = registerTrace("Capture.RotateFullCameraImage ", false)
    val resizeTrace = registerTrace("Capture.Resize", false)
    val rotateTrace = registerTrace("Capture.Rotate", false)
    val captureImageToBitmapTrace = registerTrace("Capture.ImageToBitmap", false)
    val imageToFirebaseTrace = registerTrace("Capture.ImageToFirebase", false)
    val scaleForSSDTrace = registerTrace("Detect.ScaleForSSD", false)
    val scaleForAlexTrace = registerTrace("Detect.ScaleForAlex", false)
    val glMapBuffRangeTrace = registerTrace("Capture.glMapBuffferRange", true)
    val bufferCopyTrace = registerTrace("Capture.BufferCopy", true)
    val alexStitchingTrace = registerTrace("Detect.AlexStitching", false)
    val detectTargetsTrace = registerTrace("Scene.DetectTargets", false)
    val processFrameTrace = registerTrace("Scene.ProcessFrame", false)
    val renderSceneDrawTrace = registerTrace("Scene.Draw", false)
    val sceneLoadTrace = registerTrace("Scene.Load", false)
    val aiDetectionLoadTrace = registerTrace("AiDetection.Load", false)
    val featureVectorLoadTrace = registerTrace("AiDetection.LoadFeatureVector", false)
    val anchorClusterLoadTrace = registerTrace("ImageAnchorCluster.Load", false)
    val anchorClusterFromJsonTrace = registerTrace("ImageAnchorCluster.Load.FromJson", false)
    val anchorClusterFileInflaterTrace = registerTrace("ImageAnchorCluster.Load.Unzip", false)
    val anchorClusterFromFileTrace = registerTrace("ImageAnchorCluster.Load.FromFile", false)
    val stringToFileTrace = registerTrace("Util.StringToFile", false)
    val updateStuffTrace = registerTrace("UpdateStuff", false)
    val fileToStringTrace = registerTrace("Util.FileToString", false)
    val getModelTextureTrace = registerTrace("ContentDisplay.getModelTexture", false)
    val textureLoadTrace = registerTrace("ContentDisplay.loadTexture", false)
    val textureToGlUncompressedTrace = registerTrace("ContentDisplay.textureToGlUncompressed", false)
    val textureToGlCompressedTrace = registerTrace("ContentDisplay.textureToGlCompressed", false)
    val drawBitmapsIntoFieldsTrace = registerTrace("ContentDisplay.drawBitmapsIntoFields", false)
    val drawBitmapsIntoFieldsOpsTrace = registerTrace("ContentDisplay.drawBitmapsIntoFieldsOps", false)
    val drawBitmapInFieldsForHittestTrace = registerTrace("ContentDisplay.drawBitmapsIntoFieldsForHittest", false)
    val drawBitmapInFieldsForLoopTrace = registerTrace("ContentDisplay.drawBitmapsIntoFieldsForLoop", false)
    /**
     * These four use the one-argument PerfTimer constructor instead of registerTrace.
     */
    val createDisplayBitmapTrace = PerfTimer("ContentDisplay.createDisplayBitmap")
    val loadBitmapTrace = PerfTimer("Content.loadBitmap")
    val createContentBitmapTrace = PerfTimer("Content.createContentBitmap")
    val createContentBitmapForHittestTrace = PerfTimer("Content.createHitTestBitmap")
    val createContentBitmapScaledTrace = registerTrace("ContentDisplay.createContentBitmapScaled", false)
    val scaleBitmapTrace = registerTrace("ContentDisplay.scaleBitmap", false)
    val readBitmapTrace = registerTrace("ImageUtil.readBitmap", false)
    val loadAllScenesTrace = registerTrace("Scenes.LoadAll", false)
    val frozenSceneHittestTrace = registerTrace("FrozenScene.Hittest", false)
    /**
     * Private, so the capture-queue timer is reached only through queueTimer.
     */
    private val captureQueueTrace = registerTrace("Capture.Queue", false)

    /** Time a captured frame waits in the capture queue; the same timer on every call. */
    fun queueTimer() = captureQueueTrace
    fun rotateTimer() = rotateTrace
    /** Frame intervals; its calls per second are the frame rate. */
    fun frameStats() = fpsTrace
    fun updateStats() = onUpdateTrace
    /**
     * Reads the rate from fpsTrace on each access instead of caching it.
     */
    val fps: Float get() = fpsTrace.getCallsPerSecond()

    /**
     * A second call with the same name returns the stored timer, so start and stop calls from
     * different callers reach one instance. The result is never null, even though the return type
     * allows it.
     */
    fun getOrCreate(name: String): PerfTimer? {
        if (traceMap.containsKey(name)
        ) return traceMap[name]
        return registerTrace(name, true).also { traceMap[name] = it }
    }
}
