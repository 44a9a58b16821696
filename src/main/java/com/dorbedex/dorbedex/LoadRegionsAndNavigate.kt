/*
 * Picks the next splash step from the stored regions, using handleSplashScreenFlow when the
 * database has regions and callRegionsApi otherwise, then clears isReady after a fixed wait.
 */
package com.dorbedex.dorbedex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

private suspend inline fun SplashScreen.loadRegionsAndNavigate() {
        // The read runs on Dispatchers.IO, and any exception is logged and treated as an empty
        // list, so the API path is taken.
        var items = try {
            withContext(Dispatchers.IO) {
                databaseHelperDashBoardInfo.regionList
            }
        } catch (e: Exception) {
            Timber.e(e, "Database fetch failed, will fallback to API")
            emptyList()
        }

    if (items.isNotEmpty()) {
            handleSplashScreenFlow()
        } else {
            callRegionsApi()
        }

        // Suspends for 3000 ms, so isReady is cleared three seconds after either branch returns.
        delay(3000)
        isReady = false
    }
