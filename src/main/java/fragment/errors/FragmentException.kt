/*
 * Abstract fragment error that passes the fragment and message straight to FragmentBaseException.
 */
package fragment.errors

import androidx.fragment.app.Fragment

abstract class FragmentException(fragment: Fragment, message: String?) :
    FragmentBaseException(fragment, message)
