/*
 * Error for adding a fragment through a fragment tag; string concatenation prints a null container
 * as "null" in the message.
 */
package fragment.errors

import android.view.ViewGroup
import androidx.fragment.app.Fragment

class FragmentTagException(fragment: Fragment, private val container: ViewGroup?) :
    FragmentBaseException(
        fragment,
        "Attempting to use <fragment> tag to add fragment " + fragment + " to container " + container
    )
