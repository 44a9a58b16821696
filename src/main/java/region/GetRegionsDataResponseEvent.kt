package region

import com.zalvenor.model.GetRegionsDataResponse

/**
 * Posted when the region service returns the list of regions with status "success".
 */
class GetRegionsDataResponseEvent(val response: GetRegionsDataResponse)
