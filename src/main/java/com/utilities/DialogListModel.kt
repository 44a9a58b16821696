package com.utilities

import android.graphics.drawable.Drawable

/** One row of a list dialog: its text, its icon and an id (-1 when the row needs none). */
data class DialogListModel(val text: String, val icon: Drawable?, val id: Int)
