package one.realnote.app

/**
 * The preferences and session facade the bridge uses. Stored values are Global's (the app's
 * preference file and the default SharedPreferences through Global's helpers), so a value written
 * here is read back through Global and the other way round.
 */
object AppPreferences {
    @JvmField val instance = this

    /** Request code of the photo picker; MainActivity.onActivityResult checks it as Global.PICK_IMAGE_REQUEST_CODE. */
    val PICK_IMAGE_REQUEST_CODE get() = Global.PICK_IMAGE_REQUEST_CODE

    private var lookAroundShown = false
    private var screenCaptureActive = false
    private var cameraStarted = false

    fun getSessionId(): String = Global.sessionId

    fun isInternetConnected() = Global.isNetworkConnected()
    fun isServerConnected() = Global.serverIsConnected()

    fun getUserId(): String = Global.userId
    fun getUsername(): String = Global.username
    fun setUsername(value: String) {
        Global.username = value
    }
    fun setPassword(value: String) {
        Global.password = value
    }
    fun setLoggedIn(value: Boolean) {
        Global.isLoggedInStored = value
        Global.isLoggedIn = value
    }
    fun hasLoggedOn() = Global.hasLoggedOn
    fun setHasLoggedOn(value: Boolean) {
        Global.hasLoggedOn = value
    }

    fun getNumOfMatchesToUseForDetection() = Global.numOfMatches
    fun setNumOfMatchesToUseForDetection(value: Int) {
        Global.numOfMatches = value
    }
    fun getSimilarityThreshold() = Global.similarityThreshold
    fun setSimilarityThreshold(value: Float) {
        Global.similarityThreshold = value
    }
    fun getSimilarityThresholdDelta() = Global.thresholdDelta
    fun setSimilarityThresholdDelta(value: Float) {
        Global.thresholdDelta = value
    }
    fun setDetectionUsesNoCenterDetections(value: Boolean) {
        Global.centerDetectionOff = value
    }

    fun getBoolean(key: String) = Global.getPreferenceBoolean(key)
    fun getInt(key: String) = Global.getPreferenceInt(key)
    fun getString(key: String) = Global.getPreferenceString(key)
    fun putBoolean(key: String, value: Boolean) = Global.setPreferenceBoolean(key, value)
    fun putInt(key: String, value: Int) = Global.setPreferenceInt(key, value)
    fun putString(key: String, value: String) = Global.setPreferenceString(key, value)

    /** The same setting MainActivity.loadPreferences reads into Global at start. */
    fun getShowAllDetectionRects() = Global.showDebugAiDetections
    fun setShowAllDetectionRects(value: Boolean) {
        Global.showDebugAiDetections = value
        putBoolean("one.realnote.app.showDebugAiDetections", value)
    }

    fun getDeveloperSettings() = Global.dataStore

    /** The profile pictures directory MainActivity creates; it ends in "/". */
    fun getAvatarDirectory() = Global.profilePicturesDirectory

    fun isLookAroundShown() = lookAroundShown
    fun setLookAroundShown(value: Boolean) {
        lookAroundShown = value
    }

    fun setScreenCaptureActive(value: Boolean) {
        screenCaptureActive = value
    }

    fun setDetectionActive(value: Boolean) {
        Global.detectionActive = value
    }
    /** Detection is paused while the activity is. */
    fun isDetectionPaused() = !Global.isArActive()
    /** Detection is blocked while a new note is being captured. */
    fun isDetectionBlocked() = Global.capturing

    fun isCameraStarted() = cameraStarted
    fun setCameraStarted(value: Boolean) {
        cameraStarted = value
    }
}

/**
 * Developer options from the settings screen (Global.dataStore). The guid of the scene under
 * analysis is read under several names: value, getLabel(), sceneGuid, currentSceneGuid and
 * previewName; isSet says analysis is on.
 */
class DeveloperSettings {
    var isSet = false
    var value = ""
    var sceneGuid by this::value
    var currentSceneGuid by this::value
    var previewName by this::value
    private var matchOnlyCenter = false
    private var hideBadBehaviourWarnings = false
    private var uploadMatchData = false

    fun getLabel() = value

    fun isAnalyzeEnabled() = isSet
    fun setAnalyzeEnabled(enabled: Boolean) {
        isSet = enabled
    }
    fun setAnalyzedSceneGuid(guid: String) {
        value = guid
    }

    fun isMatchOnlyCenter() = matchOnlyCenter
    fun setMatchOnlyCenter(enabled: Boolean) {
        matchOnlyCenter = enabled
    }

    fun isHideBadBehaviourWarnings() = hideBadBehaviourWarnings
    fun setHideBadBehaviourWarnings(enabled: Boolean) {
        hideBadBehaviourWarnings = enabled
    }

    fun isUploadMatchDataToServer() = uploadMatchData
    fun setUploadMatchDataToServer(enabled: Boolean) {
        uploadMatchData = enabled
    }
    fun isDetectionUploadEnabled() = uploadMatchData

    fun isInviteClicked() = Global.isInviteClicked
}
