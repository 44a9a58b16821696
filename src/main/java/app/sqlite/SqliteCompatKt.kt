/*
 * Extensions on b_2: one always reports no open transaction, the other always throws.
 */
package app.sqlite

import app.sqlite.b_2

fun b_2.inTransaction(): Boolean = false

fun b_2.execute(sql: String, vararg args: Any?): Unit =
    throw UnsupportedOperationException()
