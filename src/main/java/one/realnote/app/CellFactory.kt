/*
 * Declares factories that build a primary or secondary item from a title, either of which may be
 * null.
 */
package one.realnote.app

abstract class CellFactory {
    abstract fun createPrimary(title: String): IdentifiedItem?
    abstract fun createSecondary(title: String): IdentifiedItem?
}
