/*
 * Shows a list of email addresses as a single-choice list, with a check mark on the selected one
 * and an arrow on the "other email" entry. The starting selection is the first address that
 * matches selectedEmail, ignoring case, and the adapter keeps it in selectedIndex. A tap on a
 * different ordinary address moves the check and redraws the old and new rows. A tap on the
 * "other" entry passes it to onEmailSelected without moving the selection.
 */
package com.meldeto

import databinding.ItemSelectableEmailBinding
import app.resources.StringIds

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

class SelectableEmailAdapter(
    private val emails: List<String>,
    private val selectedEmail: String,
    private val context: Context,
    private val onEmailSelected: (String) -> Unit,
) : RecyclerView.Adapter<SelectableEmailAdapter.SelectableEmailViewHolder>() {
    // Track selected position (initially the index of `selectedEmail`)
    private var selectedIndex: Int =
        emails.indexOfFirst {
            it.equals(selectedEmail, ignoreCase = true)
        }.takeIf { it >= 0 } ?: -1

    inner class SelectableEmailViewHolder(
        private val binding: ItemSelectableEmailBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            email: String,
            isSelected: Boolean,
        ) {
            binding.tvEmail.text = email
            // The "other" entry never shows a check, even at the selected index, and is the only
            // row that shows the arrow.
            binding.ivCheck.isVisible = isSelected && email != context.getString(StringIds.other_email_option)
            binding.ivArrow.isVisible = email == (context.getString(StringIds.other_email_option))

            binding.root.setOnClickListener {
                val previousIndex = selectedIndex
                val clickedIndex = bindingAdapterPosition
                // Tapping the row that is already selected, or a holder that is no longer in the
                // adapter, does nothing.
                if (clickedIndex != RecyclerView.NO_POSITION && clickedIndex != selectedIndex) {
                    if (email != context.getString(StringIds.other_email_option)) {
                        // The index is updated before both notifications, so the rebinding rows
                        // see the new selection.
                        selectedIndex = clickedIndex
                        notifyItemChanged(previousIndex)
                        notifyItemChanged(selectedIndex)
                    }
                    onEmailSelected.invoke(email)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int,
    ): SelectableEmailViewHolder {
        val binding =
            ItemSelectableEmailBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        return SelectableEmailViewHolder(binding)
    }

    override fun getItemCount(): Int = emails.size

    override fun onBindViewHolder(
        holder: SelectableEmailViewHolder,
        position: Int,
    ) {
        bindEmail(holder, position)
    }

    fun bindEmail(
        holder: SelectableEmailViewHolder,
        i: Int,
    ) {
        // Each row works out its selected state from its position on every bind, so recycled
        // holders keep no stale check.
        holder.bind(emails[i], i == selectedIndex)
    }
}
