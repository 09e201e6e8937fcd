/*
 * Exception handler that logs its non-null throwable through Util.logException and yields null as
 * the recovered value.
 */
package one.realnote.app.ar

import java.util.function.Function
import one.realnote.app.Util

object LogThrowableFunction : Function<Throwable, Void?> {
    override fun apply(t: Throwable): Void? {
        Util.logException(t)
        return null
    }
}
