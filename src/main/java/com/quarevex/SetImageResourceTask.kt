/*
 * Shows the drawable resource resId in the given ImageView, replacing any image it held.
 */
package com.quarevex

import android.widget.ImageView

internal fun SetImageResourceTask(target: ImageView, resId: Int) {
    target.setImageResource(resId)
}
