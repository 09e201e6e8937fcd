/*
 * Destroys the model node it captured when run as a task.
 */
package one.realnote.app

import one.realnote.app.ar.ArModelNode

class ModelRemover(private val model: ArModelNode?) : () -> Unit {
    override fun invoke() {
        model?.destroy()
    }
}
