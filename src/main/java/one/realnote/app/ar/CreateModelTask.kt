/*
 * Function object that creates an ArModelNode for the given ContentDisplay and completes the
 * future with it. contentDisplay must be non-null when the task is invoked, or !! throws before
 * the future completes.
 */
package one.realnote.app.ar

import java.util.concurrent.CompletableFuture
import one.realnote.app.ContentDisplay

class CreateModelTask(private val contentDisplay: ContentDisplay?, private val future: CompletableFuture<ArModelNode>) : () -> Unit {
    override fun invoke() {
        val modelNode = ArModelNode(contentDisplay!!)
        future.complete(modelNode)
    }
}
