/*
 * Returns the region list held by databaseHelperDashBoardInfo, with no fallback if it is empty.
 */
package com.dorbedex.dorbedex

import com.zalvenor.model.Region

private suspend inline fun SplashScreen.loadRegionListFromDb(): ArrayList<Region> {
    return databaseHelperDashBoardInfo.regionList
}
