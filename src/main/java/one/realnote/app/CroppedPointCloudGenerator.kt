package one.realnote.app

import android.location.Location

/** Process-wide source of the device location stamped on the synthetic centre crops. */
object CroppedPointCloudGenerator {
    fun getInstance() = this

    val location: Location?
        get() = LocationService.getInstance().getLocation()
}
