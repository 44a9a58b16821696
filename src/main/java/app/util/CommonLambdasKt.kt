/*
 * Holds shared singleton lambdas; the two public getters cast one stored instance to the requested
 * generic type, so every call returns that same object.
 */
package app.util

private val IDENTITY: (Any?) -> Any? = { it }

private val ALWAYS_TRUE: (Any?) -> Boolean = { true }
fun <T : Any> getAlwaysTrue(): (T?) -> Boolean = ALWAYS_TRUE as (T?) -> Boolean

private val RETURN_NULL: (Any?) -> Nothing? = { null }

private val NO_OP_UNARY: (Any?) -> Unit = {}

private val NO_OP_BINARY: (Any?, Any?) -> Unit = { _, _ -> }

private val NO_OP_TERNARY: (Any?, Any?, Any?) -> Unit = { _, _, _ -> }
fun <T : Any, U : Any, V : Any> getNoOpTernary(): (T?, U?, V?) -> Unit =
    NO_OP_TERNARY as (T?, U?, V?) -> Unit
