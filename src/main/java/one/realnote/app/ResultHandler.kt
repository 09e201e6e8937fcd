package one.realnote.app

/**
 * Receives one result of type T.
 */
interface ResultHandler<T> {
    fun onResult(result: T)
}
