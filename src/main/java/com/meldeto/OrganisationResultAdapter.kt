/*
 * Lists organizations in an adapter-backed list and routes a tap on a row's container to one of
 * several outcomes. getView recycles row views through a ViewHolder kept in the view tag, fills in
 * the name, a comma-joined address and an optional verification badge, and wires the click to
 * onItemClick. onItemClick records the organization in DataHolder and the tapped position, then
 * does one of three things: it hands the position straight to the click listener, runs the region
 * and verification checks in handleSelection, or requires a login first. handleSelection then
 * either asks the region listener for a region, opens a card template screen for an active
 * institution, or shows that institution's error screen.
 */
package com.meldeto

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.dorbedex.dorbedex.R
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.CardTemplateFragment
import com.quarevex.InviteOnlyCardFragment
import com.dorbedex.dorbedex.LoginEmailPhoneActivity
import com.dorbedex.dorbedex.SessionState
import com.zenmedex.model.Error
import com.zenmedex.model.Organization
import com.utilities.CountryInfoJson
import com.utilities.InstitutionStatusEnum
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.singleton.DataHolder
import app.prefs.PreferenceStore
import timber.log.Timber

/**
 * When directSelect is true, onItemClick skips every region and login check. regionListener may be
 * null, in which case a region mismatch in handleSelection just ends the click with no visible
 * result.
 */
class OrganisationResultAdapter(
    private val context: Context,
    private val organizationList: ArrayList<Organization>,
    private val instituteName: String,
    private val organizationListener: OrganisationClickListener,
    private val regionListener: RegionRequiredListener? = null,
    private val directSelect: Boolean = false
) : BaseAdapter() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Construction throws ClassCastException unless the given context is a FragmentActivity, which
     * is needed to host the fragment transactions and to start the login activity.
     */
    private val activity = context as FragmentActivity
    private val sharedPreferenceData = PreferenceStore()
    private val databaseHelper = DatabaseHelperDashBoardInfo.getInstance(context.applicationContext)

    private val cache = HashMap<String, Any>()
    private val bundle = Bundle()

    /**
     * Stays -1 until the first click. It is set on every click before any branching, so
     * getSelectedPosition reports the last tapped row even when a login or region check stops the
     * flow.
     */
    private var selectedPosition = -1

    // -------------------- Listeners --------------------

    interface OrganisationClickListener {
        fun onOrganizationSelected(position: Int)
    }

    interface RegionRequiredListener {
        /**
         * This adapter only calls it from handleSelection, always with needsRefresh set to true.
         */
        fun onRegionNeeded(regionCode: String, position: Int, needsRefresh: Boolean)
    }

    // -------------------- ViewHolder --------------------

    private class ViewHolder(view: View) {
        val nameView: TextView = view.findViewById(R.id.institute_name)
        val placeView: TextView = view.findViewById(R.id.institute_place_name)
        /**
         * Nullable, so a layout without this id gets no click listener and its rows do not react
         * to taps.
         */
        val container: LinearLayout? = view.findViewById(R.id.institute_container)
        val statusView: TextView = view.findViewById(R.id.tv_verification_status)
        val verificationLayout: LinearLayout = view.findViewById(R.id.layout_verification_parent)
        val verificationIcon: AppCompatImageView = view.findViewById(R.id.iv_verification)
    }

    // -------------------- Helpers --------------------

    private fun getRegionAbbreviation(country: String?): String =
        try {
            val countryCode = CountryInfoJson().getDefaultRegionShortCode(context, country)
            // A null region from getRegion and any exception both yield an empty abbreviation,
            // which handleSelection then compares against the stored default region.
            databaseHelper.getRegion(countryCode)?.abbr ?: ""
        } catch (e: Exception) {
            Timber.e(e, "Error fetching region")
            ""
        }

    private fun onItemClick(org: Organization, position: Int, button: View) {
        DataHolder.organization = org
        selectedPosition = position

        // A non-empty SUCCESS_DASHBOARD secure string counts as having a stored region; only then
        // are the region and verification checks made.
        val isDefaultRegionAvailable =
            sharedPreferenceData.getSecureString(context, "SUCCESS_DASHBOARD").isNotEmpty()

        val regionAbbr = getRegionAbbreviation(org.country)
        // Only a status equal to ACTIVE's status counts as verified; any other or null status
        // leads to the error screen.
        val isVerified = org.institutionStatus == InstitutionStatusEnum.ACTIVE.status

        // Branch order matters: directSelect wins even when a dashboard value is stored, and the
        // login path is reached only when neither of the first two applies.
        when {
            directSelect -> {
                organizationListener.onOrganizationSelected(position)
            }

            isDefaultRegionAvailable -> {
                handleSelection(org, regionAbbr, position, isVerified)
            }

            else -> {
                val session = SessionState.getInstance()
                // An existing exported session lets the listener handle the selection with no
                // login step.
                if (session != null && session.isExported()) {
                    organizationListener.onOrganizationSelected(position)
                } else {
                    // Without an exported session the login screen opens for request 37, then the
                    // flags are set so the pending selection can resume after login (the host's
                    // result for 37); no flags are set if getInstance returns null.
                    Utils.startActivityForResult(
                        activity,
                        LoginEmailPhoneActivity::class.java,
                        null,
                        true,
                        37,
                        "Log In"
                    )
                    SessionState.getInstance()?.apply {
                        setQueued(true)
                        setScanned(true)
                    }
                }
            }
        }
    }

    private fun handleSelection(
        organization: Organization,
        regionAbbr: String,
        position: Int,
        isVerified: Boolean
    ) {
        val defaultRegion =
            sharedPreferenceData.getSecureString(context, "DEFAULT_REGION")

        // Because of short-circuiting, saveRegionIfPresent runs only on a mismatch. Example: org
        // region "CA" and stored "ca" are equal ignoring case, so the region is valid. With stored
        // "US", "CA" becomes the new default if a dashboard user row has that region; otherwise
        // the region listener is asked.
        val regionInvalid =
            !regionAbbr.equals(defaultRegion, ignoreCase = true)
                    && !saveRegionIfPresent(regionAbbr)

        if (regionInvalid) {
            regionListener?.onRegionNeeded(regionAbbr, position, true)
            return
        }

        if (isVerified) openCardsFragment(organization)
        else showErrorFragment(organization.error)
    }

    private fun openCardsFragment(organization: Organization) {
        // Only the first card is used, and an organization with no cards opens nothing.
        val card = organization.cards.firstOrNull() ?: return

        UtilsNew.callFragmentWithBundle(
            CardTemplateFragment(),
            activity,
            activity::class.java.simpleName,
            Bundle().apply {
                putString("CARD_NAME", card.cardName)
                // Fixed at "0", in line with always passing the first card.
                putString("SELECT_DATA_POSITION", "0")
                putString("institute_name", instituteName)
                putString("TERMS_CONDITION", card.termsConditions)
            }
        )
    }

    private fun showErrorFragment(error: Error) {
        UtilsNew.callFragmentWithBundle(
            InviteOnlyCardFragment(),
            activity,
            activity::class.java.simpleName,
            Bundle().apply {
                putString("ERROR_MESSAGE", error.errorMessage)
            }
        )
    }

    /**
     * Returns whether a dashboard user row has this region. Only a true result stores it as
     * DEFAULT_REGION, so a false result leaves the previous default untouched.
     */
    private fun saveRegionIfPresent(regionAbbr: String): Boolean {
        val exists = databaseHelper.isColumnValuePresent(
            "iDeeDashboardUserInfo",
            "region",
            regionAbbr
        )
        if (exists) {
            sharedPreferenceData.putString(context, "DEFAULT_REGION", regionAbbr)
        }
        return exists
    }

    // -------------------- Public --------------------

    fun getSelectedPosition(): Int = selectedPosition

    // -------------------- Adapter --------------------

    override fun getCount(): Int = organizationList.size

    override fun getItem(position: Int): Any = organizationList[position]

    /**
     * The id is the row position, so ids are not stable across changes to the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        val view: View

        // A new row is inflated only when no recycled view is given. Otherwise the ViewHolder
        // saved in its tag is reused, which needs every recycled view to have come from this
        // adapter.
        if (convertView == null) {
            view = inflater.inflate(R.layout.organisation_result, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        val organization = organizationList[position]

        holder.nameView.apply {
            text = organization.name
            contentDescription = organization.name
        }

        // The listener is reset on every bind so that a recycled row reports its current
        // organization and position, not the ones it was created with.
        holder.container?.setOnClickListener {
            onItemClick(organization, position, it)
        }

        // Example: city "Pune", a null state and country "India" give "Pune, India". Parts for
        // which Utils.isNull returns true are also dropped, and if every part is dropped the line
        // is empty.
        val address = listOfNotNull(
            organization.city?.takeUnless { Utils.isNull(it) },
            organization.state?.takeUnless { Utils.isNull(it) },
            organization.country?.takeUnless { Utils.isNull(it) }
        )

        holder.placeView.text = address.joinToString(", ")

        // Every branch sets visibility explicitly because a recycled row may still show the
        // previous badge. Color.parseColor throws IllegalArgumentException on a malformed
        // labelColor, and that or any other exception hides the whole badge.
        try {
            organization.tags?.verification?.let {
                holder.verificationLayout.isVisible = true
                holder.statusView.apply {
                    text = it.label
                    setTextColor(Color.parseColor(it.labelColor))
                }

                // Only the exact string "SUCCESS" shows the check icon.
                if (it.icon == "SUCCESS") {
                    holder.verificationIcon.setImageResource(R.drawable.ic_check)
                    holder.verificationIcon.isVisible = true
                } else {
                    holder.verificationIcon.isVisible = false
                }
            } ?: run {
                holder.verificationLayout.isVisible = false
            }
        } catch (e: Exception) {
            Timber.e(e)
            holder.verificationLayout.isVisible = false
        }

        return view
    }
}
