/*
 * Runs work off and on the Android main thread, and logs any exceptions it catches. It provides
 * coroutine launches in the global scope, a future completed from such a coroutine, and ways to
 * post blocks to the main activity's UI thread, either without waiting or blocking until they
 * finish. Both UI paths share the pendingJobs counter, raising it before posting and lowering it
 * after the block, and time each block through a TraceRegistry trace, reporting slow ones as a
 * warning and as a non-fatal Crashlytics exception sent from a low-priority coroutine.
 */
package one.realnote.app

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Semaphore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object KotlinUtils {

    private val TAG = "KotlinUtils"
    fun getTag(): String = TAG
    /**
     * Count of UI blocks posted but not yet finished; it is read only to log how many are still
     * queued when another block is posted.
     */
    var pendingJobs: Int = 0

    /**
     * Kotlin async in global scope without result
     */
    public fun asyncWithoutResult(priority: Int = Thread.NORM_PRIORITY, block: suspend () -> Unit) {

        // Without a dispatcher argument the coroutine runs on a default-dispatcher worker thread,
        // so the priority set below applies to that thread while block runs; the inner catch logs
        // exceptions thrown by block, the outer one anything the coroutineScope itself rethrows.
        GlobalScope.launch {
            try {
                coroutineScope {
                    try {
                        // set thread priority
                        val thread = Thread.currentThread()
                        thread.setPriority(priority)
                        block()
                    } catch (e: Exception) {
                        Util.instance.logException(e)
                    }
                }
            } catch (e: Exception) {
                Util.instance.logException(e)
            }
        }
    }


    public fun isOnMainThread(): Boolean {
        val mainLooper = Looper.getMainLooper()
        // True only when the calling thread is the thread owned by the main Looper.
        return mainLooper.thread == Thread.currentThread()
    }

    public fun <T> returnAndCompleteFuture(o: T): CompletableFuture<T> {

        val future = CompletableFuture<T>()

        // Completion happens later on a background coroutine, so the returned future may still be
        // incomplete when the caller receives it and must be joined or chained to read the value.
        KotlinUtils.asyncWithoutResult {
            future.complete(o)
        }
        return future
    }


    public fun runOnUiThread(s: String? = "Else", block: () -> Unit) {

        // create trace
        val w = TraceRegistry.instance.getOrCreate("UiThread." + s)

        val isOnMainThread = isOnMainThread()
        if (isOnMainThread) {
            AppLogger.instance.logVerbose(TAG, "runOnUiThread:" + s + " is already on UiThread")

        }

        if (pendingJobs > 0) {
            AppLogger.instance.logVerbose(TAG, "runOnUiThread:" + s + " pending Jobs: " + pendingJobs)
        }

        // Raised before posting and lowered inside the posted runnable after block, so it counts
        // blocks that are queued or running.
        pendingJobs++

        val activity = MainActivity.getInstance()
        // With no MainActivity instance nothing is posted, and block never runs.
        activity?.runOnUiThread(Runnable() {

            // measure run time of ui job
            if (w != null)
                w.start()
            try {
                block()
            } catch (e: Exception) {
                Util.instance.logException(e)
            }
            if (w != null) {
                // The trace's stop value is divided by 1,000,000 before the 50 ms check, so a
                // reading of 75,000,000 becomes 75 and is reported, while 40,000,000 becomes 40
                // and is not.
                val ms = w.stop() / 1000000L
                if (ms > 50) {
                    val s = "Long running UiThread Task: " + s + " " + ms + "ms"
                    AppLogger.instance.logWarning(TAG, s)
                    KotlinUtils.asyncWithoutResult(Thread.MIN_PRIORITY, {
                        FirebaseCrashlytics.getInstance().recordException(Exception(s))
                    })
                }
            }
            pendingJobs--
        })
    }


    /**
     * do not use this, can cause ANR on main thread
     */
    fun runOnUiThreadSync(s: String? = "ElseSync", block: () -> Unit) {

        val name = s ?: ""

        // create trace
        val w = TraceRegistry.instance.getOrCreate("UiThreadSync." + name)


        AppLogger.instance.logVerbose("Pending UI Thread", name)
        if (pendingJobs > 0) {
            AppLogger.instance.logVerbose("UiThreadSync", "Pending UI Thread Jobs: " + pendingJobs)
        }

        val latch = Semaphore(0)
        pendingJobs++

        // Start timing here
        w?.start()

        // The trace was started before posting, so its time includes how long the runnable waited
        // in the UI queue, not only how long block ran.
        val activity = MainActivity.getInstance()
        // Without an activity there is no UI thread to run the block on, so nothing is waited for.
        if (activity == null) {
            pendingJobs--
            latch.release()
        }
        activity?.runOnUiThread(Runnable() {
            try {
                block()
            } catch (e: Exception) {
                Util.instance.logException(e)
            }

            // Stop timing here
            w?.stop()

            pendingJobs--
            latch.release()
        })

        // The delta spans from just before acquire until the release, so with a 20 ms threshold a
        // block that ran 5 ms but waited 30 ms in the queue is still reported.
        try {
            // measure ui block execution time
            val curTime = SystemClock.elapsedRealtime();

            // --- BLOCKS HERE IF NEEDED ---
            latch.acquire()             // wait for the ui job
            val delta = SystemClock.elapsedRealtime() - curTime

            if (delta > 20) {
                val s = "Long running sync UiThread Task: " + name + " " + delta + "ms"
                AppLogger.instance.logWarning(TAG, s)
                KotlinUtils.asyncWithoutResult(Thread.MIN_PRIORITY, {
                    FirebaseCrashlytics.getInstance().recordException(Exception(s))
                })
            }

        } catch (e: InterruptedException) {
            Util.instance.logException(e)
        }


    }
}
