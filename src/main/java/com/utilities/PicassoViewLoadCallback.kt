package com.utilities

import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback

class PicassoViewLoadCallback(private val imageUrl: String, private val errorDrawableResource: Int, private val placeHolderDrawableResource: Int, private val view: AppCompatImageView) : Callback {
    override fun onSuccess() {
        // Image loaded successfully
    }

    /**
     * Retries the same URL into the view, showing the placeholder while loading and the error
     * drawable if it fails again.
     */
    override fun onError(e: Exception) {
        // Load the image again into the view with the error and placeholder drawables
        Picasso.get().load(imageUrl).error(errorDrawableResource).placeholder(placeHolderDrawableResource).into(view)
    }
}
