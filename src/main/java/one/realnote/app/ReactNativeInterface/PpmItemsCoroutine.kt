/*
 * Turns every registered performance timer into a JSON array string of per-timer statistics,
 * sorted by full name.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.PerfTimer
import org.json.JSONArray
import org.json.JSONObject

class PpmItemsCoroutine {
    suspend fun invokeSuspend(): String {

        val ar = JSONArray();
        for (p in PerfTimer.getAllTimers().sortedWith(PpmItemComparator())) {
            val obj = JSONObject()
            obj.put("className", p.className)
            obj.put("name", p.name)
            obj.put("fullname", p.fullName)
            obj.put("trackingId", p.name)
            obj.put("fps", p.getCallsPerSecond().toInt())
            // Cuts the average down to one decimal place. For example, 12.37 becomes 123.7, then
            // 123, then 12.3.
            obj.put("avarageMS", ((p.average * 10.0f).toInt().toFloat()) / 10.0f)
            obj.put("counter", p.count)
            ar.put(obj)
        }
        return ar.toString()
    }
}
