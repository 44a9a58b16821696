/*
 * Stores the given rooted-device result in the global Constants.IS_DEVICE_ROOTED flag when
 * invoked.
 */
package com.dorbedex.dorbedex

import com.utilities.Constants

class RootStatusUpdater(private val isRooted: Boolean) {
    suspend fun invoke() {
        Constants.IS_DEVICE_ROOTED = isRooted
    }
}
