/*
 * Orders performance timers by their full name, so timer lists are sorted by that name before they
 * are reported.
 */
package one.realnote.app.ReactNativeInterface

import one.realnote.app.PerfTimer
import java.util.Comparator

class PpmItemComparator : Comparator<PerfTimer> {
    override fun compare(first: PerfTimer, second: PerfTimer): Int {

        return compareValues(first.fullName, second.fullName)
    }
}
