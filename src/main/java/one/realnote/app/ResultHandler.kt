/*
 * Declares a single-method callback that receives one result of type T. Because it is a fun
 * interface, callers can pass a lambda.
 */
package one.realnote.app

fun interface ResultHandler<T> {
    fun onResult(result: T)
}
