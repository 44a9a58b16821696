/*
 * Hides the dashboard loader, then shows a short, generic error toast.
 */
package com.quarevex

import android.widget.Toast
import com.dorbedex.dorbedex.BaseDashboardActivity

internal fun RegisterEmailFragment.showErrorToast() {
    BaseDashboardActivity.showLoader(false)
    Toast.makeText(
        context,
        "Something went wrong! Please try again.",
        Toast.LENGTH_SHORT
    ).show()
}
