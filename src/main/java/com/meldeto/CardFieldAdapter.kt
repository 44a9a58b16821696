/*
 * Shows a card's fields as RecyclerView rows, one per CardFields entry, looked up by adapter
 * position. Rows whose label is a logo image, thumb image or barcode are hidden. Every other row
 * shows its label and value, gets link styling and accessibility handling through UtilsNew, and
 * has date values reformatted. Last, a few English labels are swapped for strings in the card
 * design's language. An optional colorHex tints the label, the value and the link text.
 */
package com.meldeto

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorbedex.dorbedex.R
import com.telsanor.model.submodel.Card
import com.telsanor.model.submodel.CardFields
import com.utilities.AccessibilityRolesEnum
import com.utilities.DateFormats
import com.utilities.Utils
import com.utilities.UtilsNew
import databinding.FieldItemBinding
import timber.log.Timber
import java.util.ArrayList
import java.util.Locale

/**
 * colorHex, when not null, must be a string Color.parseColor accepts, such as "#1A2B3C"; otherwise
 * binding any row throws.
 */
class CardFieldAdapter(private val context: Context, private val fieldArrayList: ArrayList<CardFields>, private val card: Card, private var colorHex: String? = null) : RecyclerView.Adapter<CardFieldAdapter.CardFieldViewHolder>() {

    inner class CardFieldViewHolder(val binding: FieldItemBinding) : RecyclerView.ViewHolder(binding.root)


    /**
     * Matches the label's current text, ignoring case, against three English names and replaces it
     * with the string from the resources for lang; any other text is left as it is. It must run
     * after the label text has been set for this bind.
     */
    private fun localizeLabel(textView: TextView, lang: String) {
        val field = textView.text.toString()
        when (field.lowercase(Locale.getDefault())) {
            "full name" -> {
                textView.text = Utils.getLocalizedResources(context, lang).getString(R.string.full_name)
            }

            "expiration" -> {
                textView.text = Utils.getLocalizedResources(context, lang).getString(R.string.expiration)
            }

            "barcode" -> {
                textView.text = Utils.getLocalizedResources(context, lang).getString(R.string.barcode)
            }
        }
    }


    /**
     * Matching ignores case, so "Barcode" or "LOGO IMAGE" also count; a null label is never
     * special.
     */
    private fun isSpecialField(item: String?): Boolean {
        return item != null && (item.equals("logo image", true) || item.equals("thumb image", true) || item.equals("barcode", true))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardFieldViewHolder {
        return CardFieldViewHolder(FieldItemBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    override fun onBindViewHolder(holder: CardFieldViewHolder, position: Int) {
        colorHex?.let {
            holder.binding.label.setTextColor(Color.parseColor(it))
            holder.binding.value.setTextColor(Color.parseColor(it))
        }

        val item = fieldArrayList[position]

        when {
            isSpecialField(item.fieldLabel) -> {
                // GONE rather than removing the entry, so the list and the item count stay the
                // same while the row takes no space.
                holder.binding.parentLinearLayout.visibility = View.GONE
            }

            else -> {
                // Set back to VISIBLE because a recycled holder may have been hidden for a special
                // field.
                holder.binding.parentLinearLayout.visibility = View.VISIBLE
                holder.binding.label.text = item.fieldLabel
                holder.binding.value.text = item.fieldValue

                // Accessibility section
                UtilsNew.delegateAccessibilityField(holder.binding.parentLinearLayout, item.fieldLabel, item.fieldValue)


                //Linkable
                val displayInfo = item.fieldDisplayInfo
                // Display info takes priority over the raw field: a field with value "555 0100"
                // and displayInfo.displayType "phone" is linked as a phone number whatever its
                // fieldType is.
                val linkText = displayInfo?.linkText ?: item.fieldValue
                val value = item.fieldDisplayInfo?.value ?: item.fieldValue
                val type = item.fieldDisplayInfo?.displayType ?: item.fieldType


                val colour = colorHex?.let { Color.parseColor(it) } ?: ContextCompat.getColor(context, R.color.link_color)

                UtilsNew.setHyperLink(context, holder.binding.parentLinearLayout, holder.binding.value, linkText, value, type, colour)


                // Accessibility section
                if (listOf("phone", "website", "url").any { it.equals(type, true) }) {
                    val role = when {
                        type.equals("website", true) || type.equals("url", true) -> AccessibilityRolesEnum.LINK.role
                        type.equals("phone", true) -> AccessibilityRolesEnum.PHONE_NUMBER.role
                        else -> AccessibilityRolesEnum.BUTTON.role
                    }

                    UtilsNew.delegateAccessibility(holder.binding.parentLinearLayout, item.fieldLabel + item.fieldValue, role, Button::class.java.name)
                }

                val fieldType = item.fieldType
                if (fieldType == "date and time" || fieldType == "date") {

                    // If the conversion throws, the error is logged and the value keeps the raw
                    // fieldValue set above.
                    try {
                        val formattedDate = DateFormats().convertIsoFormatToDateAsDateFormatForCardDAshboard(item.fieldValue, item.fieldFormat)
                        holder.binding.value.text = formattedDate
                    } catch (exception: Exception) {
                        Timber.e(exception)
                    }

                }
                localizeLabel(holder.binding.label, card.cardDesign.language)
            }
        }
    }


    override fun getItemCount(): Int {
        return fieldArrayList.size
    }
}
