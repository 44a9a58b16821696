package region

import com.zalvenor.model.GetRegisteredRegionResponse

/**
 * Posted when the region service returns the regions where an identifier is registered.
 */
class RegisteredRegionModel(val response: GetRegisteredRegionResponse)
