/*
 * Runs the organisation search for the given filters on the IO dispatcher and suspends the caller
 * until it returns.
 */
package com.quarevex

import com.zenmedex.model.AdvancedFilters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RegisterEmailFragment.submitFilters(filters: AdvancedFilters) {
    withContext(Dispatchers.IO) {
        sendFilterDetails(this@submitFilters, filters)
    }
}
