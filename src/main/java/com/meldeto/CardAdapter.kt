/*
 * Shows a list of Card entries in a RecyclerView and reports taps back to a CardClickListener by
 * position. onBindViewHolder hands each row to bindCard, which fills in the organization, card
 * name and type. For inactive cards it also shows a banner line. bindCard builds one spoken
 * description from the same fields and passes it to UtilsNew.delegateAccessibility on the row's
 * root layout. Each holder wires both the whole row and its arrow image to the same listener.
 */
package com.meldeto

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telsanor.model.submodel.Card
import com.utilities.AccessibilityRolesEnum
import com.utilities.UtilsNew
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import timber.log.Timber
import java.util.ArrayList

class CardAdapter(
    private val context: Context,
    cards: ArrayList<Card>?,
    private val listener: CardClickListener,
) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Only init assigns this field, and it replaces a null argument with an empty list, so
     * getItemCount reports zero rows for a null input.
     */
    private var cards: ArrayList<Card>? = null

    interface CardClickListener {
        fun onCardClick(position: Int)
    }

    init {
        this.cards = cards ?: ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = inflater.inflate(LayoutIds.card_item, null, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        bindCard(holder, position)
    }

    override fun getItemCount() = cards!!.size

    /**
     * Each shown field is also appended to the description followed by ". ". For example,
     * organization "North Bank", card "Gold" and type "Debit" give "North Bank. Gold. Debit. ".
     */
    fun bindCard(holder: CardViewHolder, position: Int) {
        try {
            val card = cards?.getOrNull(position)
            when {
                card != null -> {
                    val accessibilityStringBuilder = StringBuilder()
                    holder.instituteName.text = card.organization
                    accessibilityStringBuilder.append(card.organization)
                    accessibilityStringBuilder.append(". ")

                    holder.cardName.text = card.cardName
                    accessibilityStringBuilder.append(card.cardName)
                    accessibilityStringBuilder.append(". ")

                    holder.cardType.text = card.cardType
                    accessibilityStringBuilder.append(card.cardType)
                    accessibilityStringBuilder.append(". ")

                    // Active cards hide the status line with GONE, so a recycled row that showed
                    // an inactive card's banner does not keep it.
                    if (!card.cardDesign.cardActive) {
                        holder.cardStatus.text = card.cardDesign.bannerText ?: ""
                        holder.cardStatus.setTextColor(
                            context.getColor(ColorIds.bannerTextColor),
                        )
                        holder.cardStatus.visibility = View.VISIBLE
                        // A null bannerText adds no text to the spoken description, matching the
                        // empty string shown on screen.
                        accessibilityStringBuilder.append(card.cardDesign.bannerText ?: "")
                        accessibilityStringBuilder.append(". ")
                    } else {
                        holder.cardStatus.visibility = View.GONE
                    }
                    // The row is given the combined description, the button role and the Button
                    // class name.
                    UtilsNew.delegateAccessibility(
                        holder.rootLayout,
                        accessibilityStringBuilder.toString(),
                        AccessibilityRolesEnum.BUTTON.role,
                        Button::class.java.name,
                    )
                }

                // A position without a card is dropped from the list
                else -> {
                    cards?.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        } catch (e: Exception) {
            // Any exception while binding is logged and swallowed, so the row may be left partly
            // filled.
            Timber.e(e)
        }
    }

    inner class CardViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val instituteName: TextView = itemView.findViewById(ResourceIds.instituteNameId)
        val cardName: TextView = itemView.findViewById(ResourceIds.cardNameId)
        val cardType: TextView = itemView.findViewById(ResourceIds.cardTypeId)
        val cardStatus: TextView = itemView.findViewById(ResourceIds.cardStatusId)

        private val arrowImage: ImageView = itemView.findViewById(ResourceIds.arrowId)
        private val dragImage: ImageView = itemView.findViewById(ResourceIds.dragId)
        val rootLayout: LinearLayout = itemView.findViewById(ResourceIds.rootLayoutId)

        /**
         * bindingAdapterPosition is the holder's current position in this adapter, not the one at
         * bind time, so it still matches the card after other rows are removed.
         */
        override fun onClick(v: View) {
            listener.onCardClick(bindingAdapterPosition)
        }

        init {
            // The arrow has its own listener because its clicks would otherwise not reach the
            // row's listener.
            arrowImage.setOnClickListener {
                listener.onCardClick(bindingAdapterPosition)
            }

            itemView.setOnClickListener(this)
        }
    }
}
