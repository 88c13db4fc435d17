package app.collections

import java.util.Collections

/**
 * Reverses elements in the list in-place.
 */
public fun <T> MutableList<T>.reverseInPlace(): Unit {
    // Mutates the receiver: [1, 2, 3] becomes [3, 2, 1]; empty and single-element lists are
    // unchanged.
    Collections.reverse(this)
}
