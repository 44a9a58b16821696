/*
 * Wraps a ListView and a holder for one pinned header in this frame, so the header is drawn over
 * the top of the list. setAdapter wraps an adapter that is also a HeaderIndexer in SectionAdapter,
 * which places a rendered header above each row that opens a section. Each scroll event passes the
 * first visible position to updateStickyHeader. That method renders the section's header into the
 * holder only when the header id changes, and slides the holder up while the next section's first
 * row overlaps it. An adapter that is not a HeaderIndexer goes onto the list unwrapped, and the
 * pinned header stays hidden.
 */
package com.quarevex.settings.accountsettings.countrysettings.stickyheaderlist

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ListAdapter
import android.widget.ListView
import listheaders.HeaderIndexer

/**
 * A list whose rows are grouped under section headers ([HeaderIndexer]). Each section's header is
 * drawn above its first row, and the header of the section at the top stays pinned there while
 * the section scrolls; the next header pushes it out.
 */
class StickyListHeadersListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val list = ListView(context)
    private val stickyHolder = FrameLayout(context)
    private var indexer: HeaderIndexer? = null
    private var stickyHeader: View? = null
    /**
     * Header id of the section now pinned; when it differs from the first visible row's id, a new
     * header is rendered.
     */
    private var stickyHeaderId: Long? = null

    init {
        list.id = View.generateViewId()
        list.divider = null
        list.isVerticalScrollBarEnabled = false
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the list so it draws on top of it. WRAP_CONTENT makes its height equal to
        // the header's, and updateStickyHeader uses that height as the push distance.
        addView(stickyHolder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                updateStickyHeader(firstVisibleItem)
            }
        })
    }

    fun setAdapter(adapter: ListAdapter?) {
        indexer = adapter as? HeaderIndexer
        // Cleared so that the first scroll with the new adapter renders a header, even when the
        // first id matches one from the old adapter.
        stickyHeaderId = null
        // Rows get section headers only when the adapter also indexes headers; otherwise the
        // adapter is used as it is.
        list.adapter = if (adapter != null && indexer != null) SectionAdapter(adapter, indexer!!) else adapter
    }

    fun setSelection(position: Int) {
        list.setSelection(position)
    }

    private fun updateStickyHeader(first: Int) {
        val headers = indexer
        val adapter = list.adapter
        // An empty adapter, a position outside it, or no indexer hides the pinned header instead
        // of rendering one.
        if (headers == null || adapter == null || adapter.count == 0 || first < 0 || first >= adapter.count) {
            stickyHolder.visibility = View.GONE
            return
        }
        val id = headers.getHeaderId(first)
        // Rendering only on a section change keeps the same pinned view while the list scrolls
        // within one section.
        if (id != stickyHeaderId || stickyHeader == null) {
            // The current pinned view is offered for reuse. If renderView returns that same view,
            // it is left in the holder as it is.
            val header = headers.renderView(first, stickyHeader, stickyHolder)
            if (header !== stickyHeader) {
                stickyHolder.removeAllViews()
                (header.parent as? ViewGroup)?.removeView(header)
                stickyHolder.addView(header)
                stickyHeader = header
            }
            stickyHeaderId = id
        }
        stickyHolder.visibility = View.VISIBLE
        // The next section's header pushes the pinned one up as it reaches it.
        var offset = 0
        // Child 0 is the first visible row, so child 1 is the row after it.
        val next = list.getChildAt(1)
        if (first + 1 < adapter.count && headers.getHeaderId(first + 1) != id && next != null) {
            val headerHeight = stickyHolder.height
            // Example: a holder 40 px high and a next row whose top is at 25 give an offset of
            // -15, so the pinned header moves up 15 px. A top of 40 or more leaves the offset at
            // 0.
            if (next.top in 0 until headerHeight) offset = next.top - headerHeight
        }
        stickyHolder.translationY = offset.toFloat()
    }

    /** Wraps each row with its section header when the row opens a section. */
    private class SectionAdapter(
        private val delegate: ListAdapter,
        private val headers: HeaderIndexer
    ) : BaseAdapter() {

        override fun getCount(): Int = delegate.count

        override fun getItem(position: Int): Any? = delegate.getItem(position)

        override fun getItemId(position: Int): Long = delegate.getItemId(position)

        override fun hasStableIds(): Boolean = delegate.hasStableIds()

        override fun isEnabled(position: Int): Boolean = delegate.isEnabled(position)

        override fun registerDataSetObserver(observer: DataSetObserver) {
            // Registering with both adapters means observers also hear of changes reported by the
            // delegate's data.
            super.registerDataSetObserver(observer)
            delegate.registerDataSetObserver(observer)
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            super.unregisterDataSetObserver(observer)
            delegate.unregisterDataSetObserver(observer)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val old = convertView as? ViewWrapper
            val item = delegate.getView(position, old?.view, parent)
            val wrapper = when {
                // A recycled wrapper is reused only when its kind matches the row, so a Checkable
                // row always ends up in a CheckableLayout.
                old != null && (item is Checkable) == (old is CheckableLayout) -> old
                item is Checkable -> CheckableLayout(parent.context)
                else -> ViewWrapper(parent.context)
            }
            // Example: header ids A, A, B give headers on rows 0 and 2 only.
            val opensSection = position == 0 || headers.getHeaderId(position) != headers.getHeaderId(position - 1)
            // The recycled row's old header is offered for reuse. Rows that do not open a section
            // pass null, so update removes any header they had.
            val header = if (opensSection) headers.renderView(position, old?.header, wrapper) else null
            wrapper.update(item, header)
            return wrapper
        }
    }
}
