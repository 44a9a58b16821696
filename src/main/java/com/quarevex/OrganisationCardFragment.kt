package com.quarevex

import com.dorbedex.dorbedex.R
import java.util.UUID
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.telsanor.model.submodel.Support
import com.dorbedex.dorbedex.SessionState
import com.zenmedex.model.Organization
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import interactor.TokenInteractor
import timber.log.Timber

/**
 * Base class for Organisation Fragments.
 */
abstract class OrganisationCardFragment : BaseFragment() {
    // TokenInteractor
    var tokenInteractor: TokenInteractor? = null

    /**
     * Chooses screenName: true gives "invitation", false gives "search".
     */
    var isInvitationFlow: Boolean = false

    /**
     * Displays a SnackBar with the given message.
     *
     * @param mMessage
     * the message
     * @param isErrorMessage
     * whether the message is an error or not
     */
    open fun showMessage(
        mMessage: String?,
        isErrorMessage: Boolean,
    ) {
        Utils.showSnackBar(mCoordinatorLayout, mMessage, isErrorMessage)
    }

    private var secondaryLayout: LinearLayout? = null
    private var hiddenLayout: LinearLayout? = null
    private var supportButton: View? = null

    //Declaration of views
    lateinit var mCoordinatorLayout: CoordinatorLayout

    /**
     * Sets the title to the data passed.
     *
     * @param mContext
     * The context.
     * @param mTitle
     * The title
     */
    fun setTitleAndCache(
        mContext: Context,
        mTitle: String?,
    ) {
        (mContext as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (mContext).supportActionBar!!.setDisplayShowHomeEnabled(true)
        val text = SpannableString(mTitle)
        text.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.supportActionBar!!.title = text
        try {
            // Caches the title just set; a missing action bar or title is caught and only logged.
            cachedTitle = mContext.supportActionBar!!.title!!.toString()
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    fun setTitleForFlow(
        mContext: Context,
        isInAddCardFlow: Boolean,
    ) {
        try {
            if (isInAddCardFlow) {
                // The add-card flow uses the add-card title; every other case uses the
                // organisation title.
                setTitleAndCache(mContext, mContext.resources.getString(StringIds.addCardTitle))
            } else {
                setTitleAndCache(mContext, mContext.resources.getString(StringIds.organisationTitle))
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    fun handleIssuanceType(
        issuanceType: String?,
        isInAddCardFlow: Boolean,
    ) {
        try {
            // Matches "self-issued" ignoring case; the fetched strings are not used further.
            if (issuanceType.equals("self-issued", true)) {
                getString(StringIds.selfIssuedCardTitle)
                getString(StringIds.selfIssuedCardSubtitle)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Binds the shared layouts, keeps the hidden layout collapsed, and shows a one-off dialog when
     * the session is sharpened.
     */
    override fun onViewInflated(view: View?) {
        super.onViewInflated(view)
        mCoordinatorLayout = view!!.findViewById(ResourceIds.coordinatorLayout)
        hiddenLayout = view.findViewById(ResourceIds.hiddenLayout)
        hiddenLayout?.visibility = View.GONE
        secondaryLayout = view.findViewById(ResourceIds.secondaryLayout)
        supportButton = view.findViewById(R.id.btn_support)
        applyUnderlineTitle()
        val sessionState = SessionState.getInstance()!!
        // The dialog listener clears isSharpened on OK or cancel, so the dialog appears once per
        // sharpened state.
        if (sessionState.isSharpened()) {
            setHasOptionsMenu(true)
            DialogBox(
                requireContext(),
                requireActivity().resources.getString(StringIds.organisationTitle),
                requireActivity().resources.getString(StringIds.organisationDialogMessage),
                requireActivity().resources.getString(android.R.string.ok),
                InviteDialogListener()
            )
        }
    }

    /**
     * Builds a coloured, underlined span over the full text; the result is not assigned to any
     * view.
     */
    private fun applyUnderlineTitle() {
        val spanString = SpannableString(getString(StringIds.underlinedText))
        spanString.setSpan(
            ForegroundColorSpan(resources.getColor(ColorIds.underlineTextColor)),
            0,
            spanString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
    }

    /**
     * Both buttons clear the sharpened flag, so dismissing the dialog either way ends that state.
     */
    class InviteDialogListener : IDialogBoxListener {
        override fun onDialogOkPressed() {
            SessionState.getInstance()!!.setSharpened(false)
        }

        override fun onDialogCancelPressed() {
            SessionState.getInstance()!!.setSharpened(false)
        }

        override fun getInputData(input: CharSequence) {}

        override fun getListSelectData(
            position: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization,
        ) {
        }
    }

    /**
     * Extracts the account ID and the template ID of the given organization/card name.
     *
     * @param mOrganization
     * The organization
     * @param mCardName
     * The card name
     * @return The account and template ID
     */
    fun getAccountAndTemplateIds(
        mOrganization: Organization,
        mCardName: String?,
    ): Array<String?> {
        // Index 0 holds the account ID and index 1 the template ID; index 1 stays null when no
        // card name matches.
        val ids = arrayOfNulls<String>(2)
        ids[0] = mOrganization.accountId
        // looping through the cards list and taking the template Id
        // of the card whose name matches
        for (i in mOrganization.cards.indices) {
            // Names are compared ignoring case and the loop never stops early, so when names
            // repeat the last match wins.
            if (mOrganization.cards[i].cardName.equals(mCardName, true)) {
                ids[1] = mOrganization.cards[i].cardTemplateId
            }
        }
        return ids
    }

    /**
     * Gets the screen name for the current flow.
     *
     * @return The screen name
     */
    val screenName: String
        get() = if (isInvitationFlow) "invitation" else "search"

    fun requestToken(
        context: Context?,
        mApp: String?,
        mAppVersion: String?,
        mAppType: String?,
        mUserToken: String?,
        mDeviceToken: String?,
        mAccountId: String?,
        mCardTemplateId: String?,
        region: String?,
    ) {
        // Throws if tokenInteractor has not been set; this fragment is passed as the receiver of
        // the result.
        tokenInteractor!!.getToken(
            context,
            mApp,
            mAppVersion,
            mAppType,
            mUserToken,
            mDeviceToken,
            mAccountId,
            mCardTemplateId,
            this,
            region,
        )
    }

    /**
     * Checks the given support details. No alert or response is produced from the result.
     *
     * @param support
     * The support details given or null if not given by given organization.
     */
    open fun checkSupportDetails(support: Support?) {
        // Returns with no effect for every input, including null.
        if (support != null && Utils.isNull(support.email) && Utils.isNull(
                support.message,
            ) &&
            Utils.isNull(
                support.phone,
            )
        ) {
        }
    }

    /** Lets the screen handle taps on the support button. */
    fun setClickListener(onClickLister: View.OnClickListener?) {
        supportButton?.setOnClickListener(onClickLister)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val sessionState = SessionState.getInstance()!!
        if (sessionState.isSharpened()) {
            // While the session is sharpened the options item is disabled, and only if the menu
            // contains it.
            if (menu.findItem(ResourceIds.optionsMenuItem) != null) {
                menu.findItem(ResourceIds.optionsMenuItem).isEnabled = false
            }
        }
    }

    fun getActionBarTitle(mContext: Context): String {
        var title: CharSequence? = ""
        // Falls back to an empty string when the context is not an AppCompatActivity or has no bar
        // or title.
        val appcompatActive =
            if (mContext is AppCompatActivity) mContext else null
        appcompatActive?.supportActionBar?.title?.let { title = it }

        return title.toString()
    }

    companion object {
        /** The cached title of the activity toolbar.  */
        private var cachedTitle: String? = null

        /**
         * The tag name to be given when creating a new instance of a fragment.
         */
        var tag: String? = null

        /** A new random id for one card flow session. */
        fun createSessionId(): String = UUID.randomUUID().toString()
    }
}
