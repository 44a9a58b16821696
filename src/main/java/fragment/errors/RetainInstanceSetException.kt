/*
 * Error for setting a fragment's retain-instance flag, with a fixed message built on
 * FragmentException.
 */
package fragment.errors

import androidx.fragment.app.Fragment

class RetainInstanceSetException(fragment: Fragment) : FragmentException(
    fragment,
    "Attempting to set retain instance for fragment $fragment"
)
