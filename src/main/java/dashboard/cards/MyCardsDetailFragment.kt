/*
 * Shows one card passed in the fragment arguments and lets the user edit it, delete it or open its
 * terms link. createView reads the card, binds the views, wires click listeners, sets the toolbar
 * and decides whether Edit is enabled; onViewCreated then fills in the text fields. Edit either
 * opens AddCardFieldsFragment directly or sends a card-creation request, and the result comes back
 * through the CardSuccessResult handler, which picks the next screen. Delete goes through a
 * confirmation dialog and a login-email request, then onCardIdReceived and onTokenReceived, which
 * must run in that order because the second reads the card id stored by the first. Server results
 * reach the fragment as EventBus events and are mostly passed on to DashboardPresenter.
 */
package dashboard.cards

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import com.valvaren.model.IssueCardResponse
import com.telsanor.DashboardPresenter
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.AddCardFieldsFragment
import com.quarevex.BaseFragment
import com.quarevex.CardIssuanceFragment
import com.dorbedex.dorbedex.Id123Application
import com.dorbedex.dorbedex.SessionState
import com.login.IntegrityTokenFetcher
import com.login.LoginCallbacks
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.zenmedex.model.Organization
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import com.utilities.UtilsNew

import app.cardissue.CardDetailErrorEvent
import app.cardissue.CardErrorResult
import app.cardissue.CardRequestManager
import app.cardissue.CardSuccessResult
import app.cardissue.DashboardView
import app.cardissue.WorkflowStepStore

import app.prefs.PreferenceStore
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds

import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

import kotlinx.coroutines.launch

/**
 * The fragment is its own click listener and integrity-token listener, and it passes itself to the
 * presenter and request manager as the view and callback object.
 */
class MyCardsDetailFragment : BaseFragment(), DashboardView, View.OnClickListener,
    IntegrityTokenFetcher.TokenListener {

    private val cardRepository = DashboardPresenter()
    private var sharedPreferenceData = PreferenceStore()
    private val loginPresenter = LoginRepository()
    /**
     * Declared nullable even though it is always constructed; onTokenReceived skips the unlink
     * when it is null.
     */
    private val apiRequest: AuthRepository? = AuthRepository()

    private lateinit var tv_instituteName: TextView
    private lateinit var tv_cardName: TextView
    private lateinit var tv_cardType: TextView
    private lateinit var tv_cardStatus: TextView
    private lateinit var b_edit: TextView
    private lateinit var b_delete: TextView
    private lateinit var tv_terms: TextView
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Set only by readArguments, so any access throws if the arguments had no ARGS_CARD entry.
     */
    private lateinit var card: Card
    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo
    private lateinit var toolbar: Toolbar

    companion object {
        private val TAG: String = MyCardsDetailFragment::class.java.simpleName

        fun getTag(): String = TAG
    }

    /**
     * The !! on the preferences and the card throw a NullPointerException when either is null.
     * Both branches send the same "initialize" request at step 0; they differ only in the
     * "upload-photo" value. The isDeskewed flag is cleared before the request, so only one request
     * carries that value. checkSsoAndNavigateToEdit calls this only when allowPhotoNavigation and
     * isDeskewed are not both true, so the first branch runs only for cards without photo
     * navigation.
     */
    private fun initializeCardDetail(
        context: Context?,
        mSharedPreferenceData: PreferenceStore?,
        cardDetailInteractor: CardRequestManager,
        mApp: String?,
        mAppVersion: String?,
        mAppType: String?,
        mCard: Card?,
        mUserToken: String?,
        mDeviceToken: String?,
        iViews: LoginCallbacks
    ) {
        sharedPreferenceData = mSharedPreferenceData!!
        card = mCard!!

        if (SessionState.getInstance()!!.isDeskewed()) {
            SessionState.getInstance()!!.setDeskewed(false)

            cardDetailInteractor.createCard(
                requireContext(),
                mApp, mAppVersion, mAppType,
                null,
                card.apiToken,
                card.cardId,
                card.cardTemplateId, mUserToken, mDeviceToken, null,
                iViews, "initialize", 0, card.instituteId,
                "upload-photo",
                sharedPreferenceData.getSecureString(context, "DEFAULT_REGION")
            )
        } else {
            cardDetailInteractor.createCard(
                requireContext(),
                mApp, mAppVersion,
                mAppType,
                null,
                card.apiToken,
                card.cardId,
                card.cardTemplateId, mUserToken, mDeviceToken, null,
                iViews, "initialize", 0, card.instituteId,
                null,
                sharedPreferenceData.getSecureString(context, "DEFAULT_REGION")
            )
        }
    }

    /**
     * Called from both createView and onViewCreated; the second call replaces card with a new
     * object unparcelled from the same bundle. The !! throws if the key is present but holds null.
     */
    private fun readArguments() {
        if (arguments != null) {
            if (requireArguments().containsKey("ARGS_CARD")) {
                card = requireArguments().getParcelable<Parcelable>("ARGS_CARD")!! as Card
            }
        }
    }

    /**
     * Only OK does anything: it clears the pass-lock flag and starts the delete flow by requesting
     * login-email data for this card's id. The fragment is passed as both callback arguments. The
     * result arrives through the LoginEmailData event handlers, and the unlink itself starts from
     * onCardIdReceived.
     */
    private fun showDeleteConfirmation() {
        val dialogBox = DialogBox(requireContext(), getString(StringIds.delete_card),
            getString(StringIds.delete_card_message),
            getString(StringIds.dialog_ok),
            getString(StringIds.dialog_cancel), object : IDialogBoxListener {
                override fun onDialogOkPressed() {
                    Constants.SHOW_PASS_LOCK = false
                    // The lookups run inside lifecycleScope, so the coroutine is cancelled if the
                    // fragment's lifecycle is destroyed before it starts.
                    lifecycleScope.launch {
                        val customerEmail: String? = sharedPreferenceData.getSecureString(
                            requireActivity(), "EMAIL_ID"
                        )
                        val strVersionName = Utils.getVersionCodeName(
                            requireActivity(), false
                        )
                        val apiToken = DeviceID().getDeviceId(requireContext())
                        cardRepository.requestLoginEmail(
                            requireActivity(),
                            sharedPreferenceData,
                            loginPresenter,
                            "id123",
                            strVersionName,
                            getString(StringIds.app_type),
                            customerEmail,
                            apiToken,
                            card.cardId,
                            coordinatorLayout,
                            this@MyCardsDetailFragment,
                            this@MyCardsDetailFragment
                        )
                    }
                }

                override fun onDialogCancelPressed() {}
                override fun getListSelectData(
                    position: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }

                override fun getInputData(input: CharSequence) {}
            })
    }

    /**
     * Edit is active only when the card is editable and its SSO is not activated, as reported by
     * UtilsNew against the local database. The disabled branch removes the listener, disables the
     * view and dims it to half opacity. The enabled branch sets alpha and the listener but leaves
     * isEnabled unchanged.
     */
    private fun updateEditButtonState() {
        val isSSOActivated: Boolean = UtilsNew.isCardSSOActivated(card, databaseHelper)
        if (card.cardEditable && !isSSOActivated) {
            b_edit.alpha = 1f
            b_edit.setOnClickListener(this)
        } else {
            b_edit.setOnClickListener(null)
            b_edit.isEnabled = false
            b_edit.alpha = 0.5f
        }
    }

    /**
     * Each run block fetches the action bar again and skips its step if the bar is absent. The
     * later title step uses !!, so it throws when there is no support action bar.
     */
    private fun setupToolbar(mTitle: String?) {
        run {
            val actionBar = (activity as AppCompatActivity?)
                ?.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }

        run {
            val actionBar = (activity as AppCompatActivity?)
                ?.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true)
            }
        }
        val titleSpannable = SpannableString(mTitle)
        // The bold span covers the whole title, from 0 to its length.
        titleSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            titleSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!
            .setTitle(titleSpannable)
        // The plain title is used for accessibility, and the toolbar is marked as a heading.
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * The styled text is appended to whatever text tv_terms already holds, not set in its place.
     * The colour and underline spans both cover the whole string. The accessibility label is the
     * view's full text followed by " Link". The browser is opened by onClick, not by a span.
     */
    private fun setupTermsLink() {
        val underlineText = SpannableString(getString(StringIds.terms_and_conditions))
        underlineText.setSpan(
            ForegroundColorSpan(
                resources.getColor(
                    ColorIds.link_color
                )
            ),
            0,
            underlineText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        underlineText.setSpan(
            UnderlineSpan(), 0, underlineText.length,
            0
        )
        tv_terms.append(underlineText)
        tv_terms.movementMethod = LinkMovementMethod.getInstance()
        Utils.delegateAccessibility(
            tv_terms,
            tv_terms.text.toString() + " Link"
        )
    }

    /**
     * Falls back to the application context when the fragment is detached and gives up only if
     * both contexts are null. It reads strCardId, which only onCardIdReceived sets; if that has
     * not run, the lateinit access throws inside the try and the exception is only logged.
     */
    override fun onTokenReceived(integrityToken: String) {
        val ctx: Context = context ?: Id123Application.getInstance().applicationContext ?: return
        lifecycleScope.launch {
            try {
                val strApp: String = ctx.getString(StringIds.app_type)
                val strRequestApp = "id123"
                val strVersionName = Utils.getVersionCodeName(ctx, false)
                val strDeviceType: String? = sharedPreferenceData.getSecureString(
                    ctx,
                    "AUTH_TOKEN"
                )
                val strUserToken: String? = sharedPreferenceData.getSecureString(
                    ctx,
                    "USER_TOKEN"
                )
                val strDeviceToken: String? = sharedPreferenceData.getSecureString(
                    ctx,
                    "DEVICE_TOKEN"
                )
                val strDeviceId = DeviceID().getDeviceId(ctx)
                // Leaves the coroutine without unlinking when apiRequest is null.
                val request = apiRequest ?: return@launch
                cardRepository.unlinkCard(
                    ctx,
                    request,
                    AddCardFieldsFragment.logTag,
                    strRequestApp,
                    strVersionName,
                    strApp,
                    strDeviceType,
                    strDeviceId,
                    strUserToken,
                    strDeviceToken,
                    strCardId,
                    this@MyCardsDetailFragment,
                    integrityToken
                )
            } catch (e: java.lang.Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Holds the id delivered by onCardIdReceived for the later onTokenReceived call.
     */
    private lateinit var strCardId: String

    /**
     * The toolbar comes from the host activity's layout, while the other views come from the
     * inflated fragment view. The view must be non-null because of the !!. Both button labels are
     * built from the button text plus " Button". setupTermsLink has to run after tv_terms is
     * bound.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        tv_instituteName = view!!.findViewById(ResourceIds.institute_name)
        tv_cardName = view.findViewById(ResourceIds.card_name)
        tv_cardType = view.findViewById(ResourceIds.card_type)
        tv_cardStatus = view.findViewById(ResourceIds.card_status)
        tv_terms = view.findViewById(ResourceIds.tv_terms)
        b_edit = view.findViewById(ResourceIds.edit_button)
        Utils.delegateAccessibility(
            b_edit,
            b_edit.text.toString() + " Button"
        )
        b_delete = view.findViewById(ResourceIds.delete_button)
        Utils.delegateAccessibility(
            b_delete,
            b_delete.text.toString() + " Button"
        )
        coordinatorLayout = view.findViewById<CoordinatorLayout>(ResourceIds.coordinatorLayout)
        setupTermsLink()
    }

    /**
     * The call order matters. readArguments and the database helper must come before
     * updateEditButtonState, which uses both. onViewInflated must come before onBaseReady and
     * setupToolbar, which use the bound views.
     */
    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater!!.inflate(LayoutIds.fragment_my_cards_detail, parent, false)
        readArguments()
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)
        onViewInflated(rootView)
        onBaseReady()
        val mTitle = requireActivity().resources.getString(StringIds.my_cards)
        setupToolbar(mTitle)
        updateEditButtonState()
        return rootView
    }

    /**
     * Only Delete and the terms view get listeners here; the Edit listener depends on the card and
     * is set by updateEditButtonState.
     */
    override fun onBaseReady() {
        b_delete.setOnClickListener(this)
        tv_terms.setOnClickListener(this)
    }

    /**
     * First it sets the session's sharpened and translated flags together, then it chooses a
     * navigation path. If the stored SSO token for this institute is among all saved tokens, both
     * flags are false. Otherwise they become the negation of the invalid-SSO template's
     * cardActive, so cardActive false gives true. A missing template or any exception gives false.
     */
    fun checkSsoAndNavigateToEdit(card: Card) {
        try {
            // Empty strings stand in for missing SSO settings so that getToken always gets
            // non-null arguments.
            val sourceIDP = card.ssoSettings?.sourceIdp ?: ""
            val ssoDomain = card.ssoSettings?.ssoEnabledEmail ?: ""
            val mapAll = databaseHelper.allSSOTokens
            val token: String = databaseHelper.getToken(card.instituteId, sourceIDP, ssoDomain)
            if (mapAll.contains(token)) {
                SessionState.getInstance()?.setSharpened(false)
                SessionState.getInstance()?.setTranslated(false)
            } else {
                if (card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardActive != null) {
                    val cardActive = card.ssoSettings?.ssoCardDesign?.invalidSSOTemplate?.cardActive ?: false
                    SessionState.getInstance()?.setSharpened(!cardActive)
                    SessionState.getInstance()?.setTranslated(!cardActive)
                } else {
                    SessionState.getInstance()?.setSharpened(false)
                    SessionState.getInstance()?.setTranslated(false)
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
            SessionState.getInstance()?.setSharpened(false)
            SessionState.getInstance()?.setTranslated(false)
        }

        // With photo navigation allowed and the deskewed flag set, it opens AddCardFieldsFragment
        // straight away with this card; otherwise it first requests card initialization from the
        // server.
        if (card.allowPhotoNavigation && SessionState.getInstance()!!.isDeskewed()) {

            Utils.setIssueCardResponseFragment(
                AddCardFieldsFragment(),
                requireActivity(),
                TAG,
                Bundle(),
                0,
                null,
                null,
                card,
                card.apiToken,
                false,
                card.cardName,
                true
            )
        } else {
            initializeCardDetail(
                requireActivity(),
                sharedPreferenceData,
                CardRequestManager(),
                "id123",
                Utils.getVersionCodeName(activity, false),
                resources.getString(StringIds.app_type),
                card,
                sharedPreferenceData.getSecureString(activity, "USER_TOKEN"),
                sharedPreferenceData.getSecureString(activity, "DEVICE_TOKEN"),
                this
            )

        }
    }

    /**
     * Loading changes are not shown on this screen.
     */
    override fun onCardDetailLoadingChanged(isForCardDetailLoading: Boolean) {}

    /**
     * Stores the card id for onTokenReceived, sets the integrity request hash from the stored auth
     * token, then asks for a token with this fragment as listener. The delete flow continues in
     * onTokenReceived.
     */
    override fun onCardIdReceived(cardId: String) {
        val strAuthToken: String? = sharedPreferenceData.getSecureString(activity, "AUTH_TOKEN")
        strCardId = cardId
        IntegrityTokenFetcher.setRequestHash(strAuthToken)
        IntegrityTokenFetcher.requestToken(requireContext(), this)
    }

    /**
     * Error handling is delegated to the presenter inside lifecycleScope; the success event below
     * is handled synchronously.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        lifecycleScope.launch {
            cardRepository.onLoginEmailDataError(loginEmailDataErrorEvent)
        }
    }

    @Subscribe
    fun onCheckUserServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        cardRepository.onLoginEmailDataResponse(loginEmailDataResponseEvent)
    }

    /**
     * Clicks are ignored once the fragment is no longer added. The terms URL appends "?app=id123"
     * and then whatever Utils.urlParams returns to cardTncUrl, and nothing opens when that URL is
     * null.
     */
    override fun onClick(v: View) {
        if (isAdded) {
            val id: Int = v.id
            if (id == ResourceIds.edit_button) {
                checkSsoAndNavigateToEdit(card)
            } else if (id == ResourceIds.delete_button) {
                showDeleteConfirmation()
            } else if (id == ResourceIds.tv_terms) {
                if (!Utils.isNull(card.cardTncUrl)) {
                    Utils.callBrowserOrAppByLink(
                        activity, card
                            .cardTncUrl + "?app=id123"
                                + Utils.urlParams()
                    )
                }
            }
        }
    }

    /**
     * The unlink result is handled entirely by the presenter.
     */
    @Subscribe
    fun onDeleteCardEvent(unLinkResponseEvent: UnlinkResult) {
        cardRepository.onUnlinkResponse(unLinkResponseEvent)
    }


    /**
     * Like the login error, the unlink error is handled by the presenter inside lifecycleScope.
     */
    @Subscribe
    fun onDeleteCardEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        lifecycleScope.launch {
            cardRepository.onUnlinkError(unlinkErrorEvent)
        }
    }

    /**
     * Only the first error entry is shown, with the generic message as a fallback when its text is
     * null. An empty list or an entry of another type throws, and the catch then drops the event
     * without showing anything.
     */
    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardErrorResult) {
        try {
            if (Utils.isNull(
                    (
                            issueCardErrorEvent.errorInfoList[0]
                                    as IssueCardResponse.ErrorInfo
                            ).errorMessage
                )
            ) {
                Utils.showSnackBar(
                    coordinatorLayout,
                    getString(
                        StringIds.generic_error
                    ),
                    true
                )
            } else {
                Utils.showSnackBar(
                    coordinatorLayout,
                    (issueCardErrorEvent.errorInfoList[0] as IssueCardResponse.ErrorInfo).errorMessage,
                    true
                )
            }
        } catch (error: Exception) {
            // ignored
        }
    }

    /**
     * Acts only on a status of "success", compared case-insensitively. It stores the card id as
     * the page label and replaces the shared workflow steps with the response's list. If any step
     * is "check-card-exists", it opens CardIssuanceFragment; for example, ["check-card-exists",
     * "upload-photo"] picks that screen. Otherwise it opens AddCardFieldsFragment. A null or empty
     * step list leaves the store unchanged and opens nothing.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardSuccessResult) {
        if (issueCardResponseEvent.issueCardResponse.status
                .equals("success", ignoreCase = true)
        ) {
            SessionState.getInstance()?.setPageLabel(issueCardResponseEvent.issueCardResponse.card.cardId)
            val listSteps: List<String>? = issueCardResponseEvent.issueCardResponse.workflowSteps

            if (listSteps != null) {
                var isPhotoNavigationAllow = false
                val nullableList = listSteps.takeIf { it.isNotEmpty() }

                val list = nullableList
                if (list != null) {
                    WorkflowStepStore.workflowSteps.clear()
                    WorkflowStepStore.workflowSteps.addAll(list)
                    if (list.any { it.equals("check-card-exists", ignoreCase = true) }) {
                        isPhotoNavigationAllow = true
                    }

                    val fragment = if (isPhotoNavigationAllow) {
                        CardIssuanceFragment()
                    } else {
                        AddCardFieldsFragment()
                    }

                    Utils.setIssueCardResponseFragment(
                        fragment,
                        requireActivity(), TAG,
                        Bundle(), 0, null, null,
                        issueCardResponseEvent.issueCardResponse.card,
                        issueCardResponseEvent.issueCardResponse.card.apiToken, false,
                        issueCardResponseEvent.issueCardResponse.card.cardName,
                        true,
                        true,
                        "",
                        ""
                    )
                }
            }
        }
    }

    /**
     * Runs after createView, which has already bound the views. It reads the arguments again
     * before filling in the text fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readArguments()
        tv_instituteName.text = card.organization
        tv_cardName.text = card.cardName
        tv_cardType.text = card.cardType

        try {
            // An inactive card shows its banner text, or an empty string if there is none, in the
            // inactive colour; an active card hides the status view. A missing terms URL makes the
            // terms view INVISIBLE, so it keeps its space. Any exception, such as a null
            // cardDesign, is only logged.
            if (!card.cardDesign.cardActive) {
                val statusText = if (null != card.cardDesign.bannerText) {
                    card.cardDesign.bannerText
                } else {
                    ""
                }
                tv_cardStatus.text = statusText
                tv_cardStatus.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        ColorIds.inactive_card_status
                    )
                )
                tv_cardStatus.visibility = View.VISIBLE
            } else {
                tv_cardStatus.visibility = View.GONE
            }
            if (Utils.isNull(card.cardTncUrl)) {
                tv_terms.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * This handler shares its name with the CardErrorResult handler, but EventBus dispatches by
     * parameter type, so each one receives only its own event. A null message falls back to the
     * generic error text.
     */
    @Subscribe
    fun onIssueCardServerErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        try {
            if (Utils.isNull(cardDetailErrorEvent.errorMessage)) {
                Utils.showSnackBar(coordinatorLayout, getString(StringIds.generic_error), true)
            } else {
                Utils.showSnackBar(coordinatorLayout, cardDetailErrorEvent.errorMessage, true)
            }
        } catch (error: Exception) {
            // ignored
        }
    }

}
