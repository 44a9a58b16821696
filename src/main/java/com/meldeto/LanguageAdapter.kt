/*
 * Lists the app's languages from two parallel string arrays, names for display and values for the
 * locale, and marks the row whose value matches the current locale. Tapping a row applies that
 * locale and restarts the dashboard activity. That step casts the context to an Activity, so the
 * adapter must be given one. Each row is announced to accessibility services as a button.
 */
package com.meldeto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.about.LanguageFragment
import databinding.LanguageItemBinding
import app.resources.ArrayIds
import app.resources.StringIds
import app.ui.ElementType
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.utilities.AccessibilityRolesEnum
import com.utilities.Constants
import com.utilities.LocaleManager
import com.utilities.UtilsNew

class LanguageAdapter(private val context: Context):RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
    /**
     * Both arrays are read by the same index, so they must have equal length and matching order.
     * The item count comes from the names array.
     */
    private val localeNames: Array<String> = context.resources.getStringArray(ArrayIds.LOCALE_NAMES)
    private val localeValues: Array<String>  = context.resources.getStringArray(ArrayIds.LOCALE_VALUES)

    fun bindItem(holder: LanguageViewHolder, i: Int){
        holder.bind(localeNames[i],localeValues[i])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    )= LanguageViewHolder(LanguageItemBinding.inflate(LayoutInflater.from(context),parent,false))

    override fun getItemCount()=localeNames.size

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        bindItem(holder,position)
    }

    inner class LanguageViewHolder constructor(private val binding:LanguageItemBinding):RecyclerView.ViewHolder(binding.root){


        fun bind(language:String,languageValue:String){
            // A local copy lets the spoken label gain the selected suffix while the visible text
            // and content description, set just below, keep the plain name.
            var language = language
            binding.linearCardName.contentDescription = language
            binding.tvLanguage.text = language
            binding.linearCardName.setOnClickListener {
                onLanguageClick(languageValue,this@LanguageAdapter,it)
            }

            // Both branches set visibility because view holders are reused. INVISIBLE keeps the
            // indicator's space, so unselected rows stay aligned.
            if (LocaleManager.getLanguage(context) == languageValue) {
                binding.selectedIndicator.visibility = View.VISIBLE
                language += " " + context.getString(StringIds.SELECTED)
            }
            else
                binding.selectedIndicator.visibility = View.INVISIBLE

            UtilsNew.delegateAccessibility(binding.linearCardName, language,
                AccessibilityRolesEnum.BUTTON.role, ElementType.of(ElementType.BUTTON).javaClass.name
            )
        }


        private fun onLanguageClick(languageValue: String,adapter: LanguageAdapter,view: View){
            // A tap on the language already current in LanguageFragment does nothing, so no
            // restart happens.
            if(LanguageFragment.currentLanguage==languageValue)
                return
            Constants.isFromWithinApp = true
            LocaleManager.updateResources(adapter.context, languageValue)
            // Restart the dashboard so the new locale takes effect
            (adapter.context as Activity).finish()
            val intent = Intent(adapter.context, DashboardNativeActivity::class.java)
            // CLEAR_TOP reuses an existing dashboard in the task and closes the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            adapter.context.startActivity(intent)
        }
    }
}
