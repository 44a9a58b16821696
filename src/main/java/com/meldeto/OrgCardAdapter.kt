/*
 * Lists organisation cards by name and marks each one as invite-only or available, based on its
 * installation's inviteOnly flag. A tap on a card container reports the card's index to the
 * CardSelectListener.
 */
package com.meldeto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quarevex.CardTemplateFragment
import com.zenmedex.model.OrgCard
import databinding.OrgCardItemBinding
import timber.log.Timber

class OrgCardAdapter(private val mContext: Context, private val cards: ArrayList<OrgCard>, private val mListener: CardSelectListener) : RecyclerView.Adapter<OrgCardAdapter.OrgCardViewHolder>() {

    init {
        cards.toList()
    }

    inner class OrgCardViewHolder(private val binding: OrgCardItemBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * i is the adapter position at bind time; it is stored as the container tag in string form
         * and passed to the listener on tap.
         */
        fun bind(card: OrgCard, i: Int) {
            // Only an explicit true counts as invite-only. A null installation or a null flag
            // falls to the available branch, which re-enables the container and restores the icons
            // a recycled holder may have hidden.
            if(card.installation?.inviteOnly==true){
                Timber.tag(CardTemplateFragment.TAG).d("Invite only")
                binding.inviteOnlyLabel.visibility = View.VISIBLE
                binding.inviteOnlyIcon.visibility = View.VISIBLE
                binding.availableIcon.visibility = View.GONE
                binding.cardContainer.isEnabled=false
            }else{
                Timber.tag(CardTemplateFragment.TAG).d("Not invite only")
                binding.inviteOnlyLabel.visibility = View.GONE
                binding.inviteOnlyIcon.visibility = View.GONE
                binding.availableIcon.visibility = View.VISIBLE
                binding.cardContainer.isEnabled=true
            }
            binding.cardName.text = card.cardName
            binding.cardContainer.tag = i.toString()
            binding.cardContainer.setOnClickListener { mListener.onCardSelected(i) }
        }
    }

    interface CardSelectListener {
        /**
         * pos indexes the cards list given to this adapter.
         */
        fun onCardSelected(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrgCardViewHolder {
        return OrgCardViewHolder(OrgCardItemBinding.inflate(LayoutInflater.from(mContext), parent, false))
    }

    override fun onBindViewHolder(holder: OrgCardViewHolder, position: Int) {
        val item = cards[position]
        holder.bind(item, position)
    }

    override fun getItemCount(): Int {
        return cards.size
    }
}
