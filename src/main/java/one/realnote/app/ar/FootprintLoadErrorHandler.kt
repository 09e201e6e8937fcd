/*
 * Failure callback for the footprint model load: logs any non-null throwable and returns null.
 */
package one.realnote.app.ar

import java.util.function.Function
import one.realnote.app.Util

internal object FootprintLoadErrorHandler : Function<Throwable?, Void?> {

    override fun apply(throwable: Throwable?): Void? {
        throwable?.let { Util.logException(it) }
        return null
    }
}
