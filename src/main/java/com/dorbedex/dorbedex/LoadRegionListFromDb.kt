package com.dorbedex.dorbedex

/**
 * Reads regionList on the caller's dispatcher, while loadRegionsAndNavigate switches to IO.
 */
private suspend inline fun SplashScreen.loadRegionListFromDb(): ArrayList<String> {
    return databaseHelperDashBoardInfo.regionList
}
