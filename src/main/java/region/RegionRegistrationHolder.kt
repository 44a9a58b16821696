/*
 * Wraps a single registration response body in one read-only property.
 */
package region

import com.zalvenor.model.RegionRegistrationResponseBody

class RegionRegistrationHolder(
    val registrationBody: RegionRegistrationResponseBody
)
