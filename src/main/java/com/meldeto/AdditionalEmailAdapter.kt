package com.meldeto

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorbedex.dorbedex.R
import databinding.ItemEmailBinding

/**
 * The profile's email list: the primary email first, then the alternate emails, then the
 * "LAST_LIST_ITEM" row that adds an alternate email. Tapping the primary email or the last row
 * goes to onEmailItemClick; tapping an alternate email goes to onAlternateEmailSelected.
 */
class AdditionalEmailAdapter(
    private val context: Context,
    private val emails: MutableList<String>?,
    private val listener: OnEmailClickListener,
) : RecyclerView.Adapter<AdditionalEmailAdapter.EmailViewHolder>() {

    interface OnEmailClickListener {
        fun onAlternateEmailSelected(position: Int, email: String)

        fun onEmailItemClick(position: Int)
    }

    inner class EmailViewHolder(val binding: ItemEmailBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        return EmailViewHolder(ItemEmailBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    override fun getItemCount(): Int = emails?.size ?: 0

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        val email = emails!![position]
        val isAddRow = email == "LAST_LIST_ITEM"
        holder.binding.tvEmail.text =
            if (isAddRow) context.getString(R.string.add_additional_email_address) else email
        holder.binding.tvEmail.setOnClickListener {
            val current = holder.bindingAdapterPosition
            if (current == RecyclerView.NO_POSITION) return@setOnClickListener
            if (current == 0 || current == itemCount - 1) {
                listener.onEmailItemClick(current)
            } else {
                listener.onAlternateEmailSelected(current, emails[current])
            }
        }
    }
}
