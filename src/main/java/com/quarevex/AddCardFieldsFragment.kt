package com.quarevex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cardissue.CardErrorResult
import app.cardissue.CardRequestManager
import app.cardissue.CardSuccessResult
import app.cardissue.WorkflowStepStore
import app.prefs.PreferenceStore
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.camera.overlay.CameraOverlayActivity
import com.dorbedex.dorbedex.R
import com.dorbedex.dorbedex.SessionState
import com.google.gson.Gson
import com.meldeto.CardCreateFieldAdapter
import com.meldeto.EmailListAdapter
import com.telsanor.model.submodel.Card
import com.telsanor.model.submodel.CardFields
import com.utilities.DialogMediaSelection
import com.utilities.ImageType
import com.utilities.LocaleManager
import com.utilities.Utils
import com.utilities.UtilsNew
import com.valvaren.model.Fields
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import viewmodel.CardCreateViewModel
import java.io.File
import java.io.FileOutputStream

/**
 * The card-fields step of card issuance: shows the card's fields to fill in, takes the card photo
 * when the workflow asks for one, and sends the values for the current workflow step. When the
 * last step is done the dashboard opens (after the moderation notice, when that applies).
 */
class AddCardFieldsFragment : BaseFragment(), DialogMediaSelection.DialogListener {

    companion object {
        @JvmField
        val TAG: String = AddCardFieldsFragment::class.java.simpleName

        @JvmField
        val logTag: String = TAG

        /** Counts the permission requests of the photo step in progress (see the dashboard). */
        @JvmField
        var activeRequest = 0

        private const val GALLERY_REQUEST = 21
    }

    private val viewModel: CardCreateViewModel by viewModels()
    private val preferences = PreferenceStore()
    private val cardRequestManager = CardRequestManager()

    private var card: Card = Card()
    private var apiToken: String? = null
    private var isAddCard = false
    private var isDeepLink = false

    private var fieldsAdapter: CardCreateFieldAdapter? = null
    private var fieldsRecycler: RecyclerView? = null
    private var fieldListLayout: View? = null
    private var fieldList: RecyclerView? = null
    private var submitButton: TextView? = null

    private var fieldListOpen = false
    private var mediaDialog: DialogMediaSelection? = null

    /** The values shown when the screen opened, by field key, to tell whether anything changed. */
    private val initialValues = HashMap<String, String>()

    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_add_card_fields, parent, false)
        readArguments()
        fieldsRecycler = view.findViewById(R.id.fields_recycler)
        fieldListLayout = view.findViewById(R.id.field_list_layout)
        fieldList = view.findViewById(R.id.field_list)
        submitButton = view.findViewById(R.id.submit_button)

        (activity as? AppCompatActivity)?.supportActionBar?.title = card.cardName
        setupFields()
        submitButton?.setOnClickListener { submitStep() }
        fieldListLayout?.setOnClickListener {
            setFieldListOpen(false)
            closeFieldList()
        }
        return view
    }

    private fun readArguments() {
        val args = arguments ?: return
        card = args.getParcelable("CARD") ?: Card()
        apiToken = args.getString("API_TOKEN")
        isAddCard = args.getBoolean("ADD_CARD")
        isDeepLink = args.getBoolean("IS_DEEP_LINK")
    }

    private fun setupFields() {
        val adapter = CardCreateFieldAdapter(
            requireContext(), true, card.cardFieldsList, true, isDeepLink,
            LocaleManager.getLanguage(requireContext()), viewModel
        )
        adapter.itemClickListener = { position, field -> openFieldList(position, field) }
        fieldsAdapter = adapter
        fieldsRecycler?.layoutManager = LinearLayoutManager(requireContext())
        fieldsRecycler?.adapter = adapter
        for (field in card.cardFieldsList) {
            val key = field.fieldKey ?: continue
            initialValues[key] = field.fieldValue ?: ""
        }
    }

    /** The values typed in, by field key (those of rows not shown at the moment from the view model). */
    private fun currentValues(): Map<String, String> {
        val values = LinkedHashMap<String, String>(viewModel.fieldValues)
        fieldsAdapter?.getEditTextArrayList()?.forEach { editText ->
            val key = editText.tag as? String ?: return@forEach
            values[key] = editText.text.toString()
        }
        return values
    }

    /** True for an existing card whose values are being changed (not a new card). */
    fun isEditing(): Boolean = !isAddCard

    fun isFieldListOpen(): Boolean = fieldListOpen

    fun setFieldListOpen(open: Boolean) {
        fieldListOpen = open
    }

    fun hasUnsavedChanges(): Boolean =
        currentValues().any { (key, value) -> (initialValues[key] ?: "") != value }

    /**
     * Lets the user pick one of the account's authenticated emails for a field that takes an
     * email chosen from a list.
     */
    private fun openFieldList(position: Int, field: CardFields) {
        val emails = UtilsNew.getAuthenticatedEmails(requireContext(), preferences)
        fieldList?.layoutManager = LinearLayoutManager(requireContext())
        fieldList?.adapter = EmailListAdapter(emails, object : EmailListAdapter.OnEmailClickListener {
            override fun onEmailClick(email: String) {
                field.selectedEmail = email
                field.finalEmail = email
                fieldsAdapter?.notifyItemChanged(position)
                setFieldListOpen(false)
                closeFieldList()
            }
        })
        fieldListLayout?.visibility = View.VISIBLE
        fieldListOpen = true
    }

    fun closeFieldList() {
        fieldListLayout?.visibility = View.GONE
    }

    /** The workflow step this screen answers: the first create/update/confirm/photo step left. */
    private fun currentStep(): String =
        WorkflowStepStore.steps.firstOrNull { it.isNotEmpty() && it != "check-card-exists" } ?: "create-card"

    private fun submitStep() {
        if (currentStep() == "upload-photo" && SessionState.getInstance()?.getCroppedImage() == null) {
            showImageSourceDialogFor(true)
            return
        }
        UtilsNew.hideKeyboard(this)
        val fields = ArrayList<String>()
        val gson = Gson()
        for (field in card.cardFieldsList) {
            val key = field.fieldKey ?: continue
            val value = currentValues()[key] ?: field.finalEmail ?: field.fieldValue ?: ""
            fields.add(gson.toJson(Fields(key, value, field.fieldType ?: "")))
        }
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val images = withContext(Dispatchers.IO) { saveSessionImages() }
            cardRequestManager.issueCardWithImages(
                context, "id123", Utils.getVersionCodeName(context, false), getString(R.string.app_type),
                "search", apiToken ?: card.apiToken, card.cardTemplateId,
                preferences.getSecureString(context, "USER_TOKEN"),
                preferences.getSecureString(context, "DEVICE_TOKEN"),
                fields, images, isAddCard, card.cardId.ifEmpty { null }, currentStep(), card.instituteId,
                this@AddCardFieldsFragment, preferences.getSecureString(context, "DEFAULT_REGION"), null
            )
        }
    }

    /**
     * Writes the photos of the session (3:4 crop, 1:1 crop, original: the camera's or the picked one) to
     * files for the upload; the ones not taken are left out.
     */
    private fun saveSessionImages(): Map<String, String?> {
        val session = SessionState.getInstance() ?: return emptyMap()
        val images = LinkedHashMap<String, String?>()
        val bitmaps = mapOf(
            ImageType.IMG_CROPPED_3_4.type to session.getCroppedImage(),
            ImageType.IMG_CROPPED_1_1.type to session.getOverlayImage(),
            ImageType.IMG_ORIGINAL.type to (session.getPreviewBitmap() ?: session.getThumbnail())
        )
        for ((type, bitmap) in bitmaps) {
            if (bitmap == null) continue
            val file = File(requireContext().cacheDir, "$type.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            images[type] = file.absolutePath
        }
        return images
    }

    @Subscribe
    fun onIssueCardServerEvent(event: CardSuccessResult) {
        if (event.issueCardResponse.status.equals("success", true)) {
            WorkflowStepStore.steps.remove(event.stepAction)
            // The photo is sent; the next card request starts without it.
            if (event.stepAction == "upload-photo") SessionState.getInstance()?.run {
                setCroppedImage(null)
                setOverlayImage(null)
                setPreviewBitmap(null)
                setThumbnail(null)
            }
            runPostWorkFlow()
        }
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(event: CardErrorResult) {
        fieldsAdapter?.showErrors(event.errorInfoList)
        event.errorInfoList.firstOrNull()?.errorMessage?.let { Utils.showMessage(it, context, true) }
    }

    /**
     * Goes on after a step succeeded: asks for the photo when the next step needs one, stays for
     * the next field step, or finishes when no step is left.
     */
    fun runPostWorkFlow() {
        val next = WorkflowStepStore.steps.firstOrNull { it.isNotEmpty() && it != "check-card-exists" }
        when (next) {
            null -> DashboardRouteTask(this)
            "upload-photo" -> showImageSourceDialogFor(true)
            else -> Timber.tag(TAG).d("Next step: $next")
        }
    }

    /** Shows (or hides) the choice between the camera and the gallery for the card photo. */
    fun showImageSourceDialogFor(show: Boolean) {
        if (show) {
            if (mediaDialog?.isAdded == true) return
            val dialog = DialogMediaSelection()
            mediaDialog = dialog
            dialog.show(childFragmentManager, DialogMediaSelection::class.java.simpleName)
        } else {
            mediaDialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
            mediaDialog = null
        }
    }

    override fun onCameraOptionClick() {
        Utils.startActivityResult(requireActivity(), CameraOverlayActivity::class.java, 2, true)
    }

    override fun onChooseExistingPhotos() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        startActivityForResult(intent, GALLERY_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            GALLERY_REQUEST -> data?.data?.let { openCrop(it) }
            // The camera screen leaves the photo in the session state.
            2 -> submitStep()
        }
    }

    private fun openCrop(uri: Uri) {
        parentFragmentManager.setFragmentResultListener("CARD_PHOTO", this) { _, _ -> submitStep() }
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, CropImageFragment.newInstance(uri))
            .addToBackStack(CropImageFragment::class.java.simpleName)
            .commit()
    }

    /** True when a value of a field that the issuer has to approve was filled in. */
    fun isModerationRequired(): Boolean {
        val values = currentValues()
        return card.cardDesign.underModeration || card.cardFieldsList.any { field ->
            field.fieldModerationRequired && !values[field.fieldKey].isNullOrEmpty()
        }
    }

    /** True when the account already has a card stored on this device. */
    fun isFirstCardLoaded(): Boolean {
        val context = context ?: return false
        val region = preferences.getSecureString(context, "DEFAULT_REGION")
        return DatabaseHelperDashBoardInfo.getInstance(context.applicationContext).getCardInfoData(region)?.isNotEmpty() == true
    }

    /** Tells the user the request waits for the issuer's approval, then opens the dashboard. */
    fun showModerationRequestDialogFor() {
        ShowDialogTask(this)
    }
}
