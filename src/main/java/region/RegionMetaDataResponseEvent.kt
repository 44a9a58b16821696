/*
 * Wraps a single region metadata response in one read-only property.
 */
package region

import com.zalvenor.model.RegionMetaDataResponse

class RegionMetaDataResponseEvent(
    val regionMetaDataResponse: RegionMetaDataResponse
)
