/*
 * Predicate that accepts every value, returning true for any input.
 */
package one.realnote.app.ReactNativeInterface

internal object AcceptAllPredicate : (Any) -> Boolean {
    override fun invoke(detection: Any): Boolean {
        return true
    }
}
