package one.realnote.app

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.joda.time.DateTime

/**
 * The location and compass service. The location is the newest fix Android's LocationManager has
 * given, either to this listener or as a provider's last known location; the azimuth comes from
 * the rotation-vector sensor. MainActivity makes a new one on each resume and pauses it with the
 * activity.
 */
class LocationService : LocationListener, SensorEventListener {

    companion object {
        @JvmField
        var instance = LocationService()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun setInstance(environment: LocationService) {
            instance = environment
        }

        /**
         * The running service, set while one is resumed; null before the first resume.
         */
        var locationSource: LocationService? = null
    }

    /**
     * The service's current readings.
     */
    inner class State {
        val location: Location get() = getLocation()
    }

    val state = State()

    private var fix: Location? = null

    /**
     * Degrees clockwise from north; NaN until the sensor has given a reading.
     */
    private var azimuth = Double.NaN

    private var locationManager: LocationManager? = null
    private var sensorManager: SensorManager? = null

    /**
     * The newest known fix. Before any fix it is an empty Location: 0,0 with accuracy 0 and time 0.
     */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun getLocation(): Location {
        try {
            val manager = locationManager ?: context()?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (manager != null) {
                for (provider in manager.getProviders(true)) {
                    val known = manager.getLastKnownLocation(provider) ?: continue
                    if (fix == null || known.time > fix!!.time) fix = known
                }
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
        return fix ?: Location("")
    }

    fun getCurrentLocation(): Location = getLocation()

    fun getLastLocation(): Location = getLocation()

    fun getLocationTracker() = this

    // The LocationService/LocationService forms (the same service under the names its callers use).
    fun getInstantLocation(): Location = getLocation()

    fun getLatitude(): Double = getLocation().latitude

    fun getLongitude(): Double = getLocation().longitude

    fun resume() = onResume()

    fun pause() = onPause()

    /**
     * Accuracy of the current fix in metres.
     */
    val gpsAccuracy: Float get() = getLocation().accuracy

    /**
     * Time of the current fix; the epoch before any fix.
     */
    val lastFixTime: DateTime get() = DateTime(getLocation().time)

    fun getAzimuth(): Double = azimuth

    private fun context(): Context? = Global.appContext ?: MainActivity.getInstance()

    @SuppressLint("MissingPermission")
    fun onResume() {
        locationSource = this
        val context = context() ?: return
        try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager = manager
            for (provider in manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        sensorManager = sensors
        val rotation = sensors?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotation != null) {
            sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun onPause() {
        try {
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {
            Util.logException(e)
        }
        sensorManager?.unregisterListener(this)
    }

    fun onDestroy() {
        onPause()
        if (locationSource === this) locationSource = null
    }

    @Synchronized
    override fun onLocationChanged(location: Location) {
        if (fix == null || location.time >= fix!!.time) fix = location
        SceneManager.getInstance().onLocationChanged(location)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        azimuth = (Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
