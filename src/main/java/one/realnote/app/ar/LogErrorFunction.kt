/*
 * Exception handler that logs the throwable through Util.logException and yields null. A null
 * argument makes !! throw instead.
 */
package one.realnote.app.ar

import java.util.function.Function
import one.realnote.app.Util

object LogErrorFunction : Function<Throwable?, Void?> {
    override fun apply(t: Throwable?): Void? {
        Util.logException(t!!)
        return null
    }
}
