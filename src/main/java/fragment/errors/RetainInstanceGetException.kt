/*
 * Error for reading a fragment's retain-instance setting, with a fixed message built on
 * FragmentException.
 */
package fragment.errors

import androidx.fragment.app.Fragment

class RetainInstanceGetException(fragment: Fragment) : FragmentException(
    fragment,
    "Attempting to get retain instance for fragment $fragment"
)
