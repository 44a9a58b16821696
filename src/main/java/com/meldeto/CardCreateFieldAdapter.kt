/*
 * Binds a list of CardFields to RecyclerView rows, each showing a label and either a single text
 * box or a locale-ordered set of day, month and year boxes, with values taken from the field
 * itself, from SourceKeyValue lookups, from savedValues or from authentication data. For each row,
 * bindFieldHolder picks a value source according to isFieldValue and deepLinkingFieldValue, then
 * applies locked, numeric, date-picker or customer-ref email behaviour, and attaches watchers. The
 * watchers copy typed text into the view model's fieldValues, dayValues, monthValues and
 * yearValues maps, keyed by fieldKey. restoreFieldValue reads those maps back after each
 * programmatic setText, so typed values survive view recycling. Date rows open a
 * DatePickerSpinnerDialog whose result returns through onDateSet, using the shared position field.
 * The views collected during binding are what getEditTextArrayList and showErrors later use to
 * read values and mark fields named in an IssueCardResponse error list.
 */
package com.meldeto

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorbedex.dorbedex.R
import com.valvaren.model.IssueCardResponse
import com.telsanor.model.submodel.CardFields
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.AddCardFieldsFragment
import com.utilities.DateFormats
import com.utilities.DatePickerSpinnerDialog
import com.utilities.SourceKeyValue
import com.utilities.Utils
import com.utilities.UtilsNew
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import viewmodel.CardCreateViewModel
import timber.log.Timber

/**
 * Adapter and date-set callback in one: showDatePicker passes this instance as the listener, so
 * onDateSet must find its row through the position field rather than through the dialog.
 * isEditable gates editing for all rows, while each field's own fieldEditable and fieldVisible
 * decide per-row locking and hiding.
 */
class CardCreateFieldAdapter(private val context: Context,
                             private val isEditable: Boolean,
                             private val cardFieldList: ArrayList<CardFields>,
                             private val isFieldValue: Boolean,
                             private val deepLinkingFieldValue: Boolean,
                             private val locale: String,
                             private var authenticationValue: String?,
                             private var clickedCustomerRefEmail: String?,
                             private val viewModel: CardCreateViewModel) : RecyclerView.Adapter<CardCreateFieldAdapter.MyViewHolder>(), DatePickerDialog.OnDateSetListener {

    /**
     * Convenience constructor with no authentication value and no customer-ref email. With both
     * null, a field keyed authstring-1 keeps whatever the normal value path gave it, and a
     * customer-ref email field always takes the empty-email case, showing finalEmail and the
     * select_email hint.
     */
    constructor(context: Context,
                isEditable: Boolean,
                cardFieldList: ArrayList<CardFields>,
                isFieldValue: Boolean,
                deepLinkingFieldValue: Boolean,
                locale: String,
                viewModel: CardCreateViewModel) : this(context, isEditable, cardFieldList, isFieldValue,
            deepLinkingFieldValue, locale, null, null, viewModel)

    /**
     * Gets one entry per bind, appended in bind order and never removed, so it grows when rows are
     * rebound. onDateSet indexes it with the stored adapter position, and the editor-action
     * listener compares positions against its size. Both read it as if entry i belonged to row i,
     * which holds only while rows are first bound once each, in order.
     */
    private val etListFV = ArrayList<EditText>()
    /**
     * Counts binds of rows whose fieldKey is null, thumb or logo; those rows are hidden. The
     * editor-action listener uses it: with 1, the keyboard hides only from the row at
     * etListFV.size - 1; with 2, only from etListFV.size - 2; with 0, or with 3 and more, it hides
     * from any row. Example: one hidden row among five bound rows gives heightFV 1 and size 5, so
     * only position 4 hides it. It also grows on rebinds.
     */
    private var heightFV = 0
    /**
     * Pre-sized to one empty list per field, so configureFieldInput can assign by index; date rows
     * get their day, month and year boxes here and other rows an empty list. Like etList and
     * tvErrorList, it is sized once from cardFieldList.size, so the field list must not change
     * length after construction or index writes go out of range.
     */
    var fieldViewList = ArrayList<ArrayList<EditText>>(cardFieldList.size).apply {
        for (i in 0 until cardFieldList.size) add(ArrayList())
    }
    /**
     * Every bound label view, appended on each bind, including rebinds and hidden rows.
     */
    val mLabelTextList = ArrayList<TextView>()
    /**
     * Slot i holds the main text box last bound for row i, or null while row i has not been bound;
     * getEditTextArrayList compacts it by dropping nulls.
     */
    private val etList = arrayOfNulls<EditText>(cardFieldList.size)
    /**
     * Error text view last bound for each row. It is filled by position in bindFieldHolder and
     * read by the click listener and by showErrors.
     */
    val tvErrorList = arrayOfNulls<TextView>(cardFieldList.size)

    /**
     * Three entries from DateFormats.getDateFormatSequence, each compared with DateFormats.DAY,
     * MONTH or YEAR to order the date boxes. It comes from the system configuration locale, not
     * from the locale string passed to the constructor.
     */
    private var dateSequence: Array<String>? = null
    /**
     * Optional per-position values set from outside. When present and non-empty for a row, they
     * replace the value bindFieldHolder computed; for date rows they also refill the day, month
     * and year boxes.
     */
    var savedValues: SparseArray<String>? = null

    /**
     * Row that last opened the date picker, read by onDateSet when the dialog returns. Parameters
     * named position in the bind code shadow it, hence this.position inside the listeners.
     */
    private var position = 0
    /**
     * Called with the row position and its field when a customer-ref email box without an
     * authenticated email is tapped; when null, taps do nothing.
     */
    var itemClickListener: ((Int, CardFields) -> Unit)? = null

    init {
        // Must run at construction, because setupDateFields dereferences dateSequence with !! on
        // every date row.
        initDate()
    }

    /**
     * Holds the views of a single card field row.
     */
    class MyViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val labelTV: TextView = rootView.findViewById(R.id.edit_text_header)
        val manstricTV: TextView = rootView.findViewById(R.id.text_view_name_mandatory_star)
        val slashTV2: TextView = rootView.findViewById(R.id.tv_date_second_separator)
        val slashTV1: TextView = rootView.findViewById(R.id.tv_date_first_separator)
        val errorTV: TextView = rootView.findViewById(R.id.tv_error_text)
        val valueTV: TextView = rootView.findViewById(R.id.tv_field_value)
        val dateFormatHintTV: TextView = rootView.findViewById(R.id.tv_date_format_hint)
        val fieldValueET: EditText = rootView.findViewById(R.id.edit_text_input)
        val etDD: EditText = rootView.findViewById(R.id.et_dd)
        val etMM: EditText = rootView.findViewById(R.id.et_mm)
        val etYYYY: EditText = rootView.findViewById(R.id.et_yyyy)
        val fieldLL: LinearLayout = rootView.findViewById(R.id.card_detail_linear)
        val llDate: LinearLayout = rootView.findViewById(R.id.layout_date_fields)
        val divider: View = rootView.findViewById(R.id.view_edit_line)
    }
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.add_card_fields_details, parent, false)
        return MyViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder,
                                  position: Int) {
        // All binding work lives in bindFieldHolder; this override only delegates.
        bindFieldHolder(holder, position)
    }

    /**
     * Binds one row in a fixed order that later steps depend on: view registration, value
     * population by source, locking and input-type rules, click handling, savedValues overrides,
     * customer-ref and authstring-1 handling, display-info links, and finally the text watcher.
     * Later steps overwrite text, listeners and styling set by earlier ones, so moving a block
     * changes which value or style wins.
     */
    private fun bindFieldHolder(holder: MyViewHolder, position: Int) {
        // Registration comes before any styling so that showErrors and onDateSet can find this
        // row's views even when the row is hidden.
        etListFV.add(holder.fieldValueET)
        tvErrorList[position] = holder.errorTV
        etList[position] = holder.fieldValueET
        mLabelTextList.add(holder.labelTV)
        Timber.tag("CardCreateFieldAdapter")
            .d("deepLinkingFieldValue: %s, isFieldValue: %s, position: %d", deepLinkingFieldValue,
                isFieldValue, position)
        // Global isEditable sets the starting focus state; per-field and per-type rules further
        // down can override it.
        if (!isEditable) {
            holder.fieldValueET.isCursorVisible = false
            holder.fieldValueET.isFocusable = false
        } else {
            holder.fieldValueET.isCursorVisible = true
            holder.fieldValueET.isFocusable = true
        }

        // The fieldKey tag is how showErrors matches error entries to boxes and how
        // getEditTextArrayList reports titles.
        holder.fieldValueET.tag = cardFieldList[position].fieldKey
        // Restores stored text first so a recycled row shows the user's value at once; the later
        // restore calls re-apply it after each programmatic setText.
        restoreFieldValue(holder, cardFieldList[position])
        // Runs on any IME action. It hides the keyboard according to heightFV, and for date fields
        // it opens the picker instead of letting the user type. Returning false also leaves the
        // action to the default handling.
        holder.fieldValueET.setOnEditorActionListener { _, _, _ ->
            when (heightFV) {
                1 -> {
                    if (position == etListFV.size - 1) {
                        Utils.hideSoftKeyboard(context)
                    }
                }
                2 -> {
                    if (position == etListFV.size - 2) {
                        Utils.hideSoftKeyboard(context)
                    }
                }
                else -> {
                    Utils.hideSoftKeyboard(context)
                }
            }
            // A date type is a case-insensitive match on "date" or "date and time". An editable
            // date field clears its error and opens the picker, and the row is stored so that
            // onDateSet writes into it.
            if (cardFieldList[position].fieldType != null && (cardFieldList[position].fieldType.equals("date and time",
                            true) || cardFieldList[position].fieldType.equals("date", true))
            ) {
                Utils.hideSoftKeyboard(context)
                if (cardFieldList[position].fieldEditable) {
                    holder.errorTV.text = ""
                    holder.errorTV.visibility = View.GONE
                    showDatePicker(cardFieldList[position].fieldLabel)
                    this.position = position
                }
            }
            // A locked field never leaves the keyboard up after an action.
            if (!cardFieldList[position].fieldEditable) {
                Utils.hideSoftKeyboard(context)
            }
            false
        }
        when {
            // Rows with a null key, or keyed thumb or logo in any case, are hidden and counted in
            // heightFV; rows that only have fieldVisible false are hidden without being counted.
            cardFieldList[position].fieldKey == null -> {
                heightFV++
                holder.fieldLL.visibility = View.GONE
            }
            cardFieldList[position].fieldKey.equals("thumb", true) -> {
                heightFV++
                holder.fieldLL.visibility = View.GONE
            }
            cardFieldList[position].fieldKey.equals("logo", true) -> {
                heightFV++
                holder.fieldLL.visibility = View.GONE
            }
            !cardFieldList[position].fieldVisible -> {
                holder.fieldLL.visibility = View.GONE
            }
            else -> {
                // Three known labels are swapped for localized strings from the adapter's locale;
                // any other label is shown as received.
                holder.labelTV.text = cardFieldList[position].fieldLabel
                if (holder.labelTV.text.toString().equals("Expiration",
                                true)
                ) holder.labelTV.text = Utils.getLocalizedResources(this.context, this.locale).getString(R.string.EXPIRATION)
                else if (holder.labelTV.text.toString().equals("full name", true)
                ) holder.labelTV.text = Utils.getLocalizedResources(this.context, this.locale).getString(R.string.full_name)
                else if (holder.labelTV.text.toString().equals("Barcode",
                                true))
                    holder.labelTV.text = Utils.getLocalizedResources(this.context, this.locale).getString(R.string.barCode)
                // Sets up the date boxes and watchers. Through setupDateFields it also rewrites
                // the label from fieldLabel, adding the asterisk for required fields and the
                // date-order hint for date fields.
                configureFieldInput(holder, position)
                // Screen readers announce the raw fieldLabel for the box, whatever label text is
                // shown.
                holder.fieldValueET.contentDescription = cardFieldList[position].fieldLabel
                // isFieldValue path: a date type comes before any source; next, profile:user or
                // external:deeplink sources are looked up; otherwise fieldValue is shown, or
                // fieldTip becomes the hint when the value is null by Utils.isNull.
                if (isFieldValue) {
                    if (!Utils.isNull(cardFieldList[position].fieldType)) {
                        if (cardFieldList[position].fieldType.equals("date and time",
                                        true) || cardFieldList[position].fieldType.equals("date",
                                        true)
                        ) {
                            // A parse failure in DateFormats is logged and leaves the box as
                            // bound; it does not stop the rest of the bind.
                            try {
                                val cardFieldValue = cardFieldList[position].fieldValue
                                val fieldFormat = cardFieldList[position].fieldFormat
                                if (!Utils.isNull(cardFieldValue)) {
                                    if (cardFieldValue!!.length > 0) {
                                        // The text box gets the string formatted in fieldFormat,
                                        // while the day, month and year boxes get the parsed Date,
                                        // so both views of the date agree.
                                        holder.fieldValueET.setText(DateFormats()
                                                .convertIsoFormatToDateAsDateFormat(cardFieldValue,
                                                        fieldFormat))
                                        setDateFields(holder, DateFormats()
                                                .convertIsoFormatToDateAsDateFormatDate(cardFieldValue,
                                                        fieldFormat))
                                        // Re-applied after the programmatic text so that a stored
                                        // user value, if any, replaces the field's default.
                                        restoreFieldValue(holder, cardFieldList[position])
                                    } else holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } else holder.fieldValueET.hint = cardFieldList[position].fieldTip
                            } catch (exception: Exception) {
                                Timber.d(exception)
                            }

                        } else if (!Utils.isNull(cardFieldList[position].fieldSource)) {
                            if (cardFieldList[position].fieldSource.equals("profile:user",
                                            true)
                                    || cardFieldList[position].fieldSource.equals("external:deeplink", true)) {
                                // Looked up against the dashboard database helper. An empty result
                                // falls back to fieldValue, so a missing source entry does not
                                // blank a field that has a default.
                                val sourceKeyValue: CharSequence = SourceKeyValue.getSourceKeyValue(cardFieldList[position].fieldSource,
                                        cardFieldList[position].fieldSourceKey,
                                        cardFieldList[position].fieldFormat, DatabaseHelperDashBoardInfo
                                        .getInstance(context.applicationContext))
                                if (sourceKeyValue.isNotEmpty()) {
                                    holder.fieldValueET.setText(sourceKeyValue)
                                    restoreFieldValue(holder, cardFieldList[position])

                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])

                                }
                            } else {
                                if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                    holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                }
                            }
                        } else {
                            if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                holder.fieldValueET.hint = cardFieldList[position].fieldTip
                            } else {
                                holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                restoreFieldValue(holder, cardFieldList[position])
                            }
                        }
                    } else {
                        // Same order of source lookup, then plain value, for fields with no type.
                        if (!Utils.isNull(cardFieldList[position].fieldSource)) {
                            if (cardFieldList[position].fieldSource.equals("profile:user",
                                            true)
                                    || cardFieldList[position].fieldSource.equals("external:deeplink",
                                            true)
                            ) {
                                val sourceKeyValue: CharSequence = SourceKeyValue.getSourceKeyValue(
                                        cardFieldList[position].fieldSource,
                                        cardFieldList[position].fieldSourceKey,
                                        cardFieldList[position].fieldFormat, DatabaseHelperDashBoardInfo
                                        .getInstance(context.applicationContext))
                                if (sourceKeyValue.isNotEmpty()) {
                                    holder.fieldValueET.setText(sourceKeyValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                }
                            } else {
                                if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                    holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                }
                            }
                        } else {
                            if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                holder.fieldValueET.hint = cardFieldList[position].fieldTip
                            } else {
                                holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                restoreFieldValue(holder, cardFieldList[position])
                            }
                        }
                    }
                } else {
                    // Deep-link path: the source lookup runs first for every row, and the date or
                    // plain-value logic applies only when it returns an empty string.
                    // external:deeplink uses the dedicated deep-link lookup; all other sources,
                    // including null, go through getSourceKeyValue.
                    if (deepLinkingFieldValue) {
                        val sourceKeyValue: CharSequence = if (cardFieldList[position].fieldSource != null) {
                            if (cardFieldList[position].fieldSource.equals("external:deeplink", true)) {
                                SourceKeyValue.getSourceValueForExternalDeepLink(cardFieldList[position].fieldSourceKey)
                            } else {
                                SourceKeyValue.getSourceKeyValue(cardFieldList[position].fieldSource, cardFieldList[position].fieldSourceKey,
                                    cardFieldList[position].fieldFormat,
                                    DatabaseHelperDashBoardInfo.getInstance(context.applicationContext)
                                )
                            }
                        } else {
                            SourceKeyValue.getSourceKeyValue(cardFieldList[position].fieldSource, cardFieldList[position].fieldSourceKey,
                                cardFieldList[position].fieldFormat,
                                DatabaseHelperDashBoardInfo.getInstance(context.applicationContext)
                            )
                        }
                        // A non-empty lookup result wins even for date fields, so it is shown as
                        // returned rather than reformatted.
                        if (sourceKeyValue.isNotEmpty()) {
                            holder.fieldValueET.setText(sourceKeyValue)
                            restoreFieldValue(holder, cardFieldList[position])
                        } else if (!Utils.isNull(cardFieldList[position].fieldType)) {
                            // Date handling here matches the isFieldValue branch, except that the
                            // tip is also set as the hint, so it shows if the text is later
                            // cleared.
                            if (cardFieldList[position].fieldType.equals("date and time",
                                            true)
                                    || cardFieldList[position].fieldType.equals("date",
                                            true)
                            ) {
                                try {
                                    val cardFieldValue = cardFieldList[position].fieldValue
                                    val fieldFormat = cardFieldList[position].fieldFormat
                                    val fildTip = cardFieldList[position].fieldTip
                                    if (!Utils.isNull(cardFieldValue)) {
                                        if (cardFieldValue!!.length > 0) {
                                            holder.fieldValueET.hint = fildTip
                                            holder.fieldValueET.setText(DateFormats()
                                                    .convertIsoFormatToDateAsDateFormat(cardFieldValue,
                                                            fieldFormat))
                                            val date: Date = DateFormats().convertIsoFormatToDateAsDateFormatDate(cardFieldValue, fieldFormat)

                                            Timber.tag(AddCardFieldsFragment.TAG).d("setDateOnEditText--2: date = %s", date)
                                            setDateFields(holder, date)
                                            restoreFieldValue(holder, cardFieldList[position])
                                        } else holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                    } else holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } catch (exception: Exception) {
                                    Timber.d(exception)
                                }
                            } else {
                                if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                    holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                }
                            }
                        } else {
                            if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                holder.fieldValueET.hint = cardFieldList[position].fieldTip
                            } else {
                                holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                restoreFieldValue(holder, cardFieldList[position])
                            }
                        }
                    } else {
                        // Default path: the same lookup-first order as the deep-link path, but
                        // without the deep-link lookup, and with extra styling for date and email
                        // types.
                        val sourceKeyValue: CharSequence = SourceKeyValue.getSourceKeyValue(cardFieldList[position].fieldSource,
                                cardFieldList[position].fieldSourceKey,
                                cardFieldList[position].fieldFormat, DatabaseHelperDashBoardInfo
                                .getInstance(context.applicationContext))
                        if (sourceKeyValue.isNotEmpty()) {
                            holder.fieldValueET.setText(sourceKeyValue)
                            restoreFieldValue(holder, cardFieldList[position])
                        } else if (!Utils.isNull(cardFieldList[position].fieldType)) {
                            if (cardFieldList[position].fieldType.equals("date and time",
                                            true)
                                    || cardFieldList[position].fieldType.equals("date",
                                            true)
                            ) {
                                try {
                                    val fildTip = cardFieldList[position].fieldTip
                                    val cardFieldValue = cardFieldList[position].fieldValue
                                    val fieldFormat = cardFieldList[position].fieldFormat
                                    if (!Utils.isNull(cardFieldValue)) {
                                        if (cardFieldValue!!.length > 0) {
                                            holder.fieldValueET.hint = fildTip
                                            holder.fieldValueET.setText(DateFormats()
                                                    .convertIsoFormatToDateAsDateFormat(cardFieldValue,
                                                            fieldFormat))
                                            setDateFields(holder, DateFormats()
                                                    .convertIsoFormatToDateAsDateFormatDate(cardFieldValue,
                                                            fieldFormat))
                                            restoreFieldValue(holder, cardFieldList[position])
                                        } else holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                    } else holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                    // A locked but visible date field keeps the single text box
                                    // with the lock icon. Otherwise the row switches to the day,
                                    // month and year boxes and hides both the divider and the
                                    // read-only value view.
                                    if (!cardFieldList[position].fieldEditable && cardFieldList[position].fieldVisible ) {
                                        holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
                                        holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_grey, 0)
                                    } else {
                                        setupDateFields(holder, position)
                                        holder.divider.visibility = View.INVISIBLE
                                        holder.valueTV.visibility = View.GONE
                                    }
                                } catch (exception: Exception) {
                                    Timber.d(exception)
                                }

                            } else if (cardFieldList[position].fieldType.equals("email", true)
                            ) {
                                if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                    holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                }
                                holder.fieldValueET.isEnabled = false
                                holder.fieldValueET.isClickable = true
                                val drawable = ContextCompat.getDrawable(holder.itemView.context,
                                        R.drawable.ic_next_arrow)
                                holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                            } else {
                                // Clears icons that a recycled row may still carry from an email
                                // or locked field.
                                holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                                if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                    holder.fieldValueET.hint = cardFieldList[position].fieldTip
                                } else {
                                    holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                    restoreFieldValue(holder, cardFieldList[position])
                                }
                            }
                        } else {
                            holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                            if (Utils.isNull(cardFieldList[position].fieldValue)) {
                                holder.fieldValueET.hint = cardFieldList[position].fieldTip
                            } else {
                                holder.fieldValueET.setText(cardFieldList[position].fieldValue)
                                restoreFieldValue(holder, cardFieldList[position])
                            }
                        }
                    }
                }

            }
        }
        // Date fields get no keyboard focus here; they are filled through the picker opened by the
        // click listener, or through the separate day, month and year boxes.
        try {
            if (!Utils.isNull(cardFieldList[position].fieldType)) {
                if (cardFieldList[position].fieldType.equals("date and time",
                                true)
                        || cardFieldList[position].fieldType.equals("date", true)
                ) {
                    holder.fieldValueET.isCursorVisible = false
                    holder.fieldValueET.isFocusable = false
                }
            }
            // Locked fields: the last row in the list is disabled outright; other visible locked
            // rows get the lock styling and may wrap to several lines; hidden locked rows get the
            // date-box layout with the box re-enabled.
            if (!cardFieldList[position].fieldEditable) {
                holder.fieldValueET.isCursorVisible = false
                holder.fieldValueET.isFocusable = false
                if (position == cardFieldList.size - 1) {
                    holder.fieldValueET.isEnabled = false
                    holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
                    holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_grey, 0)
                } else if (!cardFieldList[position].fieldEditable && cardFieldList[position].fieldVisible ) {
                    holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
                    holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_grey, 0)
                    holder.fieldValueET.isSingleLine = false
                } else {
                    setupDateFields(holder, position)
                    holder.divider.visibility = View.INVISIBLE
                    holder.valueTV.visibility = View.GONE
                    holder.fieldValueET.isEnabled = true
                    holder.fieldValueET.isSingleLine = true
                }
            }
        } catch (exception: Exception) {
            Timber.d(exception)
        }
        // disableEditing locks the main box and all three date boxes; the checks that follow
        // repeat the lock styling for visible rows.
        if (!cardFieldList[position].fieldEditable) {
            disableEditing(holder)
            try {
                if (cardFieldList.isNotEmpty()) {
                    if (position == cardFieldList.size) {
                        holder.fieldValueET.isEnabled = false
                        holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
                        holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_grey, 0)
                    } else if (!cardFieldList[position].fieldEditable && cardFieldList[position].fieldVisible) {
                        holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
                        holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_grey, 0)
                    } else {
                        setupDateFields(holder, position)
                        holder.divider.visibility = View.INVISIBLE
                        holder.valueTV.visibility = View.GONE
                        holder.fieldValueET.isEnabled = true
                        holder.fieldValueET.isSingleLine = true
                    }
                }
            } catch (exception: Exception) {
                Timber.d(exception)
            }

        } else {
            // Editable fields get focus back here, which also undoes the no-focus setting applied
            // to date types above.
            holder.fieldValueET.isCursorVisible = true
            holder.fieldValueET.isFocusable = true
            // number, currency and numeric types get TYPE_CLASS_NUMBER with no decimal or sign
            // flags, so the keypad offers digits only.
            if (cardFieldList[position].fieldType != null && (cardFieldList[position].fieldType.equals(
                            "number", true) || cardFieldList[position].fieldType.equals(
                            "currency", true) || cardFieldList[position].fieldType.equals("numeric", true))
            ) {
                    holder.fieldValueET.inputType = InputType.TYPE_CLASS_NUMBER
            }
        }
        // A tap clears the row's error. For a date field that is editable both per field and
        // globally, it then opens the picker and records this row for onDateSet. The customer-ref
        // block below may replace this listener.
        holder.fieldValueET.setOnClickListener {
            // tvErrorList[position] was filled at the top of this bind, so the !! holds for this
            // row.
            this.tvErrorList[position]!!.text = ""
            this.tvErrorList[position]!!.visibility = View.GONE
            if (cardFieldList[position].fieldType != null && (cardFieldList[position].fieldType.equals("date and time",
                            true) || cardFieldList[position].fieldType.equals("date", true))
            ) {
                Utils.hideSoftKeyboard(context)
                if (cardFieldList[position].fieldEditable && isEditable) {
                    holder.errorTV.text = ""
                    holder.errorTV.visibility = View.GONE
                    showDatePicker(cardFieldList[position].fieldLabel)
                    this.position = position
                }
                if (cardFieldList[position].fieldEditable && isEditable) {
                    holder.errorTV.text = ""
                    holder.errorTV.visibility = View.GONE
                    showDatePicker(cardFieldList[position].fieldLabel)
                    this.position = position
                }
            }
        }
        // savedValues is keyed by adapter position, not by fieldKey. A non-empty entry replaces
        // the text, and restoreFieldValue then lets any view-model value override it in turn.
        try {
            if (savedValues != null && savedValues!!.get(position, null) != null) {
                if (savedValues!!.get(position)!!.length > 0) {
                    holder.fieldValueET.setText(savedValues!!.get(position))
                    restoreFieldValue(holder, cardFieldList[position])
                }
                try {
                    if (cardFieldList[position].fieldType != null && (cardFieldList[position].fieldType.equals("date and time",
                                    true) || cardFieldList[position].fieldType.equals("date", true))
                    ) {
                        // getDate's result is shifted by the local zone offset because
                        // setDateFields reads the calendar in UTC; see toLocalMillis.
                        val dateFormats = DateFormats()
                        val date = dateFormats.getDate(savedValues!!.get(position))
                        if (date != null) {
                            val l = toLocalMillis(date.time)
                            setDateFields(holder, Date(l))
                        }
                    }
                } catch (exception: Exception) {
                    Timber.d(exception)
                }
            }
        } catch (ignored: Exception) {
            // do nothing
        }
        try {
            val tag = cardFieldList[position].fieldKey
            val cardFieldType = cardFieldList[position].fieldType
            // authstring-1, in any case, takes the authentication value when one was passed; a
            // stored user value still wins through restoreFieldValue.
            if (tag.equals("authstring-1", true) && !authenticationValue.isNullOrEmpty()) {
                holder.fieldValueET.setText(authenticationValue)
                restoreFieldValue(holder, cardFieldList[position])
            } else if (tag.equals("customer-ref", true) && cardFieldType.equals("email", true)) {
                val drawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_next_arrow)
                holder.fieldValueET.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                val checkEmailEmpty = clickedCustomerRefEmail.isNullOrEmpty()
                val emailAuthenticated = UtilsNew.isMatchedWithAuthenticatedEmail(clickedCustomerRefEmail, context)
                Timber.tag("CardCreateFieldAdapter").d("customerRef: %s, isAuthenticated: %s", clickedCustomerRefEmail,
                        emailAuthenticated)
                with(holder.fieldValueET) {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isClickable = true
                    isEnabled = true
                    inputType = InputType.TYPE_NULL
                }

                // Authenticated email: it is shown as is, every click listener is removed
                // (including the error-clearing one set above), and no arrow icon is shown.
                if (!checkEmailEmpty && emailAuthenticated) {
                    // Case 1: Not empty and authenticated

                    holder.fieldValueET.setText(clickedCustomerRefEmail)
                    holder.fieldValueET.setOnClickListener(null)

                    holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
                    holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                } else if (!checkEmailEmpty && !emailAuthenticated) {
                    // Case 2: Not empty but not authenticated

                    holder.fieldValueET.setText(cardFieldList[position].finalEmail ?: "")
                    // Email present but not authenticated: the field's finalEmail, or empty text,
                    // is shown with a select-contact hint, and a tap hands the row to
                    // itemClickListener.
                    holder.fieldValueET.hint = context.getString(R.string.select_contact)
                    holder.fieldValueET.setOnClickListener { itemClickListener?.invoke(position, cardFieldList[position]) }

                    holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                } else {
                    // Case 3: Empty email

                    holder.fieldValueET.setText(cardFieldList[position].finalEmail ?: "")
                    // No email at all: handled as in the previous case, but with the select-email
                    // hint.
                    holder.fieldValueET.hint = context.getString(R.string.select_email)
                    holder.fieldValueET.setOnClickListener { itemClickListener?.invoke(position, cardFieldList[position]) }

                    holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                }
                // A stored view-model value overrides the text chosen by any of the three cases.
                restoreFieldValue(holder, cardFieldList[position])
            } else {
                // Other rows copy the box text into the read-only value view once, at bind time;
                // later typing does not update it.
                holder.valueTV.text = holder.fieldValueET.text
            }
        } catch (exception: Exception) {
            Timber.e(exception)
        }
        try {
            // Only rows whose value view is still visible get a link; rows where an earlier step
            // hid that view are skipped.
            val cardFieldDisplayInfoModel = cardFieldList[position].fieldDisplayInfo
            if (cardFieldDisplayInfoModel != null && holder.valueTV.visibility == View.VISIBLE) {
                // linkText, when set, is the visible text; value is always the link target.
                val value = if (cardFieldDisplayInfoModel.linkText != null) cardFieldDisplayInfoModel.linkText else cardFieldDisplayInfoModel.value
                val displayTypeValue = cardFieldDisplayInfoModel.displayType
                val linkValue = cardFieldDisplayInfoModel.value
                // Accessibility suffix: Phone Number for phone, and Link for website and for any
                // other display type.
                var contentDescription: String? = "Link"
                if (displayTypeValue == "phone") {
                    contentDescription = "Phone Number"
                } else if (displayTypeValue == "website") {
                    contentDescription = "Link"
                }
                UtilsNew.setHyperLink(this.context, holder.valueTV, holder.valueTV, value, linkValue, displayTypeValue, 0)
                // The accessibility text is the rendered value text followed by the suffix chosen
                // above.
                Utils.delegateAccessibility(holder.valueTV, "${holder.valueTV.text} $contentDescription")
            }
        } catch (exception: Exception) {
            Timber.d(exception)
        }
        // Each edit ends up in viewModel.fieldValues under the field key, which is what
        // restoreFieldValue reads back after recycling.
        holder.fieldValueET.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Acts only when the changed buffer is this box's current editable text.
                if (s === holder.fieldValueET.editableText) {
                    val enteredValue = holder.fieldValueET.text.toString().trim()
                    if (enteredValue.isEmpty()) {
                        // Reached when the trimmed text is empty, that is, when the box holds
                        // nothing or only spaces.
                        Utils.spaceKeyDisable(s, holder.fieldValueET)
                    }
                    // Once the trimmed text reaches fieldMaxLength, a length filter is installed:
                    // with a limit of 10, typing the tenth character adds a filter that rejects an
                    // eleventh. A limit of 0 or less means no cap.
                    val fieldMaxLength: Int = cardFieldList[position].fieldMaxLength
                    if (fieldMaxLength > 0) {
                        if (enteredValue.length >= fieldMaxLength) {
                            applyLengthFilter(holder.fieldValueET, fieldMaxLength)
                        }
                    }
                    // Rows without a key are not saved, so their text cannot be restored after
                    // recycling.
                    cardFieldList[position].fieldKey?.let {
                        // The untrimmed text is stored, so leading and trailing spaces survive a
                        // restore.
                        viewModel.fieldValues.put(it, s.toString())
                    }
                }
            }
        })
    }

    /**
     * Assigning filters replaces every filter already on the box, not only an earlier length
     * filter.
     */
    private fun applyLengthFilter(et: EditText, maxLength: Int) {
        with(et) {
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }
    }

    /**
     * Rebuilt on each call from etList with null slots dropped, and logs every tag and value.
     * Indexes in the result match adapter positions only while no earlier slot is null.
     */
    fun getEditTextArrayList(): ArrayList<EditText> {
        val editTextList = etList.filterNotNull().toCollection(ArrayList())
        if (editTextList.isEmpty()) {
            Timber.tag("CardCreateFieldAdapter").d("getEditTextArrayList: list is empty")
        } else {
            for (i in 0 until editTextList.size) {
                Timber.tag("CardCreateFieldAdapter").d("getEditTextArrayList: title: %s, value: %s", editTextList[i].tag,
                    editTextList[i].text.toString())
            }
        }
        return editTextList
    }

    /**
     * Overlays the view model's stored values for this field's key onto the main box and the three
     * date boxes. It must run after any programmatic setText so that a typed value beats defaults;
     * its own setText calls also fire the row's text watchers.
     */
    private fun restoreFieldValue(holder: MyViewHolder, cardFields: CardFields) {
        val tag = cardFields.fieldKey
        Timber.tag(AddCardFieldsFragment.TAG).d("restoreFieldValue: tag = %s", tag)
        Timber.tag(AddCardFieldsFragment.TAG).d("restoreFieldValue: fieldValues = %s", viewModel.fieldValues)
        if (viewModel.fieldValues.containsKey(tag)) {
            holder.fieldValueET.setText(viewModel.fieldValues[tag])
        }
        if (viewModel.dayValues.containsKey(tag)) {
            holder.etDD.setText(viewModel.dayValues[tag])
            Timber.tag(AddCardFieldsFragment.TAG).d("restoreFieldValue: etDD = %s", viewModel.dayValues[tag])
        }
        if (viewModel.monthValues.containsKey(tag)) {
            holder.etMM.setText(viewModel.monthValues[tag])
            Timber.tag(AddCardFieldsFragment.TAG).d("restoreFieldValue: etMM = %s", viewModel.monthValues[tag])
        }
        if (viewModel.yearValues.containsKey(tag)) {
            holder.etYYYY.setText(viewModel.yearValues[tag])
            Timber.tag(AddCardFieldsFragment.TAG).d("restoreFieldValue: etYYYY = %s", viewModel.yearValues[tag])
        }
    }

    /**
     * Locks the main box and all three date boxes the same way (no cursor, no focus, field
     * background); only the main box gets the lock icon.
     */
    private fun disableEditing(holder: MyViewHolder) {
        holder.fieldValueET.isCursorVisible = false
        holder.fieldValueET.isFocusable = false
        holder.fieldValueET.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
        holder.fieldValueET.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_grey, 0)
        holder.etMM.isCursorVisible = false
        holder.etMM.isFocusable = false
        holder.etMM.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
        holder.etDD.isCursorVisible = false
        holder.etDD.isFocusable = false
        holder.etDD.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
        holder.etYYYY.isCursorVisible = false
        holder.etYYYY.isFocusable = false
        holder.etYYYY.background = ContextCompat.getDrawable(context, R.drawable.bg_field_layout)
    }

    /**
     * Required fields get the text "label *" with only the space and asterisk coloured: for the
     * label Name (length 4), the span runs from index 4 to 6. Screen readers hear the label plus
     * the mandatory string instead of the asterisk. A null tv or an out-of-range position leaves
     * the label unchanged, and a null label on a required field throws at label!! and is only
     * logged.
     */
    private fun setLabel(tv: TextView?, et: EditText, label: String?, position: Int) {
        try {
            if (tv != null && (position >= 0 && position < cardFieldList.size)) {
                if (cardFieldList[position].fieldRequired) {
                    val color = ContextCompat.getColor(tv.context, R.color.dark_red2)
                    val spannable = SpannableString("$label *")
                    spannable.setSpan(ForegroundColorSpan(color), label!!.length, label.length + 2,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tv.text = spannable
                    UtilsNew.delegateAccessibility(tv, "$label ${context.getString(R.string.mandatory)}", null, TextView::class.java.name)

                } else {
                    tv.text = label
                    if (label != null) {
                        UtilsNew.delegateAccessibility(tv, label, null, TextView::class.java.name)
                    }

                }
            }
        } catch (exception: Exception) {
            Timber.e(exception, "Error setting text with asterisk")
        }
    }

    private fun initDate() {
        dateSequence = DateFormats.getDateFormatSequence(Resources.getSystem().configuration.locale)
    }

    /**
     * For date types, rebuilds the date layout in the order dateSequence gives. Each of the three
     * slots adds whichever box matches, with the two separators in between, and builds a hint:
     * DAY, MONTH, YEAR gives " (dd/MM/yyyy)". Non-date rows show the single text box instead.
     */
    private fun setupDateFields(holder: MyViewHolder, position: Int) {
        val fieldLabel = cardFieldList[position].fieldLabel
        if (cardFieldList[position].fieldType != null && (cardFieldList[position].fieldType != null) && (
                        cardFieldList[position].fieldType.equals("date and time", true) || cardFieldList[position]
                        .fieldType.equals("date", true))
        ) {
            holder.fieldValueET.visibility = View.GONE
            holder.llDate.visibility = View.VISIBLE
            // Clearing first lets the same boxes and separators be re-added on every rebind,
            // because addView throws for a view that already has a parent.
            holder.llDate.removeAllViews()
            var hintDate = " ("
            val views = ArrayList<EditText>()
            if (dateSequence!![0] == DateFormats.DAY) {
                holder.llDate.addView(holder.etDD)
                views.add(holder.etDD)
                hintDate += "dd"
            }
            if (dateSequence!![0] == DateFormats.MONTH) {
                holder.llDate.addView(holder.etMM)
                views.add(holder.etMM)
                hintDate += "MM"
            }
            if (dateSequence!![0] == DateFormats.YEAR) {
                holder.llDate.addView(holder.etYYYY)
                views.add(holder.etYYYY)
                hintDate += "yyyy"
            }
            holder.llDate.addView(holder.slashTV1)
            hintDate += "/"
            if (dateSequence!![1] == DateFormats.DAY) {
                holder.llDate.addView(holder.etDD)
                views.add(holder.etDD)
                hintDate += "dd"
            }
            if (dateSequence!![1] == DateFormats.MONTH) {
                holder.llDate.addView(holder.etMM)
                views.add(holder.etMM)
                hintDate += "MM"
            }
            if (dateSequence!![1] == DateFormats.YEAR) {
                holder.llDate.addView(holder.etYYYY)
                views.add(holder.etYYYY)
                hintDate += "yyyy"
            }
            holder.llDate.addView(holder.slashTV2)
            hintDate += "/"
            if (dateSequence!![2] == DateFormats.DAY) {
                holder.llDate.addView(holder.etDD)
                views.add(holder.etDD)
                hintDate += "dd"
            }
            if (dateSequence!![2] == DateFormats.MONTH) {
                holder.llDate.addView(holder.etMM)
                views.add(holder.etMM)
                hintDate += "MM"
            }
            if (dateSequence!![2] == DateFormats.YEAR) {
                holder.llDate.addView(holder.etYYYY)
                views.add(holder.etYYYY)
                hintDate += "yyyy"
            }
            hintDate += ")"
            // Only the first date row sets datePattern. Lowercased, " (dd/MM/yyyy)" becomes "
            // (dd/mm/yyyy)", which addDateWatcher trims and matches, and all rows then share that
            // one pattern.
            if (datePattern.isEmpty()) datePattern = hintDate.lowercase(Locale.ROOT)
            holder.dateFormatHintTV.text = hintDate
            // The hint view stays hidden; the order is shown through the label instead, for
            // example Birthday (dd/MM/yyyy).
            holder.dateFormatHintTV.visibility = View.GONE
            val dateLabel = "$fieldLabel$hintDate"
            setLabel(holder.labelTV, holder.fieldValueET, dateLabel, position)
            // With three boxes the range is 0 until 1, so only the first box gets its next-focus
            // target set to the second; moving on from there is handled by the text watchers.
            for (i in 0 until views.size - 2) {
                views[i].nextFocusDownId = views[i + 1].id
            }
        } else {
            setLabel(holder.labelTV, holder.fieldValueET, fieldLabel, position)
            holder.fieldValueET.visibility = View.VISIBLE
            holder.llDate.visibility = View.GONE
            holder.dateFormatHintTV.visibility = View.GONE
        }
    }

    /**
     * Opens a picker preset to today; context must be an Activity or the cast throws. Large and
     * extra-large screens use the dialog's default theme, and other screens use the Material light
     * min-width dialog theme. The adapter is the callback, so the chosen date arrives in
     * onDateSet.
     */
    private fun showDatePicker(label: String?) {

        val calendar = Calendar.getInstance()

        val datePickerSpinnerDialog: DatePickerSpinnerDialog?
        val screenSize = (context as Activity).resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        datePickerSpinnerDialog = if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            DatePickerSpinnerDialog(context, this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
        } else {
            DatePickerSpinnerDialog(
                    context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), android.R.style.Theme_Material_Light_Dialog_MinWidth
            )
        }
        datePickerSpinnerDialog.setPermanentTitle(label)
        datePickerSpinnerDialog.show()
    }

    private var datePattern = ""
    /**
     * Attached to each of the three date boxes. afterTextChanged saves all three boxes to the view
     * model and moves focus forward when a box is full or back when it is emptied; onTextChanged
     * mirrors the parts into the main box.
     */
    private fun addDateWatcher(et: EditText, holder: MyViewHolder, position: Int) {

        et.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                try {
                    cardFieldList[position].fieldKey?.let {
                        // All three boxes are saved on a change to any one of them, so the maps
                        // hold a matching triple for the key.
                        viewModel.dayValues.put(it, holder.etDD.text.toString())
                        viewModel.monthValues.put(it, holder.etMM.text.toString())
                        viewModel.yearValues.put(it, holder.etYYYY.text.toString())
                    }
                    val lenMM = holder.etMM.text.length
                    val lenDD = holder.etDD.text.length
                    val lenYYYY = holder.etYYYY.text.length
                    // Focus order follows datePattern. yyyy/mm/dd, yyyy/dd/mm and dd/mm/yyyy have
                    // their own branches; anything else, including mm/dd/yyyy or an empty pattern,
                    // uses month, day, year. In dd/mm/yyyy, a second day digit moves to month, a
                    // second month digit moves to year, and clearing month or year steps back one
                    // box.
                    when (datePattern.trim()) {
                        "(yyyy/mm/dd)" -> {
                            if (holder.etYYYY.hasFocus() && lenYYYY == 4) {
                                holder.etMM.requestFocus()
                            } else if (holder.etMM.hasFocus() && lenMM == 2) {
                                holder.etDD.requestFocus()
                            } else if (holder.etMM.hasFocus() && lenMM == 0) {
                                holder.etYYYY.requestFocus()
                            } else if (holder.etDD.hasFocus() && lenDD == 0) {
                                holder.etMM.requestFocus()
                            }
                        }
                        "(yyyy/dd/mm)" -> {
                            if (holder.etYYYY.hasFocus() && lenYYYY == 4) {
                                holder.etDD.requestFocus()
                            } else if (holder.etDD.hasFocus() && lenDD == 2) {
                                holder.etMM.requestFocus()
                            } else if (holder.etDD.hasFocus() && lenDD == 0) {
                                holder.etYYYY.requestFocus()
                            } else if (holder.etMM.hasFocus() && lenMM == 0) {
                                holder.etDD.requestFocus()
                            }
                        }
                        "(dd/mm/yyyy)" -> {
                            if (holder.etDD.hasFocus() && lenDD == 2) {
                                holder.etMM.requestFocus()
                            } else if (holder.etMM.hasFocus() && lenMM == 2) {
                                holder.etYYYY.requestFocus()
                            } else if (holder.etMM.hasFocus() && lenMM == 0) {
                                holder.etDD.requestFocus()
                            } else if (holder.etYYYY.hasFocus() && lenYYYY == 0) {
                                holder.etMM.requestFocus()
                            }
                        }
                        else -> {
                            if (holder.etMM.hasFocus() && lenMM == 2) {
                                holder.etDD.requestFocus()
                            } else if (holder.etDD.hasFocus() && lenDD == 2) {
                                holder.etYYYY.requestFocus()
                            } else if (holder.etDD.hasFocus() && lenDD == 0) {
                                holder.etMM.requestFocus()
                            } else if (holder.etYYYY.hasFocus() && lenYYYY == 0) {
                                holder.etDD.requestFocus()
                            }
                        }
                    }
                } catch (exception: Exception) {
                    Timber.d(exception)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Mirrors the parts into the main box. All three empty gives empty text. A month from
            // 1 to 12 gives the short month name, then the day and year: month 3 with day 7 gives
            // the third short name, a space, 7, a comma and the year. Any other month gives
            // 00/00/0000.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val dd = holder.etDD.text.toString()
                val mm = holder.etMM.text.toString()
                val yyyy = holder.etYYYY.text.toString()
                if (dd.isEmpty() && mm.isEmpty() && yyyy.isEmpty()) {
                    holder.fieldValueET.setText("")
                } else if (mm.isNotEmpty() && mm.toIntOrNull() != null && (mm.toInt() in 1..12)) {
                    // DateFormatSymbols() uses the default locale, not the adapter's locale
                    // string.
                    val dfs = DateFormatSymbols()
                    val months: Array<String> = dfs.shortMonths
                    val monthName = "${months[mm.toInt() - 1]} $dd, $yyyy"
                    holder.fieldValueET.setText(monthName)
                } else {
                    holder.fieldValueET.setText("00/00/0000")
                }
            }
        })
    }

    /**
     * Reads the Date in UTC and writes zero-padded parts: day 5 becomes 05, and Calendar.MONTH 0
     * becomes 01 because that field is zero-based. The year is written unpadded. The savedValues
     * path shifts its date first with toLocalMillis so the UTC reading shows the local day.
     */
    private fun setDateFields(holder: MyViewHolder, date: Date) {
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        cal.time = date
        if (cal.get(Calendar.DAY_OF_MONTH) <= 9) holder.etDD.setText("0" + cal.get(Calendar.DAY_OF_MONTH))
        else holder.etDD.setText("" + cal.get(Calendar.DAY_OF_MONTH))
        if (cal.get(Calendar.MONTH) + 1 <= 9) holder.etMM.setText("0" + (cal.get(Calendar.MONTH) + 1))
        else holder.etMM.setText("" + (cal.get(Calendar.MONTH) + 1))
        holder.etYYYY.setText("" + cal.get(Calendar.YEAR))

    }

    /**
     * For date rows, registers the three date boxes and attaches a date watcher to each; then, for
     * every row, lays it out through setupDateFields.
     */
    private fun configureFieldInput(holder: MyViewHolder, position: Int) {
        if (cardFieldList[position].fieldType != null && (cardFieldList[position].fieldType.equals("date and time",
                        true) || cardFieldList[position].fieldType.equals("date", true))
        ) {

            // This local list shadows the fieldViewList property, hence this.fieldViewList when it
            // is stored by position below.
            val fieldViewList = ArrayList<EditText>()
            fieldViewList.add(holder.etDD)
            fieldViewList.add(holder.etMM)
            fieldViewList.add(holder.etYYYY)
            (this.fieldViewList)[position] = fieldViewList
            addDateWatcher(holder.etDD, holder, position)
            addDateWatcher(holder.etMM, holder, position)
            addDateWatcher(holder.etYYYY, holder, position)
        } else {
            fieldViewList[position] = ArrayList()
        }
        setupDateFields(holder, position)
    }

    /**
     * Show fields validation error messages after call card issue response API.
     */
    fun showErrors(errorInfo: List<IssueCardResponse.ErrorInfo>?) {
        // For each error, the first box whose fieldKey tag equals the error's fieldKey gets the
        // message, the error background and red text, and then takes focus; when several errors
        // match, focus ends on the last one handled. Errors with no matching box are ignored, and
        // a null list does nothing.
        if (errorInfo != null) {
            for (errorInfo in errorInfo) {
                for (j in 0 until this.getEditTextArrayList().size) {
                    val tag = this.getEditTextArrayList()[j].tag as String
                    if (tag == errorInfo.fieldKey) {
                        // j indexes both the compacted box list and tvErrorList; the two line up
                        // while every earlier row has been bound.
                        tvErrorList[j]!!.text = errorInfo.errorMessage
                        tvErrorList[j]!!.visibility = View.VISIBLE
                        this.getEditTextArrayList()[j].background = context.resources.getDrawable(R.drawable.bg_fields_errors)
                        this.getEditTextArrayList()[j].setTextColor(context.resources.getColor(R.color.red_l))
                        this.getEditTextArrayList()[j].clearFocus()
                        this.getEditTextArrayList()[j].isFocusable = true
                        this.getEditTextArrayList()[j].isFocusableInTouchMode = true
                        this.getEditTextArrayList()[j].requestFocus()
                        break
                    }
                }

            }
        }
    }

    /**
     * Return the size of your dataset (invoked by the layout
     * manager).
     */
    override fun getItemCount(): Int {
        return cardFieldList.size
    }

    /**
     * Builds day-month-year text from the picker, with the month made one-based and no zero
     * padding: day 5 of month index 0 gives 5-1 and then the year. It converts that to ISO, then
     * to the field's fieldFormat, and writes it to the etListFV entry at the stored position. A
     * conversion failure is logged and leaves the box unchanged.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val month = monthOfYear + 1
        val dateMMddyyyy = "$dayOfMonth-$month-$year"
        try {
            val formats = DateFormats()
            val dateIso = DateFormats().convertDateInToIsoFormat(dateMMddyyyy)
            etListFV[position].setText(formats.convertIsoFormatToDateAsDateFormat(dateIso,
                    cardFieldList[position].fieldFormat))
        } catch (exception: Exception) {
            Timber.d(exception)
        }
    }

    companion object {
        /**
         * Adds the default zone's offset at that instant, so a UTC reading of the result shows the
         * wall-clock fields that a local reading of the input would. With a +3h zone (10,800,000
         * ms), local 00:30 is 21:30 UTC on the previous day; adding the offset gives 00:30 UTC on
         * the local day.
         */
        fun toLocalMillis(utcMillis: Long): Long {
            val gmtOffset = TimeZone.getDefault().getOffset(utcMillis)
            return utcMillis + gmtOffset
        }
    }
}
