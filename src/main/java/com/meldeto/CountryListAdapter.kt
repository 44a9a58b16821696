/*
 * Shows a list of countries, each row with name, code, dial code and a flag, grouped into sections
 * by the first character of each country's sort name. Tapping a row returns that country's code,
 * dial code, region and name to the hosting activity through Utils.setResultFromActivity. getView
 * and renderView both reuse recycled views by keeping the binding in the view's tag. getHeaderId
 * and positionForLetter both read the first character of the sort name, so the section ids and
 * letter lookups line up. setCountryList swaps the backing list and refreshes every row.
 */
package com.meldeto

import model.CountryItem
import databinding.ItemSelectcountryLayoutBinding
import databinding.ListItemSelectCountryBinding
import listheaders.HeaderIndexer
import app.resources.StringIds

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.utilities.Utils
import com.utilities.UtilsNew

import java.io.IOException
import java.util.Locale

import timber.log.Timber

class CountryListAdapter(
    mContext: Context,
    mCountryList: ArrayList<CountryItem>,
) : BaseAdapter(), HeaderIndexer {
    private val context: Context = mContext
    /**
     * The constructor casts the context to Activity, so building this adapter with a non-Activity
     * context throws ClassCastException.
     */
    private val activity = mContext as Activity
    private var countryList = mCountryList
    private val layoutInflater = LayoutInflater.from(mContext)
    /**
     * Reused across clicks and cleared before each fill, so it holds only the latest selection.
     */
    private val selectedData = ArrayList<String?>()

    override fun getCount(): Int = countryList.size

    override fun getItem(i: Int): Any = countryList[i]

    override fun getItemId(i: Int): Long = i.toLong()

    override fun getView(
        i: Int,
        view: View?,
        parent: ViewGroup,
    ): View {
        var convertView = view
        var binding: ListItemSelectCountryBinding
        // A null view means nothing is recycled, so the row is inflated and its binding stored in
        // the tag for later reuse.
        if (convertView == null) {
            binding = ListItemSelectCountryBinding.inflate(layoutInflater, parent, false)
            convertView = binding.root
            convertView.tag = binding
        } else {
            binding = convertView.tag as ListItemSelectCountryBinding
        }

        val country = countryList[i]
        binding.tvCountryName.text = country.name
        binding.tvCountryCode.text = country.code
        binding.tvDialCode.text = country.dialCode
        // A country with a null code looks up "flags/.png", which normally fails and leaves the
        // flag empty.
        binding.ivFlag.setImageDrawable(loadFlagDrawable(context, country.code.orEmpty()))

        // Hands the picked country's fields back to the calling activity
        binding.layoutCountry.setOnClickListener { v ->
            selectedData.clear()
            // The order code, dial code, region, name is the order the receiver reads the array
            // in.
            selectedData.addAll(listOf(country.code, country.dialCode, country.region, country.name))
            Utils.setResultFromActivity(activity, "KEY_ARRAY_DATA", selectedData)
        }

        val row = binding.root
        // Builds one spoken description, such as "Country. Austria, Country code. AT, Dial code.
        // +43." in English, so the row is read as a single unit.
        val content =
            "${context.getString(StringIds.label_country)}. ${country.name}, " +
                "${context.getString(StringIds.label_country_code)}. ${country.code}, " +
                "${context.getString(StringIds.label_dial_code)}. ${country.dialCode}."
        UtilsNew.delegateAccessibility(row, content)

        return convertView
    }

    // Sections are keyed by the first character of the sort name
    override fun getHeaderId(i: Int): Long =
        countryList[i]
            .sortName
            .firstOrNull()
            ?.code
            ?.toLong() ?: 0L

    // Section header showing the first character of the sort name
    override fun renderView(
        i: Int,
        view: View?,
        group: ViewGroup,
    ): View {
        var convertView = view
        var binding: ItemSelectcountryLayoutBinding
        if (convertView == null) {
            binding = ItemSelectcountryLayoutBinding.inflate(layoutInflater, group, false)
            convertView = binding.root
            convertView.tag = binding
        } else {
            binding = convertView.tag as ItemSelectcountryLayoutBinding
        }

        // An empty or null sort name leaves the header text blank.
        binding.tvHeader.text =
            countryList[i]
                .sortName
                ?.firstOrNull()
                ?.toString() ?: ""
        return convertView
    }

    /**
     * Scans from the top and returns the index of the first country whose upper-cased sort name
     * starts with the character code i; for example, 65 finds the first 'A' entry. Returns -1 when
     * nothing matches.
     */
    fun positionForLetter(i: Int): Int {
        var tempPosition = 0
        for (date in countryList) {
            if (date.sortName
                    .uppercase(
                        Locale.getDefault()
                    ).firstOrNull()
                    ?.code == i
            ) {
                return tempPosition
            }
            tempPosition += 1
        }
        return -1
    }

    /**
     * Keeps the given list by reference rather than copying it, then redraws every row.
     */
    fun setCountryList(newCountryList: ArrayList<CountryItem>) {
        countryList = newCountryList
        notifyDataSetChanged()
    }

    /**
     * Reads a PNG from the app's assets; a missing file is logged at debug level and gives null,
     * so the row shows no flag.
     */
    private fun loadFlagDrawable(
        context: Context,
        code: String,
    ): Drawable? =
        try {
            context.assets.open("flags/$code.png").use { Drawable.createFromStream(it, null) }
        } catch (e: IOException) {
            Timber.d(e)
            null
        }
}
