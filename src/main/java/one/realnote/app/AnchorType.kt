/*
 * Anchor categories that ArAnchor stores alongside its ARCore anchor.
 */
package one.realnote.app

enum class AnchorType
{
    FloorAnchor,
    WallAnchor,
    FreeAchor,
    UNDEFINED
}
