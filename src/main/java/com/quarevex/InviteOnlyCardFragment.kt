/*
 * Shows the invite-only card screen. createView inflates the binding, wires the invite button,
 * reads the error message and organisation name from the arguments, writes the invitation-count
 * sentence and sets a bold action-bar title. The count is read from PreferenceStore under
 * NEW_CARD_INVITATION_COUNT and decides whether the invite button is visible. The binding lives
 * from createView until onDestroyView, and the context from onAttach until onDetach. Both are
 * dereferenced with !!, so the helpers must run only inside those windows.
 */
package com.quarevex

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import app.prefs.PreferenceStore
import app.resources.ResourceIds
import app.resources.StringIds
import databinding.InviteOnlyCardBinding
import com.utilities.Utils

class InviteOnlyCardFragment : BaseFragment(), View.OnClickListener {
    private var prefs: PreferenceStore? = null
    private var binding: InviteOnlyCardBinding? = null
    private var organizationName: String? = ""
    private var invitationCount: String = ""
    private var context: Context? = null

    /**
     * Throws a NullPointerException when read before createView or after onDestroyView clears
     * binding.
     */
    private val bindingValue: InviteOnlyCardBinding
        get() = binding!!

    private fun openInviteScreen() {
        Utils.callFragmentWithoutBundle(
            InvitationFragment(),
            activity,
            InvitationFragment.TAG,
        )
    }

    private fun readArguments() {
        if (arguments != null) {
            // If ERROR_MESSAGE is missing, the text is set to null, and organizationName becomes
            // null when ORGANIZATION_NAME is absent.
            bindingValue.errorText.text = requireArguments().getString("ERROR_MESSAGE")
            organizationName = requireArguments().getString("ORGANIZATION_NAME")
        }
    }

    private fun updateInvitationText() {
        // The stored int becomes a string, so the branches compare text: a count of 3 gives
        // "<prefix> 3 <plural suffix>" and keeps the button visible.
        invitationCount = "" + prefs!!.getInt(context, "NEW_CARD_INVITATION_COUNT")
        if (invitationCount.equals("0", true)) {
            bindingValue.infoText.setText(
                context!!.resources.getString(StringIds.invitationCountPrefix) +
                        " " +
                        invitationCount +
                        " " +
                        context!!.resources.getString(StringIds.invitationsSuffix),
            )
            // With zero invitations the button is hidden, so onClick has nothing to open the
            // invitation screen from.
            bindingValue.inviteButton.visibility = View.GONE
        } else if (invitationCount.equals("1", true)) {
            bindingValue.infoText.setText(context!!.resources.getString(StringIds.invitationCountPrefix) + " " + invitationCount + " " + context!!.resources.getString(StringIds.invitationSuffix))
            bindingValue.inviteButton.visibility = View.VISIBLE
        } else {
            // Any count other than 0 or 1, negatives included, uses the plural suffix.
            bindingValue.infoText.setText(context!!.resources.getString(StringIds.invitationCountPrefix) + " " + invitationCount + " " + context!!.resources.getString(StringIds.invitationsSuffix))
            bindingValue.inviteButton.visibility = View.VISIBLE
        }
    }

    private fun setupActionBar() {
        if (activity as AppCompatActivity? != null) {
            val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (activity as AppCompatActivity? != null) {
            val supportActionBar = (activity as AppCompatActivity?)!!.supportActionBar
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        val spannable = SpannableString(getString(StringIds.addCardTitle))
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        val appCompatActivity = activity as AppCompatActivity?
        val supportActionBar: ActionBar? = appCompatActivity?.supportActionBar
        // Throws if the host activity is not an AppCompatActivity or has no support action bar.
        supportActionBar!!.title = spannable
    }

    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The binding must be set first because every helper below reads it through bindingValue,
        // and prefs must exist before updateInvitationText reads the count.
        binding = InviteOnlyCardBinding.inflate(inflater!!, container, false)
        bindingValue.inviteButton.setOnClickListener(this)
        prefs = PreferenceStore()
        readArguments()
        updateInvitationText()
        setupActionBar()
        setHasOptionsMenu(true)
        return bindingValue.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onClick(v: View) {
        // Clicks from any other view are ignored.
        if (v.id == ResourceIds.inviteButton) {
            openInviteScreen()
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        // Removes any items already in the menu before the superclass runs.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        context = null
    }

    override fun onResume() {
        super.onResume()
        // prefs!! requires createView to have run first.
        invitationCount = "" + prefs!!.getInt(context, "NEW_CARD_INVITATION_COUNT")
    }

    companion object {
        @JvmField
        var screenTag = "InviteOnlyCard"
    }
}
