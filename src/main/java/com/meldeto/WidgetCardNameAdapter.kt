/*
 * Lets the user pick which card a widget shows. Each row shows a card's title and type. The check
 * mark first follows the card id stored under ID_CARD_WIDGETS_CARD_ID; after the first tap it
 * follows the tapped position instead. Whenever a row is marked during binding, refresh saves the
 * card data for that position and tells the ExpiredWidgetCallback whether the card's title marks
 * it as expired. Cards whose barcode-id field has no value are dimmed and disabled.
 */
package com.meldeto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorbedex.dorbedex.R
import com.telsanor.model.submodel.Card
import databinding.CardItemBinding
import app.prefs.PreferenceStore
import app.widget.CardWidgetUpdater
import app.widget.ExpiredWidgetCallback

class WidgetCardNameAdapter(private val context: Context, private val cardList: MutableList<Card>, private val idCardWidgetsExpired: ExpiredWidgetCallback) :
    RecyclerView.Adapter<WidgetCardNameAdapter.CardNameViewHolder>() {

    /**
     * -1 means no row has been tapped, or the tapped row was later found to be disabled.
     */
    private var selectedPosition = -1
    /**
     * Stays false until the first tap; from then on selectedPosition decides the check mark
     * instead of the stored id.
     */
    private var singleClick = false
    private val prefs: PreferenceStore = PreferenceStore()

    inner class CardNameViewHolder(val binding: CardItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardNameViewHolder {
        return CardNameViewHolder(CardItemBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    private fun refresh(holder: CardNameViewHolder) {
        val cardWidgetUpdater = CardWidgetUpdater()
        // Uses bindingAdapterPosition, so the saved card is the one this holder currently shows.
        cardWidgetUpdater.saveCardData(context, holder.bindingAdapterPosition, cardList,prefs)
        /*
        Need to handle expired cards
        In case the user selects an expired card
        get and compare the CardText with the expired string in the resource file
         */
        if (holder.binding.cardTitle.text.toString().contains(
                context.getString(R.string.expired)
            )
        ) {
            idCardWidgetsExpired.onCardExpiredChanged(true)
        } else {
            idCardWidgetsExpired.onCardExpiredChanged(false)
        }
    }


    override fun getItemCount(): Int {
        return cardList.size
    }

    override fun onBindViewHolder(holder: CardNameViewHolder, holder_position: Int) {
        // Indexes by the holder_position argument, which is always valid while the row is being
        // bound.
        val cardNameModal = cardList[holder_position]
        holder.binding.cardTitle.text = cardNameModal.cardTitle
        holder.binding.cardType.text = cardNameModal.cardType

        //If user selected card then select mark should be visible, for that card from preferences
        val cardIdString = prefs.getSecureString(context, "ID_CARD_WIDGETS_CARD_ID")

        when (cardNameModal.cardId.equals(cardIdString, true)) {
            true -> {
                holder.binding.selectedMark.visibility = View.VISIBLE
                refresh(holder)
            }

            false -> {
                holder.binding.selectedMark.visibility = View.INVISIBLE
            }
        }
        holder.binding.cardContainer.setOnClickListener {
            selectedPosition = holder.bindingAdapterPosition
            singleClick = true
            // Rebinds every row so the old mark is hidden and the new one shown; tapping row 2
            // sets selectedPosition to 2, and every other row gets INVISIBLE.
            notifyDataSetChanged()
        }
        if (singleClick) {
            if (holder_position == selectedPosition) {
                holder.binding.selectedMark.visibility = View.VISIBLE
                refresh(holder)
            } else {
                holder.binding.selectedMark.visibility = View.INVISIBLE
            }
        }
        // Reset before the loop because a recycled holder may still be dimmed from a disabled
        // card.
        holder.binding.cardContainer.alpha = 1f
        holder.binding.cardContainer.isEnabled = true
        for (item in cardNameModal.cardFieldsList) {
            // A card with a barcode-id field whose value is null cannot be chosen. Its row is
            // drawn at 40% opacity and disabled, and if it was the selected row, the selection is
            // cleared.
            if (item.fieldKey.equals("barcode-id", true) && item.fieldValue == null) {
                holder.binding.cardContainer.alpha = 0.4f
                holder.binding.cardContainer.isEnabled = false
                if (selectedPosition == holder_position) {
                    selectedPosition = -1
                }
                break
            } else {
                holder.binding.cardContainer.alpha = 1f
                holder.binding.cardContainer.isEnabled = true
            }
        }


    }

    companion object{
        private val TAG:String= WidgetCardNameAdapter::class.java.name
    }
}
