/*
 * Runs the issuance step that checks whether the card exists. createView reads the card and flags
 * from the arguments, lists the card's authentication fields in a CardCreateFieldAdapter and wires
 * the submit button. submitAnswers serializes each field's value to JSON and sends it through
 * CardRequestManager for this step. The EventBus handlers then act on the result. On success the
 * shared WorkflowStepStore list may be replaced, this step is removed from it, and either
 * AddCardFieldsFragment or the dashboard opens. On error the adapter marks the fields and the
 * first message is shown.
 */
package com.quarevex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cardissue.CardErrorResult
import app.cardissue.CardRequestManager
import app.cardissue.CardSuccessResult
import app.cardissue.WorkflowStepStore
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import com.google.gson.Gson
import com.meldeto.CardCreateFieldAdapter
import com.telsanor.model.submodel.Card
import com.utilities.LocaleManager
import com.utilities.Utils
import com.utilities.UtilsNew
import com.valvaren.model.Fields
import org.greenrobot.eventbus.Subscribe
import viewmodel.CardCreateViewModel

/**
 * The "check-card-exists" step of card issuance: the user answers the card's authentication
 * fields (e.g. a member number) so the issuer can find the existing card. On success the next
 * workflow step opens, or the dashboard when none is left.
 */
class CardIssuanceFragment : BaseFragment() {

    companion object {
        @JvmField
        val TAG: String = CardIssuanceFragment::class.java.simpleName

        @JvmStatic
        fun fragmentTag(): String = TAG

        /**
         * The step name sent with the request and then removed from WorkflowStepStore once the
         * step succeeds.
         */
        private const val STEP = "check-card-exists"
    }

    private val viewModel: CardCreateViewModel by viewModels()
    private val preferences = PreferenceStore()
    private val cardRequestManager = CardRequestManager()

    /**
     * Starts as an empty Card so the reads below work even when no card argument is given.
     */
    private var card: Card = Card()
    private var apiToken: String? = null
    private var isAddCard = false
    private var isDeepLink = false
    private var fieldsAdapter: CardCreateFieldAdapter? = null

    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_add_card_fields, parent, false)
        // Without arguments the defaults stay: an empty card, a null token and both flags false.
        arguments?.let {
            card = it.getParcelable("CARD") ?: Card()
            apiToken = it.getString("API_TOKEN")
            isAddCard = it.getBoolean("ADD_CARD")
            isDeepLink = it.getBoolean("IS_DEEP_LINK")
        }
        (activity as? AppCompatActivity)?.supportActionBar?.title = card.cardName

        // Built from authenticationFields, not cardFieldsList, so only the card's authentication
        // fields are listed.
        val adapter = CardCreateFieldAdapter(
            requireContext(), true, card.authenticationFields, true, isDeepLink,
            LocaleManager.getLanguage(requireContext()), viewModel
        )
        fieldsAdapter = adapter
        view.findViewById<RecyclerView>(R.id.fields_recycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
        view.findViewById<TextView>(R.id.submit_button).setOnClickListener { submitAnswers() }
        return view
    }

    private fun submitAnswers() {
        UtilsNew.hideKeyboard(this)
        val gson = Gson()
        val fields = ArrayList<String>()
        // Each edit text's tag is taken as its field key; an untagged one maps to the key "", and
        // when two edit texts share a key, associate keeps the last one.
        val typed = fieldsAdapter?.getEditTextArrayList()
            ?.associate { (it.tag as? String ?: "") to it.text.toString() } ?: emptyMap()
        for (field in card.authenticationFields) {
            val key = field.fieldKey ?: continue
            // Fields with no key are skipped. A value falls back from the typed text to the stored
            // fieldValue and then to "". For example, a field with no edit text on screen and a
            // null fieldValue is sent as "".
            fields.add(gson.toJson(Fields(key, typed[key] ?: field.fieldValue ?: "", field.fieldType ?: "")))
        }
        val context = requireContext()
        // Sends an empty image map, a null card id and STEP as the step, and passes this fragment
        // along with the request.
        cardRequestManager.issueCardWithImages(
            context, "id123", Utils.getVersionCodeName(context, false), getString(R.string.app_type),
            "search", apiToken ?: card.apiToken, card.cardTemplateId,
            preferences.getSecureString(context, "USER_TOKEN"),
            preferences.getSecureString(context, "DEVICE_TOKEN"),
            fields, emptyMap(), isAddCard, null, STEP, card.instituteId,
            this, preferences.getSecureString(context, "DEFAULT_REGION"), null
        )
    }

    @Subscribe
    fun onIssueCardServerEvent(event: CardSuccessResult) {
        val response = event.issueCardResponse
        // Compared case-insensitively; this handler ignores any status other than "success".
        if (!response.status.equals("success", true)) return
        // The server's step list replaces the stored one only when it is non-empty; a null or
        // empty list keeps the current steps.
        response.workflowSteps?.let { steps ->
            if (steps.isNotEmpty()) {
                WorkflowStepStore.steps.clear()
                WorkflowStepStore.steps.addAll(steps)
            }
        }
        // For example, with the server steps "check-card-exists" and "create-card", only
        // "create-card" is left, so AddCardFieldsFragment opens next.
        WorkflowStepStore.steps.remove(STEP)
        // Only non-empty step names count; a list holding nothing but empty strings leads to the
        // dashboard.
        if (WorkflowStepStore.steps.any { it.isNotEmpty() }) {
            // The response's card is used only when it has a template id; otherwise the card this
            // screen was given goes on.
            val nextCard = response.card.takeIf { it.cardTemplateId.isNotEmpty() } ?: card
            Utils.setIssueCardResponseFragment(
                AddCardFieldsFragment(), requireActivity(), TAG, Bundle(), 0, null, null,
                nextCard, nextCard.apiToken, isAddCard, nextCard.cardName, isDeepLink, false, "", ""
            )
        } else {
            UtilsNew.launchDashboard(activity)
        }
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(event: CardErrorResult) {
        // The adapter gets the whole error list; only the first error's message is shown, and an
        // empty list shows no message.
        fieldsAdapter?.showErrors(event.errorInfoList)
        event.errorInfoList.firstOrNull()?.errorMessage?.let { Utils.showMessage(it, context, true) }
    }
}
