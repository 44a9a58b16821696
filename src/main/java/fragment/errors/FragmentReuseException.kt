/*
 * Error for reusing a fragment; its message names the fragment and the previous ID stored here.
 */
package fragment.errors

import androidx.fragment.app.Fragment

class FragmentReuseException(
    fragment: Fragment,
    private val previousFragmentId: String
) :
    FragmentBaseException(
        fragment,
        "Attempting to reuse fragment $fragment with previous ID $previousFragmentId"
    )
