/*
 * Lets the user draw a signature for one card and template, then save it, clear the pad, or delete
 * a saved copy. onCreateView reads CARD_ID and TEMPLATE_ID from the arguments, inflates the
 * binding and routes the clear, remove and save buttons to onClick, which branches on the view id.
 * Saving runs in lifecycleScope: reading the canvas and writing the image happen on
 * Dispatchers.IO, then the Main block pops two back-stack entries and updates SessionState. The
 * context is held from onAttach to onDetach, and the screen is held in landscape from onResume
 * until onStop.
 */
package com.quarevex

import analytics.AnalyticsTracker
import databinding.FragmentDigitalSignatureBinding
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torrevel.SignatureCanvas
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.SessionState
import com.zenmedex.model.Organization
import com.utilities.DialogBox
import com.utilities.IDialogBoxListener
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import signature.SignatureHelper
import timber.log.Timber

/**
 * Also a Runnable whose run only calls hideSystemUi.
 */
class DigitalSignatureFragment() : Fragment(), View.OnClickListener,
    Runnable {
    /**
     * Set in onAttach and nulled in onDetach; every `!!` use below requires the fragment to be
     * attached at that moment.
     */
    private var mContext: Context? = null
    private var actionBar: ActionBar? = null
    private lateinit var binding: FragmentDigitalSignatureBinding

    private var isRtl = false

    /**
     * Both ids are assigned in onCreateView and passed to every SignatureHelper call, so they must
     * not be read before the view is created.
     */
    private lateinit var cardId: String
    private lateinit var templateId: String

    /**
     * Reads, saves and deletes signature images keyed by context, card id and template id.
     */
    private var helper = SignatureHelper()
    private var resultHolder = PreferenceStore()

    private fun updateSignatureState() {
        try {
            // Removes the card's saved signature and shows the empty pad; with none saved, or on
            // any failure in lookup or deleting (logged), the views stay unchanged.
            if (helper.hasSavedSignature(mContext!!, cardId, templateId)) {
                helper.clearSignatureImage(mContext!!, cardId, templateId)
                binding.apply {
                    placeholderLayout.visibility = View.GONE
                    signatureCanvas.visibility = View.VISIBLE
                    removeButton.visibility = View.GONE
                    clearButton.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    private fun releaseActivity(activity: Activity) {
    }

    private fun setupSignatureCanvas() {
        // onReset dims the clear and save buttons to half alpha when the canvas is empty and
        // restores full alpha otherwise. Only the look changes: both buttons stay clickable, and
        // saving an empty pad is handled in onClick.
        binding.signatureCanvas.setOnActionPerformListener(object :
            SignatureCanvas.ActionPerformListener {
            override fun onReset() {
                if (binding.signatureCanvas.isEmpty()) {
                    binding.clearButton.alpha = 0.5f
                    binding.saveButton.alpha = 0.5f
                } else {
                    binding.clearButton.alpha = 1.0f
                    binding.saveButton.alpha = 1.0f
                }
            }

            override fun onTouched(event: MotionEvent) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                    }

                    MotionEvent.ACTION_MOVE -> {
                    }

                    MotionEvent.ACTION_UP -> {
                    }

                }
            }
        })
    }

    /**
     * Each change in system UI visibility is routed to onUiVisibilityChanged.
     */
    private fun registerUiVisibilityListener() {
        (mContext as Activity?)!!.window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            onUiVisibilityChanged(
                visibility
            )
        }
    }

    private fun onUiVisibilityChanged(visibility: Int) {
        // The bitwise test is zero only when SYSTEM_UI_FLAG_FULLSCREEN is clear. For example, a
        // visibility of 0 calls hideSystemUi, while a visibility that has only the fullscreen bit
        // set does not.
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            hideSystemUi()
        }
    }

    private fun hideSystemUi() {
    }

    /**
     * Removes the listener set in registerUiVisibilityListener; called from onDestroy.
     */
    private fun unregisterUiVisibilityListener() {
        (mContext as Activity?)!!.window.decorView.setOnSystemUiVisibilityChangeListener(null)
    }

    private fun initView() {
        binding.signatureCanvas.attachTo(binding.signatureCanvas)
    }

    override fun run() {
        hideSystemUi()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept so later steps can cast it to Activity or AppCompatActivity.
        this.mContext = context
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backButton -> {
                fragmentManager.apply {
                    try {
                        // The session flag is reset before popping; any exception here, including
                        // a null SessionState instance, is swallowed and the screen stays.
                        SessionState.getInstance()!!.setExifStripped(false)
                        requireFragmentManager().popBackStack()
                    } catch (e: Exception) {
                    }
                }
            }

            R.id.ignoredView -> {
                // Clicks on this view are ignored
            }

            R.id.clearButton -> {
                // Clears only the drawn strokes; a signature already saved for this card is not
                // touched.
                binding.signatureCanvas.clearSignature()
            }

            R.id.removeButton -> {
                // The listener is detached so repeated taps cannot open a second dialog; only the
                // cancel path puts it back.
                binding.removeButton.setOnClickListener(null)

                val context = requireContext()
                val title = getString(R.string.remove_signature)
                val message = getString(R.string.remove_signature_message)
                val button1Text = getString(R.string.confirm)
                val button2Text = getString(R.string.cancel)

                DialogBox(context, title, message, button1Text, button2Text, object : IDialogBoxListener {
                    override fun getInputData(input: CharSequence) {}

                    override fun getListSelectData(pos: Int, selectData: String, selectDataUrl: String, organization: Organization) {}

                    override fun onDialogCancelPressed() {
                        binding.removeButton.setOnClickListener(this@DigitalSignatureFragment)
                    }

                    override fun onDialogOkPressed() {
                        (mContext as Activity?)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                        // The dialog can be confirmed after the fragment is detached, and
                        // updateSignatureState needs both binding and mContext.
                        if (isAdded) {
                            // updateSignatureState deletes the saved signature of this card and
                            // template and changes the views; with none, the layout stays as it
                            // was.
                            updateSignatureState()
                            // Logged after updateSignatureState returns, whether or not a saved
                            // signature existed.
                            AnalyticsTracker.logEvent(AnalyticsTracker.CATEGORY_SIGNATURE, AnalyticsTracker.ACTION_SIGNATURE_REMOVED, cardId)
                        }
                    }
                })

            }

            R.id.saveButton -> {
                Timber.tag("SIGNATURE_SAVE").d("CardID:" + cardId + " \nTemplateID:" + templateId);
                // Turned back on in the finally block, so a second tap cannot start another save
                // while one is running.
                binding.saveButton.isEnabled = false

                lifecycleScope.launch {
                    try {
                        // For an empty pad, a message is shown and navigation does not happen; the
                        // button is still re-enabled.
                        if (binding.signatureCanvas.isEmpty()) {
                            Utils.showMessage(resources.getString(R.string.signature_empty_message), requireActivity(), true)
                        } else {
                            // Any existing signature is loaded before the canvas bitmap is taken.
                            // If getSignatureBitmap returns null, nothing is saved, but the Main
                            // block below still runs and navigates back.
                            withContext(Dispatchers.IO) {
                                if (helper.hasSavedSignature(mContext!!, cardId, templateId)) {
                                    helper.loadSignature(mContext!!, cardId, templateId)
                                }

                                val signatureBitmap = helper.getSignatureBitmap(
                                    requireContext(),
                                    binding.signatureCanvas,
                                    cardId,
                                    templateId
                                )

                                signatureBitmap?.let {
                                    helper.saveSignature(mContext!!, cardId, it, templateId)
                                }
                            }

                            withContext(Dispatchers.Main) {
                                // The range 0..1 is inclusive, so popBackStack runs twice,
                                // removing this screen and the entry beneath it.
                                for (i in 0..1) {
                                    parentFragmentManager.popBackStack()
                                }
                                // The safe cast skips the activation reset when the host is not a
                                // DashboardNativeActivity.
                                SessionState.getInstance()!!.setExifStripped(true)
                                (requireActivity() as? DashboardNativeActivity)?.resetActivationState()
                            }
                        }
                    } catch (e: Exception) {
                        // If the failure happens before the Main block, no back-stack pops take
                        // place.
                        Timber.e(e, "Error saving signature")
                    } finally {
                        // Runs after success, an empty pad or a failure alike.
                        binding.saveButton.isEnabled = true
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the host is not an AppCompatActivity or has no support action bar.
        actionBar = (mContext as AppCompatActivity?)!!.supportActionBar!!

        hideSystemUi()
        registerUiVisibilityListener()

        // A missing argument becomes the literal string "null", because toString on a null String?
        // returns "null".
        cardId = arguments?.getString("CARD_ID").toString()
        templateId = arguments?.getString("TEMPLATE_ID").toString()

        binding = FragmentDigitalSignatureBinding.inflate(inflater, parent, false)

        initView()
        // The comparison ignores case, and a null language matches neither resource string, so
        // isRtl stays false.
        if (language.equals(
                resources.getString(R.string.language_rtl_primary),
                ignoreCase = true
            ) || language.equals(resources.getString(R.string.language_rtl_secondary), ignoreCase = true)
        ) {
            isRtl = true
        }

        binding.clearButton.setOnClickListener(this)
        binding.removeButton.setOnClickListener(this)
        binding.saveButton.setOnClickListener(this)

        setupSignatureCanvas()

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes registerUiVisibilityListener, which onCreateView called.
        unregisterUiVisibilityListener()
        releaseActivity(requireActivity())
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference so the fragment does not keep the activity after detaching.
        mContext = null
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Empties whatever menu the host supplies while this screen is shown.
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).d("onResume")
        (mContext as Activity?)!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onStop() {
        super.onStop()
        Timber.tag(TAG).d("onStop")
        (mContext as Activity?)!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this fragment.
         */
        private var language: String? = null
        private var TAG = "FragmentDigitalSignature"
    }
}
