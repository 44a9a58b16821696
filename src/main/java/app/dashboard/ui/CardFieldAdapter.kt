/*
 * Shows card fields as rows of a RecyclerView, each row holding a label and a value. Lists given
 * to setCardFields are diffed by an AsyncListDiffer using CardFieldDiffCallback, and the differ's
 * current list drives both the item count and binding. Each bind first applies the label color and
 * opacity, then fills the text. The text step takes one of three paths: a formatted value when a
 * field format is set, a hyperlink for phone, website or url display types, or the plain value.
 * Every path then sets the spoken description on the row's root view.
 */
package app.dashboard.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.telsanor.model.CardFieldModel
import com.telsanor.util.CardFieldDiffCallback
import com.utilities.AccessibilityRolesEnum
import com.utilities.DateFormats
import com.utilities.UtilsNew
import databinding.CardFieldBinding
import timber.log.Timber

class CardFieldAdapter : RecyclerView.Adapter<CardFieldAdapter.CardViewHolder>() {
    /**
     * Passing the adapter lets the differ send its computed change notifications straight to this
     * adapter, so the rows stay in step with currentList.
     */
    private val differ = AsyncListDiffer(

        this, CardFieldDiffCallback()

    )

    private val currentList: List<CardFieldModel>
        get() = differ.currentList

    /**
     * The diff runs off the main thread, so currentList still returns the previous list until the
     * new one has been applied.
     */
    fun setCardFields(cardFieldModelList: List<CardFieldModel>) {
        differ.submitList(cardFieldModelList)
    }

    override fun getItemCount(): Int = currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val binding = CardFieldBinding.inflate(
            android.view.LayoutInflater
            .from(parent.context), parent, false)
        return CardViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        // The position indexes the differ's current list, which is the same list getItemCount
        // counts, so it stays in range.
        val model = currentList[position]
        applyColors(holder, model)
        bindFieldText(holder, model)
    }

    private fun applyColors(holder: CardViewHolder, model: CardFieldModel) {
        // Apply the label color to both text views.
        var fieldTextColor = "#000000"/*Black*/
        // The first parseColor call only validates the string. If it throws, fieldTextColor keeps
        // black, so the later parse calls cannot fail; for example, "#12" falls back to black.
        try {
            if (model.mFieldLabelColor.isNotEmpty()) {
                // Validate the color string
                Color.parseColor(model.mFieldLabelColor)
                fieldTextColor = model.mFieldLabelColor
            }
        } catch (e: IllegalArgumentException) {
            Timber.e("Invalid color: ${model.mFieldLabelColor}, using default")
        }
        holder.binding.tvPlainText.setTextColor(Color.parseColor(fieldTextColor))
        holder.binding.tvValue.setTextColor(Color.parseColor(fieldTextColor))
        // Opacity is reset on every bind, so a recycled row that showed a 0.5 field returns to 1
        // for a field without hasAlpha.
        val opacity = if (model.hasAlpha) .5f else 1f
        holder.binding.tvValue.setAlpha(opacity)
        holder.binding.tvPlainText.setAlpha(opacity)
    }

    private fun bindFieldText(holder: CardViewHolder, model: CardFieldModel) {
        // Visibility is set in both branches because rows are recycled and may still carry the
        // state of an earlier field.
        if (model.mFieldLabel.isNotEmpty()) {
            holder.binding.tvPlainText.visibility = View.VISIBLE
            holder.binding.tvPlainText.setText(model.mFieldLabel)
        } else {
            holder.binding.tvPlainText.visibility = View.GONE
        }

        if (model.mFieldValue.isEmpty()) {
            holder.binding.tvValue.visibility = View.GONE
        } else {
            holder.binding.tvValue.visibility = View.VISIBLE
        }
        val fieldLabel: String
        val linkText: String
        val value: String
        val fieldDisplayType: String
        fieldLabel = model.mFieldLabel
        // Display info overrides the model: displayType falls back to mFieldType, while linkText
        // and value both fall back to mFieldValue.
        fieldDisplayType = model.mFieldDisplayInfo?.displayType ?: model.mFieldType
        linkText = model.mFieldDisplayInfo?.linkText ?: model.mFieldValue
        value = model.mFieldDisplayInfo?.value ?: model.mFieldValue
        // This uses the same label color as applyColors, but as an int for the link, and any
        // exception leaves it black.
        var linkTextColor = Color.BLACK
        try {
            if (model.mFieldLabelColor.isNotEmpty()) {
                linkTextColor = Color.parseColor(model.mFieldLabelColor)
            }
        } catch (e: Exception) {
            Timber.e("Invalid color string: ${model.mFieldLabelColor}, using default")
        }
        val displayTypes = listOf(
            "phone",
            "website", "url"
        )
        // A recycled row may still carry the link tap of a previous phone or website field.
        holder.binding.tvValue.setOnClickListener(null)
        holder.binding.tvValue.isClickable = false
        // A non-empty format takes precedence over the display type, so a phone field that has a
        // format is shown as text and not as a link. Only date fields with a non-blank value are
        // converted through DateFormats; other fields show their raw value.
        if (model.mFieldFormat.isNotEmpty()) {
            if ( model.mFieldType.equals("date", true) &&
                    !model.mFieldValue.isBlank()
            ) {
                val sdf = DateFormats()
                val formattedDate =
                    sdf.convertIsoFormatToDateAsDateFormatForCardDAshboard(
                        model.mFieldValue, model.mFieldFormat
                    )
                holder.binding.tvValue.setText(formattedDate)
            } else {
                if (model.mFieldValue.isBlank()) {
                    holder.binding.tvValue.setText("")
                } else {
                    holder.binding.tvValue.setText(model.mFieldValue)
                }
            }
            // The description reads back tvValue's text, so a formatted date is spoken as it is
            // shown.
            UtilsNew.delegateAccessibility(holder.binding.root,
                "$fieldLabel ${holder.binding.tvValue.text}", className = TextView::class.java.name)
        } else if ( displayTypes.any { it.equals(fieldDisplayType, true) }) {
            // The display type matched one of phone, website or url, ignoring case.
            UtilsNew.setHyperLink(
                holder.binding.root.context, holder.binding.root, holder.binding.tvValue,
                linkText, value, fieldDisplayType, linkTextColor
            )
            var accessibilityRole: String
            val content = "$fieldLabel $linkText $value"
            // Website and url map to the link role, and phone maps to the phone number role.
            accessibilityRole = if (fieldDisplayType.equals("website",true) || fieldDisplayType.equals("url", true)) {
                AccessibilityRolesEnum.LINK.role
            } else if (fieldDisplayType.equals("phone", true)) {
                AccessibilityRolesEnum.PHONE_NUMBER.role
            } else {
                AccessibilityRolesEnum.BUTTON.role
            }
            UtilsNew.delegateAccessibility(
                holder.binding.root,
                content, accessibilityRole, Button::class.java.name
            )
        }else {
            // The fallback path shows the raw value; the description joins label and value with a
            // space, so "Name" and "Ann" give "Name Ann".
            holder.binding.tvValue.setText(model.mFieldValue)
            val content = "$fieldLabel ${model.mFieldValue}"
            UtilsNew.delegateAccessibility(holder.binding.root,
                content, className = TextView::class.java.name)
        }
    }

    inner class CardViewHolder(val binding: CardFieldBinding) :
        RecyclerView.ViewHolder(binding.root)

    companion object
}
