package com.quarevex

import com.utilities.UtilsNew

/**
 * Posts the profile update for the given user.
 */
suspend fun CardIssueFragment.userProfileUpdate(
    userId: String
) {
    // The fragment passes itself as the last argument; requireContext throws if detached.
    UtilsNew.userProfileUpdatePost(
        requireContext(),
        prefs,
        userId,
        this@userProfileUpdate
    )
}
