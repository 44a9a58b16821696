/*
 * Serves as a Regex replace transform, mapping each match's first captured group to a value.
 */
package com.utilities

private class ReplacePlaceholders(
    private val totp: String,
    private val values: Map<String, String>
) : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence {
        val key = match.groupValues[1]
        // TOTP takes priority over a map entry of that name, and unknown keys become empty
        // strings.
        return when {
            key == "TOTP" -> totp
            values.containsKey(key) -> values[key] ?: ""
            else -> ""
        }
    }
}
