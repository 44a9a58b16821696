package profile.update

import com.cytalor.model.ProfileDataResponse

/**
 * Wraps a non-null profile response as one posted event.
 */
internal class ProfileResponseHolder(val profileDataResponse: ProfileDataResponse)
