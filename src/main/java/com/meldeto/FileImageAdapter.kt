/*
 * Shows a list of files as image rows. Each entry with a url loads its media through UtilsNew,
 * becomes tappable and gets an image-button accessibility description; entries without a url show
 * a placeholder. Taps go to the ItemSelectedListener with the row position and the whole list, so
 * the listener can open the chosen file in context.
 */
package com.meldeto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorbedex.dorbedex.R
import com.telsanor.model.submodel.File
import com.utilities.AccessibilityRolesEnum
import com.utilities.UtilsNew
import databinding.FileItemBinding

class FileImageAdapter(private val context: Context, private val fileArrayList: List<File>, private val iItemSelectedListener: ItemSelectedListener) : RecyclerView.Adapter<FileImageAdapter.FileImageViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    class FileImageViewHolder(val binding: FileItemBinding) : RecyclerView.ViewHolder(binding.root)

    interface ItemSelectedListener {
        // pos is the position captured when the row was bound, and fileList is the adapter's full
        // list.
        fun onItemSelected(context: Context, pos: Int, fileList: List<File>)
    }

    init {
        fileArrayList.toList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileImageViewHolder {
        return FileImageViewHolder(FileItemBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: FileImageViewHolder, position: Int) {
        // getOrNull keeps an out-of-range position from throwing; such a row, or one with no url,
        // shows the placeholder and has its previous content cleared.
        val fileModel = fileArrayList.getOrNull(position)

        if (fileModel?.url != null) {
            holder.binding.placeholderView.visibility = View.GONE
            UtilsNew.displayMediaFromUrl(holder.binding.imageView, fileModel.url!!)
            holder.binding.imageView.setOnClickListener {
                iItemSelectedListener.onItemSelected(holder.binding.root.context, position, fileArrayList)
            }

            // Accessibility section
            val desc = buildString {
                // For the first of three images the format string receives 1 and 3; any non-empty
                // alternate text is appended directly after it.
                append(context.getString(R.string.image_count_description, position + 1, itemCount))
                fileModel.alternateText?.takeIf { it.isNotEmpty() }?.let { append(it) }
            }
            UtilsNew.delegateAccessibility(holder.binding.imageView, desc, AccessibilityRolesEnum.IMAGE_BUTTON.role, ImageButton::class.java.name)
        } else {
            // Every piece of state the url branch sets is undone here, since a recycled holder may
            // still carry an image, a click listener and a delegate from an earlier row.
            holder.binding.placeholderView.visibility = View.VISIBLE
            Glide.with(context).clear(holder.binding.imageView)
            holder.binding.imageView.setOnClickListener(null)
            holder.binding.imageView.isClickable = false
            holder.binding.imageView.accessibilityDelegate = null
            holder.binding.imageView.contentDescription = null
        }
    }

    override fun getItemCount() = fileArrayList.size
}
