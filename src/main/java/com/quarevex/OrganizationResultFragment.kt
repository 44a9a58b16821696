/*
 * Shows organisation search results for the criteria passed in a serialized HashMap argument,
 * loads more pages on scroll or pull-to-refresh, and opens CardTemplateFragment for a chosen
 * organisation, first signing the user into that organisation's region when the adapter asks for
 * it. Search requests go through OrganisationInteractor on IO coroutines, and the replies come
 * back as events that refill organizationArrayList, the list the adapter shares. Region sign-in
 * runs an email check, then an integrity token, then authentication, then the code screen for
 * request 33, whose OK result opens the card at selectedPosition. The CURRENT_REGION preference
 * carries the chosen region through these steps. It is cleared to empty by the login error events
 * and by a cancelled code screen.
 */
package com.quarevex

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meldeto.EmailListAdapter
import com.meldeto.OrganisationResultAdapter
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.AuthenticateResponseWrapper
import com.login.IntegrityTokenFetcher
import com.login.IntegrityTokenFetcher.TokenListener
import com.login.LoginCredentials
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.zenmedex.model.OrgCard
import com.zenmedex.model.Organization
import com.utilities.CountryInfoJson
import com.utilities.DateFormats
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.OrganizationRegionSwitchDialog
import com.utilities.ProgressDialogFragment
import com.utilities.SignInType
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import organisation.search.OrganisationErrorEvent
import organisation.search.OrganisationResponseEvent
import app.prefs.PreferenceStore
import app.region.login.RegionLoginFragment
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.MenuResources
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import com.dorbedex.dorbedex.R
import com.utilities.IDialogBoxListener
import region.OrganisationFlowListener
import organisation.search.OrganisationInteractor

class OrganizationResultFragment : BaseFragment(), View.OnClickListener,
    OrganisationResultAdapter.OrganisationClickListener,
    OrganisationResultAdapter.RegionRequiredListener, TokenListener {

    /**
     * trackSearchResult sends this as the analytics criteria when the arguments hold both a zip
     * code and a name, or neither. A search by only one of them sends "zip" or "name" instead.
     */
    private var criteriaNames: Array<String?> = arrayOf("zip", "name")
    /**
     * Unit sent with every search request, from both the paging path and the relative-search
     * button.
     */
    private var distanceUnit = "mi"
    /**
     * Page size, sent as the limit of each search request.
     */
    private var defaultLimit = "10"
    /**
     * Search-type values. fetchOrganisations copies one of them into searchType according to
     * isRelativeSearch. The relative-search button sends relativeSearchType directly.
     */
    private var exactSearchType = "exact"
    private var relativeSearchType = "relative"
    /**
     * Turned on by the relative-search button and turned off when a relative search comes back
     * empty. While it is on, paging keeps asking for relative results.
     */
    private var isRelativeSearch = false

    /**
     * Offset sent only by the relative-search button. setupResultsView resets it to "0" on a first
     * load. Scroll and refresh paging build their own offset with getNextOffset instead.
     */
    private var offset = "0"

    /**
     * Fetched in createView. It supplies region names and row counts. Every use checks for null
     * first or goes through a safe call.
     */
    private var databaseHelper: DatabaseHelperDashBoardInfo? = null
    /**
     * Created in setupResultsView. Searches call it through a safe call, so a search run before
     * that point would send nothing.
     */
    private var organisationService: OrganisationInteractor? = null
    /**
     * The progress dialog's life is spread over three callbacks: onLearnMore creates it,
     * onRegisterClicked shows it if it is not already added, and onLoginSuccess dismisses it when
     * it is added.
     */
    private var progressDialog2: ProgressDialogFragment? = null
    private var preferences = PreferenceStore()

    /**
     * Opens selectFragment in fragment_container and adds it to the back stack under
     * selectFragmentName, so Back returns to these results. Its arguments carry the organisation,
     * card name, data position, institute name and terms URL. Every caller here passes
     * CardTemplateFragment, an empty Bundle and position 0. fragmentActivity and readArguments()
     * are both dereferenced with !!, so a detached fragment or missing arguments make it throw.
     * All callers except openSelectedCard run it inside a try/catch.
     */
    private fun navigationOpenFragment(
        selectFragment: Fragment, selectFragmentName: String,
        fragmentActivity: FragmentActivity?, bundle: Bundle,
        selectDataPosition: Int, cardName: String?,
        mTermsConditionUrl: String?, mOrganization: Organization
    ) {
        val readHashMap: HashMap<String, String?>? =
            readArguments()
        var mInstituteName = readHashMap!!["institute_name"]
        if (!Utils.isNull("")) {
            mInstituteName = getResources().getString(StringIds.default_institute_name)
        }
        val fragmentManager: FragmentManager =
            fragmentActivity!!.getSupportFragmentManager()
        val fragmentTransaction: FragmentTransaction =
            fragmentManager.beginTransaction()
        bundle.putParcelable("ORGANIZATION_MODEL", mOrganization)
        bundle.putString("CARD_NAME", cardName)
        // The position is passed as a string, so position 0 arrives as "0".
        bundle.putString("SELECT_DATA_POSITION", selectDataPosition.toString() + "")
        bundle.putString("institute_name", mInstituteName)
        bundle.putString("TERMS_CONDITION", mTermsConditionUrl)
        selectFragment.setArguments(bundle)
        // The back-stack entry lets Back return to this list. It is also one of the entries that
        // popBackStackIfNeeded counts.
        fragmentTransaction.addToBackStack(selectFragmentName)
        fragmentTransaction.replace(ResourceIds.fragment_container, selectFragment)
        fragmentTransaction.commit()
    }

    /**
     * Inflates the results footer. When an institute name is known, it fills the footer's subtitle
     * with the prefix, the lowercased name followed by '?', a line break and the link-coloured,
     * underlined suggestion text. It then adds the footer to resultsList. Callers avoid adding it
     * twice: setupResultsView adds it only when it shows a non-empty list again on a fresh view,
     * and onOrganisationResponseEvent adds it only while footerViewsCount is 0.
     */
    private fun addSearchFooterView() {
        val mFooterView: View = LayoutInflater.from(getActivity()).inflate(LayoutIds.search_results_footer, null)
        val readHashMap: HashMap<String, String?>? = readArguments()
        var mInstituteName = readHashMap!!["institute_name"]
        if (!Utils.isNull("")) {
            mInstituteName = getResources().getString(StringIds.default_institute_name)
        }
        if (!Utils.isNull(mInstituteName)) {
            val organisationsFooterTextView1: TextView = mFooterView.findViewById(ResourceIds.subtitle_text)
            // Spoken form of the subtitle. For prefix P, name "ABC" and suggestion text S, it
            // reads "P abc? S".
            val mText =
                getResources().getString(StringIds.search_footer_prefix) + " " + mInstituteName!!.lowercase(Locale.getDefault()) + "? " +
                        getResources().getString(StringIds.suggest_institution_text)
            val amount = SpannableString(getString(StringIds.search_footer_prefix))
            val name = SpannableString(mInstituteName.lowercase(Locale.getDefault()) + "?")
            // The visible link uses suggest_institution_link, while the spoken description above
            // uses suggest_institution_text.
            val telephones = SpannableString(getString(StringIds.suggest_institution_link))
            telephones.setSpan(
                ForegroundColorSpan(getResources().getColor(ColorIds.link_color)),
                0,
                telephones.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            telephones.setSpan(UnderlineSpan(), 0, telephones.length, 0)

            organisationsFooterTextView1.append(amount)
            organisationsFooterTextView1.append(" ")
            organisationsFooterTextView1.append(
                name
            )
            organisationsFooterTextView1.append("\n")
            organisationsFooterTextView1.append(telephones)
            organisationsFooterTextView1.movementMethod = LinkMovementMethod.getInstance()
            // A tap anywhere on the subtitle opens the suggestion page. The spans only style the
            // link part.
            organisationsFooterTextView1.setOnClickListener { v: View? -> openSuggestInstitutionPage() }
            // The description is set on the footer's header_layout, so screen readers announce the
            // whole sentence for that block.
            mFooterView.findViewById<View>(ResourceIds.header_layout).contentDescription = mText
        }
        // The footer is added whether or not a name was known. With no name, its subtitle stays as
        // inflated.
        resultsList!!.addFooterView(mFooterView)
    }

    /**
     * Opens the institution suggestion page through Utils.callBrowserOrAppByLink. Both the footer
     * subtitle and the help button lead here.
     */
    private fun openSuggestInstitutionPage() {
        Utils.callBrowserOrAppByLink(context, "https://www.organization-directory.example/suggest-institution/")
    }

    //Used in arguments
    private var selectedRegion: String? = null
    /**
     * Index into organizationArrayList of the organisation that asked for a region.
     * onActivityResult and onResume open its card once the sign-in finishes.
     */
    private var selectedPosition = 0
    /**
     * True when the adapter reported that choosing a card template comes next. onResume and the
     * region-login success callback use it to decide how to continue.
     */
    private var pendingTemplateSelection = false

    //flag to check registration
    private var isRegistration = false

    //Used for Email Login
    private var selectedEmail: String? = null
    /**
     * Auth token from the latest check-user reply. It is passed to the code screen as AUTH_TOKEN
     * when non-empty. Each login error and a cancelled code screen reset it to null.
     */
    private var pendingAuthToken: String? = null
    /**
     * DEFAULT_REGION as it was when the SSO dialog opened. onResume compares it with the current
     * value to detect a finished SSO sign-in.
     */
    private var defaultRegion: String? = null
    /**
     * Set when the SSO dialog is shown. onResume clears it once the default region has changed, so
     * the card opens only once.
     */
    private var ssoPending = false

    //Views
    private var coordinatorLayout: CoordinatorLayout? = null
    private var footerLayout: LinearLayout? = null
    private var headerLayout: LinearLayout? = null
    private var resultsLayout: LinearLayout? = null
    private var emptyLayout: LinearLayout? = null
    private var resultsList: ListView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var progressBar: ProgressBar? = null
    private var subtitleView: TextView? = null
    private var titleView: TextView? = null
    private var searchButton: TextView? = null
    private var helpButton: TextView? = null
    private var messageView: TextView? = null
    /**
     * Overlay holding the email chooser. showEmailChooser shows it. A tap on the overlay itself,
     * the close button or a chosen email hides it.
     */
    private var overlayLayout: RelativeLayout? = null
    private var emailRecyclerView: RecyclerView? = null
    private var closeButton: TextView? = null

    /**
     * Adapter over organizationArrayList. This fragment is passed to it as both the click listener
     * and the region listener.
     */
    private var organizationAdapter: OrganisationResultAdapter? = null
    /**
     * Set in onAttach and cleared in onDetach. Code that uses it with !! or casts it to
     * FragmentActivity needs the fragment to be attached.
     */
    private var hostContext: Context? = null
    /**
     * Backing list of the adapter. It is only changed in place with clear and add, so the adapter
     * keeps the same list object and notifyDataSetChanged is enough to refresh the display.
     */
    private var organizationArrayList = ArrayList<Organization>()

    //Results array
    private var allOrganizations = ArrayList<Organization>()

    //SearchResultType
    private var searchType: String? = null

    //Responses and Requests
    private val coordinates = ArrayList<String>()
    /**
     * Total match count from the last successful reply, or 0 when the reply omits it. Paging asks
     * for more only while this number exceeds the count shown.
     */
    private var totalFound = 0
    /**
     * Set when scroll paging starts a request. The two progress helpers read it and show the
     * inline progress bar instead of the dialog.
     */
    private var isLoadingMore = false
    /**
     * Kept in a field rather than in saved state, so it survives the view being re-created for the
     * same fragment instance, such as on return from the back stack. It tells setupResultsView not
     * to search again.
     */
    private var isLoaded = false
    /**
     * List end that last triggered a page load. Paging fires only when the visible end moves to a
     * new index.
     */
    private var lastScrollEnd = 0
    private var toolbar: Toolbar? = null
    /**
     * Repository of the latest email check. onTokenReceived sends authentication through it and
     * skips the call while it is still null.
     */
    private var loginManager: LoginRepository? = null
    /**
     * Authentication inputs stored by startIntegrityAuthentication. onTokenReceived reads them
     * back when the token fetcher answers later.
     */
    private var appName: String? = null
    private var appVersion: String? = null
    private var appType: String? = null
    private var authToken: String? = null
    private var action: String? = null
    private var deviceId: String? = null
    private var deviceModel: String? = null

    /**
     * Keeps the host context for the event handlers and dialogs, which run outside the
     * view-creation path.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostContext = context
    }

    /**
     * Handles the check-user reply. It takes the auth token, gathers the app and device details,
     * and starts integrity authentication. The action is "restore" when registered equals "true"
     * in any case, and "register" for any other value. For example, "TRUE" restores, while "false"
     * or an empty value registers. hostContext must be set here because of the !! use.
     */
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        pendingAuthToken =
            loginEmailDataResponseEvent.checkUserDataResponse.data.authToken
        val appVersion = Utils.getVersionCodeName(hostContext, false)
        val appType = hostContext!!.resources.getString(StringIds.app_type)
        // Read before the branch, so both actions send the token that was just stored in
        // pendingAuthToken. A null token throws here.
        val authToken = pendingAuthToken!!
        val deviceId = DeviceID().getDeviceId(hostContext)
        val deviceModel = Utils.getDeviceName()
        if (loginEmailDataResponseEvent.checkUserDataResponse.data.registered.equals(
                "true",
                ignoreCase = true
            )
        ) {
            pendingAuthToken =
                loginEmailDataResponseEvent.checkUserDataResponse.data.authToken

            startIntegrityAuthentication(
                "sampleapp",
                appVersion,
                appType,
                authToken,
                "restore",
                deviceId,
                deviceModel
            )
        } else {
            startIntegrityAuthentication(
                "sampleapp",
                appVersion,
                appType,
                authToken,
                "register",
                deviceId,
                deviceModel
            )
        }
    }

    /**
     * On a successful authentication, saves the selected email and flags the login as coming from
     * email. It then opens EmailVerifyCodeActivity with request code 33, passing the auth token, a
     * timestamp and the NOTA sign-in type. onActivityResult finishes the flow. A non-success
     * status is ignored.
     */
    @Subscribe
    fun onAuthenticationEvent(event: AuthenticateResponseWrapper) {
        if (event.response.status.equals("success", ignoreCase = true)) {
            preferences.putString(hostContext, "EMAIL_ID", selectedEmail)
            preferences.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true)
            val bundle = Bundle()
            // AUTH_TOKEN is left out of the bundle when the token is null or empty.
            if (pendingAuthToken != null && pendingAuthToken!!.isNotEmpty()) bundle.putString(
                "AUTH_TOKEN",
                pendingAuthToken
            )
            bundle.putString("OTP_TIME_STAMP", DateFormats().formatToUtcPlus4Iso8601())
            bundle.putString("SIGN_IN_TYPE", SignInType.NOTA.type)
            SessionState.getInstance()?.setCompressed(true)
            // A failure to launch the code screen is logged and shown as a generic message, and
            // this screen stays in place.
            try {
                Utils.startActivityResult(
                    getActivity(),
                    EmailVerifyCodeActivity::class.java,
                    bundle, "CLASS_TAG", TAG, 33, true
                )
            } catch (e: Throwable) {
                Timber.e(e, "Failed to start EmailVerifyCodeActivity")
                Utils.showMessage("Something went wrong, please try again.", getActivity(), true)
            }
        }
    }

    /**
     * Authentication failure. It shows the error text mapped from the error code, then clears
     * CURRENT_REGION and the pending token so the next attempt starts from a clean state.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: LoginCredentials) {
        Utils.showSnackBar(
            coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                hostContext, authenticateEmailErrorEvent.errorCode, authenticateEmailErrorEvent.errorMessage
            ), true
        )
        preferences.putString(
            hostContext,
            "CURRENT_REGION",
            ""
        )
        pendingAuthToken = null
    }

    /**
     * Check-user failure. It shows the server's message unmapped, then resets the region and token
     * the same way as the authentication error.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        Utils.showMessage(loginEmailDataErrorEvent.errorMessage, hostContext, true)
        preferences.putString(
            hostContext, "CURRENT_REGION", ""
        )
        pendingAuthToken = null
    }

    /**
     * Binds the views. It must run before onBaseReady, which attaches listeners to three of these
     * views with !!. The toolbar comes from the activity and the rest from this fragment's layout.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById<Toolbar>(ResourceIds.toolbar)

        //Views
        coordinatorLayout = view!!.findViewById(ResourceIds.coordinator_layout)
        subtitleView = view.findViewById(ResourceIds.subtitle_text)
        headerLayout = view.findViewById(ResourceIds.header_layout)
        titleView = view.findViewById(ResourceIds.title_text)
        resultsLayout = view.findViewById(ResourceIds.results_layout)
        emptyLayout = view.findViewById(ResourceIds.empty_layout)
        resultsList = view.findViewById(ResourceIds.results_list)
        footerLayout = view.findViewById(ResourceIds.footer_layout)
        swipeRefreshLayout = view.findViewById(ResourceIds.swipe_refresh_layout)
        progressBar = view.findViewById(ResourceIds.progress_bar)
        searchButton = view.findViewById(ResourceIds.search_button)
        helpButton = view.findViewById(ResourceIds.help_button)
        messageView = view.findViewById(ResourceIds.message_text)
        overlayLayout = view.findViewById(ResourceIds.overlay_layout)
        emailRecyclerView = view.findViewById(ResourceIds.email_recycler_view)
        closeButton = view.findViewById(ResourceIds.close_button)
    }

    /**
     * Runs set-up in a fixed order: inflate, bind views, open the dashboard database, attach
     * listeners, set the title and menu, then build the list. The list comes last because it needs
     * both the views and the database.
     */
    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(LayoutIds.fragment_organization_result, container, false)
        onViewInflated(view)
        databaseHelper =
            DatabaseHelperDashBoardInfo.getInstance(requireActivity().applicationContext)
        onBaseReady()
        setActionBarTitle(getString(StringIds.search_directory))
        setHasOptionsMenu(true)
        readArguments()
        setupResultsView(savedInstanceState)
        return view
    }

    override fun onBaseReady() {
        searchButton!!.setOnClickListener(this)
        helpButton!!.setOnClickListener(this)
        closeButton!!.setOnClickListener(this)
    }

    /**
     * Builds the adapter over organizationArrayList and decides whether to search. On a re-created
     * view (saved state present or isLoaded set), the existing results are shown again, with the
     * footer when any exist or the empty layout otherwise. On a first load, the list is cleared,
     * and then either the organisation passed in ORGANISATION_MODEL is shown alone or the first
     * page is fetched with offset "0". The refresh and scroll listeners are attached in both
     * cases.
     */
    private fun setupResultsView(savedInstanceState: Bundle?) {
        organisationService = OrganisationInteractor()
        preferences = PreferenceStore()
        val instituteName = if (Utils.isNull("")) readArguments()?.get("institute_name") else getString(StringIds.default_institute_name)
        // ORGANISATION_MODEL arrives as a string and is parsed back into an Organization. When it
        // is present, no network search is made.
        val savedOrganizationStr: String? =
            if ((readArguments() != null)) readArguments()!!["ORGANISATION_MODEL"] else null
        val savedOrganization: Organization? =
            Organization.getOrganizationObjectFromString(savedOrganizationStr)
        // The title and the not-found message are built on every view creation, because the
        // freshly inflated views start empty and these methods append to them.
        showInstituteTitle(instituteName)
        val exact = getString(StringIds.we_couldnt_find_exact)
        val trySearching = getString(StringIds.try_searching)
        showNotFoundMessage(instituteName, exact, trySearching)
        // Re-created view: the data is still in memory, so only the adapter and the visibility
        // states are rebuilt.
        if (savedInstanceState != null || isLoaded) {
            organizationAdapter = OrganisationResultAdapter(
                requireContext(),
                organizationArrayList,
                instituteName ?: "", this, this
            )
            resultsList?.adapter = organizationAdapter
            if (organizationArrayList.isNotEmpty()) {
                addSearchFooterView()
            } else {
                headerLayout?.visibility = View.VISIBLE
                resultsList?.visibility = View.GONE
                resultsLayout?.visibility = View.INVISIBLE
                emptyLayout?.visibility = View.VISIBLE
            }
        } else {
            // Marked before the request, so a view re-created while the request is in flight does
            // not search again.
            isLoaded = true
            organizationArrayList.clear()
            organizationAdapter = OrganisationResultAdapter(
                requireContext(),
                organizationArrayList,
                instituteName ?: "", this, this
            )
            resultsList?.adapter = organizationAdapter
            offset = "0"
            if (savedOrganization != null) {
                organizationArrayList.add(savedOrganization)
                organizationAdapter?.notifyDataSetChanged()
            } else {
                fetchOrganisations(this, "0")
            }
        }

        swipeRefreshLayout?.setOnRefreshListener {
            onRefresh(this)
        }
        // Pages on scroll. It loads more when the last row becomes visible, at most once per new
        // list end.
        resultsList?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Example: first 5 and visible 10 give a scrollEnd of 15. If totalItemCount is 15
                // and lastScrollEnd is not 15, a load is considered. Later callbacks at the same
                // end are ignored until the total grows.
                val scrollEnd = firstVisibleItem + visibleItemCount
                if (scrollEnd == totalItemCount && lastScrollEnd != scrollEnd) {
                    lastScrollEnd = scrollEnd
                    // Load the next page while the server reports more results than are shown
                    val shouldLoad = totalFound >= 5 && totalFound > organizationArrayList.size
                    // Example: with totalFound 23 and 10 shown, the next page loads. With
                    // totalFound 4, or with 23 found and 23 shown, nothing loads.
                    if (organizationArrayList.isNotEmpty() && shouldLoad) {
                        isLoadingMore = true
                        fetchOrganisations(
                            this@OrganizationResultFragment,
                            getNextOffset(organizationArrayList)
                        )
                    }
                }
            }
        })
    }

    /**
     * The next offset is the shown count plus 10, taken from the deduplicated list. For example,
     * 10 shown gives "20" and 0 shown gives "10".
     */
    private fun getNextOffset(organizationList: List<Organization>): String {
        return (organizationList.size + 10).toString()
    }

    /**
     * Picks searchType from isRelativeSearch, then gathers the request values on an IO coroutine
     * in the fragment's lifecycleScope, which is cancelled when the fragment is destroyed.
     * performSearch starts a second IO coroutine for the request itself.
     */
    private fun fetchOrganisations(fragment: OrganizationResultFragment, pageOffset: String) {
        fragment.searchType = if (fragment.isRelativeSearch) fragment.relativeSearchType else fragment.exactSearchType
        fragment.lifecycleScope.launch {
            withContext(Dispatchers.IO) { OrganisationDataCollectCoroutine(fragment, pageOffset).invoke() }
        }
    }

    /**
     * Pull-to-refresh loads the next page under the same rule as scrolling instead of reloading
     * from the start. It hides the refresh indicator at once instead of waiting for the reply.
     */
    private fun onRefresh(target: OrganizationResultFragment) {
        AnalyticsTracker.logEvent(null, null, null)
        val shouldLoad = target.totalFound >= 5 && target.totalFound > target.organizationArrayList.size
        if (target.organizationArrayList.isNotEmpty() && shouldLoad) {
            target.fetchOrganisations(target, target.getNextOffset(target.organizationArrayList))
        }
        val refresh = target.swipeRefreshLayout ?: return
        refresh.isRefreshing = false
    }

    /**
     * Shows the institute name as the title and appends a styled subtitle to subtitleView: the
     * prefix, the lowercased name with '?', a line break and the link-coloured suggestion text. It
     * also sets the spoken descriptions for the header and footer. Because it appends, it relies
     * on a freshly inflated subtitleView.
     */
    private fun showInstituteTitle(mInstituteName: String?) {
        if (!Utils.isNull(mInstituteName)) {
            titleView!!.text = mInstituteName
            val mText =
                getResources().getString(StringIds.search_footer_prefix) + " " + mInstituteName!!.lowercase(Locale.getDefault()) + "? " +
                        getResources().getString(StringIds.suggest_institution_text)
            val amount = SpannableString(getString(StringIds.search_footer_prefix))
            val name = SpannableString(mInstituteName.lowercase(Locale.getDefault()) + "?")
            val telephones = SpannableString(getString(StringIds.suggest_institution_text))
            telephones.setSpan(
                ForegroundColorSpan(getResources().getColor(ColorIds.link_color)),
                0,
                telephones.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            telephones.setSpan(UnderlineSpan(), 0, telephones.length, 0)

            subtitleView!!.append(amount)
            subtitleView!!.append(" ")
            subtitleView!!.append(
                name
            )
            subtitleView!!.append("\n")
            subtitleView!!.append(telephones)
            subtitleView!!.movementMethod = LinkMovementMethod.getInstance()
            // The footer description is the footer prefix joined directly to the name, with no
            // space added.
            val footerText = getResources().getString(StringIds.footer_description_prefix) + mInstituteName
            headerLayout!!.contentDescription = mText
            footerLayout!!.contentDescription = footerText
            Utils.delegateAccessibility(footerLayout, footerText)
        }
    }

    /**
     * Fills messageView with an opening phrase, a line break, the bold ORGANISATION_NAME argument
     * and the closing phrase. It does nothing when the institute name is null according to
     * Utils.isNull. It appends, so a second message needs the text cleared first, as
     * onOrganisationResponseEvent does.
     */
    private fun showNotFoundMessage(
        mInstituteName: String?, mExactRelative: String,
        trySearching: String
    ) {
        if (!Utils.isNull(mInstituteName)) {
            val readHashMap: HashMap<String, String?>? = readArguments()
            val mInstitute = readHashMap!!["ORGANISATION_NAME"]
            // Spoken form: phrases E and T with name N give "E N T". On screen, a line break
            // follows E.
            val text = "$mExactRelative $mInstitute $trySearching"

            val exactRelative = SpannableString("$mExactRelative")
            val name = SpannableString("$mInstitute")
            val telephones = SpannableString(trySearching)
            name.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            messageView!!.append(exactRelative)
            messageView!!.append(" ")
            messageView!!.append("\n")
            messageView!!.append(name)
            messageView!!.append(" ")
            messageView!!.append(telephones)
            messageView!!.movementMethod = LinkMovementMethod.getInstance()
            messageView!!.contentDescription = text
        }
    }

    /**
     * Clearing the menu first leaves only this fragment's items, whatever the activity inflated
     * before.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuResources.organization_result_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows mTitle in bold on the support action bar with Up enabled, when the activity has one.
     * It also sets the toolbar title and spoken description and marks the toolbar as an
     * accessibility heading.
     */
    private fun setActionBarTitle(mTitle: String) {
        val appCompat = getActivity() as AppCompatActivity?
        if (appCompat != null && appCompat.supportActionBar != null) {
            val actionBar = appCompat.supportActionBar
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            val title = SpannableString(mTitle)
            title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            actionBar.title = title
        }
        if (toolbar != null) {
            toolbar!!.title = mTitle
            toolbar!!.contentDescription = mTitle
            ViewCompat.setAccessibilityHeading(toolbar!!, true)
        }
    }

    /**
     * Opens the card screen for the tapped organisation, using the name and terms of its first
     * card. An organisation with no cards, or whose first card is not an OrgCard, throws inside
     * the try and is only logged.
     */
    override fun onOrganizationSelected(position: Int) {
        try {
            navigationOpenFragment(
                CardTemplateFragment(),
                CardTemplateFragment.TAG,
                hostContext as FragmentActivity?,
                Bundle(),
                0,
                (organizationArrayList[position].cards[0] as OrgCard).cardName,
                (organizationArrayList[position].cards[0] as OrgCard).termsConditions,
                organizationArrayList[position]
            )
        } catch (e: Exception) {
            Timber.e(e, "Error in onOrganizationSelected")
        }
    }

    /**
     * Creates the progress dialog on the main thread without showing it. onRegisterClicked shows
     * it later.
     */
    override fun onLearnMore() {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { ProgressDialogCoroutine(this@OrganizationResultFragment).invoke() }
        }
    }

    /**
     * Stores the tapped position and region, then asks the user how to sign into that region.
     * Organisations that require SSO get an SSO dialog, and onResume finishes their flow. All
     * others get the region switch dialog, which continues in onRegionDialogClick.
     */
    override fun onRegionNeeded(
        organisationRegion: String,
        position: Int,
        nextActionTemplateSelection: Boolean
    ) {
        selectedRegion = organisationRegion
        selectedPosition = position
        pendingTemplateSelection = nextActionTemplateSelection

        val selectedOrganization = organizationArrayList[position]
        var regionName: String? = null
        // The region name comes from the local region table when a row exists, and from the
        // organisation's own region field otherwise.
        if (databaseHelper != null) {
            val region = databaseHelper!!.getRegion(selectedRegion)
            regionName = region?.name
        }
        if (regionName == null) {
            regionName = selectedOrganization.region
        }
        val email =
            preferences.getString(requireActivity(), "EMAIL_ID")
        // SSO is used only when ssoLoginRequired parses as true (any case) and the SSO URL is
        // non-empty. If either is missing, the email-based region dialog is used.
        if (java.lang.Boolean.parseBoolean(selectedOrganization.ssoLoginRequired) && selectedOrganization.ssoUrl.isNotEmpty()) {
            ssoPending = true
            // Snapshot for onResume: a changed DEFAULT_REGION on return means the SSO sign-in
            // finished.
            defaultRegion =
                preferences.getString(activity, "DEFAULT_REGION")
            DialogBox(
                requireContext(),
                "",
                getString(StringIds.sso_region_message, regionName),
                getString(StringIds.sso_dialog_positive),
                getString(StringIds.sso_dialog_negative),
                OrganisationDialogListener(selectedOrganization,this,position)
            )
            return
        }
        // Uses the switch wording when the region is already in USER_REGION_LIST and the add
        // wording otherwise. A missing list counts as not containing the region.
        val title =
            if (preferences.containsKey(
                    "USER_REGION_LIST",
                    hostContext
                ) && preferences.getStringList(
                    requireContext(),
                    "USER_REGION_LIST"
                ).contains(organisationRegion)
            ) getString(StringIds.region_switch_message, regionName) else getString(StringIds.region_add_message, regionName)
        val dialog = OrganizationRegionSwitchDialog(
            requireActivity(),
            title, email
        ) { dialogView: View -> onRegionDialogClick(email, organisationRegion, position, nextActionTemplateSelection, dialogView) }
        dialog.show()
    }

    /**
     * Dispatches the region dialog's buttons. Continue stores the region and starts the check-user
     * request for the saved email. Other email opens the email chooser. Cancel undoes the region
     * choice.
     */
    private fun onRegionDialogClick(
        email: String,
        selectedOrganizationRegion: String?,
        position: Int,
        nextActionTemplateSelection: Boolean,
        view: View
    ) {
        if (view.id == ResourceIds.btn_continue_email) {
            selectedEmail = email
            preferences.putString(
                hostContext, "CURRENT_REGION", selectedOrganizationRegion
            )
            val appVersion = Utils.getVersionCodeName(hostContext, false)
            val appType = getString(StringIds.app_type)
            val deviceId = DeviceID().getDeviceId(hostContext)
            startEmailLogin(hostContext, "sampleapp", appVersion, appType, email, deviceId)
            return
        }
        if (view.id == ResourceIds.btn_other_email) {
            showEmailChooser(selectedOrganizationRegion ?: "", position, nextActionTemplateSelection)
            return
        }
        // Cancel only clears the region set for this attempt. Any other button id does nothing.
        if (view.id == ResourceIds.btn_cancel) preferences.putString(
            activity,
            "CURRENT_REGION",
            ""
        )
    }

    /**
     * Fills the overlay list with the known emails plus a final region-login row, then shows the
     * overlay. It stores the region, position and next step again, so the later callbacks use this
     * selection.
     */
    private fun showEmailChooser(
        organisationRegion: String,
        position: Int,
        nextActionTemplateSelection: Boolean
    ) {
        selectedRegion = organisationRegion
        selectedPosition = position
        pendingTemplateSelection = nextActionTemplateSelection

        val emails = ArrayList<String>()
        val dbEmails = databaseHelper?.allEmailList ?: emptyList()
        // Emails from the database are deduplicated. The preference fallback list is used as
        // stored, with the primary EMAIL_ID appended to it.
        if (dbEmails.isNotEmpty()) {
            for (email in dbEmails) {
                if (!emails.contains(email)) {
                    emails.add(email)
                }
            }
        } else {
            val pref =
                preferences.getStringList(requireContext(), "ALTERNATE_EMAILS")
            emails.addAll(pref)
            val primary =
                preferences.getString(Id123Application.getInstance()?.applicationContext, "EMAIL_ID")
            if (primary != null) {
                emails.add(primary)
            }
        }

        // The region-login option is appended as the last row. onEmailSelected recognises it by
        // comparing the tapped text with the same string.
        hostContext?.resources?.getString(StringIds.region_login_option)?.let { emails.add(it) }

        emailRecyclerView?.layoutManager = LinearLayoutManager(hostContext)
        emailRecyclerView?.adapter = EmailListAdapter(emails) { email: String ->
            onEmailSelected(organisationRegion, position, nextActionTemplateSelection, email)
        }

        // A tap on the overlay itself hides it again.
        overlayLayout?.let { layout ->
            layout.setOnClickListener { layout.visibility = View.GONE }
            layout.visibility = View.VISIBLE
        }
    }

    /**
     * Handles a row from the email chooser. The region-login row opens RegionLoginFragment for the
     * organisation's country. Any other row starts the check-user request for that email. Both
     * paths store the region first, and the overlay closes afterwards.
     */
    private fun onEmailSelected(
        organisationRegion: String,
        position: Int,
        nextActionTemplateSelection: Boolean,
        selectedEmail: String
    ) {
        val promptOption = hostContext?.resources?.getString(StringIds.region_login_option)
        if (selectedEmail.equals(promptOption, ignoreCase = true)) {
            preferences.putString(
                hostContext, "CURRENT_REGION", organisationRegion
            )
            val bundle = Bundle()
            val json =
                CountryInfoJson()
            // The region login screen receives the default region short code for the
            // organisation's country.
            bundle.putString(
                "REGION",
                json.getDefaultRegionShortCode(
                    requireContext(),
                    organizationArrayList[position].country
                )
            )
            // On region login success, the card screen opens only if template selection was
            // pending, and the adapter refreshes either way. Exceptions inside the callback and
            // the failure callback are ignored.
            Utils.setFragment(
                hostContext,
                RegionLoginFragment(object : OrganisationFlowListener {
                    override fun onSuccess() {
                        try {
                            if (nextActionTemplateSelection) {
                                navigationOpenFragment(
                                    CardTemplateFragment(),
                                    CardTemplateFragment.TAG,
                                    hostContext as FragmentActivity?,
                                    Bundle(),
                                    0,
                                    (organizationArrayList[position].cards[0] as OrgCard).cardName,
                                    (organizationArrayList[position].cards[0] as OrgCard).termsConditions,
                                    organizationArrayList[position]
                                )
                            }
                            organizationAdapter!!.notifyDataSetChanged()
                        } catch (ignored: Exception) {
                        }
                    }

                    override fun onFailure() {
                    }
                }),
                RegionLoginFragment.TAG,
                bundle,
                false,
                Card()
            )
        } else {
            // Any other row is an email. It becomes selectedEmail, the region is stored, and the
            // same check-user flow as Continue starts.
            this.selectedEmail = selectedEmail
            preferences.putString(
                hostContext, "CURRENT_REGION", organisationRegion
            )
            val appVersion = Utils.getVersionCodeName(hostContext, false)
            val appType = hostContext?.resources?.getString(StringIds.app_type).orEmpty()
            val deviceId = DeviceID().getDeviceId(hostContext)
            startEmailLogin(hostContext, "sampleapp", appVersion, appType, selectedEmail, deviceId)
        }
        overlayLayout?.visibility = View.GONE
    }

    /**
     * Logs one SEARCH_RESULT analytics event. It carries whether the results were empty, the
     * institute type, the latitude and longitude found, the country code and the search criteria,
     * all read from the arguments.
     */
    private fun trackSearchResult(isSearchResultEmpty: Boolean) {
        val latitude =
            if ((readArguments() != null)) readArguments()!!["ORGANISATION_LATITUDE"] else null
        val longitude =
            if ((readArguments() != null)) readArguments()!!["ORGANISATION_LONGITUDE"] else null
        val zipCode =
            if ((readArguments() != null)) readArguments()!!["ORGANISATION_ZIP_CODE"] else null
        val name =
            if ((readArguments() != null)) readArguments()!!["ORGANISATION_NAME"] else null
        val countryCodeShortName =
            if ((readArguments() != null)) readArguments()!!["ORGANISATION_COUNTRY_CODE"] else null
        val type =
            if ((readArguments() != null)) readArguments()!!["institute_name"] else null
        coordinates.clear()
        if (latitude != null) coordinates.add(latitude)
        if (longitude != null) coordinates.add(longitude)
        // Example: a non-empty zip with an empty or missing name gives "zip". An empty zip with a
        // name gives "name". Both present, or both empty, give the criteriaNames array.
        val criteria: Any =
            if (zipCode != null && zipCode.isNotEmpty() && (name == null || name.isEmpty())
            ) "zip" else if ((zipCode == null || zipCode.isEmpty()) && name != null && name.isNotEmpty()
            ) "name" else criteriaNames
        val params = mapOf(
            "results_empty" to isSearchResultEmpty,
            "type" to type,
            "co-ordinates" to coordinates,
            "country-shortname" to countryCodeShortName,
            "criteria" to criteria
        )
        // Entries with null values are dropped, so a missing argument never reaches the analytics
        // call. For example, without ORGANISATION_COUNTRY_CODE the country-shortname key is
        // absent.
        val filteredParams = params.entries.mapNotNull { (k, v) ->
            v?.let { k to v }
        }.toMap()

        AnalyticsTracker.logEventWithParams(
            AnalyticsTracker.SEARCH_RESULT,
            filteredParams
        )
    }

    /**
     * Handles the close, search and help buttons. Close hides the email overlay, search runs the
     * relative search or leaves the screen, and help opens the suggestion page.
     */
    override fun onClick(view: View) {
        if (view.id == ResourceIds.close_button) {
            overlayLayout!!.visibility = View.GONE
            return
        }
        if (view.id == ResourceIds.search_button) {
            // The search button's meaning depends on its text. While it shows search_relative, a
            // tap runs a relative search with the stored arguments. After an empty relative
            // search, the response handler relabels it new_search, and a tap then pops back after
            // a delay.
            if (searchButton!!.text.toString()
                    .equals(getString(StringIds.search_relative), ignoreCase = true)
            ) {
                isRelativeSearch = true
                performSearch(
                    "sampleapp",
                    Utils.getVersionCodeName(getActivity(), false),
                    getString(StringIds.app_type),
                    readArguments()!!["INSTITUTE_VALUE"],
                    relativeSearchType,
                    readArguments()!!["ORGANISATION_COUNTRY_CODE"],
                    readArguments()!!["ORGANISATION_LATITUDE"],
                    readArguments()!!["ORGANISATION_LONGITUDE"],
                    readArguments()!!["ORGANISATION_ZIP_CODE"],
                    readArguments()!!["ORGANISATION_RADIUS"],
                    distanceUnit,
                    readArguments()!!["ORGANISATION_NAME"],
                    defaultLimit,
                    offset,
                    readArguments()!!["USER_COUNTRY_SHORT_NAME"],
                    readArguments()!!["PHONE_COUNTRY_SHORT_NAME"]
                )
            } else {
                popBackStackDelayed()
            }
            return
        }
        if (view.id == ResourceIds.help_button) {
            openSuggestInstitutionPage()
        }
    }

    /**
     * Posts the pop 800 ms later on the calling thread's looper. If the fragment has been detached
     * by then, the error from requireActivity is caught in popBackStackIfNeeded.
     */
    private fun popBackStackDelayed() {
        val handler = Handler()
        handler.postDelayed(
            { popBackStackIfNeeded(this@OrganizationResultFragment) },
            800
        )
    }

    /**
     * Pops only when at least two entries exist, so at least one entry stays on the stack.
     */
    private fun popBackStackIfNeeded(target: OrganizationResultFragment) {
        try {
            if (target.requireActivity().supportFragmentManager.backStackEntryCount >= 2) {
                target.requireActivity().supportFragmentManager.popBackStack()
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Finishes the code-screen step for request 33. On OK, it opens the card of the organisation
     * at selectedPosition. On any other result, it clears the region and the pending token.
     * Exceptions from a bad position or card are logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 33) {
            try {
                if (resultCode == Activity.RESULT_OK) navigationOpenFragment(
                    CardTemplateFragment(),
                    CardTemplateFragment.TAG,
                    hostContext as FragmentActivity?,
                    Bundle(),
                    0,
                    (organizationArrayList[selectedPosition].cards[0] as OrgCard).cardName,
                    (organizationArrayList[selectedPosition].cards[0] as OrgCard).termsConditions,
                    organizationArrayList[selectedPosition]
                ) else {
                    preferences.putString(
                        hostContext, "CURRENT_REGION", ""
                    )
                    pendingAuthToken = null
                }
            } catch (e: Exception) {
                Timber.e(e, "Error in onActivityResult")
            }
            return
        }
    }

    /**
     * Handles a search reply. A success either shows the empty state or merges the page into the
     * list. In both cases it stores the total in RESULT_VALUE and sends the analytics event. The
     * inline progress bar is hidden for every reply.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganisationResponseEvent) {
        try {
            val organisationDataResponse =
                organisationResponseEvent.response
            progressBar?.visibility = View.GONE
            // A non-success status stops here, leaving the list and RESULT_VALUE untouched.
            if (!organisationDataResponse.status.equals("success", ignoreCase = true)) return
            // A missing total counts as 0, which turns paging off.
            totalFound = organisationDataResponse.totalFound?.toInt() ?: 0
            if (organisationDataResponse.organizations.isEmpty()) {
                resultsList?.visibility = View.GONE
                resultsLayout?.visibility = View.INVISIBLE
                emptyLayout?.visibility = View.VISIBLE
                trackSearchResult(true)
                // When a relative search also finds nothing, the button is relabelled new_search
                // and the not-found message is rewritten with the relative wording. The search
                // returns to exact mode and the options menu is hidden.
                if (isRelativeSearch) {
                    searchButton?.text = getString(StringIds.new_search)
                    // The message is cleared first because showNotFoundMessage appends.
                    messageView?.text = ""
                    showNotFoundMessage(
                        readArguments()?.get("ORGANISATION_NAME"),
                        getString(StringIds.we_couldnt_find_relative), getString(StringIds.try_searching_with_a_different_keyword)
                    )
                    isRelativeSearch = false
                    setMenuVisibility(false)
                }
            } else {
                // Pages accumulate. For example, a first page of 10 and a second page of 10 with 2
                // repeats leave 18 unique organisations.
                allOrganizations.addAll(organisationDataResponse.organizations)

                // distinctBy keeps the first organisation for each lowercased accountId. All
                // organisations with a null accountId share one key, so only the first of them is
                // kept.
                val uniqueOrgs = allOrganizations
                    .distinctBy { it.accountId?.lowercase(Locale.ROOT) ?: "" }

                // Sorted by name with compareValues: a null name sorts first, and the comparison
                // is case-sensitive, so "Zeta" comes before "apple".
                val sortedList = uniqueOrgs.sortedWith(OrganisationNameComparator())

                organizationArrayList.clear()
                organizationArrayList.addAll(sortedList)

                organizationAdapter?.notifyDataSetChanged()

                resultsList?.visibility = View.VISIBLE
                resultsLayout?.visibility = View.VISIBLE
                emptyLayout?.visibility = View.GONE
                trackSearchResult(false)
                // The footer is added only once per view, and the header is shown together with
                // it.
                if (resultsList != null && resultsList!!.footerViewsCount == 0) {
                    addSearchFooterView()
                    headerLayout?.visibility = View.VISIBLE
                }
            }
            // Stores the total as a string, so 23 becomes "23". This runs after both the empty
            // case and the non-empty case.
            preferences.putString(
                activity, "RESULT_VALUE", totalFound.toString()
            )
        } catch (e: Exception) {
            Timber.e(e, "Error in onOrganisationResponseEvent")
        }
    }

    /**
     * Handles a search error. Restricted-user codes either log the user out of the current region
     * or unlink the device. Any other code shows the server message and leaves the screen after
     * the delay.
     */
    @Subscribe
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationErrorEvent) {
        try {
            progressBar?.visibility = View.GONE
            val selectedRegion = preferences.getString(activity, "CURRENT_REGION")
            val restrictedUserErrorList = ErrorCodeJson.getRestrictedUserErrorsCodeList()
            val isRestrictedUser = restrictedUserErrorList.contains(organisationErrorEvent.errorCode)
            // More than one row in the dashboard user table counts as having another region
            // available.
            val isRegionAvailable =
                (if (databaseHelper != null) databaseHelper!!.getRowCount("iDeeDashboardUserInfo") else 0) > 1
            // The user counts as the default user when the stored current region equals the
            // database's first region.
            val isDefaultUser: Boolean =
                selectedRegion == databaseHelper?.firstRegion
            // A restricted user who has another region, or who is outside the first region, is
            // logged out of this region. The dashboard then restarts with the task cleared.
            // Otherwise the device is unlinked.
            if (isRestrictedUser) {
                if (isRegionAvailable || !isDefaultUser) {
                    try {
                        Utils.regionLogOutSuccess(
                            activity,
                            organisationErrorEvent.errorMessage,
                            preferences,
                            selectedRegion
                        )
                        val intent = Intent(activity, DashboardNativeActivity::class.java)
                        requireActivity().finishAffinity()
                        startActivity(intent)
                    } catch (e: Throwable) {
                        Timber.e(e, "Error during restricted logout flow")
                        Utils.showMessage(
                            "Something went wrong. Please try again.",
                            requireActivity(),
                            true
                        )
                    }
                } else {
                    Utils.unLinkDeviceFromOtherDevice(
                        activity,
                        preferences,
                        organisationErrorEvent.errorCode,
                        organisationErrorEvent.errorMessage
                    )
                }
            } else {
                // Other errors show the server message and leave this screen after the delay.
                Utils.showMessage(organisationErrorEvent.errorMessage, activity, true)
                popBackStackDelayed()
            }
        } catch (e: Exception) {
            Timber.e(e, "Error in onOrganisationErrorEvent")
        }
    }

    /**
     * Sends one search request through OrganisationInteractor on an IO coroutine. The reply
     * arrives as OrganisationResponseEvent or OrganisationErrorEvent.
     */
    private fun performSearch(
        app: String?,
        appVersion: String?,
        appType: String?,
        type: String?,
        searchType: String?,
        countryShortName: String?,
        latitude: String?,
        longitude: String?,
        zip: String?,
        radius: String?,
        unit: String?,
        searchName: String?,
        limit: String?,
        offset: String?,
        userCountryShortName: String?,
        deviceCountryShortName: String?
    ) {
        // Argument order matters: OrganisationResultPostCoroutine takes type first and the
        // fragment second. Its defaultRadius slot receives the limit and its currentRegion slot
        // receives the offset.
        lifecycleScope.launch(Dispatchers.IO) {
            OrganisationResultPostCoroutine(
                type,
                this@OrganizationResultFragment,
                userCountryShortName,
                app,
                appVersion,
                appType,
                searchType,
                countryShortName,
                latitude,
                longitude,
                zip,
                radius,
                unit,
                searchName,
                limit,
                offset,
                deviceCountryShortName
            ).invoke()
        }
    }

    /**
     * Finishes an SSO sign-in started from onRegionNeeded. If DEFAULT_REGION changed while the SSO
     * step was pending, the card for selectedPosition opens once. Any exception is logged.
     */
    override fun onResume() {
        try {
            super.onResume()
            val newDefaultRegion =
                preferences.getString(activity, "DEFAULT_REGION")
            if (defaultRegion != null && defaultRegion != newDefaultRegion && ssoPending) {
                // The default region changed while an SSO sign-in was pending
                ssoPending = false
                if (!pendingTemplateSelection) {
                    onOrganizationSelected(selectedPosition)
                } else {
                    navigationOpenFragment(
                        CardTemplateFragment(),
                        CardTemplateFragment.TAG,
                        hostContext as FragmentActivity?,
                        Bundle(),
                        0,
                        (organizationArrayList[selectedPosition].cards[0] as OrgCard).cardName,
                        (organizationArrayList[selectedPosition].cards[0] as OrgCard).termsConditions,
                        organizationArrayList[selectedPosition]
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error in onResume")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Dismisses the progress dialog when it is currently added. Errors are ignored.
     */
    override fun onLoginSuccess() {
        try {
            if (progressDialog2 != null) {
                val dialog = progressDialog2
                if (dialog!!.isAdded) dialog.dismissAllowingStateLoss()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Shows the progress dialog, or the inline bar while paging, on the main thread. Any exception
     * is ignored.
     */
    override fun onRegisterClicked() {
        try {
            lifecycleScope.launch {
                withContext(Dispatchers.Main) { ProgressVisibilityCoroutine(this@OrganizationResultFragment).invoke() }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Clears the context kept in onAttach, so later handlers see null.
     */
    override fun onDetach() {
        super.onDetach()
        hostContext = null
    }

    /**
     * Starts the check-user request for an email with identifier type "email" and the stored
     * CURRENT_REGION. It keeps the repository so that onTokenReceived can authenticate through the
     * same instance later.
     */
    private fun startEmailLogin(
        context: Context?,
        app: String,
        appVersion: String,
        appType: String,
        email: String,
        deviceId: String
    ) {
        val repo = LoginRepository()
        loginManager = repo
        repo.checkUser(
            requireContext(), app, appVersion, appType, email, "email", deviceId, this,
            preferences.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Stores all authentication inputs, logs an attempt for register or restore, binds the
     * integrity request to the auth token, and asks for a token. The inputs must be stored before
     * requestToken, because onTokenReceived reads them. A failure to request the token is logged
     * and shown as a message.
     */
    private fun startIntegrityAuthentication(
        app: String, appVersion: String, appType: String, authToken: String, action: String,
        deviceId: String, deviceModel: String
    ) {
        isRegistration = action.equals("register", ignoreCase = true)
        AnalyticsTracker.logEvent(if (isRegistration) AnalyticsTracker.REGISTER else AnalyticsTracker.RESTORE, "status", "attempt")
        this.appName = app
        this.appVersion = appVersion
        this.appType = appType
        this.authToken = authToken
        this.action = action
        this.deviceId = deviceId
        this.deviceModel = deviceModel
        val tokenRetriever = IntegrityTokenFetcher
        // The auth token is set as the request hash before the token is requested.
        tokenRetriever.setRequestHash(authToken)
        try {
            tokenRetriever.requestToken(requireContext(), this)
        } catch (e: Throwable) {
            Timber.e(e, "Failed to retrieve integrity token")
            Utils.showMessage(
                "Unable to continue. Please try again.",
                requireContext(),
                true
            )
        }
    }

    /**
     * Reads the search criteria, stored as a serializable HashMap under HASH_MAP_KEY. It returns
     * null when there are no arguments or the value is not a HashMap. Every call reads the Bundle
     * again.
     */
    private fun readArguments(): HashMap<String, String?>? {
        val arguments = getArguments()
        val obj: Any? = arguments?.getSerializable("HASH_MAP_KEY")

        if (obj is HashMap<*, *>) {
            @Suppress("UNCHECKED_CAST")
            return obj as HashMap<String, String?>
        } else {
            return null
        }
    }

    /**
     * Gives outside callers access to the email chooser overlay, which may be null before the view
     * is bound.
     */
    fun getOverlayLayout() : RelativeLayout?{
        return overlayLayout
    }

    /**
     * Sends authentication with the inputs stored by startIntegrityAuthentication, the new
     * integrity token and CURRENT_REGION. The reply arrives in onAuthenticationEvent or
     * onAuthenticationEventError.
     */
    override fun onTokenReceived(integrityToken: String) {
        val context = requireContext()
        loginManager?.authenticateUser(
            context, appName, appVersion, appType, authToken, action, deviceId,
            "Android", deviceModel, "Android", this, integrityToken,
            preferences.getString(context, "CURRENT_REGION")
        )
    }
    /**
     * Opens the card of the organisation the adapter marks as selected. There is no try/catch
     * here, so a bad position or a missing card throws to the caller.
     */
    fun openSelectedCard(){
        navigationOpenFragment(
            CardTemplateFragment(),
            CardTemplateFragment.TAG,
            hostContext as FragmentActivity?,
            Bundle(),
            0,
            (organizationArrayList[organizationAdapter!!.getSelectedPosition()].cards[0] as OrgCard).cardName,
            (organizationArrayList[organizationAdapter!!.getSelectedPosition()].cards[0] as OrgCard).termsConditions,
            organizationArrayList[organizationAdapter!!.getSelectedPosition()]
        )
    }

    /**
     * Orders organisations by name with compareValues, which puts null names first.
     */
    class OrganisationNameComparator : Comparator<Organization> {
        override fun compare(organization1: Organization, organization2: Organization): Int {
            return compareValues(organization1.name, organization2.name)
        }
    }

    /**
     * Holds one search request's values and sends them. The fields are filled in order from
     * performSearch: the app value goes to idiId, the page limit to defaultRadius and the page
     * offset to currentRegion.
     */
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
        fun invoke() {
            try {
                val regionShortCode = if (!Utils.isNull("")) null else institute
                val countryInfo = CountryInfoJson()
                val defaultRegionShortCode = countryInfo.getDefaultRegionShortCode(activity.requireContext(), userCountryShortName)
                // Overwrites CURRENT_REGION with the default region for the user's country before
                // the request, and passes the same code as the request's last argument.
                activity.preferences.putString(activity.requireContext(), "CURRENT_REGION", defaultRegionShortCode)
                activity.organisationService?.searchOrganisations(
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

    /**
     * Runs on the main thread from onLearnMore. While paging, it shows the inline progress bar.
     * Otherwise it creates the dialog once and leaves it unshown.
     */
    private class ProgressDialogCoroutine(private val fragment: OrganizationResultFragment) {
        fun invoke() {
            if (fragment.isLoadingMore) {
                fragment.progressBar!!.visibility = View.VISIBLE
            } else if (fragment.progressDialog2 == null) {
                fragment.progressDialog2 = ProgressDialogFragment()
            }
        }
    }

    /**
     * Runs on the main thread from onRegisterClicked. While paging, it shows the inline bar and
     * resets isLoadingMore. Otherwise it shows the dialog created earlier, if it is not already
     * added.
     */
    private class ProgressVisibilityCoroutine(private val fragment: OrganizationResultFragment) {
        fun invoke() {
            if (fragment.isLoadingMore) {
                fragment.isLoadingMore = false
                fragment.progressBar!!.visibility = View.VISIBLE
            } else if (fragment.progressDialog2 != null && !fragment.progressDialog2!!.isAdded) {
                fragment.progressDialog2!!.show(fragment.childFragmentManager, "ProgressDialogFragment")
            }
        }
    }

    /**
     * Collects the search criteria from the arguments and the fragment's fields for the given page
     * offset, then hands them to performSearch. It runs on the IO dispatcher.
     */
    private class OrganisationDataCollectCoroutine(
        private val fragment: OrganizationResultFragment,
        private val pageOffset: String
    ) {
        fun invoke() {
            val version = Utils.getVersionCodeName(fragment.activity, false)
            val appType = fragment.getString(R.string.app_type)
            val institute = fragment.readArguments()?.get("INSTITUTE_VALUE")
            val searchType = fragment.searchType
            val organisationCountryCode = fragment.readArguments()?.get("ORGANISATION_COUNTRY_CODE")
            val latitude = fragment.readArguments()?.get("ORGANISATION_LATITUDE")
            val longitude = fragment.readArguments()?.get("ORGANISATION_LONGITUDE")
            val zipCode = fragment.readArguments()?.get("ORGANISATION_ZIP_CODE")
            val radius = fragment.readArguments()?.get("ORGANISATION_RADIUS")
            val distanceUnit = fragment.distanceUnit
            val organisationName = fragment.readArguments()?.get("ORGANISATION_NAME")
            val limit = fragment.defaultLimit
            val userCountryShortName = fragment.readArguments()?.get("USER_COUNTRY_SHORT_NAME")
            val phoneCountryShortName = fragment.readArguments()?.get("PHONE_COUNTRY_SHORT_NAME")

            fragment.performSearch(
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
                limit,
                pageOffset,
                userCountryShortName,
                phoneCountryShortName
            )
        }
    }

    /**
     * Continues after a sign-in flow. When login succeeded, it opens the card of the organisation
     * at position directly. Otherwise it goes through onOrganizationSelected, which opens the same
     * card. Exceptions are logged. Failure does nothing.
     */
    class OrganisationClickCallback(
        private val isLoginSuccess: Boolean,
        private val fragment: OrganizationResultFragment,
        private val position: Int
    ) : OrganisationFlowListener {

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
                    fragment.navigationOpenFragment(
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

    /**
     * Receives the SSO dialog's buttons. Only OK acts. Cancel and the input and list callbacks do
     * nothing.
     */
    class OrganisationDialogListener(
        private val organization: Organization,
        private val fragment: OrganizationResultFragment,
        private val position: Int
    ) : IDialogBoxListener {
        override fun onDialogCancelPressed() {
        }

        /**
         * OK marks the session state, then starts SSO. For a single card, it uses that card's SSO
         * URL, institute id and template id. For several cards, it builds the SSO URL for position
         * and opens it outside the app.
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

    /**
     * Exposed as a Java static field and used as the fragment's back-stack name.
     */
    companion object {
        @JvmField
        var TAG: String = OrganizationResultFragment::class.java.simpleName
    }
}
