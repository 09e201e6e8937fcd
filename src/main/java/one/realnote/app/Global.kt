/*
 * Holds process-wide app state in one object: matching thresholds, login and user details, network
 * status and many plain flags read and written across the app. Most persisted values live in the
 * private preference file from getPrefs, and several are cached in backing fields so later reads
 * skip storage; since getPrefs yields null until appContext is set, those reads fall back to
 * defaults until then. The matching values are linked: setting numOfMatches, thresholdDelta or
 * similarityThreshold rebuilds similarityOptimums and upperLimits from all three plus
 * distanceOffset. Connectivity checks push connectionEvent messages to the React Native side
 * through RealnoteManager.
 */
package one.realnote.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import com.facebook.react.bridge.WritableNativeMap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.UUID
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.http.HttpManager
import org.joda.time.DateTime

object Global {

    /**
     * Count of detection matches, cached in _numOfMatches where zero means not loaded, so a stored
     * 0 is read from storage again on every access; with no preferences the default 4 is returned
     * without being cached.
     */
    var numOfMatches : Int
        get()  {
            if(_numOfMatches != 0) return _numOfMatches
            val settings = getPrefs() ?: return 4
            _numOfMatches = settings.getInt(
                "numOfMatchesToUseForDetection", 4
            )
            return _numOfMatches
        }
        set(value) {
            val settings = getPrefs()
            if (settings != null) {
            _numOfMatches = value

            val editor = settings.edit()
            editor.putInt("numOfMatchesToUseForDetection", value)
            editor.commit()
            }
            // The arrays take the new length even when storage was missing and _numOfMatches kept
            // its old value, so their size can then differ from what the getter reports.
            similarityOptimums = DoubleArray(value)
            upperLimits = DoubleArray(value)

            // Each step lowers the bound by thresholdDelta: with threshold 0.78, delta 0.06, value
            // 4 and distanceOffset 0.0, the optimums come out near 0.78, 0.72, 0.66 and 0.60
            // (float steps, so not exact), and each upper limit is its optimum plus the offset.
            var tmpBound = similarityThreshold
            for (i in 0 until value) {
                similarityOptimums[i] = tmpBound.toDouble()
                upperLimits[i] = similarityOptimums[i] + distanceOffset
                tmpBound -= thresholdDelta
            }
        }
    private var _numOfMatches : Int = 0

    var lastScore = 0.0f
        private set
    private var loggedOnCache : Boolean? = null
    private var stopNearNotesCache: Boolean? = null
    private var centerDetectionOffCache: Boolean? = null

    /**
     * Same zero-means-unloaded cache as numOfMatches, with 0.060 as the default.
     */
    var thresholdDelta: Float
        get()  {
            if (_thresholdDelta != 0.0f) return _thresholdDelta
            val settings = getPrefs() ?: return 0.060f
            _thresholdDelta = settings.getFloat("threshold_delta", 0.060f)
            return _thresholdDelta
        }
        set(value) {
            val settings = getPrefs()
            if (settings != null) {
                _thresholdDelta = value

                val editor = settings.edit()
                editor.putFloat("threshold_delta", value)
                editor.commit()
            }
            // The arrays are rebuilt through the getters, so if storage was missing the old delta,
            // not the value passed in, shapes them.
            similarityOptimums = DoubleArray(numOfMatches)
            upperLimits = DoubleArray(numOfMatches)

            var tmpBound = similarityThreshold
            for (i in 0 until numOfMatches) {
                similarityOptimums[i] = tmpBound.toDouble()
                upperLimits[i] = similarityOptimums[i] + distanceOffset
                tmpBound -= thresholdDelta
            }
        }
    private var _thresholdDelta: Float = 0.0f

    /**
     * Same zero-means-unloaded cache, with 0.78 as the default.
     */
    var similarityThreshold: Float
        get() {
        if (_similarityThreshold != 0.0f) return _similarityThreshold
        val settings = getPrefs() ?: return 0.78f
        _similarityThreshold = settings.getFloat("similarity_threshold", 0.78f)
        return _similarityThreshold
    }
        set(value) {
            val settings = getPrefs()
            if (settings != null) {
                _similarityThreshold = value

                val editor = settings.edit()
                editor.putFloat("similarity_threshold", value)
                editor.commit()
            }
            // Read back through the getter, so the first entry is the newly stored threshold, or
            // the old or default one if storage was missing; each later entry is thresholdDelta
            // lower.
            var tmpSimilarity = this.similarityThreshold
            similarityOptimums = DoubleArray(numOfMatches)
            upperLimits = DoubleArray(numOfMatches)
            for (i in 0 until numOfMatches) {
                similarityOptimums[i] = tmpSimilarity.toDouble()
                upperLimits[i] = similarityOptimums[i] + distanceOffset
                tmpSimilarity -= thresholdDelta
            }
        }
    private var _similarityThreshold: Float = 0.0f

    /**
     * Not persisted, and only applied when one of the three setters above runs, so changing it
     * alone leaves upperLimits as they were.
     */
    var distanceOffset: Double = 0.0

    var isAutoConnect: Boolean = false
    var isDebugMode: Boolean = false
    val isPendingSync get() = isDebugMode

    @get:Synchronized @set:Synchronized
    var userId: String = ""
        get() {
            // a cached id is returned; an empty cache is filled from the stored id
            if (field != "") return field

            val settings = getPrefs() ?: return ""
            field = settings.getString("one.realnote.app.userId", "") ?: ""
            return field
        }
        set(value) {
            // The value is written to storage even when blank, but the cached field and the
            // Crashlytics key change only for a non-blank value; the field is set before the
            // Crashlytics call, so it keeps the new id even if that call throws.
            val settings = getPrefs()
            if (settings != null) {
                val editor = settings.edit()
                editor.putString("one.realnote.app.userId", value)
                editor.commit()

                if(value.isNotEmpty() && value.isNotBlank()) {
                    try {
                        field = value
                        FirebaseCrashlytics.getInstance().setCustomKey("userId", value)
                    } catch (ex : Exception) {
                        Util.instance.logException(ex)
                    }
                }
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
        }
    @get:Synchronized @set:Synchronized
    var username: String
        get() {
            // Unlike userId nothing is cached: each read goes to storage, and missing preferences
            // give an empty string.
            val settings = getPrefs()
            val username = settings?.getString("one.realnote.app.username", "")
            return username ?: ""
        }
        set(value) {
            val settings = getPrefs()
            if (settings != null) {
                val editor = settings.edit()
                editor.putString("one.realnote.app.username", value)
                editor.commit()

                if(value.isNotEmpty() && value.isNotBlank()) {
                    try {
                        FirebaseCrashlytics.getInstance().setCustomKey("username", value)
                    } catch (ex : Exception) {
                        Util.instance.logException(ex)
                    }
                }
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
        }

    var overrideEnabled: Boolean = false


    /**
     * True when overriding is switched on or a scene is waiting in Scenes.pendingScene.
     */
    val isOverride : Boolean
        get() = overrideEnabled || Scenes.pendingScene != null


    var currentPlace: String = ""

    val hasPlace : Boolean
        get() {
            // Reading hasPlace has a side effect: an empty currentPlace is filled from the HTTP
            // manager's connectSid and stays filled afterwards.
            if (currentPlace.isEmpty()) {
                currentPlace = HttpManager.getInstance().connectSid
            }

            return currentPlace.isNotEmpty()
        }

    @get:Synchronized @set:Synchronized
    var password: String
        get() {
            // Read from storage on every access; there is no cache.
            val settings = getPrefs()

            if (settings != null) {
                val password = settings.getString("one.realnote.app.password", "")
                return password ?: ""
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }

            return ""
        }
        set(value) {
            val settings = getPrefs()

            if (settings != null) {
                val editor = settings.edit()
                editor.putString("one.realnote.app.password", value)
                editor.commit()
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
        }

    @get:Synchronized @set:Synchronized
    var stopNearNotesDownload: Boolean
        get() {
            // A null cache means not loaded; with storage missing, false is returned but not
            // cached, so a later read tries storage again.
            if (stopNearNotesCache == null) {
                val settings = getPrefs()

                if (settings != null) {
                    stopNearNotesCache = settings.getBoolean(
                            "one.realnote.app.stopNearNotesDownload", false
                    )
                } else {
                    AppLogger.instance.logWarning("Global", "SharedPreferences was null")
                    return false
                }
            }
            return stopNearNotesCache!!
        }
        set(value) {
            val settings = getPrefs()

            // The cache is updated before the storage check, so the new value holds for this
            // process even when it cannot be saved.
            stopNearNotesCache = value
            if (settings != null) {
               val editor = settings.edit()
               editor.putBoolean("one.realnote.app.stopNearNotesDownload", value)
               editor.commit()
            } else {
               AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
        }

    @get:Synchronized @set:Synchronized
    var hasLoggedOn: Boolean
            get() {
                if(loggedOnCache != null) return loggedOnCache!!
                val settings = getPrefs()
                // Unlike stopNearNotesDownload, missing storage caches false, so later reads
                // return false without retrying storage until the setter runs.
                loggedOnCache = if (settings != null) {
                    settings.getBoolean(
                         "one.realnote.app.hasLoggedOn", false
                    )
                } else {
                    false
                }
                return loggedOnCache!!
            }
            set(value) {
                val settings = getPrefs()
                loggedOnCache = value;
                if (settings != null) {
                    val editor = settings.edit()
                    editor.putBoolean("one.realnote.app.hasLoggedOn", value)
                    editor.commit()
                } else {
                    AppLogger.instance.logWarning("Global", "SharedPreferences was null")
                }
            }

    fun setUnusedFloat(newValue:Float) {}
    fun setUnusedFloatG(newValue:Float) {}
    fun setUnusedDouble(newValue:Double) {}
    fun setUnusedDoubleN(newValue:Double) {}
    fun setUnusedBoolean(newValue:Boolean) {}

    var isScoreCached: Boolean = false
    var isLoggedIn: Boolean = false
    var showShadows: Boolean = false
    fun isSessionFlag() = showShadows
    fun shadowsEnabled() = showShadows

    var allowedFlag: Boolean = false
    fun isToastAllowed() = allowedFlag

    var maxDistance: Float = 10.0f
    /**
     * Meters become a float, e.g. 25 is stored as 25.0.
     */
    fun setMaxDistanceForNewGpsNotes(meters: Int) {
        maxDistance = meters.toFloat()
    }

    var userRole: String = "User"

    @Synchronized
    private fun isWifiConnected(): Boolean {
        // Counts as connected only when Wi-Fi is on and the supplicant state maps to the CONNECTED
        // detailed state; a missing context, Wi-Fi off or no connection info all give false.
        val context = Global.appContext
        if (context == null) return false

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (wifiManager.isWifiEnabled) {
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo != null) {
                val state = WifiInfo.getDetailedStateOf(wifiInfo.supplicantState)
                return state == NetworkInfo.DetailedState.CONNECTED
            }
        }
        return false
    }

    @Synchronized
    fun isNetworkConnected(): Boolean {
        val context = Global.appContext
        if (context == null) return false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // No active network, or one that is not connected, gives false.
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun checkConnectionState() = serverIsConnected()

    /**
     * Null until the first event is sent, so the first call with a manager present always counts
     * as a change.
     */
    private var lastConnectivityState: Boolean? = null
    private var lastCheckTime = 0L

    /**
     * Returns if we are connected to the internet.
     */
    @Synchronized
    fun serverIsConnected(): Boolean {
        val isConnected = Global.isNetworkConnected() || Global.isWifiConnected()

        val newTime = SystemClock.elapsedRealtime()

        // normally it should only be necessary to send event of change
        // but at least sending this every 5th sec we guarantee that react native
        // will be in a latest connection state
        if ((lastConnectivityState != isConnected
                || newTime - lastCheckTime > 5000
               )
        && RealnoteManager.getInstance() != null) {
                // The event is built and sent asynchronously with the connection value captured
                // here, so the caller does not wait on the bridge.
                KotlinUtils.asyncWithoutResult {
                    val writableMap = WritableNativeMap()
                    writableMap.putBoolean("connected", isConnected)
                    RealnoteManager.getInstance()?.sendEvent("connectionEvent", writableMap)
                }

            // Both are updated only when an event is dispatched, so the 5000 ms window counts from
            // the last send: after a send at 0 ms with no change, a call at 3000 ms sends nothing
            // and the next call past 5000 ms sends again; with no RealnoteManager instance nothing
            // is sent or recorded.
            lastConnectivityState = isConnected
            lastCheckTime = SystemClock.elapsedRealtime()
        }

        return isConnected
    }

    var retries = 3
    val RetriesSlow get() = retries
    /**
     * Limits repeated connected events; the code here only decrements it.
     */
    private var retryBudget = 10

    private var eventSent = false
    @Synchronized
    fun onConnected() {
        // Sends while no connected event is outstanding or budget remains: from 10, the first ten
        // calls each send and bring the budget to 0, and the eleventh sends nothing unless
        // onDisconnected has cleared eventSent, in which case it sends and the budget drops below
        // zero.
        if (!eventSent
            || retryBudget > 0
            )
        {
            retryBudget--
            eventSent = true
            val writableMap = WritableNativeMap()
            writableMap.putBoolean("connected", true)
            RealnoteManager.getInstance()?.sendEvent("connectionEvent", writableMap)
        }
        val currentTime = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun onDisconnected()
    {
        // A disconnected event goes out only after a connected one, so repeated calls send it once
        // per connected event.
        if (eventSent)
        {
            eventSent = false;
            val writableMap = WritableNativeMap()
            writableMap.putBoolean("connected", false)
            RealnoteManager.getInstance()?.sendEvent("connectionEvent", writableMap)
        }
    }

    @JvmField
    var PICK_IMAGE_REQUEST_CODE : Int = 42;

    /**
     * setMaxScenesOnScreen and setMaxVisibleNotes both write this one field.
     */
    var maxNotesOnScreen : Int = 5
        private set
    fun setMaxScenesOnScreen(count: Int) {
        maxNotesOnScreen = count
    }
    fun maxVisibleNotes() = maxNotesOnScreen
    fun setMaxVisibleNotes(count: Int) {
        maxNotesOnScreen = count
    }

    @Synchronized
    fun getPreferenceString(key : String) : String {
        // These helpers use the default shared preferences, a separate store from the named file
        // behind getPrefs, so keys written here are not seen by the persisted properties above and
        // the reverse; writes use apply and are saved in the background, unlike the commit calls
        // above.
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (settings != null) {
            return settings.getString(key, "") ?: "";
        } else {
            return ""
        }
    }

    @Synchronized
    fun setPreferenceString(key: String, value: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (settings != null) {
            val editor = settings.edit()
            editor.putString(key, value)
            editor.apply()
            AppLogger.instance.logInfo(
                "Global",
                "SetString " + value + " with Key " + key
            )
        } else {
            AppLogger.instance.logWarning("Global", "SharedPreferences was null")
        }
    }

    @Synchronized
    fun getPreferenceBoolean(key : String) : Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (settings != null) {
            return settings.getBoolean(key, false);
        } else {
            return false
        }
    }

    @Synchronized
    fun setPreferenceBoolean(key: String, value: Boolean?) {
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (settings != null) {
            val editor = settings.edit()
            // A null value throws here before anything is written.
            editor.putBoolean(key, value!!)
            editor.apply()
            AppLogger.instance.logInfo(
                "Global",
                "SetBoolean " + value + " with Key " + key
            )
        } else {
            AppLogger.instance.logWarning("Global", "SharedPreferences was null")
        }
    }

    @Synchronized
    fun setPreferenceInt(key: String, value: Int) {
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (settings != null) {
            val editor = settings.edit()
            editor.putInt(key, value)
            editor.apply()
            AppLogger.instance.logInfo(
                    "Global",
                    "SetString " + value + " with Key " + key
            )
        } else {
            AppLogger.instance.logWarning("Global", "SharedPreferences was null")
        }
    }

    @Synchronized
    fun getPreferenceInt(key : String) : Int {
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        if (settings != null) {
            return settings.getInt(key, 0);
        } else {
            return 0
        }
    }

    var centerDetectionOff: Boolean
        get() {
            // Cached after the first read; missing storage returns false without caching.
            if (centerDetectionOffCache != null) return centerDetectionOffCache!!
            val settings = getPrefs() ?: return false
            centerDetectionOffCache =
                    settings.getBoolean(
                            "detectionUsesNoCenterDetections", false
                    )
            return centerDetectionOffCache!!
        }
        set(value) {
            // With no storage the setter returns before touching the cache, so the old value stays
            // in effect.
            val settings = getPrefs() ?: return
            centerDetectionOffCache = value
            val editor = settings.edit()
            editor.putBoolean("detectionUsesNoCenterDetections", value)
            editor.commit()
        }

    @get:Synchronized @set:Synchronized
    var isInviteClicked: Boolean
        get() {
            val settings = getPrefs()
            // Compared with true so that a missing store gives false.
            return settings?.getBoolean("one.realnote.app.alreadyClickedOnInvite", false) == true
        }
        set(value) {
            val settings = getPrefs()
            if (settings != null) {
                val editor = settings.edit()
                editor.putBoolean("one.realnote.app.alreadyClickedOnInvite", value)
                editor.commit()
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
        }


    // we need this for knowing if we are logged in between app starts
    @get:Synchronized @set:Synchronized
    var isLoggedInStored: Boolean
        get() {
            var value = false;
            val settings = getPrefs()
            if (settings != null) {
                value = settings.getBoolean("one.realnote.app.loggedIn", false)
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
            return value;
        }
        set(value) {
            val settings = getPrefs()
            if (settings != null) {
                val editor = settings.edit()
                editor.putBoolean("one.realnote.app.loggedIn", value)
                editor.commit()
            } else {
                AppLogger.instance.logWarning("Global", "SharedPreferences was null")
            }
        }


    @Synchronized
    fun getDeviceId(): String {
        try {
            val activity = MainActivity.getInstance()
            // ANDROID_ID is used when present; otherwise a fresh random UUID with a -rn suffix is
            // made on each call, so the fallback id differs every time.
            var deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
            if (deviceID != null) {
                return deviceID
            }

            return UUID.randomUUID().toString() + "-rn";
        }   catch (ex : Exception) {
            Util.instance.logException(ex)
        }

        // Reached only after an exception, which yields an empty id.
        return "";
    }

    var centerMatchingOff = false
    @JvmField
    var fillRatio = 0.0
    var lastDetectionResult = DetectionResult()
        private set
    var nearbyFlag = true
    var matchCount = 0
    var eventListener: Scene? = null
    var isConnected : Boolean = false
    @JvmField
    var startTime : DateTime? = null
    var appContext : Context? = null
    var longitude = -1.0
        private set
    var latitude = -1.0
        private set
    var sceneName = ""
    var sceneSubtitle = ""
    var sceneId = ""
    var sceneState: String? = null
    var pendingCount: Int = 0
    var itemCount: Int = 0

    /**
     * The four default entries match the default of four matches; the setters above replace these
     * arrays whole.
     */
    var similarityOptimums :  DoubleArray = doubleArrayOf(0.8, 0.75, 0.73, 0.65)
    var upperLimits :  DoubleArray = doubleArrayOf(0.8, 0.75, 0.73, 0.65)
    /**
     * similarityLevels and upperBounds are aliases that read and replace the same two arrays.
     */
    var similarityLevels: DoubleArray
        get() = similarityOptimums
        set(value) { similarityOptimums = value }
    var upperBounds: DoubleArray
        get() = upperLimits
        set(value) { upperLimits = value }

    var sessionActive : Boolean = false
    fun setPaused(paused: Boolean) {
        // Stored inverted: passing true makes isArActive return false.
        sessionActive = !paused
    }
    fun isArActive() = sessionActive

    private val colorPallette: IntArray = intArrayOf(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.YELLOW, Color.BLACK,  Color.MAGENTA, Color.WHITE, Color.GRAY, Color.LTGRAY)
    private var colorIndex: Int = 0
    /**
     * Cycles through the ten colors in order and wraps after the last, so the eleventh call
     * returns red again.
     */
    fun nextColor() : Int {
        val color: Int = colorPallette[colorIndex]
        colorIndex = (colorIndex + 1) % colorPallette.size
        return color
    }

    /**
     * Null while appContext is unset, which sends every persisted property to its fallback.
     */
    private fun getPrefs() : SharedPreferences? =
        appContext?.getSharedPreferences("one.realnote.app", Context.MODE_PRIVATE)

    var trackingEnabled = false

    /**
     * Exposes the object itself to Java callers as a static field.
     */
    @JvmField val instance = this
    @JvmField val dataStore = DeveloperSettings()
    fun getDataStore() = dataStore
    /** The app has finished starting: MainActivity reached the end of onCreate. */
    fun isReady() = MainActivity.getInstance()?.startupComplete == true
    /**
     * Read fresh from FrameClock on each access.
     */
    val currentFrameIndex get() = FrameClock.currentFrame()
    var sessionId = ""
    var enabledFlag = false
    fun isEnabled() = enabledFlag
    var isNearby = false
    var isNoteClickBlocked = false
    var isFocusAnimationDisabled = false
    var levelIndex = 0
    var anchorCount = 0
    var magneticAccuracy = 0
    var profilePicturesDirectory = ""
    var showDebugAiDetections = false
    var capturing = false
    var previewActive = false
    var selecting = false
    fun isPlacingNote() = previewActive
    fun planesHidden() = capturing
    fun isPlacementLocked() = selecting
    var detectionActive = false
    fun isScanning() = detectionActive
    var bestMatchDescription = ""
    var secondMatchDescription = ""
    var centerMatchDescription = ""
    var minConfidence = 0f
    var brutalDelta = 0f
    var anchorLabelPercentage = 0f
    var paddingValue = 0f
    var noOwnNotes = false
    var brutalAlex = false
    private var busy = false
    fun setBusy(value: Boolean) {
        busy = value
    }

    public var pendingCheck: Boolean = false
}
