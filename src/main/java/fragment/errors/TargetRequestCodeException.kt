/*
 * Error for reading a fragment's target request code, passing its fixed message to
 * FragmentTargetException.
 */
package fragment.errors

import androidx.fragment.app.Fragment

class TargetRequestCodeException(fragment: Fragment) :
    FragmentTargetException(fragment, "Attempting to get target request code from fragment $fragment")
