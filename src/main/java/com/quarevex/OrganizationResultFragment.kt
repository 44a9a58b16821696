package com.quarevex

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SessionState
import com.zenmedex.model.OrgCard
import com.zenmedex.model.Organization
import com.utilities.CountryInfoJson
import com.utilities.IDialogBoxListener
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import region.OrganisationFlowListener
import timber.log.Timber

class OrganizationResultFragment {

    /**
     * Orders by name with Kotlin's compareValues, so organizations with a null name sort before
     * all named ones.
     */
    class OrganisationNameComparator : Comparator<Organization> {
        override fun compare(organization1: Organization, organization2: Organization): Int {
            return compareValues(organization1.name, organization2.name)
        }
    }

    private class OrganisationResultPostCoroutine(
        private val institute: String?,
        private val activity: OrganizationResultFragment,
        private val userCountryShortName: String?,
        private val idiId: String?,
        private val appVersion: String?,
        private val appType: String?,
        private val searchType: String?,
        private val organizationCountryCode: String?,
        private val latitude: String?,
        private val longitude: String?,
        private val zipCode: String?,
        private val radius: String?,
        private val distanceUnit: String?,
        private val organizationName: String?,
        private val defaultRadius: String?,
        private val currentRegion: String?,
        private val phoneCountryShortName: String?
    ) {
        /**
         * Any exception from the region lookup or the search call is logged and swallowed, so no
         * search is sent and the fragment gets no callback.
         */
        fun invoke() {
            try {
                val regionShortCode = if (!Utils.isNull("")) null else institute
                val countryInfo = CountryInfoJson()
                val defaultRegionShortCode = countryInfo.getDefaultRegionShortCode(activity.requireContext(), userCountryShortName)
                // The default region is stored as CURRENT_REGION before the search starts. It is
                // also passed to the search separately from the currentRegion argument.
                activity.preferences.putString(activity.requireContext(), "CURRENT_REGION", defaultRegionShortCode)
                activity.repository?.searchOrganisations(
                    activity.requireContext(),
                    idiId,
                    appVersion,
                    appType,
                    regionShortCode,
                    searchType,
                    organizationCountryCode,
                    latitude,
                    longitude,
                    zipCode,
                    radius,
                    distanceUnit,
                    organizationName,
                    defaultRadius,
                    currentRegion,
                    userCountryShortName,
                    phoneCountryShortName,
                    activity,
                    defaultRegionShortCode
                )
            } catch (e: Exception) {
                Timber.e(e, "Error in organisationResultPostApiAsync()")
            }
        }
    }

    private class ProgressDialogCoroutine(private val fragment: OrganizationResultFragment) {
        /**
         * A "load more" request uses the inline progress bar, and the bar must already exist
         * because of the !!. Otherwise a dialog is created once and reused on later calls. It is
         * only shown by ProgressVisibilityCoroutine.
         */
        fun invoke() {
            if (fragment.isLoadingMore) {
                fragment.progressBar!!.visibility = View.VISIBLE
            } else if (fragment.progressDialog == null) {
                fragment.progressDialog = ProgressDialogFragment()
            }
        }
    }

    private class ProgressVisibilityCoroutine(private val fragment: OrganizationResultFragment) {
        /**
         * Clearing isLoadingMore here sends the next request back to the dialog path. If
         * ProgressDialogCoroutine has not created the dialog yet, nothing is shown.
         */
        fun invoke() {
            if (fragment.isLoadingMore) {
                fragment.isLoadingMore = false
                fragment.progressBar!!.visibility = View.VISIBLE
            } else if (fragment.progressDialog != null && !fragment.progressDialog!!.isAdded) {
                fragment.progressDialog!!.show(fragment.childFragmentManager, "ProgressDialogFragment")
            }
        }
    }

    private class OrganisationDataCollectCoroutine(
        private val fragment: OrganizationResultFragment,
        private val currentRegion: String
    ) {
        /**
         * A missing argument key gives null for that field, and it is forwarded as null to the
         * search.
         */
        fun invoke() {
            val version = Utils.getVersionCodeName(fragment.activity, false)
            val appType = fragment.getString(R.string.app_type)
            val institute = fragment.argumentsMap?.get("INSTITUTE_VALUE")
            val searchType = fragment.searchType
            val organisationCountryCode = fragment.argumentsMap?.get("ORGANISATION_COUNTRY_CODE")
            val latitude = fragment.argumentsMap?.get("ORGANISATION_LATITUDE")
            val longitude = fragment.argumentsMap?.get("ORGANISATION_LONGITUDE")
            val zipCode = fragment.argumentsMap?.get("ORGANISATION_ZIP_CODE")
            val radius = fragment.argumentsMap?.get("ORGANISATION_RADIUS")
            val distanceUnit = fragment.distanceUnit
            val organisationName = fragment.argumentsMap?.get("ORGANISATION_NAME")
            val defaultRadius = fragment.defaultRadius
            val userCountryShortName = fragment.argumentsMap?.get("USER_COUNTRY_SHORT_NAME")
            val phoneCountryShortName = fragment.argumentsMap?.get("PHONE_COUNTRY_SHORT_NAME")

            fragment.postOrganisationResult(
                "id123",
                version,
                appType,
                institute,
                searchType,
                organisationCountryCode,
                latitude,
                longitude,
                zipCode,
                radius,
                distanceUnit,
                organisationName,
                defaultRadius,
                currentRegion,
                userCountryShortName,
                phoneCountryShortName
            )
        }
    }

    class OrganisationClickCallback(
        private val isLoginSuccess: Boolean,
        private val fragment: OrganizationResultFragment,
        private val position: Int
    ) : OrganisationFlowListener {

        /**
         * When logged in, this opens the card template for the first card of the organization at
         * position. Otherwise selection is handed back to the fragment. A bad position, an
         * organization with no cards, or a first card that is not an OrgCard throws, and the
         * exception is only logged.
         */
        override fun onSuccess() {
            try {
                if (isLoginSuccess) {
                    val template = CardTemplateFragment()
                    val tag = CardTemplateFragment.TAG
                    val activity = fragment.hostContext as? FragmentActivity
                    val bundle = Bundle()
                    val cardName = (fragment.organizationArrayList[position].cards[0] as  OrgCard).cardName
                    val termsConditions = (fragment.organizationArrayList[position].cards[0] as OrgCard).termsConditions
                    val org = fragment.organizationArrayList[position]
                    fragment.navigateTo(
                        template,
                        tag,
                        activity,
                        bundle,
                        0,
                        cardName,
                        termsConditions,
                        org
                    )
                } else {
                    fragment.onOrganizationSelected(position)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error in isLoginSuccess")
            }
        }

        override fun onFailure() {

        }
    }

    class OrganisationDialogListener(
        private val organization: Organization,
        private val fragment: OrganizationResultFragment,
        private val position: Int
    ) : IDialogBoxListener {
        override fun onDialogCancelPressed() {
        }

        /**
         * With exactly one card, the SSO invitation uses that card's URL and template id. Zero or
         * several cards take the else branch. There is no catch here, so a failed OrgCard cast
         * propagates.
         */
        override fun onDialogOkPressed() {
            SessionState.getInstance()?.setCompressed(true)
            if (organization.cards.size == 1) {
                Utils.loginSSOInvitation(
                    fragment.activity,
                    (organization.cards[0] as  OrgCard).ssoSettings.ssoUrl.toString(),
                    organization.instituteId,
                    (organization.cards[0] as OrgCard).cardTemplateId,
                    "",
                    fragment.preferences
                )
            } else {
                val ssoUrl =
                    Utils.loginSSOWithSSOUrl(fragment.activity, position, organization, fragment.preferences)
                Utils.callBrowserOrAppByLink(fragment.activity, ssoUrl)
            }
        }

        override fun getInputData(input: CharSequence) {
        }

        override fun getListSelectData(shortCode: Int, selectData: String, selectDataUrl: String, organization: Organization) {

        }
    }
}
