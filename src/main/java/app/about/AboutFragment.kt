package app.about

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.quarevex.BaseFragment
import com.quarevex.SearchDirectoryFragment
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.login.LoginUrls
import com.zenmedex.model.Organization
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import java.util.Calendar
import java.util.Objects
import app.prefs.PreferenceStore
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds

/**
 * Acts as the single OnClickListener for all rows, so every clickable row must have a branch in
 * onClick or it falls through to the empty else.
 */
class AboutFragment : BaseFragment(), View.OnClickListener {
    /**
     * Filled in setupViewState from the hosting activity; it is only used to decide whether the
     * toolbar gets styled.
     */
    private var actionBar: ActionBar? = null
    private lateinit var aboutTable: TableRow
    private lateinit var feedbackTable: TableRow
    private lateinit var contactTable: TableRow
    private lateinit var legalTable: TableRow
    private lateinit var privacyPolicyTable: TableRow
    private lateinit var gettingStartedTable: TableRow
    private lateinit var requestAddTable: TableRow
    private lateinit var claimInstitutionTable: TableRow
    private lateinit var emailUsTable: TableRow
    private lateinit var searchInstitutionTable: TableRow
    private lateinit var clearCardCacheTable: TableRow
    private lateinit var appStatsTable: TableRow
    private lateinit var versionText: TextView
    private lateinit var copyRightText: TextView
    private lateinit var claimInstituteViewLine: View
    private lateinit var addInstituteViewLine: View
    private lateinit var claimInstituteSecondViewLine: View
    private lateinit var clearCacheView: View
    private lateinit var toolbar: Toolbar
    /**
     * Stays null until setupViewState runs; replaceFragment dereferences it with !!, so any row
     * that passes args needs setupViewState to have run first.
     */
    private var args: Bundle? = null
    /**
     * Replaced with a fresh instance again in setupViewState.
     */
    private var prefs = PreferenceStore()
    /**
     * This is a separate row from claimInstitutionTable (table_claim_institute vs
     * claim_institute_table); onClick sends both to openSignInLink.
     */
    private lateinit var claimInstituteTable: TableRow
    private lateinit var endUserLicenseTable: TableRow

    /**
     * Reads the stored first name, last name and email, joins them as "fname=…&lname=…&email=…",
     * Base64-encodes that string through Utils, and puts it after "&ui=" in a URL built from
     * LoginUrls.baseUrl(). It then appends Utils.urlParams() and opens the result through
     * Utils.callBrowserOrAppByLink.
     */
    private fun openSignInLink() {
        val firstName = prefs.getSecureString(activity, "USER_FIRST_NAME")
        val lastName = prefs.getSecureString(activity, "USER_LAST_NAME")
        val email = prefs.getSecureString(activity, "EMAIL_ID")
        val Link =
            LoginUrls.baseUrl() +
                    "&app=id123&ui=" +
                    Utils.convertStringToBase64(
                        "fname=" +
                                firstName +
                                "&lname=" +
                                lastName +
                                "&email=" + email
                    ) + Utils.urlParams()
        Utils.callBrowserOrAppByLink(context, Link)
    }

    /**
     * Puts mInfo into the bundle, attaches the bundle to the new fragment, and swaps it into
     * fragment_container with a back-stack entry named fragmentName, so Back returns to this
     * screen. Callers pass the shared args object, so each call overwrites INFO_KEY in that same
     * bundle.
     */
    private fun replaceFragment(
        fragment: Fragment,
        fragmentName: String,
        bundle: Bundle?,
        mInfo: String,
        mInstituteType: String?
    ) {
        val mFragmentManager =
            requireActivity().supportFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()
        // Throws if bundle is null, which is why args must already exist when a row is tapped.
        bundle!!.putString("INFO_KEY", mInfo)
        // The label is compared case-insensitively against the localized request-to-add string, so
        // mInstituteType is stored only for that one flow; the other rows pass null and never
        // reach this branch.
        if (mInfo.equals(
                activity!!.resources.getString(
                    StringIds.request_to_add_an_institution
                ), ignoreCase = true
            )
        ) {
            bundle.putString(
                "INSTITUTE_TYPE_REQUEST",
                mInstituteType
            )
        }
        fragment.arguments = bundle
        mFragmentTransaction.addToBackStack(fragmentName)
        mFragmentTransaction.replace(
            ResourceIds.fragment_container,
            fragment
        )
        // commit() schedules the transaction instead of running it at once; calling it after the
        // activity has saved its state throws IllegalStateException.
        mFragmentTransaction.commit()
    }

    private fun setupViewState() {
        // The host must be an AppCompatActivity; otherwise the cast or the !! fails.
        actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        setupToolbar(actionBar)
        // A new args bundle is made each time the view is created, so values written in earlier
        // navigations do not carry over into a new view.
        args = Bundle()
        prefs = PreferenceStore()
        versionText.text = Utils.getVersionCodeName(activity, true)
        val mViewAlumniProfile =
            prefs.getSecureString(
                activity,
                "SUCCESS_DASHBOARD"
            )
        // Without a dashboard session the cache option is hidden; with one, the institution options are hidden
        if (mViewAlumniProfile.length == 0) {
            // The claim row and its second divider are hidden in both branches, so this method
            // never lets that row show.
            claimInstitutionTable.visibility = View.GONE
            claimInstituteSecondViewLine.visibility = View.GONE
            clearCardCacheTable.visibility = View.GONE
            clearCacheView.visibility = View.GONE
        } else {
            // With a stored dashboard value, the request-to-add, search and claim rows and their
            // dividers are hidden, and the cache row keeps the visibility the layout gives it.
            claimInstitutionTable.visibility = View.GONE
            claimInstituteSecondViewLine.visibility = View.GONE
            claimInstituteViewLine.visibility = View.GONE
            requestAddTable.visibility = View.GONE
            addInstituteViewLine.visibility = View.GONE
            searchInstitutionTable.visibility = View.GONE

        }
        // Update the current year for Copy Right Years
        val mCopyRight =
            (activity!!.resources.getString(
                StringIds.copyright_prefix
            )
                    + Calendar.getInstance()[Calendar.YEAR]
                    + " " + activity!!.resources.getString(
                StringIds.copyright_suffix
            ))
        // The text is the prefix, the current year and a space followed by the suffix; nothing is
        // added between the prefix and the year.
        copyRightText.text = mCopyRight
    }

    /**
     * Does nothing when the host has no support action bar. The title and content description are
     * set on the toolbar field, not on the action bar.
     */
    private fun setupToolbar(actionBar: ActionBar?) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            // The bold StyleSpan covers the whole title, from index 0 to its length.
            val s =
                SpannableString(getString(StringIds.about_title))
            s.setSpan(
                StyleSpan(Typeface.BOLD), 0, s.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            toolbar.title = s
            // The content description uses the plain string, and the toolbar is marked as an
            // accessibility heading so screen readers treat the title as a heading.
            toolbar.contentDescription = getString(StringIds.about_title)
            ViewCompat.setAccessibilityHeading(toolbar, true)
        }
    }

    /**
     * The toolbar is found in the activity, not in the inflated view. A null view throws at the !!
     * below. Five rows get accessibility text made of their label plus the shared suffix.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        aboutTable = view!!.findViewById(ResourceIds.about_table)
        Utils.delegateAccessibility(
            aboutTable,
            getString(StringIds.about_iDee) + getString(
                StringIds.accessibility_suffix
            )
        )
        feedbackTable = view.findViewById(ResourceIds.feedback_table)
        contactTable = view.findViewById(ResourceIds.contact_table)
        versionText = view.findViewById(ResourceIds.version_code_name)
        legalTable = view.findViewById(ResourceIds.legal_table)
        Utils.delegateAccessibility(
            legalTable,
            getString(StringIds.legal) + getString(
                StringIds.accessibility_suffix
            )
        )
        privacyPolicyTable = view.findViewById(ResourceIds.privacy_policy_table)
        Utils.delegateAccessibility(
            privacyPolicyTable,
            getString(StringIds.privacy_policy) + getString(StringIds.accessibility_suffix)
        )
        gettingStartedTable = view.findViewById(ResourceIds.getting_started_table)
        requestAddTable = view.findViewById(ResourceIds.request_add_table)
        claimInstitutionTable = view.findViewById(ResourceIds.claim_institute_table)
        emailUsTable = view.findViewById(ResourceIds.email_us_table)
        Utils.delegateAccessibility(
            emailUsTable,
            getString(StringIds.contact_us) + getString(
                StringIds.accessibility_suffix
            )
        )
        searchInstitutionTable = view.findViewById(ResourceIds.search_for_institution)
        clearCardCacheTable = view.findViewById(ResourceIds.clear_card_cache_table)
        appStatsTable = view.findViewById(ResourceIds.table_app_stats)
        Utils.delegateAccessibility(
            appStatsTable,
            getString(StringIds.app_stats) + getString(StringIds.accessibility_suffix)
        )
        clearCacheView = view.findViewById(ResourceIds.clear_card_cache_view)
        copyRightText = view.findViewById(ResourceIds.text_copy_right)
        claimInstituteViewLine = view.findViewById(ResourceIds.claim_institute_view_line)
        claimInstituteSecondViewLine = view.findViewById(ResourceIds.claim_institute_view_line_second)
        addInstituteViewLine = view.findViewById(ResourceIds.add_institute_view_line)
        claimInstituteTable = view.findViewById(ResourceIds.table_claim_institute)
        endUserLicenseTable = view.findViewById(ResourceIds.table_end_user_license)
    }

    /**
     * Order matters here: binding, then listeners, then view state, because the later steps touch
     * lateinit fields that throw UninitializedPropertyAccessException if they are read before
     * onViewInflated assigns them.
     */
    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater!!.inflate(
            LayoutIds.fragment_about,
            parent,
            false
        )
        onViewInflated(view)
        // Called here directly, after binding, because it registers listeners on the bound rows.
        onBaseReady()
        setupViewState()
        // Lets onCreateOptionsMenu below run for this fragment.
        setHasOptionsMenu(true)
        Utils.hideKeyboard(activity)
        DashboardNativeActivity.setDashboardFlag(false)
        return view
    }

    /**
     * Registers this fragment on fourteen rows, including the getting-started row, whose onClick
     * branch does nothing.
     */
    override fun onBaseReady() {
        super.onBaseReady()
        aboutTable.setOnClickListener(this)
        feedbackTable.setOnClickListener(this)
        contactTable.setOnClickListener(this)
        legalTable.setOnClickListener(this)
        privacyPolicyTable.setOnClickListener(this)
        gettingStartedTable.setOnClickListener(this)
        requestAddTable.setOnClickListener(this)
        clearCardCacheTable.setOnClickListener(this)
        appStatsTable.setOnClickListener(this)
        searchInstitutionTable.setOnClickListener(this)
        claimInstitutionTable.setOnClickListener(this)
        emailUsTable.setOnClickListener(this)
        claimInstituteTable.setOnClickListener(this)
        endUserLicenseTable.setOnClickListener(this)
    }

    /**
     * Views are told apart only by resource id, so two ids that lead to the same action need two
     * branches, as the two claim rows do.
     */
    override fun onClick(view: View) {
        val id = view.id

        when (id) {
            ResourceIds.table_end_user_license -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.end_user_license),
                null
            )

            ResourceIds.about_table -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.about_iDee),
                null
            )

            ResourceIds.feedback_table -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.feedback),
                null
            )

            ResourceIds.contact_table -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.contact_sales),
                null
            )

            ResourceIds.legal_table -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.terms_and_conditions),
                null
            )

            ResourceIds.privacy_policy_table -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.privacy_policy),
                null
            )

            // The getting-started row is clickable but has no action.
            ResourceIds.getting_started_table -> {}

            // Same action as the claim_institute_table branch below.
            ResourceIds.table_claim_institute -> openSignInLink()

            // Shows a dialog listing Utils.getInstitutionArray. Only picking a list entry leads
            // anywhere; OK, Cancel and text input are ignored.
            ResourceIds.request_add_table -> DialogBox(
                requireContext(),
                getString(
                    StringIds.institution_dialog_title
                ),
                Utils.getInstitutionArray(
                    requireContext()
                ),
                object : IDialogBoxListener {
                    override fun getInputData(input: CharSequence) {
                    }

                    override fun onDialogOkPressed() {}
                    override fun onDialogCancelPressed() {}
                    override fun getListSelectData(
                        i: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                        // The label matches the request-to-add string, so replaceFragment also
                        // stores the selected entry's text under INSTITUTE_TYPE_REQUEST.
                        replaceFragment(
                            InfoWebViewFragment(),
                            InfoWebViewFragment.fragmentTag,
                            args,
                            resources.getString(StringIds.request_to_add_an_institution), selectData
                        )
                    }
                })

            // Calls onLearnMore and onRegisterClicked from the base class, then after 1000 ms
            // deletes the cache and calls onLoginSuccess. The no-argument Handler uses the current
            // thread's Looper, which for a click handler is the main thread.
            ResourceIds.clear_card_cache_table -> {
                onLearnMore()
                onRegisterClicked()
                Handler().postDelayed({
                    Utils.deleteCache(
                        activity
                    )
                    onLoginSuccess()
                }, 1000)
            }

            // Uses a new Bundle instead of args, so the app-stats screen gets only its own
            // INFO_KEY.
            ResourceIds.table_app_stats -> replaceFragment(
                AppStatsFragment(),
                AppStatsFragment.fragmentTag,
                Bundle(),
                resources.getString(StringIds.app_stats),
                null
            )

            ResourceIds.claim_institute_table ->
                openSignInLink()

            ResourceIds.email_us_table -> replaceFragment(
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                args,
                resources.getString(StringIds.contact_us),
                null
            )

            // Opens the search screen through Utils without building a bundle. requireNonNull
            // throws a NullPointerException if the fragment is no longer attached to an activity.
            ResourceIds.search_for_institution -> {
                val fragment =
                    SearchDirectoryFragment()
                Utils.callFragmentWithoutBundle(
                    fragment,
                    Objects.requireNonNull(activity),
                    "Search Directory"
                )
            }

            else -> {}
        }
    }

    /**
     * Clears any items already added to the menu before the base class runs, so this screen starts
     * from an empty options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object
}
