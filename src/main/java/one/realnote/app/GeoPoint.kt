/*
 * Holds a latitude/longitude pair in degrees and measures the ellipsoidal distance to another
 * point with Vincenty's inverse method. The secondary constructor takes the coordinates from an
 * Android `Location`. `distanceTo` passes both coordinate pairs to `vincenty`, which iterates the
 * longitude on the auxiliary sphere until it settles or 20 passes have run, then returns the
 * distance in metres.
 */
package one.realnote.app

import android.location.Location
import android.os.Build

class GeoPoint(private var latitude: Double ,private var longitude: Double) {

    /**
     * Only latitude and longitude from the `Location` are stored.
     */
    constructor(location: Location) : this( 0.0, 0.0){
        location.time
        latitude=location.latitude
        longitude=location.longitude
        location.altitude
        location.bearing
        location.accuracy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            location.getBearingAccuracyDegrees()
        }
    }

    /**
     * Only `distance` is kept as a property.
     */
    private class VincentyResult(distance: Double, fwdAz: Double, revAz: Double) {
        val distance: Double = distance;
    }

    // Vincenty's inverse formula on the WGS-84 ellipsoid, at most 20 iterations
    private fun vincenty( latObj1: Double, lonObj1: Double, latObj2: Double, lonObj2: Double): VincentyResult {
        val b: Double = 6356752.3142
        val f: Double = 0.0033528106718309896
        val oneMinusF: Double = 0.996647189328169
        val uSqFactor: Double = 0.006739496756586903
        val deg2rad = Math.PI / 180
        val rad2deg = (180 / Math.PI).toFloat().toDouble()

        // Reduced latitudes, computed as atan((1 − f)·tan φ), place both points on the auxiliary
        // sphere.
        val u1 = Math.atan(Math.tan(latObj1 * deg2rad) * oneMinusF)
        val u2 = Math.atan(oneMinusF * Math.tan(latObj2 * deg2rad))
        val cosU1 = Math.cos(u1)
        val cosU2 = Math.cos(u2)
        val sinU1 = Math.sin(u1)
        val sinU2 = Math.sin(u2)
        // Despite their names, `cosUSq1` is cosU1·cosU2 and `cosUSq2` is sinU1·sinU2. These
        // products are reused in `cosSigma` and `sinAlpha`.
        val cosUSq1 = cosU1 * cosU2
        val cosUSq2 = sinU1 * sinU2
        // The longitude difference in radians is the first estimate of `lambda`.
        val L = deg2rad * lonObj2 - lonObj1 * deg2rad

        var iterLimit = 0
        var deltaSigma = 0.0
        var cosLambda = 0.0
        var A = 0.0
        var sinLambda = 0.0
        var sigma = 0.0
        var lambda = L

        // Loop state is kept outside the loop so that, after a break or after 20 passes, the final
        // `sigma`, `A`, `deltaSigma` and `lambda` feed the results.
        while (iterLimit < 20) {
            cosLambda = Math.cos(lambda)
            sinLambda = Math.sin(lambda)
            val sinSigmaX = cosU2 * sinLambda
            val sinSigmaY = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda
            val sinSigma = Math.sqrt(sinSigmaX * sinSigmaX + sinSigmaY * sinSigmaY)
            val cosSigma = cosUSq2 + cosUSq1 * cosLambda
            sigma = Math.atan2(sinSigma, cosSigma)
            // `sinSigma` is zero when the points coincide. The guard avoids dividing by zero;
            // `sigma` is then 0, and so is the distance.
            val sinAlpha = if (sinSigma == 0.0) 0.0 else cosUSq1 * sinLambda / sinSigma
            val cosSqAlpha = 1.0 - sinAlpha * sinAlpha
            // `cosSqAlpha` is zero for a line along the equator. The guard avoids dividing by zero
            // there.
            val cos2SigmaM = if (cosSqAlpha == 0.0) 0.0 else cosSigma - cosUSq2 * 2.0 / cosSqAlpha
            val uSq = uSqFactor * cosSqAlpha
            A = 1 + uSq / 16384.0 * ((-768 + (320.0 - 175.0 * uSq) * uSq) * uSq + 4096.0)
            val B = uSq / 1024.0 * (uSq * ((74.0 - 47.0 * uSq) * uSq + -128.0) + 256.0)
            val C = f / 16 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * f + 4.0)
            val cos2SigmaMSq = cos2SigmaM * cos2SigmaM
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0 * ((cos2SigmaMSq * 2.0 + -1.0) * cosSigma - B / 6.0 * cos2SigmaM * (sinSigma * 4.0 * sinSigma + -3.0) * (cos2SigmaMSq * 4.0 + -3.0)))
            val lambdaNext = L + (1.0 - C) * f * sinAlpha * (sigma + sinSigma * C * (cos2SigmaM + C * cosSigma * (2.0 * cos2SigmaM * cos2SigmaM + -1.0)))
            // A relative change below 1e-12 ends the loop. On a shared meridian `lambdaNext` is 0,
            // the quotient is NaN, the test fails, and all 20 passes run with the same values.
            if (Math.abs((lambdaNext - lambda) / lambdaNext) < 1e-12) {
                break
            }
            iterLimit++
            lambda = lambdaNext
        }
        // Multiplying by `b` turns the arc on the auxiliary sphere into metres.
        val distance = b * A * (sigma - deltaSigma)
        val sinU2cosU1 = sinU2 * cosU1
        val fwdAz = Math.atan2(cosU2 * sinLambda, sinU2cosU1 - sinU1 * cosU2 * cosLambda)
        // Both azimuths end up in degrees. The reverse azimuth is converted here and the forward
        // one in the return statement.
        val revAz = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + sinU2cosU1 * cosLambda) * rad2deg
        return VincentyResult(distance, fwdAz * rad2deg, revAz)
    }

    /**
     * Returns the Vincenty distance in metres. For identical points the result is 0.
     */
    fun distanceTo(other: GeoPoint): Double {
        val result: VincentyResult
        result = vincenty(this.latitude, this.longitude, other.latitude, other.longitude)
        val loc1 = android.location.Location("xx")
        loc1.longitude = this.longitude
        loc1.latitude = this.latitude
        val loc2 = android.location.Location("xx")
        loc2.longitude = other.longitude
        loc2.latitude = other.latitude
        return result.distance
    }

}
