/*
 * Builds a signature step for a card: the user either types a name, which is mirrored into a
 * placeholder view, or opens a drawing pad from a tab. On save, the placeholder view is turned
 * into an image file and its URI is posted to the parent fragment manager under
 * "signatureRequestKey". createView drives setup in a fixed order: find views, create helpers,
 * read arguments, bind card data, then attach listeners and load the stored name. Card data comes
 * from mCard, organization or cardInfoCard, consulted in that priority. A separate unlink path
 * runs onCardIdReceived, then the integrity token callback, then the presenter, whose EventBus
 * results are forwarded back to it.
 */
package com.quarevex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope

import app.auth.remote.AuthRepository
import app.auth.remote.UnlinkErrorEvent
import app.auth.remote.UnlinkResult
import app.cardissue.DashboardView
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import signature.SignatureHelper

import com.seltatec.model.submodel.CardInfoCard
import com.telsanor.DashboardPresenter
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.login.IntegrityTokenFetcher
import com.login.LoginEmailDataErrorEvent
import com.login.LoginEmailDataResponseEvent
import com.login.LoginRepository
import com.zenmedex.model.Organization
import com.utilities.AccessibilityRolesEnum
import com.utilities.AppLockScreenOpen
import com.utilities.DeviceID
import com.utilities.Utils
import com.utilities.UtilsNew

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * The fragment is itself the click listener for every button and tab, and the listener for
 * integrity tokens.
 */
class CreateCardAddSignatureFragment : OrganisationCardFragment(), DashboardView, View.OnClickListener, IntegrityTokenFetcher.TokenListener {
    /**
     * Set in onAttach and nulled in onDetach; the `mContext!!` uses below assume the fragment is
     * attached.
     */
    private var mContext: Context? = null
    private var mScrollView: NestedScrollView? = null
    private var mPlaceholderText: TextView? = null
    
    /**
     * The three card sources are checked in this order wherever card data is needed: mCard, then
     * organization, then cardInfoCard.
     */
    private var mCard: Card? = null
    private var organization: Organization? = null
    private var cardInfoCard: CardInfoCard? = null
    /**
     * Read from "ADD_CARD"; when false, the card is an existing one, so mCard must be non-null and
     * its id is written to prefs.
     */
    private var mAddCard = false
    private var mDashboardPresenter: DashboardPresenter? = null
    private var mCardNameUpper: String? = null
    private var mOrganisationName: String? = null
    private var mCardTitle: String? = null
    private var mSessionId: String? = null
    private var mTitleText: TextView? = null
    private var mDescriptionText: TextView? = null
    private var mHeaderText: TextView? = null
    private var mTabOneText: TextView? = null
    private var mTabTwoText: TextView? = null
    private var mClearButton: TextView? = null
    private var mSaveButton: TextView? = null
    private var mShowFirstTab = true
    private var mFlagOne = true
    private var mFlagTwo = true
    private var mPanelOne: LinearLayout? = null
    private var mPanelTwo: LinearLayout? = null
    private var mPanelThree: LinearLayout? = null
    private var mTabOneLayout: LinearLayout? = null
    private var mTabTwoLayout: LinearLayout? = null
    private var mSignatureImage: ImageView? = null
    private var mLoginHelper: LoginRepository? = null
    private var mTabTwoSelected = false
    private var mRestored = false
    /**
     * Must hold a decimal index into organization.cards; a value such as "2" selects cards[2], and
     * a non-numeric value throws when parsed.
     */
    private var mCardPosition = ""
    private lateinit var mToolbar: Toolbar
    /**
     * Filled from "API_TOKEN" only while still empty, so a token set earlier is kept.
     */
    private var mApiToken = ""
    /**
     * Assigned only in onCardIdReceived and read in onTokenReceived, so a token arriving before a
     * card id fails inside that method's catch.
     */
    private lateinit var mValue: String
    /**
     * Assigned in onViewInflated, which must run before bindCardData sets its text.
     */
    private lateinit var mTvStepName: TextView
    private var mRequestData = AuthRepository()
    private val mSignatureHelper = SignatureHelper()
    private var mSignatureEditText: AppCompatEditText? = null
    private var mPrefs = PreferenceStore()
    /**
     * Set when the support screen opens, so the next createView binds data again even when state
     * was restored.
     */
    private var pendingRefresh = false
    
    companion object {
        /**
         * Used as the log tag and also passed to the presenter and to the signature pad call.
         */
        @JvmField
        var TAG = "CreateCardAddSignatureField"
    }
    
    /**
     * "SELECT_DATA_POSITION", and "API_TOKEN" while mApiToken is empty, are asserted non-null, so
     * a missing key throws a NullPointerException.
     */
    private fun readArguments() {
        if (arguments != null) {
            mCardPosition = requireArguments().getString("SELECT_DATA_POSITION")!!
            organization = requireArguments().getParcelable<Organization>("ORGANIZATION_MODEL")
            cardInfoCard = if (requireArguments().containsKey("CARD_INFO_CARD")) requireArguments().getParcelable<CardInfoCard>("CARD_INFO_CARD") else null
            mCard = requireArguments().getParcelable("CARD")
            mAddCard = requireArguments().getBoolean("ADD_CARD")
            if (!mAddCard) {
                // The card id is stored under "CARD_ID" only while an activity is attached.
                if (activity != null) mPrefs.putString(mContext, "CARD_ID", mCard!!.cardId)
            }
            if (arguments != null && mApiToken.equals("", ignoreCase = true)) mApiToken = requireArguments().getString("API_TOKEN")!!
        }
    }
    
    /**
     * Opens the help screen with support data, choosing the source in the same priority as
     * elsewhere; the final branch asserts that cardInfoCard is non-null.
     */
    private fun openSupportFragment() {
        Utils.hideSoftKeyboard(mContext)
        // Set before navigating so that returning to this fragment rebinds its data in createView.
        pendingRefresh = true
        when {
            mCard != null    -> Utils.callFragmentForSupportBundle(
                GetHelpFragment(),
                requireActivity(),
                Bundle(),
                mCard!!.support,
                mCard!!.organization,
                mCard!!.cardFeedbackUrl,
                GetHelpFragment.logTag,
                mCard!!.contactList
            )
            
            // With only an organization, the card is picked by position; for example, "1" uses
            // cards[1]. No feedback URL exists for this source, so an empty string is passed.
            organization != null -> Utils.callFragmentForSupportBundle(
                GetHelpFragment(),
                requireActivity(),
                Bundle(),
                organization!!.cards[Integer.valueOf(mCardPosition)].support,
                organization!!.name,
                "",
                GetHelpFragment.logTag,
                organization!!.cards[Integer.valueOf(mCardPosition)].contactList
            )
            
            else            -> Utils.callFragmentForSupportBundle(
                GetHelpFragment(),
                requireActivity(),
                Bundle(),
                cardInfoCard!!.support,
                cardInfoCard!!.organization,
                cardInfoCard!!.cardFeedbackUrl,
                GetHelpFragment.logTag,
                cardInfoCard!!.contactList
            )
        }
    }
    
    /**
     * Enables the options menu, starts a new session id, reads the arguments, and copies the name,
     * title and organization from mCard or else from cardInfoCard. With only an organization,
     * these fields stay null.
     */
    private fun bindCardData() {
        setHasOptionsMenu(true)
        mSessionId = OrganisationCardFragment.createSessionId()
        readArguments()
        
        mCard?.let {
            // uppercase() here uses the default locale.
            mCardNameUpper = it.cardName.uppercase()
            mCardTitle = it.cardTitle
            mOrganisationName = it.organization
            checkSupportDetails(it.support)
        } ?: cardInfoCard?.let {
            mCardNameUpper = it.cardName.uppercase()
            mCardTitle = it.cardTitle
            mOrganisationName = it.organization
            checkSupportDetails(it.support)
        }
        
        mTvStepName.text = mContext!!.resources.getString(R.string.add_signature_step)
        // The flow flag is true only when the base class's title is exactly "Add Card". The elvis
        // branch runs when the run block yields null, which includes mContext being null.
        mContext?.run {
            val title = this@CreateCardAddSignatureFragment.context?.let {
                super@CreateCardAddSignatureFragment.getActionBarTitle(it)
            } ?: ""
            setTitleForFlow(this, title == "Add Card")
        } ?: setTitleAndCache(requireContext(), "Add Card")
        
    }
    
    /**
     * Must run after onViewInflated, because the four views are dereferenced with `!!`.
     */
    private fun setClickListeners() {
        super.setClickListener(this)
        mClearButton!!.setOnClickListener(this)
        mSaveButton!!.setOnClickListener(this)
        mTabOneLayout!!.setOnClickListener(this)
        mTabTwoLayout!!.setOnClickListener(this)
    }
    
    private fun showUserName(
        mUserFullName: String?,
        mUserFirstName: String?,
        mUserLastName: String?
    ) {
        // The name is read off the main thread and written back on the lifecycle scope's main
        // dispatcher. A missing helper or value gives "", and any failure is only logged.
        lifecycleScope.launch {
            try {
                val name = withContext(Dispatchers.Default) {
                    DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)?.getUserInfo("full_name").orEmpty()
                }
                // Setting the text fires SignatureTextWatcher, which copies the name into the
                // placeholder and enables the buttons.
                mSignatureEditText?.setText(name)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
    
    /**
     * Holds the fragment so that it can reach the private save and clear buttons.
     */
    private class SignatureTextWatcher(
        private val textView: TextView,
        private val fragment: CreateCardAddSignatureFragment
    ) : TextWatcher {
        
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
            // No action needed before text changes
        }
        
        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Keeps the placeholder in step with the field, trimmed; for example, "  Ann " shows
            // as "Ann".
            textView.text = s.toString().trim()
        }
        
        override fun afterTextChanged(s: Editable?) {
            // isBlank treats whitespace-only input such as "   " as empty, so both buttons dim to
            // 0.5 and are disabled.
            val isBlank = s.toString().isBlank()
            val saveButton = fragment.mSaveButton
            
            saveButton?.apply {
                alpha = if (isBlank) 0.5f else 1f
                isEnabled = !isBlank
            }
            
            fragment.mClearButton?.apply {
                alpha = if (isBlank) 0.5f else 1f
                isEnabled = !isBlank
            }
        }
    }
    
    /**
     * Collects the API key, three stored secure tokens, the device id, the version name and the
     * card id in mValue, then asks the presenter to unlink. Nothing is sent while the presenter is
     * null, and any exception, including a detached fragment, is only logged.
     */
    override fun onTokenReceived(integrityToken: String) {
        try {
            val context = requireContext()
            // requireActivity throws rather than returning null, so the safe calls below always
            // reach getString.
            val activity: Activity? = requireActivity()
            val apiKey: String? =
                activity?.resources?.getString(R.string.api_key)
            val authToken = mPrefs.getSecureString(
                context,
                "AUTH_TOKEN"
            )
            val userToken = mPrefs.getSecureString(
                context,
                "USER_TOKEN"
            )
            val deviceToken = mPrefs.getSecureString(
                context,
                "DEVICE_TOKEN"
            )
            val deviceId = DeviceID().getDeviceId(context)
            val appVersion = Utils.getVersionCodeName(context, false)
            mDashboardPresenter?.unlinkCard(
                context, mRequestData, TAG, "id123", appVersion, apiKey, authToken, deviceId, userToken, deviceToken, mValue, this, integrityToken
            )
        } catch (e: java.lang.Exception) {
            Timber.e(e)
        }
    }
    
    /**
     * The casts to nullable types leave a field null when its id is absent from the layout.
     * mTvStepName uses a non-null cast, which throws in that case.
     */
    override fun onViewInflated(view: View?) {
        super.onViewInflated(view)
        // The toolbar is looked up in the activity, not in the fragment's own view.
        mToolbar = requireActivity().findViewById(R.id.toolbar)
        mScrollView = view!!.findViewById<View>(R.id.scroll_view) as NestedScrollView?
        
        mTitleText = view.findViewById<View>(R.id.tv_title) as TextView?
        
        mSaveButton = view.findViewById<View>(R.id.btn_save_signature) as TextView?
        Utils.delegateAccessibility(
            mSaveButton, getString(R.string.save_signature) + getString(R.string.accessibility_button_suffix)
        )
        
        mDescriptionText = view.findViewById<View>(R.id.tv_description) as TextView?
        
        mHeaderText = view.findViewById<View>(R.id.tv_header) as TextView?
        
        mClearButton = view.findViewById<View>(R.id.btn_clear) as TextView?
        Utils.delegateAccessibility(
            mClearButton, getString(R.string.clear_label) + getString(R.string.accessibility_button_suffix)
        )
        
        mTabOneLayout = view.findViewById<View>(R.id.ll_tab_one) as LinearLayout?
        Utils.delegateAccessibility(
            mTabOneLayout, getString(R.string.tab_one_label) + getString(R.string.accessibility_button_suffix)
        )
        
        mTabTwoLayout = view.findViewById<View>(R.id.ll_tab_two) as LinearLayout?
        mTabTwoLayout?.let {
            // Tab two uses the newer helper, which also sets a button role and the Button class
            // name for accessibility services.
            UtilsNew.delegateAccessibility(
                it, getString(R.string.tab_two_label) + getString(R.string.accessibility_tab_suffix), AccessibilityRolesEnum.BUTTON.role, Button::class.java.name
            )
        }
        mTabOneText = view.findViewById<View>(R.id.tv_tab_one) as TextView?
        mTabTwoText = view.findViewById<View>(R.id.tv_tab_two) as TextView?
        
        mPanelOne = view.findViewById<View>(R.id.ll_panel_one) as LinearLayout?
        mPanelTwo = view.findViewById<View>(R.id.ll_panel_two) as LinearLayout?
        mPanelThree = view.findViewById<View>(R.id.ll_panel_three) as LinearLayout?
        mSignatureEditText = view.findViewById<View>(R.id.et_signature) as AppCompatEditText?
        mPlaceholderText = view.findViewById<View>(R.id.tv_placeholder) as TextView?
        Utils.delegateAccessibility(
            mPlaceholderText, getString(R.string.placeholder_label) + getString(R.string.accessibility_text_suffix)
        )
        mSignatureImage = view.findViewById<View>(R.id.iv_signature) as ImageView?
        mTvStepName = view.findViewById<View>(R.id.tv_step_name) as TextView
    }
    
    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onViewInflated runs before the helpers are created and before bindCardData, which needs
        // mTvStepName.
        val view = inflater!!.inflate(R.layout.fragment_create_card_add_signature, parent, false)
        onViewInflated(view)
        
        mLoginHelper = LoginRepository()
        mDashboardPresenter = DashboardPresenter()
        mRequestData = AuthRepository()
        mPrefs = PreferenceStore()
        
        // `&&` binds tighter than `||`, so data is bound when the view is fresh and not restored,
        // or whenever pendingRefresh is set. For example, a non-null state with pendingRefresh
        // false takes the else branch.
        if (savedInstanceState == null && !mRestored || pendingRefresh) {
            pendingRefresh = false
            bindCardData()
        } else {
            // Restored without fresh data: go back to the dashboard or empty the back stack
            if (AppLockScreenOpen.getCurrentActivityName(mContext!!).equals(
                    "com.dorbedex.dorbedex.WelcomeAddIdCard",
                    ignoreCase = true
                )
            ) {
                // When the welcome add-card activity is current, the dashboard is started and this
                // activity finishes.
                Utils.startActivityFinish(activity, DashboardNativeActivity::class.java, null, true)
            } else {
                val fm = requireActivity().supportFragmentManager
                // popBackStack is asynchronous, so this loop queues one pop per entry present at
                // the time it runs.
                for (i in 0 until fm.backStackEntryCount) {
                    fm.popBackStack()
                }
            }
        }
        
        setClickListeners()
        
        // A failure in this first call is logged; the chain below then calls handleIssuanceType
        // again by source priority.
        try {
            if (mCard != null && mCard!!.issuanceType != null) {
                handleIssuanceType(mCard!!.issuanceType, mAddCard)
            } else if (cardInfoCard != null && cardInfoCard!!.issuanceType != null) {
                handleIssuanceType(cardInfoCard!!.issuanceType, mAddCard)
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
        setTitleForFlow(mContext!!, mAddCard)
        mCard?.run {
            handleIssuanceType(issuanceType, mAddCard)
        } ?: run {
            organization?.run {
                // The organization's card is chosen by the parsed position, as in
                // openSupportFragment.
                handleIssuanceType(cards[mCardPosition.toInt()].issuanceType, mAddCard)
            } ?: run {
                cardInfoCard?.run {
                    if (issuanceType != null) {
                        handleIssuanceType(issuanceType, mAddCard)
                    }
                }
            }
        }
        
        run {
            // Save is hidden only for a cardInfoCard that is not editable. When editing an
            // existing card whose session is cropped, the label is set to the save text uppercased
            // with Locale.ROOT.
            if (cardInfoCard != null && !cardInfoCard!!.cardEditable) {
                mSaveButton!!.visibility = View.GONE
            } else {
                if (!mAddCard) {
                    val isCropped = SessionState.getInstance()!!.isCropped()
                    if (isCropped) {
                        mSaveButton!!.visibility = View.VISIBLE
                        mSaveButton!!.text = resources.getString(R.string.save_signature).uppercase(Locale.ROOT)
                    } else {
                        mSaveButton!!.visibility = View.VISIBLE
                    }
                } else {
                    mSaveButton!!.visibility = View.VISIBLE
                }
            }
        }
        
        mPlaceholderText?.run {
            // Keeps the current typeface but makes it bold.
            setTypeface(typeface, Typeface.BOLD)
            // Attached before showUserName so that the name loaded later passes through the
            // watcher.
            mSignatureEditText?.addTextChangedListener(SignatureTextWatcher(this, this@CreateCardAddSignatureFragment))
        }
        
        showUserName(
            mPrefs.getSecureString(
                activity,
                "USER_FULL_NAME"
            ), mPrefs.getSecureString(
                activity,
                "USER_FIRST_NAME"
            ), mPrefs.getSecureString(
                activity,
                "USER_LAST_NAME"
            )
        )
        
        return view
    }
    
    override fun onCardDetailLoadingChanged(isForCardDetailLoading: Boolean) {
    }
    
    /**
     * mValue must be set before the token is requested, because onTokenReceived reads it. The
     * stored auth token is used as the request hash.
     */
    override fun onCardIdReceived(cardId: String) {
        // The unlink request is sent from onTokenReceived once the integrity token arrives
        val integrityHash = mPrefs.getSecureString(
            activity,
            "AUTH_TOKEN"
        )
        mValue = cardId
        IntegrityTokenFetcher.setRequestHash(integrityHash)
        IntegrityTokenFetcher.requestToken(requireContext(), this)
    }
    
    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this exact pair of codes finishes every activity in the task.
        if (requestCode == 26 && resultCode == 27) {
            requireActivity().finishAffinity()
        }
    }
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }
    
    /**
     * These EventBus handlers forward to the presenter; an event arriving before createView
     * creates the presenter throws at `!!`.
     */
    @Subscribe
    fun onCheckUserErrorEvent(loginEmailDataErrorEvent: LoginEmailDataErrorEvent) {
        mDashboardPresenter!!.onLoginEmailDataError(loginEmailDataErrorEvent)
    }
    
    @Subscribe
    fun onCheckUserServerEvent(loginEmailDataResponseEvent: LoginEmailDataResponseEvent) {
        mDashboardPresenter!!.onLoginEmailDataResponse(loginEmailDataResponseEvent)
    }
    
    override fun onClick(v: View?) {
        // Clicks after detachment are ignored, because the handlers call requireContext and
        // requireActivity.
        if (!isAdded) return
        
        when (v!!.id) {
            R.id.btn_save_signature -> {
                try {
                    mSignatureHelper.run {
                        val context = requireContext()
                        
                        // The ids fall back to "" when mCard is null, even when cardInfoCard is
                        // present, and the same ids are used for check, clear, create and file
                        // lookup.
                        val cardId = mCard?.cardId ?: ""
                        val templateId = mCard?.cardTemplateId ?: ""
                        val sig = hasSignatureImage(context, cardId, templateId)
                        
                        // Saving proceeds when an image already exists or the field has any text;
                        // otherwise an error message is shown and the keyboard is hidden.
                        val userNameScrImgRequired = sig || mSignatureEditText?.text?.isNotEmpty() == true
                        if (!userNameScrImgRequired) {
                            Utils.showMessage(resources.getString(R.string.error_signature_required), requireActivity(), true)
                            UtilsNew.hideKeyboard(this@CreateCardAddSignatureFragment)
                            return
                        } else {
                           
                            if (sig) {
                                // The existing image is cleared first, so the newly created one
                                // replaces it.
                                clearSignatureImage(context, cardId, templateId)
                            }
                            
                            // The placeholder view, which holds the trimmed text, is the source
                            // passed for the image.
                            createSignatureImage(
                                mPlaceholderText!!,
                                context,
                                cardId,
                                templateId
                            )
                            
                            // This path uses the same ids as above, including the empty-string
                            // defaults when mCard is null.
                            val fileUri = Uri.fromFile(
                                getSignatureImageFile(
                                    context,
                                    cardId,
                                    templateId
                                )
                            )
                            
                            // The pop comes before the result is posted on the same parent
                            // manager. The dashboard listens for "signatureRequestKey" and shows
                            // the card again with its signature.
                            parentFragmentManager.popBackStack()
                            
                            // The path is sent as a file URI string.
                            val bundle = Bundle().apply {
                                putString("signaturePath", fileUri.toString())
                            }
                            
                            
                            parentFragmentManager.setFragmentResult(
                                "signatureRequestKey",
                                bundle
                            )
                            
                            // Sets the session flag, then resets the activation state only when
                            // the host is DashboardNativeActivity; the safe cast skips this for
                            // any other host.
                            SessionState.getInstance()?.setExifStripped(true)
                            (requireActivity() as? DashboardNativeActivity)?.resetActivationState()
                            UtilsNew.hideKeyboard(this@CreateCardAddSignatureFragment)
                            return
                        }
                    }
                } catch (e: Exception) {
                    // On any failure the error is logged and the fragment stays open.
                    Timber.e(e,  "Error processing signature")
                    return
                }
            }
            
            R.id.btn_clear -> {
                // Emptying the field fires the watcher, which also disables save and clear.
                mSignatureEditText?.setText("")
                
                mPlaceholderText?.text = ""
            }
            
            // Support opens only while its button is visible.
            R.id.btn_support -> if (v.visibility == View.VISIBLE) openSupportFragment()
            
            // Selecting this tab sets mShowFirstTab to false and mTabTwoSelected to true, then
            // opens the drawing pad fragment for the card's ids, which default to "" as in save.
            R.id.ll_tab_one -> {
                try {
                    // Update background resources
                    val drawable = ResourcesCompat.getDrawable(resources, R.drawable.bg_tab_selected, null)
                    mTabOneLayout?.background = drawable
                    mTabTwoLayout?.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_tab_unselected, null)
                    
                    // Update text styles
                    mTabOneText?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    mTabTwoText?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                    
                    // Update state
                    mShowFirstTab = false
                    mTabTwoSelected = true
                    
                    // Show digital signature fragment
                    mSignatureHelper.run {
                        val cardId = mCard?.cardId ?: ""
                        val tempId = mCard?.cardTemplateId ?: ""
                        openSignaturePad(requireContext(), DigitalSignatureFragment(), TAG, cardId, tempId)
                    }
                    
                    UtilsNew.hideKeyboard(this)
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Error: ${e.message}")
                }
            }
            
            // Restores the tab styles and shows panel one. mTabTwoSelected is left unchanged.
            R.id.ll_tab_two -> {
                // Update background resources
                val drawable = ResourcesCompat.getDrawable(resources, R.drawable.bg_tab_selected, null)
                mTabTwoLayout?.background = drawable
                mTabOneLayout?.background = ResourcesCompat.getDrawable(resources, R.drawable.bg_tab_unselected, null)
                
                // Update visibility
                mPanelOne?.visibility = View.VISIBLE
                
                // Update text styles
                mTabOneText?.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                mTabTwoText?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                
                mShowFirstTab = true
            }
            else -> {
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }
    
    @Subscribe
    fun onDeleteCardEvent(unLinkResponseEvent: UnlinkResult) {
        // Unlink results from EventBus are passed to the presenter, which requires createView to
        // have run.
        mDashboardPresenter!!.onUnlinkResponse(unLinkResponseEvent)
    }
    
    @Subscribe
    fun onDeleteCardEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        mDashboardPresenter!!.onUnlinkError(unlinkErrorEvent)
    }
    
    override fun onDetach() {
        super.onDetach()
        // After this, the `mContext!!` uses in createView and bindCardData would throw.
        mContext = null
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
