/*
 * Error for reading a fragment's target fragment, passing its fixed message to
 * FragmentTargetException.
 */
package fragment.errors

import androidx.fragment.app.Fragment

class TargetFragmentException(fragment: Fragment) :
    FragmentTargetException(fragment, "Attempting to get target fragment from fragment $fragment")
