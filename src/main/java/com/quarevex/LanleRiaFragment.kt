/*
 * Builds a menu screen with three tappable rows: one opens a directory search to add a card, one
 * starts a QR-code invite scan, and one opens the invitation list. onCreateView inflates the view
 * binding, wires the row clicks and the host activity's toolbar title, fills in the invitation
 * count from stored preferences, and then sets the spoken accessibility labels. The count must be
 * filled in before setupAccessibility runs, because the invitations row's label reads the count
 * text.
 */
package com.quarevex

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.dorbedex.dorbedex.QRCodeInviteActivity
import com.utilities.AccessibilityRolesEnum
import com.utilities.Utils
import com.utilities.UtilsNew
import databinding.FragmentCardInvitationBinding
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R

/**
 * onCreateView is overridden and returns the binding's root, so that root is the view shown, not a
 * view inflated from the constructor's layout.
 */
class LanleRiaFragment : Fragment(R.layout.fragment_card_invitation) {

    companion object {
        var TAG: String = LanleRiaFragment::class.java.simpleName
    }

    /**
     * Created with the fragment; updateInvitationCount only reads it.
     */
    private var prefs: PreferenceStore = PreferenceStore()
    /**
     * Assigned in onCreateView; any access before that throws because the property is lateinit.
     */
    private lateinit var binding: FragmentCardInvitationBinding
    /**
     * Assigned in setupClickListeners just before setupToolbar reads it.
     */
    private lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCardInvitationBinding.inflate(inflater, container, false)
        setupClickListeners()
        updateInvitationCount()
        setupAccessibility()
        return binding.root
    }

    private fun setupClickListeners() {
        with(binding) {
            // The toolbar belongs to the host activity, so the fragment must be attached to one
            // that has R.id.toolbar; otherwise this throws.
            toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)!!
            val mTitle = getString(R.string.card_invitations)
            setupToolbar(mTitle)

            val checkCardAvailability = true
            if (!checkCardAvailability) {
                linearAddCard.visibility = View.GONE
            }

            linearAddCard.setOnClickListener {
                Utils.callFragmentWithoutBundle(SearchDirectoryFragment(), activity, "Search Directory")
                // After navigating, the row's accessibility text is set again, with just the
                // add_new_card string.
                Utils.delegateAccessibility(
                    binding.linearAddCard,
                    getString(R.string.add_new_card)
                )
            }

            relativeScanQr.setOnClickListener {
                // Starts the scan activity with an empty Bundle of extras.
                Utils.startActivity(requireActivity(), QRCodeInviteActivity::class.java, Bundle(), true, getString(R.string.scan_qr_invite))
            }

            linearLanleRia.setOnClickListener {
                Utils.callFragmentWithoutBundle(InvitationFragment(), activity, InvitationFragment.TAG)
                Utils.delegateAccessibility(
                    binding.linearLanleRia,
                    getString(R.string.card_invitations) + getString(R.string.card_invitations_description)
                )
            }
        }
    }

    private fun setupAccessibility() {
        // The label is built once from the count text as it stands now, so it does not follow
        // later changes to that text.
        UtilsNew.delegateAccessibility(binding.linearLanleRia, getString(R.string.card_invitations) + ". " + binding.invitationCountText.text, AccessibilityRolesEnum.BUTTON.getRole(), Button::class.java.getName())
        UtilsNew.delegateAccessibility(binding.linearAddCard, getString(R.string.add_new_card) + ". " + getString(R.string.add_new_card_description), AccessibilityRolesEnum.BUTTON.getRole(), Button::class.java.getName())
        UtilsNew.delegateAccessibility(binding.relativeScanQr, getString(R.string.scan_qr_invite) + ". " + getString(R.string.scan_qr_invite_description), AccessibilityRolesEnum.BUTTON.getRole(), Button::class.java.getName())
    }

    private fun updateInvitationCount() {
        try {
            // The stored int is turned into a string by concatenation, and the branches below
            // compare that string.
            val ivtCount: String = "" + prefs.getInt(context, "NEW_CARD_INVITATION_COUNT")

            // A count of 0 or 1 gets its own fixed string; any other value, including negatives,
            // is spliced between two strings, e.g. 3 gives "<new_invitations_prefix> 3 <new_invitations_suffix>.".
            if (ivtCount.equals("0", ignoreCase = true)) {
                binding.invitationCountText.text = getString(R.string.no_new_invitations)
            } else if (ivtCount.equals("1", ignoreCase = true)) {
                binding.invitationCountText.text = getString(R.string.one_new_invitation)
            } else {
                binding.invitationCountText.text = getString(R.string.new_invitations_prefix) + " " + ivtCount + " " + getString(R.string.new_invitations_suffix) + "."
            }
        } catch (e: Exception) {
        }
    }

    private fun setupToolbar(mTitle: String) {
        // The cast throws if the host is not an AppCompatActivity. If there is no support action
        // bar, the title, back arrow and heading role are all skipped.
        val activity = requireActivity() as AppCompatActivity
        activity.supportActionBar?.let { actionBar ->
            with(actionBar) {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                val spannableString = SpannableString(mTitle)
                // The span runs from 0 to the full length, so the whole title is bold, e.g. all 16
                // characters of a 16-character title.
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                title = spannableString
                // Marks the activity toolbar as a heading, labelled with the toolbar's title text
                // read at this point.
                UtilsNew.delegateAccessibility(
                    toolbar,
                    toolbar.title.toString(),
                    AccessibilityRolesEnum.HEADING.getRole()
                )
            }
        }
    }
}
