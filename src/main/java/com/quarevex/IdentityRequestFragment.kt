/*
 * Answers a scanned identity request carried as a JWT in the shared Session. It shows which fields
 * the request wants, filled from the user's cards. On accept it encrypts them with the requester's
 * public key and posts them to the request's callback URL. createView binds views, listeners and
 * arguments, then either shows the no-information page at once or calls run three seconds later.
 * run fills the template name, a session key pair and the request through showRequest, which fills
 * responseData for approve to encrypt later. Replies come in through the two @Subscribe methods,
 * and every result page goes through showResultState, which leaves exactly one of five layouts
 * visible.
 */
package com.quarevex

import org.greenrobot.eventbus.Subscribe
import analytics.AnalyticsTracker
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.auth0.android.jwt.JWT
import org.json.JSONObject
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.SessionState
import com.dorbedex.dorbedex.WelcomeAddIdCard
import com.zenmedex.model.Organization
import com.utilities.AccessibilityRolesEnum
import com.utilities.DetectHtmlContent
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.ReceiverManager
import com.utilities.Utils
import com.utilities.UtilsNew
import com.utilities.nointernetconnection.NetworkChangeReceiver
import app.keyexchange.DashboardDataStore
import app.keyexchange.JwtCallbackInteractor
import app.keyexchange.JwtErrorEvent
import app.keyexchange.JwtKeyUtils
import app.keyexchange.JwtResponseEvent
import app.keyexchange.Session
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import timber.log.Timber

/**
 * Implements OnClickListener itself, so onBaseReady passes this to every clickable view and
 * onClick routes by view id.
 */
class IdentityRequestFragment : BaseFragment(), View.OnClickListener {
    private lateinit var actionLayout: LinearLayout
    private lateinit var identityParentLayout: LinearLayout
    private lateinit var payloadRecycler: RecyclerView
    private lateinit var identityDataRecycler: RecyclerView
    private lateinit var requestDetailsText: TextView
    private lateinit var callbackUrlText: TextView
    private lateinit var templateNameText: TextView
    private lateinit var infoTitleText: TextView
    private lateinit var infoSuccessText: TextView
    private lateinit var infoErrorText: TextView
    private lateinit var declineButton: TextView
    private lateinit var acceptButton: TextView
    private lateinit var topicText: TextView
    private lateinit var requestText: TextView
    private lateinit var expiredInfoText: TextView
    private lateinit var publicKeyText: TextView
    private lateinit var instituteNameText: TextView
    private lateinit var sorryNoInfoText: TextView
    private lateinit var pleaseHaveCorrectInfoText: TextView
    private lateinit var viewCardsText: TextView
    private lateinit var statusIcon: ImageView
    private lateinit var htmlResponseView: WebView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    /**
     * Time of the last accepted tap on accept, decline or view cards, from
     * SystemClock.elapsedRealtime. The three share it, so a tap on any of them within 1000 ms of
     * an accepted tap on another is ignored too.
     */
    private var last_click_time: Long = 0
    /**
     * Card id from the SCANNER_CARD_ID argument. It starts empty and becomes null when the
     * argument is missing, and showResultState tests it with Utils.isNull.
     */
    private var scannerCardId: String? = ""

    private var fromValidSignature = false
    /**
     * Set from IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT. When true, createView skips the request flow
     * and shows the no-information page.
     */
    private var fromOtherBarcode = false
    private var cardExpired = false

    private lateinit var identityRequestScroll: ScrollView
    private lateinit var deniedLayout: RelativeLayout
    private lateinit var exchangeLayout: RelativeLayout
    private lateinit var noCardLayout: RelativeLayout
    private lateinit var requestDetailLayout: LinearLayout
    private lateinit var instituteInfoLayout: LinearLayout
    private var dataStore = DashboardDataStore()
    /**
     * Nullable so onDestroy can unregister it once and then drop it. createView registers it for
     * connectivity broadcasts.
     */
    private var networkReceiver: NetworkChangeReceiver? = NetworkChangeReceiver()
    private var prefs = PreferenceStore()

    private var pendingData: MutableMap<Any, Any> = HashMap()
    /**
     * Maps field key to field value for the card chosen by showRequest. approve serialises it to
     * JSON and encrypts it, so it carries whatever the last showRequest left.
     */
    private var responseData: MutableMap<Any, Any> = HashMap()

    private var defaultText = ""

    /**
     * Binds every view field and must run before onBaseReady, which uses them. The toolbar comes
     * from the host activity rather than this layout, so the activity must hold a view with that
     * id.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)
        identityRequestScroll = view!!.findViewById(R.id.scroll_view_identity_request_data)
        deniedLayout = view.findViewById(R.id.identity_request_data_exchange_denied)
        exchangeLayout = view.findViewById(R.id.identity_request_data_exchange)
        noCardLayout = view.findViewById(R.id.relative_layout_no_card_data_found)
        requestDetailsText = view.findViewById(R.id.text_request_details)
        requestDetailLayout = view.findViewById(R.id.linear_request_detail)
        instituteInfoLayout = view.findViewById(R.id.linear_institute_info)
        payloadRecycler = view.findViewById(R.id.recycler_view_payload_data)
        identityDataRecycler = view.findViewById(R.id.recycler_identity_request_data)
        callbackUrlText = view.findViewById(R.id.text_value_of_call_back_url)
        templateNameText = view.findViewById(R.id.text_template_name)
        infoTitleText = view.findViewById(R.id.text_info_title)
        infoSuccessText = view.findViewById(R.id.text_info_success_message)
        infoErrorText = view.findViewById(R.id.text_info_error_message)
        actionLayout = view.findViewById(R.id.linear_action_view)
        declineButton = view.findViewById(R.id.decline_button)
        acceptButton = view.findViewById(R.id.accept_button)
        topicText = view.findViewById(R.id.text_topic)
        requestText = view.findViewById(R.id.text_request)
        expiredInfoText = view.findViewById(R.id.text_label_expired_info)
        publicKeyText = view.findViewById(R.id.text_value_public_key)
        instituteNameText = view.findViewById(R.id.text_value_institute_name)
        sorryNoInfoText = view.findViewById(R.id.sorry_no_info_text)
        pleaseHaveCorrectInfoText = view.findViewById(R.id.please_have_correct_info)
        statusIcon = view.findViewById(R.id.icon_of_success_error)
        htmlResponseView = view.findViewById(R.id.web_view_html)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        identityParentLayout = view.findViewById(R.id.linear_identity_parent)
        viewCardsText = view.findViewById(R.id.text_view_cards)
        // The view-cards link only shows once SUCCESS_DASHBOARD holds a value, the same preference
        // onClick uses to choose which activity to open.
        viewCardsText.visibility = if (prefs.getSecureString(context, "SUCCESS_DASHBOARD").isNotEmpty())  View.VISIBLE else View.GONE
    }

    /**
     * Order matters: views are bound, listeners set and arguments loaded before fromOtherBarcode
     * is tested.
     */
    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater!!.inflate(R.layout.layout_identity_request, container, false)
        onViewInflated(v)
        onBaseReady()
        // Fetched only for the isCardExpired lookup in the request branch.
        val databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo.getInstance(requireContext())
        setToolbarTitle(requireActivity().resources.getString(R.string.request_identity))
        setHasOptionsMenu(true)
        setupViewCardsAccessibility()
        // Must run before the fromOtherBarcode test below, which would otherwise always see false.
        loadArguments()
        networkReceiver?.let {
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver; onDestroy
            // unregisters it.
            ContextCompat.registerReceiver(requireContext(), it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Set before the institute name is filled. The request branch sets it again below, once
        // the iss claim is known.
        instituteInfoLayout.contentDescription = getString(R.string.institution_name_public_key) + instituteNameText.text
        if (fromOtherBarcode) {
            // A code without a JWT goes straight to the no-information page. No timer is posted,
            // so run never fires on this path.
            showResultState(false, false, true, null, null, null)
        } else {
            cardExpired = isCardExpired(
                databaseHelperDashBoardInfo,
                scannerCardId
            )
            val session = Session.sharedInstance
            // The institute name is the token's iss claim with its first letter capitalised.
            instituteNameText.text = Utils.capitalizeFirstLetter(JwtKeyUtils.getJwtClaim(session?.token, "iss"))
            instituteInfoLayout.contentDescription = getString(R.string.institution_name_public_key) + instituteNameText.text
            onLearnMore()
            onRegisterClicked()
            // Handler() binds to the current thread's looper, the main thread here, so run
            // executes there after 3000 ms. The request is not rendered until then.
            Handler().postDelayed({ run() }, 3000)
        }
        return v
    }

    /**
     * Reads the three launch flags. A missing key gives false from getBoolean and null from
     * getString; with no bundle at all, the fields keep their defaults.
     */
    private fun loadArguments() {
        val bundle = arguments
        if (bundle != null) {
            scannerCardId = requireArguments().getString("SCANNER_CARD_ID")
            fromValidSignature = requireArguments().getBoolean("IS_FROM_VALID_SIGNATURE")
            fromOtherBarcode = requireArguments().getBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT")
        }
    }

    /**
     * Shows the template-name claim, or hides the label when the claim is absent, empty or the
     * literal text null.
     */
    private fun updateTemplateName() {
        val templateName = JwtKeyUtils.getJwtClaim(Session.sharedInstance?.token, "template-name")
        if (templateName?.isNotEmpty() == true && templateName != "null") {
            templateNameText.setText(templateName)
        } else {
            templateNameText.visibility = View.GONE
        }
        Session.sharedInstance?.credentials
    }

    /**
     * Finds the card by id, ignoring case, in the card JSON stored for DEFAULT_REGION and returns
     * its expired flag. An empty id, the text null, a missing JSON array or no match gives false.
     * Example: id abc matches a stored ABC whose expired flag is true, giving true.
     */
    private fun isCardExpired(mDatabaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo, cardId: String?): Boolean {
        if (cardId?.isNotEmpty() == true && cardId != "null") {
            val jsonArray = mDatabaseHelperDashBoardInfo.getCardJsonInfoData(
                prefs.getSecureString(context, "DEFAULT_REGION")
            )
            var list : ArrayList<Card> = java.util.ArrayList<Card>()
            if (jsonArray != null) {
            // Gson needs the TypeToken to keep the Card element type, which erasure would
            // otherwise drop.
            list =
                    Gson().fromJson(
                        jsonArray.toString(),
                        object : TypeToken<java.util.ArrayList<Card>>() {}.getType()
                    )
            }

            for (i in list) {
                if (i.cardId.equals(cardId, ignoreCase = true)) {

                    // The first match wins; later cards with the same id are not checked.
                    return java.lang.Boolean.valueOf(i.expired)
                }
            }
        }
        return false
    }

    /**
     * Runs once, 3 s after createView. The inner catch lets a key-pair failure still render the
     * request. The outer catch logs anything else, such as requireContext throwing
     * IllegalStateException when the fragment was detached before the timer fired.
     */
    private fun run() {

        try {
            updateTemplateName()
            try{
                Session.sharedInstance?.keyPair = JwtKeyUtils.generateKeyPair()
            }catch (e: Exception) {
                Timber.d(e)
            }
            showRequest()
            onLoginSuccess()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Shows what the request (the scanned JWT) asks for: its topic and text, its callback URL and, from the user's
     * cards, the requested fields with the values that would be shared. An expired request can only be declined; a
     * request for fields that no card of the user holds shows the "no card data" page.
     */
    private fun showRequest() {
        val token = Session.sharedInstance?.token
        topicText.text = JwtKeyUtils.getJwtClaim(token, "topic")
        requestText.text = JwtKeyUtils.getJwtClaim(token, "request")
        callbackUrlText.text = JwtKeyUtils.getJwtClaim(token, "callback-url")
        // Expiry only hides accept and shows the label; the field list below is still built.
        val expired = JwtKeyUtils.isJwtExpired(token)
        expiredInfoText.visibility = if (expired) View.VISIBLE else View.GONE
        acceptButton.visibility = if (expired) View.GONE else View.VISIBLE
        // A null token or a missing or unparsable fields claim lands in the catch and yields an
        // empty list, which matches no card.
        val requested = try {
            JWT(token!!).getClaim("fields").asList(String::class.java)
        } catch (e: Exception) {
            Timber.d(e)
            emptyList()
        }
        // The first card (in dashboard order) that holds every requested field answers the request.
        val card = dataStore.cards(requireContext()).firstOrNull { card ->
            requested.isNotEmpty() && requested.all { key -> card.cardFieldsList.any { it.fieldKey == key } }
        }
        // Each requested key maps to that card's first field with that key, in request order.
        // first cannot throw, because the card was picked only if it holds every key. Example:
        // fields [name, dob] against a card holding email, dob, name gives [name, dob]; a card
        // with only name is skipped.
        val fields = card?.let { requested.map { key -> it.cardFieldsList.first { field -> field.fieldKey == key } } } ?: emptyList()
        // Cleared first so keys from an earlier call stay out of the encrypted payload. A repeated
        // requested key shows twice in the list but is stored once here.
        responseData.clear()
        fields.forEach { responseData[it.fieldKey!!] = it.fieldValue.orEmpty() }
        identityDataRecycler.layoutManager = LinearLayoutManager(requireContext())
        // Each row reads "label: value", with a missing value shown as empty.
        identityDataRecycler.adapter = SharedFieldsAdapter(fields.map { "${it.fieldLabel}: ${it.fieldValue.orEmpty()}" })
        // card == null selects the no-card page, otherwise the request scroll shows; the leading
        // false keeps this out of the reply branch.
        showResultState(false, card == null, fromOtherBarcode, null, null, null)
    }

    /**
     * Approves the request: the requested fields are encrypted for the requester (with the public key the request
     * carries) and posted to its callback URL; the requester's answer shows as the result.
     */
    private fun approve() {
        val token = Session.sharedInstance?.token
        try {
            val publicKey = JwtKeyUtils.parsePublicKey(JwtKeyUtils.getJwtClaim(token, "public-key").orEmpty())
            // The plaintext is the JSON of responseData, so it holds exactly the fields
            // showRequest chose, or {} when none matched.
            val credentials = JwtKeyUtils.encrypt(JSONObject(responseData).toString(), publicKey)
            Session.sharedInstance?.credentials = credentials
            // The posted body carries the original token, the fixed status approved and the
            // ciphertext, which is also kept in the session as credentials.
            JwtCallbackInteractor().sendResponse(
                requireContext(), this, JwtKeyUtils.getJwtClaim(token, "callback-url").orEmpty(),
                mapOf("token" to token, "status" to "approved", "credentials" to credentials)
            )
        } catch (e: Exception) {
            Timber.d(e)
            // A parse, encrypt or send failure shows a failed accept with no status, title or
            // message, which never reaches the success page.
            showResultState(true, false, fromOtherBarcode, null, null, null)
        }
    }

    /**
     * Every listener is this fragment. linear_identity_parent is registered, but its onClick
     * branch does nothing.
     */
    override fun onBaseReady() {
        acceptButton.setOnClickListener(this)
        declineButton.setOnClickListener(this)
        identityParentLayout.setOnClickListener(this)
        requestDetailsText.setOnClickListener(this)
        viewCardsText.setOnClickListener(this)
        publicKeyText.setOnClickListener(this)
    }

    /**
     * Passes the view_cards label, the BUTTON role and Button's class name to
     * UtilsNew.delegateAccessibility for the view-cards text.
     */
    private fun setupViewCardsAccessibility() {
        UtilsNew.delegateAccessibility(viewCardsText, getString(R.string.view_cards),
            AccessibilityRolesEnum.BUTTON.role, Button::class.java.name)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.accept_button -> {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - last_click_time < 1000) {
                    return
                }
                // Example: a tap at 5000 ms is accepted. A tap at 5600 ms gives 600, under 1000,
                // and is dropped. A tap at 6100 ms gives 1100 and passes. Only accepted taps move
                // the mark.
                last_click_time = SystemClock.elapsedRealtime()
                approve()
            }
            R.id.decline_button -> {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - last_click_time < 1000) {
                    return
                }
                last_click_time = SystemClock.elapsedRealtime()
                SessionState.getInstance()!!.setPremium(true)
                Utils.setResultActivity(activity)
            }
            R.id.text_view_cards -> {
                // Same one-second guard, shared with accept and decline through last_click_time.
                if (SystemClock.elapsedRealtime() - last_click_time < 1000) {
                    return
                }
                last_click_time = SystemClock.elapsedRealtime()
                SessionState.getInstance()!!.setPremium(true)
                // With SUCCESS_DASHBOARD set the dashboard opens, otherwise the add-card welcome
                // screen.
                val singleLogin = prefs.getSecureString(context, "SUCCESS_DASHBOARD").isNotEmpty()
                if (singleLogin) {
                    Utils.openWelcomeIdCardActivity(activity, DashboardNativeActivity::class.java)
                } else {
                    Utils.openWelcomeIdCardActivity(activity, WelcomeAddIdCard::class.java)
                }
            }
            R.id.linear_identity_parent -> {
            }
            R.id.text_request_details -> {
                // Shows the detail section in place and retitles the toolbar to match.
                requestDetailLayout.visibility = View.VISIBLE
                val titleName = requireActivity().resources.getString(R.string.request_details)
                setToolbarTitle(titleName)
            }
            R.id.text_value_public_key -> {
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.PUBLIC_KEY_VIEWED,
                    null,
                    null
                )
                // The dialog body is the current token's raw public-key claim. OK passes it to
                // Utils.getCopyText with the public-key title and logs PUBLIC_KEY_COPIED; Cancel
                // does nothing.
                val message = JwtKeyUtils.getJwtClaim(Session.sharedInstance?.token, "public-key")
                DialogBox(
                    requireContext(), getResources().getString(R.string.public_key_title), message,
                    requireActivity().resources.getString(R.string.ok),
                    requireActivity().resources.getString(android.R.string.cancel),
                    object : IDialogBoxListener {
                        override fun onDialogOkPressed() {
                            Utils.getCopyText(
                                activity, message, getResources().getString(R.string.public_key_title)
                            )
                            AnalyticsTracker.logEvent(
                                AnalyticsTracker.PUBLIC_KEY_COPIED,
                                null, null
                            )
                        }

                        override fun onDialogCancelPressed() {}
                        override fun getInputData(noticeTitle: CharSequence) {}
                        override fun getListSelectData(
                            index: Int,
                            noticeTitle: String,
                            credentialId: String,
                            mOrganization: Organization
                        ) {
                        }
                    }
                )
            }
            else -> {
            }
        }
    }

    /**
     * Unregisters through ReceiverManager and nulls the field, so a repeated call skips the
     * unregister.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkReceiver?.let {
            ReceiverManager(activity).init().unRegisterReceiver(it)
            networkReceiver = null
        }
    }

    /**
     * Codes on the ErrorCodeJson list never change the page. With SUCCESS_DASHBOARD set, the
     * device-unlink path runs; otherwise a snackbar shows the message looked up from the assets
     * error file. Any other code is shown as a failed accept.
     */
    @Subscribe
    fun onJsonWebTokenDataErrorEvent(jwtCallBackErrorEvent: JwtErrorEvent) {
        if (ErrorCodeJson.getErrorsCodeList().contains(jwtCallBackErrorEvent.code)) {
            if ((prefs.getSecureString(activity, "SUCCESS_DASHBOARD").isNotEmpty())) {
                Utils.unLinkDeviceFromOtherDevice(
                    activity,
                    prefs,
                    jwtCallBackErrorEvent.code,
                    jwtCallBackErrorEvent.error,
                    coordinatorLayout
                )
                return
            } else {
                Utils.showSnackBar(
                    coordinatorLayout,
                    ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(
                        activity,
                        jwtCallBackErrorEvent.code,
                        jwtCallBackErrorEvent.error
                    ),
                    true
                )
                return
            }
        }
        // The error text becomes the page message. Unless the status reads success, an HTML error
        // body shows in the WebView and plain text shows on the denied page.
        showResultState(
            true, false, fromOtherBarcode,
            jwtCallBackErrorEvent.status, jwtCallBackErrorEvent.error, null
        )
        return
    }

    /**
     * All three branches show the same result state from the body and differ only in analytics.
     * Success logs status success, an HTML message logs failure with the message as cause, and
     * anything else logs nothing. Example: status SUCCESS matches ignoring case and shows the
     * success page, with success_title when Utils.isNull holds for the title.
     */
    @Subscribe
    fun onJsonWebTokenDataResponseEvent(jwtCallBackUrlResponseEvent: JwtResponseEvent) {
        if (!jwtCallBackUrlResponseEvent.body.status.isNullOrEmpty() &&
            jwtCallBackUrlResponseEvent.body.status.equals("success", ignoreCase = true)
        ) {
            showResultState(
                true, false, fromOtherBarcode,
                jwtCallBackUrlResponseEvent.body.status,
                jwtCallBackUrlResponseEvent.body.message,
                jwtCallBackUrlResponseEvent.body.title
            )
            AnalyticsTracker.logEvent(
                AnalyticsTracker.IDENTITY_REQUEST_RESPONSE,
                "status",
                "success"
            )
        } else if (jwtCallBackUrlResponseEvent.body.message != null && DetectHtmlContent.isHtml(
                jwtCallBackUrlResponseEvent.body.message
            )
        ) {
            // Reached only when the status is not success, so showResultState renders this HTML
            // message in the WebView.
            showResultState(
                true, false, fromOtherBarcode,
                jwtCallBackUrlResponseEvent.body.status,
                jwtCallBackUrlResponseEvent.body.message,
                jwtCallBackUrlResponseEvent.body.title
            )
            val eventProperties: MutableMap<String, String?> = HashMap()
            eventProperties["status"] = "failure"
            eventProperties["cause"] = jwtCallBackUrlResponseEvent.body.message
            AnalyticsTracker.logEventProperties(
                AnalyticsTracker.IDENTITY_REQUEST_RESPONSE,
                eventProperties
            )
        } else {
            // A plain-text message with a non-success status lands on the denied page.
            showResultState(
                true, false, fromOtherBarcode,
                jwtCallBackUrlResponseEvent.body.status,
                jwtCallBackUrlResponseEvent.body.message,
                jwtCallBackUrlResponseEvent.body.title
            )
        }
    }

    /**
     * Chooses one of five pages and hides the other four: the request scroll, the success page,
     * the denied page, the HTML WebView and the no-card page. isFromAccept wins over the other
     * flags and picks by reply: success status gives the success page, an HTML message the
     * WebView, anything else the denied page, each with default strings for a missing title or
     * message. Otherwise the other-barcode flag gives the no-information page, and
     * isHasCardDotTitle chooses between no-card and the request scroll.
     */
    private fun showResultState(
        isFromAccept: Boolean, isHasCardDotTitle: Boolean,
        isFromOtherBarCodeWithoutJWT: Boolean, mStatus: String?,
        mResponseMessage: String?, mTitle: String?
    ) {
        if (isFromAccept) {
            // Set for every reply page. Outside replies it is set only for the no-card page when
            // scannerCardId is not set.
            SessionState.getInstance()!!.setFocused(true)
            if (!mStatus.isNullOrEmpty() && mStatus.equals("success", ignoreCase = true)) {
                identityRequestScroll.visibility = View.GONE
                exchangeLayout.visibility = View.VISIBLE
                if (Utils.isNull(mTitle)) {
                    infoTitleText.text =
                        requireActivity().resources.getString(R.string.success_title)
                } else {
                    infoTitleText.text = mTitle
                }

                if (Utils.isNull(mResponseMessage)) {
                    infoSuccessText.text = resources.getString(R.string.success_msg)
                } else {
                    infoSuccessText.text = mResponseMessage
                }

                deniedLayout.visibility = View.GONE
                htmlResponseView.visibility = View.GONE
                noCardLayout.visibility = View.GONE
            } else if (DetectHtmlContent.isHtml(mResponseMessage)) {
                identityRequestScroll.visibility = View.GONE
                exchangeLayout.visibility = View.GONE
                deniedLayout.visibility = View.GONE
                htmlResponseView.visibility = View.VISIBLE
                noCardLayout.visibility = View.GONE
                loadHtmlResponse(htmlResponseView, mResponseMessage)
            } else {
                identityRequestScroll.visibility = View.GONE
                exchangeLayout.visibility = View.GONE
                if (Utils.isNull(mTitle)) {
                    infoTitleText.text =
                        resources.getString(R.string.failure_title)
                } else {
                    infoTitleText.text = mTitle
                }

                if (Utils.isNull(mResponseMessage)) {
                    infoErrorText.text = resources.getString(R.string.failure_msg)
                } else {
                    infoErrorText.text = mResponseMessage
                }
                deniedLayout.visibility = View.VISIBLE
                htmlResponseView.visibility = View.GONE
                noCardLayout.visibility = View.GONE
            }
        } else if (isFromOtherBarCodeWithoutJWT) {
            identityRequestScroll.visibility = View.GONE
            exchangeLayout.visibility = View.GONE
            deniedLayout.visibility = View.GONE
            htmlResponseView.visibility = View.GONE
            sorryNoInfoText.text = requireActivity().resources.getString(R.string.sorry_have_no_info)
            pleaseHaveCorrectInfoText.text = resources.getString(R.string.please_have_correct_info)
            noCardLayout.visibility = View.VISIBLE
        } else if (!Utils.isNull(scannerCardId)) {
            if (isHasCardDotTitle) {
                identityRequestScroll.visibility = View.GONE
                exchangeLayout.visibility = View.GONE
                deniedLayout.visibility = View.GONE
                htmlResponseView.visibility = View.GONE
                noCardLayout.visibility = View.VISIBLE
            } else {
                identityRequestScroll.visibility = View.VISIBLE
                exchangeLayout.visibility = View.GONE
                deniedLayout.visibility = View.GONE
                htmlResponseView.visibility = View.GONE
                noCardLayout.visibility = View.GONE
            }
        } else {
            if (isHasCardDotTitle) {
                SessionState.getInstance()!!.setFocused(true)
                identityRequestScroll.visibility = View.GONE
                exchangeLayout.visibility = View.GONE
                deniedLayout.visibility = View.GONE
                htmlResponseView.visibility = View.GONE
                noCardLayout.visibility = View.VISIBLE
            } else {
                identityRequestScroll.visibility = View.VISIBLE
                exchangeLayout.visibility = View.GONE
                deniedLayout.visibility = View.GONE
                htmlResponseView.visibility = View.GONE
                noCardLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Needs the host to be an AppCompatActivity with a support action bar, otherwise the casts and
     * !! throw. The title is bolded over its full length and reused as the toolbar's content
     * description. The toolbar is marked an accessibility heading so screen readers can jump to
     * it.
     */
    private fun setToolbarTitle(mToolBarTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(
            true
        )
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(
            true
        )
        toolbar.navigationContentDescription = getString(R.string.back_button)
        val spannableTitle = SpannableString(mToolBarTitle)
        spannableTitle.setSpan(StyleSpan(Typeface.BOLD), 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableTitle)
        toolbar.contentDescription = mToolBarTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Do-nothing listener for the error dialog shown when a load fails in cache mode; the dialog
     * only informs.
     */
    private class CacheErrorDialogListener : IDialogBoxListener {
        override fun onDialogOkPressed() {}
        override fun onDialogCancelPressed() {}
        override fun getInputData(inputData: CharSequence) {}

        override fun getListSelectData(
            index: Int,
            selectData: String,
            selectDataUrl: String,
            mOrganization: Organization
        ) {
        }
    }

    /**
     * Same do-nothing listener, used for the error dialog outside cache mode.
     */
    private class LoadErrorDialogListener : IDialogBoxListener {
        override fun onDialogOkPressed() {}
        override fun onDialogCancelPressed() {}
        override fun getInputData(inputData: CharSequence) {}

        override fun getListSelectData(
            index: Int,
            selectData: String,
            selectDataUrl: String,
            mOrganization: Organization
        ) {
        }
    }

    /**
     * Renders the reply HTML, passed as url, through loadDataWithBaseURL after installing a client
     * for page start, finish and load errors. JavaScript and script-opened windows are enabled
     * before loading. New-window requests go to the chrome client from
     * Utils.redirectWebViewBlankTargetToBrowser. Exceptions, including a null webView, are logged
     * and dropped.
     */
    private fun loadHtmlResponse(webView: WebView?, url: String?) {
        try {
            webView!!.visibility = View.VISIBLE
            webView.settings
            webView.settings.setSupportMultipleWindows(true)
            webView.webChromeClient = Utils.redirectWebViewBlankTargetToBrowser()
            webView.webViewClient = object : WebViewClient() {
                // Runs on every finished page, so again for each reload.
                override fun onPageFinished(view: WebView, url: String) {
                    onLoginSuccess()
                }

                // Each page start repeats the onLearnMore and onRegisterClicked calls made in
                // createView and sets isCancelable.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    onLearnMore()
                    onRegisterClicked()
                    this@IdentityRequestFragment.isCancelable = true
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // A failure of url, whether already in cache mode or not, blanks the view and
                    // shows the no-internet dialog. Any other failing address switches to cache
                    // mode and loads url again.
                    if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK &&
                        url == failingUrl
                    ) {
                        view.loadUrl("")
                        DialogBox(
                            requireContext(),
                            resources.getString(R.string.sorry_have_no_info),
                            resources.getString(R.string.no_internet_message),
                            activity!!.resources.getString(android.R.string.ok),
                            CacheErrorDialogListener()
                        )
                    } else if (url == failingUrl) {
                        view.loadUrl("")
                        DialogBox(
                            requireContext(),
                            resources.getString(R.string.sorry_have_no_info),
                            resources.getString(R.string.no_internet_message),
                            activity!!.resources.getString(android.R.string.ok),
                            LoadErrorDialogListener()
                        )
                    } else {
                        // retry from cache before reporting the failure
                        view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        url?.let { view.loadUrl(it) }
                    }
                    // The default handler still runs after whichever branch was taken.
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
            webView.settings.javaScriptEnabled = true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            // A null body loads nothing; otherwise the body is fed as text/html in UTF-8.
            url?.let { webView.loadDataWithBaseURL("", it, "text/html", "UTF-8", "") }
        } catch (ex: Exception) {
            Timber.d(ex)
        }


    }

    /** The requested fields and the values the user's card holds for them, one line each. */
    private class SharedFieldsAdapter(private val lines: List<String>) : RecyclerView.Adapter<SharedFieldsAdapter.Holder>() {
        /**
         * The row view itself is the TextView, so binding needs no lookup.
         */
        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        /**
         * simple_list_item_1 has a TextView as its root, which is why the cast holds.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        )

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.text.text = lines[position]
        }

        override fun getItemCount() = lines.size
    }

    companion object {
        @JvmField
        var barCodeScannerRequestTag = "BarCodeScannerIdentityRequest"
    }
}
