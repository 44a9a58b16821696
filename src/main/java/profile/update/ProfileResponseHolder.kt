/*
 * Wraps a profile data response in its own type for posting as an event.
 */
package profile.update

import com.cytalor.model.ProfileDataResponse

class ProfileResponseHolder(val profileDataResponse: ProfileDataResponse)
