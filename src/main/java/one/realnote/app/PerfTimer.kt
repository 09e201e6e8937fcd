package one.realnote.app

import android.os.SystemClock
import one.realnote.app.ReactNativeInterface.PpmItemsCoroutine
import java.lang.reflect.Type
import java.util.ArrayList

/**
 * Measures repeated operations; every instance, including those from the constructor, is kept in
 * allTimers and never removed from it.
 */
class PerfTimer
(/**
 * name of the timed block code
 */
val name: String, private val enabled: Boolean = false) {
    /**
     * name of the class that is timed
     */
    var className = ""

    /**
     * tag for getting info about the object for which the timer was created
     */
    var tag: Any? = null
    private set

    private var startTimeNanos: Long = 0
    /**
     * number of recorded operations
     */
    var count: Long = 0
    private set
    private var totalMs: Long = 0

    /**
     * calculate average per operation, in ms
     */
    val average: Float
        get() {
            // totalMs holds what record() was given, so this is in ms; for example 3 records
            // totalling 30 give 10. With no records it returns 0 rather than dividing by zero.
            return if (count == 0L) 0.toFloat() else (totalMs / count.toFloat())
        }

    /**
     * name of the class that is timed + operation name
     */
    val fullName: String
        get() {
            return if (className.length > 0) className + "." + name else name
        }

    init {
        synchronized(allTimers) {
            allTimers.add(this)
        }
    }

    /**
     * record a given number of milleseconds as the stop time
     *
     * @param ms the number of milleseconds to record
     */
    fun record(ms: Long) {
        synchronized(this) {
            count++
            totalMs += ms
        }
    }

    /**
     * record stoptime. nanos is always converted to ms first
     *
     * @param nanos
     */
    @Synchronized
    fun recordNanos(nanos: Long) {
        // Integer division truncates: 1,999,999 ns records as 1 ms, and anything under 1 ms
        // records as 0.
        record(nanos / 1000000)
    }

    /**
     * reset the count and total time to 0
     */
    fun reset() {
        synchronized(this) {
            count = 0
            totalMs = 0
        }
    }

    fun getCallsPerSecond(): Float {
        // -9 marks a timer with no records.
        if (count == 0L) return -9f
        else {
            // Keeps one decimal by scaling, flooring and dividing: an average of 3 ms gives
            // 3333.3, floored to 3333, returned as 333.3.
            var l = (1000f / average * 10.toFloat()).toDouble()
            l = Math.floor(l)
            return l.toFloat() / 10
        }
    }

    /**
     * start the watch. overwrites any existing start time
     */
    fun start() {
        startTimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * stop the watch and record the amount of time since the last start
     *
     * @return  the amount of time spent, in Nanos, since the last call to start()
     */
    fun stop(): Long {
        val dt = SystemClock.elapsedRealtimeNanos() - startTimeNanos
        recordNanos(dt)
        return dt
    }

    companion object {
        private val allTimers = ArrayList<PerfTimer>()
        private val createdTimers = ArrayList<PerfTimer>()

        /**
         * The timer is started here, so a later stop() measures from creation.
         */
        fun create(className: String, name: String,tp: Type,enabled: Boolean = false): PerfTimer {
            val w =
                PerfTimer(name,enabled)
            w.className = className
            createdTimers.add(w)
            w.start()
            return w
        }

        fun getCreatedTimers(): ArrayList<PerfTimer> {
            return createdTimers;
        }

        /**
         * get the list of all timers
         */
        fun getAllTimers(): ArrayList<PerfTimer> {
            return allTimers
        }

        /**
         * All timers as a JSON array, sorted by full name.
         */
        suspend fun getItemsJson(): String = PpmItemsCoroutine().invokeSuspend()

        /**
         * Logs every timer's average and count.
         */
        fun report() {
            for (w in ArrayList(allTimers)) {
                AppLogger.logInfo("PerfTimer", w.fullName + ": " + w.average + " ms, " + w.count)
            }
        }

        /**
         * clear the average for all the watch
         */
        fun resetAll() {
            synchronized(allTimers) {
                for (w in allTimers) {
                    // Only timers created with enabled = true are cleared; the rest keep their
                    // counts.
                    synchronized(w) { if (w.enabled) w.reset() }
                }
            }
        }
    }
}
