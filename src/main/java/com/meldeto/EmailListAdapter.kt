/*
 * Shows a plain list of email addresses and reports a tapped address to an OnEmailClickListener.
 * onBindViewHolder hands each position to bindEmail, which passes that address to the holder's
 * bind method. bind sets the text and a click listener holding that address.
 */
package com.meldeto

import databinding.ItemEmailBinding

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

class EmailListAdapter(
    emailList: List<String>,
    private val listener: OnEmailClickListener,
) : RecyclerView.Adapter<EmailListAdapter.EmailViewHolder>() {
    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface OnEmailClickListener {
        fun onEmailClick(email: String)
    }

    inner class EmailViewHolder(
        private val binding: ItemEmailBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(email: String) {
            // Logs every bound address at debug level under a fixed tag.
            Timber.tag("RegionSwitchMenuFragmen").d("Email: $email")
            binding.tvEmail.text = email

            // Replaced on every bind, so a recycled row reports only the address it currently
            // shows.
            binding.tvEmail.setOnClickListener {
                listener.onEmailClick(email)
            }
        }
    }

    private val emails: List<String> = emailList

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int,
    ): EmailViewHolder {
        val binding = ItemEmailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return EmailViewHolder(binding)
    }

    override fun getItemCount(): Int = emails.size

    override fun onBindViewHolder(
        holder: EmailViewHolder,
        position: Int,
    ) {
        bindEmail(holder, position)
    }

    fun bindEmail(
        holder: EmailViewHolder,
        i: Int,
    ) {
        holder.bind(emails[i])
    }
}
