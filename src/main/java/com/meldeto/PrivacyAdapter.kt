/*
 * Shows a fixed set of privacy onboarding slides, each an image with explanatory text, and only
 * the last slide has a link to open the full policy. The slides are built once, when the adapter
 * is constructed, from drawable and string resources. A slide whose resource fails to load or is
 * empty is dropped, so there can be fewer than five pages. Binding underlines the link text, hides
 * the link row when a slide has no footnote, and opens the footnote link through
 * Utils.callBrowserOrAppByLink when tapped.
 */
package com.meldeto

import app.onboarding.PrivacySlide
import app.resources.DrawableIds
import app.resources.StringIds

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.utilities.AccessibilityRolesEnum
import com.utilities.Utils
import com.utilities.UtilsNew

import databinding.ItemPrivacyBinding

import timber.log.Timber

class PrivacyAdapter(
    private val context: Context,
) : RecyclerView.Adapter<PrivacyAdapter.PrivacyViewHolder>() {
    /**
     * Built eagerly during construction using the context from the constructor; filterNotNull
     * removes the slides that createPrivacyItem gave up on, and the remaining slides keep their
     * order.
     */
    private val privacyItems: List<PrivacySlide> =
        listOf(
            createPrivacyItem(
                DrawableIds.privacy_slide_image_1, StringIds.privacy_slide_text_1, null
            ),
            createPrivacyItem(
                DrawableIds.privacy_slide_image_2,
                StringIds.privacy_slide_text_2, null
            ),
            createPrivacyItem(
                DrawableIds.privacy_slide_image_3,
                StringIds.privacy_slide_text_3, null
            ),
            createPrivacyItem(
                DrawableIds.privacy_slide_image_4,
                StringIds.privacy_slide_text_4, null
            ),
            createPrivacyItem(
                DrawableIds.privacy_slide_image_5,
                StringIds.privacy_slide_text_5, "https://www.appsite.example/app/privacy-policy/"
            )
        ).filterNotNull()

    /**
     * Returns null in both failure cases: a missing drawable or empty text, which is logged as a
     * warning, and a thrown exception, which is logged as an error.
     */
    private fun createPrivacyItem(
        drawableRes: Int,
        textRes: Int,
        footnote: String?,
    ): PrivacySlide? =
        try {
            val drawable = ResourcesCompat.getDrawable(context.resources, drawableRes, null)
            val text = context.getString(textRes)

            // Both parts are needed for a slide to show; for example, a valid image with an empty
            // string is dropped.
            if (drawable != null && text.isNotEmpty()) {
                PrivacySlide(
                    privacySlideImage = drawable,
                    privacyNote = text,
                    footnote = footnote
                )
            } else {
                Timber.w("Invalid resource for drawableRes=$drawableRes or textRes=$textRes")
                null
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to load resource drawable=$drawableRes text=$textRes")
            null
        }

    class PrivacyViewHolder(
        val binding: ItemPrivacyBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int,
    ): PrivacyViewHolder {
        val binding =
            ItemPrivacyBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        return PrivacyViewHolder(binding)
    }

    override fun getItemCount(): Int = privacyItems.size

    override fun onBindViewHolder(
        holder: PrivacyViewHolder,
        position: Int,
    ) {
        bindPrivacyItem(holder, position)
    }

    fun bindPrivacyItem(
        holder: PrivacyAdapter.PrivacyViewHolder,
        i: Int,
    ) {
        val item = privacyItems[i]
        // Underline the footnote link
        holder.binding.tvReadFullPolicy.paintFlags = holder.binding.tvReadFullPolicy.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Accessibility
        UtilsNew.delegateAccessibility(
            holder.binding.layoutReadFullPolicy,
            context.getString(StringIds.read_privacy_policy),
            AccessibilityRolesEnum.LINK.role
        )

        // Conditionally show/hide the footnote link
        holder.binding.layoutReadFullPolicy.isVisible = !item.footnote.isNullOrEmpty()
        // Set icon drawable
        holder.binding.ivPrivacySlide.setImageDrawable(item.privacySlideImage)
        // Set privacy note text
        holder.binding.tvPrivacyNote.text = item.privacyNote

        // Set link click listener
        holder.binding.layoutReadFullPolicy.setOnClickListener { view ->
            item.footnote?.let { link ->
                Utils.callBrowserOrAppByLink(context, link)
            }
        }
    }
}
