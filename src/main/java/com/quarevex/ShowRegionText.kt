/*
 * Sets the fragment's region label text; it throws if the label is null.
 */
package com.quarevex

internal fun RegisterEmailFragment.showRegionText(regionText: String) {
    tvRegion!!.text = regionText
}
