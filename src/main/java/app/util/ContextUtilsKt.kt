/*
 * Returns d() when it is an M6.e_2, otherwise falls back to M6.e_2.i.
 */
package app.util

import b7.l_2

fun l_2.toElementOrDefault(): M6.e_2 =
    this.d() as? M6.e_2 ?: M6.e_2.i
