package com.utilities

import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Returns the objects of type i.e. [T] if it is present in the intent
 * with the [key], otherwise null if the key is incorrect or it
 * does not match the type
 */
inline fun <reified T: Parcelable> Intent.parcelable(key: String): T? = when {
    // From API 33 the typed getter is used. Older APIs use the deprecated untyped call, and `as?
    // T` turns a value of the wrong type into null.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
        getParcelableExtra(key, T::class.java)
    else -> @Suppress("DEPRECATION") getParcelableExtra(key) as? T
}

/**
 * A function that makes the DialogFragment span the full width of the screen.
 */
fun DialogFragment.setFullScreen() {
    dialog?.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    )
}

/**
 * A function that sets DialogFragment as a percentage of the screen's width.
 *
 * @param percentage The percentage of the screen's width that the DialogFragment should occupy.
 */
fun DialogFragment.setWidthPercent(percentage: Int) {
    // Example: 90 on a 1080 px wide display gives 0.9 × 1080 = 972 px.
    val percent: Float = percentage.toFloat() / 100
    // These are system display metrics covering the whole screen, not the host window, so
    // split-screen does not shrink the result.
    val dm = Resources.getSystem().displayMetrics
    val rect = dm.run { Rect(0, 0, widthPixels, heightPixels) }
    val percentWidth = rect.width() * percent
    // This does nothing until the dialog exists, so call it from onStart or onResume, not
    // onCreateView.
    dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Returns the objects of type i.e. [T] if it is present in the bundle
 * with the [key], otherwise null if the key is incorrect or it
 * does not match the type
 */
inline fun <reified T: Parcelable> Bundle.parcelable(key: String): T? = when {
    // Same version split as Intent.parcelable. A mismatched type yields null rather than an
    // exception.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
        getParcelable(key, T::class.java)
    else -> @Suppress("DEPRECATION") getParcelable(key) as? T
}
