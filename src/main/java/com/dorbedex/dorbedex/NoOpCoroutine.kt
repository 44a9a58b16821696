/*
 * Holds a run step that does nothing and returns Unit.
 */
package com.dorbedex.dorbedex

internal class NoOpCoroutine {
    fun run() = Unit
}
