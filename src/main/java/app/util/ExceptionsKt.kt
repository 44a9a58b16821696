/*
 * Checks the thrown type and each superclass for a ProcessCanceledException by canonical name, and
 * rethrows any throwable while declaring RuntimeException so callers can write throw.
 */
package app.util

fun Throwable.isProcessCanceled(): Boolean {
    var clazz: Class<*>? = this::class.java
    while (clazz != null) {
        if (clazz.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
            return true
        }
        clazz = clazz.superclass
    }
    return false
}

fun throwUnchecked(e: Throwable): RuntimeException = throw e
