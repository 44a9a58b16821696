/*
 * Returns the given String unchanged, typed as a CharSequence.
 */
package com.quarevex

internal object IdentityTextMapper {
    fun toText(text: String): CharSequence = text
}
