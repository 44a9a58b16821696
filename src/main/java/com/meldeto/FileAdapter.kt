/*
 * Shows a list of files in a RecyclerView. Each row loads a thumbnail into its image view and
 * shows the display text when there is any. It also gives the image a spoken description made of
 * its list position plus any alternate text. The file list is copied when the adapter is built, so
 * later changes to the caller's list do not reach the adapter.
 */
package com.meldeto

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.FileItemBinding
import app.resources.StringIds
import app.ui.ElementType
import com.telsanor.model.submodel.File
import com.utilities.AccessibilityRolesEnum
import com.utilities.UtilsNew
import com.utilities.imageloader.cache.ImageLoader

class FileAdapter(private val context: Context, fileList: List<File>) :
    RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    private val files = fileList.toList()

    fun bindFile(holder: FileViewHolder, i: Int) {
        val file = files[i]
        val binding = holder.binding
        // Posted so the load runs after layout, when the image view's height and width, which are
        // passed to the loader as the target size, have been measured.
        binding.ivImage.post {
            loadThumbnail(file, binding)
        }

        // Null or blank display text hides the whole details section instead of showing an empty
        // label.
        binding.layoutMediaDetails.visibility =
            if (file.displayText.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.tvDisplayText.text = file.displayText ?: ""

        // The position is one-based, so the first of 5 files gives 1 and 5 to the format string.
        val positionOfTotal = context.getString(
            StringIds.POSITION_OF_TOTAL,
            (i + 1),
            itemCount
        )
        val contentDescriptionBuilder = StringBuilder(positionOfTotal)
        file.alternateText?.let {
            // Blank alternate text is skipped, which leaves only the position phrase.
            val alternateText = it.takeUnless { alt -> alt.isBlank() } ?: return@let
            contentDescriptionBuilder.append(" $alternateText")
        }

        // Also posted, so it runs on the image view's queue after the thumbnail load posted above.
        holder.binding.ivImage.post {
            announceImage(holder, contentDescriptionBuilder.toString())
        }
    }

    inner class FileViewHolder(val binding: FileItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    //region ViewHolder interface methods

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {

        return FileViewHolder(
            FileItemBinding.inflate(
                LayoutInflater.from(context), parent, false
            )
        )
    }

    override fun getItemCount() = files.size

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        bindFile(holder, position)
    }
    //endregion

    companion object {
        private fun loadThumbnail(file: File, binding: FileItemBinding) {
            ImageLoader.getInstance().loadImage(
                file.url ?: "",
                binding.ivImage, binding.ivImage.height, binding.ivImage.width,
                0, ThumbnailCallback()
            )
        }

        class ThumbnailCallback : ImageLoader.BitmapLoadCallback {

            override fun onBitmapLoaded(bitmap: Bitmap) {
            }

            override fun onBitmapFailed() {
            }

            override fun onPrepareLoad() {
            }
        }

        /**
         * Gives the image view the image role and the given text for accessibility services.
         */
        private fun announceImage(holder: FileViewHolder, talkbackText: String) {
            UtilsNew.delegateAccessibility(holder.binding.ivImage,
                talkbackText,
                AccessibilityRolesEnum.IMAGE.role, ElementType.of(ElementType.IMAGE).javaClass.name)
        }
    }
}
