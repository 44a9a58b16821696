package com.utilities

import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback

/**
 * Holds the URL and drawables to rebuild the request on error.
 */
class PicassoLoadCallback(private val imageUrl: String, private val errorDrawableResource: Int, private val placeHolderDrawableResource: Int) : Callback {
    override fun onSuccess() {
        // Image loaded successfully
    }

    /**
     * This request has no target, so it is never executed and nothing is shown.
     */
    override fun onError(e: Exception) {
        // Build the request again with the error and placeholder drawables
        Picasso.get().load(imageUrl).error(errorDrawableResource).placeholder(placeHolderDrawableResource)

    }
}
