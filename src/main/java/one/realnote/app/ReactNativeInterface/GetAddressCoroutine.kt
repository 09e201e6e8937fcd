/*
 * Reverse-geocodes a latitude and longitude to an address string via Util.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.Util

fun getAddressCoroutine(lat: Double, lng: Double): String? {
    return Util.reverseGeocode(lat, lng)
}
