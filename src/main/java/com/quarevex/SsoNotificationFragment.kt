/*
 * Shows a single sign-on notice built from the fragment arguments: an optional logo, institute
 * name and invite email, plus a label and icon for the identity provider. onCreateView inflates
 * the binding and hands off to createView, which loads the arguments before any view is filled.
 * onViewCreated hides the activity toolbar and registers a back handler. Each way out (back press,
 * back button, provider label, logout) pops the back stack, shows the toolbar again and notifies
 * the listener. Only the provider label reports an SSO request; the others report a cancellation.
 */
package com.quarevex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.dorbedex.dorbedex.SessionState
import com.login.SsoProvider
import com.utilities.AccessibilityRolesEnum
import com.utilities.UtilsNew
import databinding.SsoNotificationBinding
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import timber.log.Timber

class SsoNotificationFragment : BaseFragment() {
    private var binding: SsoNotificationBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because binding is null then.
     */
    private val b get() = binding!!
    /**
     * Set only when arguments exist, yet updateSourceIcon always reads it, so arguments must be
     * supplied before the view is created.
     */
    private lateinit var sourceIdp: String
    private var logoUrl: String? = null
    private var instituteName: String? = null
    private var inviteEmail: String? = null
    private lateinit var toolbar: Toolbar
    /**
     * Stays null until setListener is called; every use goes through ?., so an exit with no
     * listener just skips the notification.
     */
    private var callback: IssueCardListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SsoNotificationBinding.inflate(inflater, container, false)
        return createView(inflater, container, savedInstanceState)
    }
    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must run first, because every field read below is filled here.
        loadArguments()

        // When arguments exist, orEmpty makes this non-null even if the key is missing, so the
        // image call also runs with an empty string.
        logoUrl?.let { url ->
            UtilsNew.displayImageFromUrlWithPlaceholder(b.ivLogo, url, DrawableIds.ic_shield)
        }

        // Covers both cases: null when there were no arguments, and empty when the key was
        // missing.
        val instituteNameVisible = !instituteName.isNullOrEmpty()
        val inviteEmailVisible = !inviteEmail.isNullOrEmpty()

        Timber.tag("SSONotificationFragment").d("isInstituteNameVisible: $instituteNameVisible")
        Timber.tag("SSONotificationFragment").d("isInviteEmailVisible: $inviteEmailVisible")

        b.tvInstituteName.run {
            visibility = if (instituteNameVisible) View.VISIBLE else View.GONE
            if (instituteNameVisible) {
                Timber.tag("SSONotificationFragment").d("Institute name: ${instituteName}")
                text = instituteName
                UtilsNew.delegateAccessibility(this, instituteName!!, AccessibilityRolesEnum.TEXT.role, TextView::class.java.name)
            }
        }
        b.tvInviteEmail.run {
            visibility = if (inviteEmailVisible) View.VISIBLE else View.GONE
            if (inviteEmailVisible) {
                Timber.tag("SSONotificationFragment").d("Invite email: ${inviteEmail}")
                text = inviteEmail
                UtilsNew.delegateAccessibility(this, inviteEmail!!, AccessibilityRolesEnum.TEXT.role, TextView::class.java.name)
            }
        }

        // The details block is hidden only when both lines are hidden; for example, an empty name
        // with a non-empty email keeps it visible.
        b.layoutDetails.visibility = if (instituteNameVisible || inviteEmailVisible) View.VISIBLE else View.GONE
        updateSourceIcon()

        b.btnBack.setOnClickListener { onBackButtonClicked() }
        // Tapping the provider label is the only path that reports onSsoRequested instead of a
        // cancellation.
        b.tvSourceIdp.setOnClickListener { onCloseButtonClicked() }
        b.btnLogout.setOnClickListener { onLogoutButtonClicked() }

        return b.root
    }

    fun setListener(callback: IssueCardListener) {
        this.callback = callback
    }

    // Reads the sign-in details passed in the arguments; any failure is ignored.
    private fun loadArguments() = runCatching {
        // With null arguments nothing below runs, and runCatching discards any exception, so
        // fields keep their initial values.
        arguments?.run {
            sourceIdp = getString("source_idp").orEmpty()
            inviteEmail = getString("invite_email").orEmpty()

            // The !! cannot fail here, because orEmpty above never yields null.
            if (inviteEmail!!.isNotEmpty())
                Timber.tag("SSONotificationFragment").d("Invite email bundle: ${inviteEmail}")

            instituteName = getString("INSTITUTION_NAME").orEmpty()
            logoUrl = getString("logo_url").orEmpty()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The activity toolbar stays hidden while this screen is shown.
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        toolbar.visibility = View.GONE

        registerBackHandler()
    }

    private fun registerBackHandler() {
        // Bound to viewLifecycleOwner, so the handler is removed with the view; created enabled,
        // it takes every back press while the view exists.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireActivity().supportFragmentManager.popBackStack()
                    // Undoes the hiding done in onViewCreated, because the toolbar belongs to the
                    // activity and outlives this fragment.
                    toolbar.visibility = View.VISIBLE
                    callback?.onSsoCancelled()
                }
            }
        )
    }

    private fun onBackButtonClicked() {
        requireActivity().supportFragmentManager.popBackStack()
        toolbar.visibility = View.VISIBLE
        callback?.onSsoCancelled()
    }

    private fun onCloseButtonClicked() {
        requireActivity().supportFragmentManager.popBackStack()
        toolbar.visibility = View.VISIBLE
        callback?.onSsoRequested()
    }

    private fun onLogoutButtonClicked() {
        // Logout clears the stored language, theme and region before leaving; getInstance()!!
        // throws if no session instance exists.
        SessionState.getInstance()!!.setLanguageCode("")
        SessionState.getInstance()!!.setThemeName("")
        SessionState.getInstance()!!.setSelectedRegion("")
        requireActivity().supportFragmentManager.popBackStack()
        toolbar.visibility = View.VISIBLE
        callback?.onSsoCancelled()
    }

    private fun updateSourceIcon() {
        // Maps the provider string to a label and icon pair; for example, the Google value gives
        // the Google label and icon, and any unmatched string gives null to null.
        val (labelRes, iconRes) = when (sourceIdp) {
            SsoProvider.GOOGLE.value -> {
                Timber.tag("SSONotificationFragment").d("Google SSO")
                StringIds.google_sso_label to DrawableIds.ic_google
            }
            SsoProvider.MICROSOFT.value -> {
                Timber.tag("SSONotificationFragment").d("Microsoft SSO")
                StringIds.microsoft_sso_label to DrawableIds.ic_microsoft
            }
            SsoProvider.SSO.value -> {
                Timber.tag("SSONotificationFragment").d("Custom SSO")
                StringIds.custom_sso_label to DrawableIds.ic_custom_sso
            }
            else -> {
                Timber.tag("SSONotificationFragment").d("Unknown source IDP: $sourceIdp")
                null to null
            }
        }

        // For an unknown provider, the label keeps its layout text and only the icon is removed.
        if (labelRes != null && iconRes != null) {
            b.tvSourceIdp.run {
                text = getString(labelRes)
                setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), iconRes), null, null, null
                )
                val textString = getString(labelRes)
                UtilsNew.delegateAccessibility(this, textString, AccessibilityRolesEnum.BUTTON.role, Button::class.java.name)
            }
        } else {
            b.tvSourceIdp.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    companion object
}
