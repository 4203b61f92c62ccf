/*
 * Base of the frame types; both flip flags start false and are set after construction.
 */
package io.anyline2.model

/** A camera frame with its rotation in degrees and the flips to apply to it. */
abstract class AnylineImage(val rotation: Int) {
    var isLeftRightFlipped = false
    var isTopBottomFlipped = false
}
