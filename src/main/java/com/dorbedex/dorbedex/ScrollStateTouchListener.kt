package com.dorbedex.dorbedex

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class ScrollStateTouchListener : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Touches are left to the list so it keeps scrolling and tapping.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
