/*
 * Shows a list of custom links, each with an icon glyph from a Font Awesome asset font and an
 * underlined title. Tapping a title passes that link's target, link and title strings to the
 * OnLinkClickListener given to the constructor. Binding runs in two steps, each inside its own
 * try, so a failure while loading the font or building the span is logged and the row still binds.
 */
package com.meldeto

import app.resources.LayoutIds
import app.resources.ResourceIds

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telsanor.model.submodel.CustomLinks
import com.utilities.Utils

import timber.log.Timber

class CustomLinksAdapter(
    mContext: Context,
    mLinks: List<CustomLinks>,
    customLinkClickListener: OnLinkClickListener,
) : RecyclerView.Adapter<CustomLinksAdapter.LinkViewHolder>() {
    /**
     * Implemented by the screen that opens the link; this adapter only forwards the three fields.
     */
    interface OnLinkClickListener {
        fun onCustomLinkClick(
            target: String,
            link: String,
            title: String,
        )
    }

    inner class LinkViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ResourceIds.tv_link)
        val iconView: TextView = itemView.findViewById(ResourceIds.iv_link)
    }

    private val links: List<CustomLinks> = mLinks
    private val listener: OnLinkClickListener = customLinkClickListener
    /**
     * Must be non-null when binding runs, because bindLink dereferences it with !!.
     */
    private var context: Context? = mContext

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int,
    ): LinkViewHolder {
        val itemView =
            LayoutInflater
                .from(parent.context)
                .inflate(LayoutIds.item_custom_link, parent, false)
        return LinkViewHolder(itemView)
    }

    override fun getItemCount(): Int = links.size

    private fun onLinkClick(
        i: Int,
        view: View,
    ) {
        // Each field goes through toString(), so the listener always receives non-null strings.
        listener.onCustomLinkClick(links[i].target.toString(), links[i].link.toString(), links[i].title.toString())
    }

    fun bindLink(
        mHolder: CustomLinksAdapter.LinkViewHolder,
        i: Int,
    ) {
        try {
            mHolder.titleView.text = links[i].title
            // Loads the typeface from assets again on every bind; any failure here is caught below
            // and leaves the default icon text and font.
            val typeFace = Typeface.createFromAsset(context!!.assets, "fontawesome-webfont.ttf")
            mHolder.iconView.typeface = typeFace
            mHolder.iconView.text = "\uf0c6"
        } catch (e: Exception) {
            Timber.e(e)
        }

        // The listener captures the position i from this bind, and it is replaced each time the
        // holder is rebound.
        mHolder.titleView.setOnClickListener { view ->
            onLinkClick(i, view)
        }

        // Set span for links and underline
        try {
            // The span covers the whole title, from 0 to its length, and replaces the plain text
            // set above.
            val spannable = SpannableString(links[i].title)
            spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
            mHolder.titleView.text = spannable
            if (Utils.isNull(links[i].title)) {
                val spanString = SpannableString(links[i].title)
                spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
                mHolder.titleView.text = spanString
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onBindViewHolder(
        holder: LinkViewHolder,
        position: Int,
    ) {
        bindLink(holder, position)
    }
}
