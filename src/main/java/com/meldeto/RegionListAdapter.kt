/*
 * Shows regions in a RecyclerView and marks each row by how its abbreviation relates to the stored
 * DEFAULT_REGION and to the regions of saved dashboard users. bindRegion picks each row's state
 * and wires two clicks: the row itself goes to onRegionItemClick, and the login or settings text
 * goes to onSettingsClick. Switching to another region that already has a logged-in user first
 * asks for confirmation in a dialog, then rewrites DEFAULT_REGION and clears CURRENT_REGION.
 * Selections reach the host through RegionClickListener.onRegionSelected with the row position.
 */
package com.meldeto

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorbedex.dorbedex.R
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.Id123Application
import com.zenmedex.model.Organization
import com.zalvenor.model.Region
import com.utilities.CustomTypefaceSpan
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import app.prefs.PreferenceStore
import profile.ui.ProfileFragment
import app.about.SettingsFragment

class RegionListAdapter(
    private val mContext: Context,
    regions: ArrayList<Region>?,
    private val listener: RegionClickListener,
    private var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo,
    private val sharedPreferenceData: PreferenceStore,
) : RecyclerView.Adapter<RegionListAdapter.RegionViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * A null list becomes an empty one, so getItemCount returns 0.
     */
    private var regions = regions ?: ArrayList()
    interface RegionClickListener {
        fun onRegionSelected(position: Int)
    }

    /**
     * Replaces the text with the label coloured in theme_color, set in Roboto Regular when that
     * font resolves, and underlined across its full length. The font is loaded through the
     * application instance, and the !! throws if getInstance returns null.
     */
    private fun styleText(context: Context, textView: TextView, label: String) {
        textView.text = ""
        val instance = Id123Application.getInstance()

        val typeface = ResourcesCompat.getFont(instance!!, R.font.roboto_regular)
        val ssbMessage = SpannableString(label)
        val color = context.resources.getColor(R.color.theme_color)
        ssbMessage.setSpan(ForegroundColorSpan(color), 0, ssbMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssbMessage.setSpan(typeface?.let { CustomTypefaceSpan("roboto_regular.ttf", it) }, 0, ssbMessage.length, 0)
        ssbMessage.setSpan(UnderlineSpan(), 0, ssbMessage.length, 0)
        textView.text = ssbMessage
    }

    private fun onRegionItemClick(position: Int, view: View) {
        // The tag is the position string written by bindRegion, so parseInt equals position for
        // the row as it was bound.
        val tagPosition = view.tag as String

        val parseInt = tagPosition.toInt()
        // Example: logged-in regions "US" and "EU" with default "US". Tapping EU opens the switch
        // dialog, tapping US returns without any callback, and tapping a region outside that list,
        // such as "AP", calls the listener at once.
        if (databaseHelperDashBoardInfo.allLoginRegionAbbr.contains(regions[position].abbr)) {
            val selectedRegion = sharedPreferenceData.getSecureString(mContext, "DEFAULT_REGION")
            if (selectedRegion != regions[position].abbr) {
                DialogBox(mContext, mContext.resources.getString(R.string.switch_account), mContext.resources.getString(R.string.switch_region_message, regions[position].name), mContext.resources.getString(R.string.ok), mContext.resources.getString(R.string.cancel), object : IDialogBoxListener {
                    override fun onDialogOkPressed() {
                        // DEFAULT_REGION is written and CURRENT_REGION removed before the listener
                        // runs, so the host already sees the new region.
                        sharedPreferenceData.putString(mContext, "DEFAULT_REGION", regions[position].abbr)
                        sharedPreferenceData.remove(mContext, "CURRENT_REGION")
                        listener.onRegionSelected(parseInt)
                    }

                    override fun onDialogCancelPressed() {
                    }

                    override fun getListSelectData(layoutPosition: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                    }

                    override fun getInputData(input: CharSequence) {
                    }

                }, false)
            } else return
        } else {
            listener.onRegionSelected(parseInt)
        }
    }

    private fun onSettingsClick(holder: RegionViewHolder, position: Int, view: View) {
        // The shown text decides the action: the settings label opens SettingsFragment, and
        // anything else, such as the log in label, goes to the listener as a selection.
        if (holder.loginView.text.toString() == mContext.resources.getString(R.string.settings)) {
            // With more than one dashboard user row, the settings screen is opened through
            // setFragmentWithBundle along with the CURRENT_REGION key and this row's abbreviation;
            // with one row or none it opens with no arguments.
            if (databaseHelperDashBoardInfo.getRowCount("iDeeDashboardUserInfo") > 1) {
                Utils.setFragmentWithBundle(SettingsFragment(), ProfileFragment.LOG_TAG, mContext, Bundle(), "CURRENT_REGION", regions[position].abbr)
            } else {
                Utils.callFragmentWithoutBundle(SettingsFragment(), mContext as FragmentActivity, SettingsFragment.TAG)
            }
        } else listener.onRegionSelected(position)
    }

    fun bindRegion(holder: RegionViewHolder, position: Int) {
        holder.cardNameView.text = regions[position].name
        // Stored as a string because onRegionItemClick reads the tag back with toInt.
        holder.rootLayout.tag = "" + position

        holder.rootLayout.setOnClickListener { onRegionItemClick(position, it) }

        val selectedRegion = sharedPreferenceData.getSecureString(mContext, "DEFAULT_REGION")
        // There are three row states. The default region gets a white check, another region with a
        // saved dashboard user gets a theme-tinted circle, and any other region shows the log in
        // text with no icon background. The first two still style the settings label but hide it.
        if (selectedRegion == regions[position].abbr) {
            styleText(mContext, holder.loginView, mContext.resources.getString(R.string.settings))
            holder.loginView.visibility = View.GONE
            holder.selectionIcon.background = mContext.resources.getDrawable(R.drawable.ic_check_white)
        } else if (regions[position].abbr?.let {
                databaseHelperDashBoardInfo.isColumnValuePresent(
                    "iDeeDashboardUserInfo", "region",
                    it
                )
            } == true) {
            styleText(mContext, holder.loginView, mContext.resources.getString(R.string.settings))
            holder.loginView.visibility = View.GONE
            holder.selectionIcon.background = mContext.resources.getDrawable(R.drawable.circle_bg)
            holder.selectionIcon.background.setTint(mContext.resources.getColor(R.color.theme_color))
        } else {
            styleText(mContext, holder.loginView, mContext.resources.getString(R.string.log_in))
            holder.loginView.visibility = View.VISIBLE
            holder.selectionIcon.background=(null)
        }

        holder.loginView.setOnClickListener { onSettingsClick(holder, position, it) }

    }


    inner class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardNameView: TextView = itemView.findViewById(R.id.tv_card_name)
        val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root_layout)
        val selectionIcon: ImageView = itemView.findViewById(R.id.iv_selection)
        val loginView: TextView = itemView.findViewById(R.id.tv_login)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        // Inflated with a null parent, so the layout_ attributes on the row's root are not
        // applied.
        val itemView = inflater.inflate(R.layout.region_item, null, false)
        return RegionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return regions.size
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        bindRegion(holder, position)
    }
}
