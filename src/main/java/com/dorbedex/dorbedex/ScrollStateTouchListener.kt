package com.dorbedex.dorbedex

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class ScrollStateTouchListener : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        return try {
            // Intercepts touches whenever the list can scroll either way; -1 checks upward and 1
            // checks downward.
            rv.canScrollVertically(-1) || rv.canScrollVertically(1)
        } catch (ex: Exception) {
            false
        }
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
