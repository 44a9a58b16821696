/*
 * Builds a help screen that shows support contacts in two collapsible sections, one for ID-card
 * help and one for door-lock help. createView runs a fixed sequence: it inflates the binding,
 * wires the click listeners and finds the activity toolbar, sets a bold toolbar title, reads the
 * fragment arguments, fills both sections from the contacts list, and then sets the accessibility
 * labels. The contacts list read from the arguments is the only source for both sections.
 * headerExpanded and detailsVisible hold the expand state that onClick flips together with the
 * views and arrows. Each stage catches its own exceptions and logs them with Timber instead of
 * throwing.
 */
package com.quarevex

import android.animation.ObjectAnimator
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.telsanor.model.submodel.ContactType
import com.telsanor.model.submodel.Support
import com.dorbedex.dorbedex.AppState
import com.utilities.AccessibilityRolesEnum
import com.utilities.UtilsNew

import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds

import databinding.FragmentGetHelpBinding

import java.util.ArrayList

import timber.log.Timber

class GetHelpFragment : BaseFragment(), View.OnClickListener {

    private lateinit var binding: FragmentGetHelpBinding
    private lateinit var toolbar: Toolbar
    private var support: Support? = null
    /**
     * Start angle for rotationAnimator, which reads it once on first access.
     */
    private var rotationBase = 0f
    /**
     * True while the ID-card content is shown. It starts true to match the expanded arrow set in
     * bindContacts and the expanded label set in setupAccessibility.
     */
    private var headerExpanded = true
    /**
     * True while the door-lock content is shown. It starts false because bindContacts hides
     * clDoorLockContent, so the first tap on the door-lock header opens that content.
     */
    private var detailsVisible = false
    private var institutionName: String? = ""
    private var cardFeedbackUrl: String? = ""
    /**
     * Filled by readArguments from the CONTACT_MODEL entry. It stays null when the arguments or
     * that entry are missing, and then bindContacts binds nothing.
     */
    private var contacts: ArrayList<Support>? = null
    private var extraText = ""

    companion object {
        /**
         * Tag for the Timber errors logged by bindContacts, bindContact and onClick; readArguments
         * logs without it.
         */
        var logTag = "Get Help Heading"
    }

    /**
     * Copies the screen's inputs out of the fragment arguments. The assignments run in order, so
     * if CONTACT_MODEL is absent the !! throws only after support, institutionName and
     * cardFeedbackUrl are already set. The catch then logs the error, and contacts keeps its
     * previous value, which is null on first creation.
     */
    private fun readArguments() {
        try {
            if (arguments != null) {
                support = requireArguments().getParcelable("SUPPORT_MODEL")
                institutionName = requireArguments().getString("INSTITUTION_NAME")
                cardFeedbackUrl = requireArguments().getString("CARD_FEED_BACK_URL")
                // API 33 added the class-typed getParcelableArrayList overload. Earlier releases
                // only have the untyped form, which is deprecated from 33 on.
                contacts = if (Build.VERSION.SDK_INT >= 33) {
                    requireArguments().getParcelableArrayList(
                        "CONTACT_MODEL",
                        Support::class.java
                    )!!
                } else {
                    requireArguments().getParcelableArrayList<Support>("CONTACT_MODEL")!!
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Lazy, so it captures rotationBase when first used. It turns the ID-card arrow from
     * rotationBase to rotationBase + 180 degrees over 300 ms.
     */
    private val rotationAnimator: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(binding.ivIdSupportArrow, "rotation", rotationBase, rotationBase + 180f)
            .setDuration(300)
    }

    /**
     * Sets spoken labels and roles for the static headings and field titles. The header label is
     * built from headerExpanded, which is still true when createView calls this, so the header
     * starts with the expanded suffix.
     */
    private fun setupAccessibility() {
        binding.root.isFocusableInTouchMode = false
        binding.root.isClickable = false
        binding.root.isFocusable = false

        // NO excludes only the root view itself. Unlike NO_HIDE_DESCENDANTS, it leaves the root's
        // children reachable by screen readers.
        binding.root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        UtilsNew.delegateAccessibility(binding.tvSupportContacts, getString(StringIds.support_contacts))
        UtilsNew.delegateAccessibility(binding.tvContactsDesc, getString(StringIds.support_contacts_desc))

        // Example: while headerExpanded is true this is the id_support_header string followed by
        // the expanded string. onClick rebuilds the same text with the collapsed string when it
        // closes the section.
        val headText =
            getString(StringIds.id_support_header) + (if (headerExpanded) getString(StringIds.expanded) else getString(
                StringIds.collapsed
            ))
        UtilsNew.delegateAccessibility(
            binding.clIdSupportHeader,
            headText,
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.name
        )

        UtilsNew.delegateAccessibility(
            binding.tvIdContactNameTitle, getString(StringIds.contact_name),
            AccessibilityRolesEnum.TEXT.getRole(), TextView::class.java.name
        )

        UtilsNew.delegateAccessibility(
            binding.tvIdCompanyNameTitle,
            getString(StringIds.contact_company),
            AccessibilityRolesEnum.TEXT.getRole(),
            TextView::class.java.name
        )
        UtilsNew.delegateAccessibility(
            binding.tvIdSupportEmailTitle, getString(StringIds.support_email),
            AccessibilityRolesEnum.TEXT.getRole(), TextView::class.java.name)

        UtilsNew.delegateAccessibility(
            binding.tvIdSupportPhoneNoTitle,
            getString(StringIds.support_phone_number),
            AccessibilityRolesEnum.TEXT.getRole(), TextView::class.java.name)
    }


    /**
     * Every contact writes into one fixed set of views per type. If two contacts share a type, the
     * later one overwrites the earlier. An ID_CARD contact with a blank title also hides
     * clDoorLockSection, so one that comes after a DOOR_LOCK contact hides that section again.
     * List order therefore decides what is shown.
     */
    private fun bindContacts() {
        try {
            // Resets before binding. Door-lock content starts collapsed to match detailsVisible =
            // false, and the door-lock section stays hidden unless a DOOR_LOCK contact shows it.
            // The ID-card arrow shows the expanded state to match headerExpanded = true.
            binding.clDoorLockContent.visibility = View.GONE
            binding.clDoorLockSection?.isVisible = false
            binding.ivIdSupportArrow.setImageResource(DrawableIds.ic_arrow_expanded)
            // With a null or empty list only the resets above apply, and the ID-card views keep
            // their layout defaults.
            if (contacts != null && contacts!!.isNotEmpty()) {
                contacts?.let {
                    for (contact in it) {
                        // Any ref that is neither ID_CARD nor DOOR_LOCK, unknown values included,
                        // is bound into the ID-card views.
                        when {
                            contact.ref == ContactType.ID_CARD.ref -> bindContact(
                                ContactType.ID_CARD,
                                contact
                            )

                            contact.ref == ContactType.DOOR_LOCK.ref -> bindContact(
                                ContactType.DOOR_LOCK,
                                contact
                            )

                            else -> bindContact(ContactType.ID_CARD, contact)
                        }

                    }
                }

            }

        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }

    /**
     * Writes one contact into the views for contactType. For message, name, company, email and
     * phone, a non-blank value sets the text and shows the value view. A null or blank value hides
     * the value view and, for every field except message, its title label. If a view or resource
     * call throws, the error is logged and the remaining fields of that contact stay unbound.
     */
    private fun bindContact(contactType: ContactType, contact: Support) {
        try {
            when {
                // bindContacts passes only ID_CARD or DOOR_LOCK, so exactly one of these two
                // branches runs per call.
                contactType.ref == ContactType.ID_CARD.ref -> {
                    if (!contact.message.isNullOrBlank()) {
                        binding.tvIdInstitutionMsg.text = contact.message
                        binding.tvIdInstitutionMsg.isVisible = true
                        UtilsNew.delegateAccessibility(
                            binding.tvIdInstitutionMsg, contact.message!!, AccessibilityRolesEnum.TEXT.getRole(),
                            TextView::class.java.name)
                    } else {
                        binding.tvIdInstitutionMsg.isVisible = false
                    }

                    if (!contact.name.isNullOrBlank()) {
                        binding.tvIdContactName.text = contact.name
                        binding.tvIdContactName.isVisible = true
                        UtilsNew.delegateAccessibility(
                            binding.tvIdContactName, contact.name!!,
                            AccessibilityRolesEnum.TEXT.getRole(), TextView::class.java.name)
                    } else {
                        binding.tvIdContactNameTitle?.isVisible = false
                        binding.tvIdContactName.isVisible = false
                    }
                    if (!contact.company.isNullOrBlank()) {
                        binding.tvIdContactCompany.text = contact.company
                        binding.tvIdContactCompany.isVisible = true
                        UtilsNew.delegateAccessibility(
                            binding.tvIdContactCompany, contact.company!!,
                            AccessibilityRolesEnum.TEXT.getRole(), TextView::class.java.name)
                    } else {
                        binding.tvIdCompanyNameTitle?.isVisible = false
                        binding.tvIdContactCompany.isVisible = false
                    }
                    if (!contact.email.isNullOrBlank()) {
                        binding.tvIdSupportEmail.text = contact.email
                        binding.tvIdSupportEmail.isVisible = true
                        // The email goes through setPhoneLink just like the phone number. Its
                        // delegated role is LINK, while the phone number below gets BUTTON.
                        UtilsNew.setPhoneLink(
                            binding.tvIdSupportEmail,
                            ContextCompat.getColor(requireContext(), ColorIds.link_color)
                        )
                        UtilsNew.delegateAccessibility(
                            binding.tvIdSupportEmail, contact.email!!,
                            AccessibilityRolesEnum.LINK.getRole(), Button::class.java.name)
                    } else {
                        binding.tvIdSupportEmailTitle?.isVisible = false
                        binding.tvIdSupportEmail.isVisible = false
                    }
                    if (!contact.phone.isNullOrBlank()) {
                        binding.tvIdSupportPhoneNo.text = contact.phone
                        binding.tvIdSupportPhoneNo.isVisible = true
                        UtilsNew.setPhoneLink(
                            binding.tvIdSupportPhoneNo,
                            ContextCompat.getColor(requireContext(), ColorIds.link_color)
                        )
                        UtilsNew.delegateAccessibility(
                            binding.tvIdSupportPhoneNo, contact.phone!!,
                            AccessibilityRolesEnum.BUTTON.getRole(), Button::class.java.name)
                        // Runs after setPhoneLink, so the phone text ends as link_color whatever
                        // colour that call leaves.
                        binding.tvIdSupportPhoneNo.setTextColor(resources.getColor(ColorIds.link_color))
                    } else {
                        binding.tvIdSupportPhoneNoTitle?.isVisible = false
                        binding.tvIdSupportPhoneNo.isVisible = false
                    }

                    // A null or blank title hides the header and title, the divider, both
                    // separators and the door-lock section. It also fills the content with
                    // section_background, so the fields appear as a plain block.
                    if (!contact.title.isNullOrBlank())
                        binding.tvIdSupportTitle.isVisible = true
                    else {
                        binding.tvIdSupportTitle.isVisible = false
                        binding.clIdSupportHeader.isVisible = false
                        binding.viewIdSupportDivider.isVisible = false
                        binding.viewSeparatorTop.isVisible = false
                        binding.clDoorLockSection.isVisible = false
                        binding.viewSeparatorBottom.isVisible = false
                        binding.clIdSupportContent.setBackgroundColor(
                            ContextCompat.getColor(requireContext(), ColorIds.section_background)
                        )
                    }
                    // Hidden for every ID-card contact, whatever its fields hold.
                    binding.viewIdSupportBottom?.isVisible = false
                }

                contactType.ref == ContactType.DOOR_LOCK.ref -> {
                    // Shown first, so a titled door-lock contact makes the section visible despite
                    // the reset in bindContacts. The blank-title path below hides it again.
                    // Example: a DOOR_LOCK contact with a message and an empty title gets its
                    // message bound, but the section ends hidden.
                    binding.clDoorLockSection?.isVisible = true
                    // Unlike the ID-card branch, these door-lock values get no delegated
                    // accessibility labels.
                    if (!contact.message.isNullOrBlank()) {
                        binding.tvDoorLockMsg?.text = contact.message
                        binding.tvDoorLockMsg?.isVisible = true
                    } else {
                        binding.tvDoorLockMsg?.isVisible = false
                    }
                    if (!contact.name.isNullOrBlank()) {
                        binding.tvDoorLockContactName?.text = contact.name
                        binding.tvDoorLockContactName?.isVisible = true
                    } else {
                        binding.tvDoorLockContactNameTitle?.isVisible = false
                        binding.tvDoorLockContactName?.isVisible = false
                    }

                    if (!contact.company.isNullOrBlank()) {
                        binding.tvDoorLockCompany?.text = contact.company
                        binding.tvDoorLockCompany?.isVisible = true
                    } else {
                        binding.tvDoorLockCompanyTitle?.isVisible = false
                        binding.tvDoorLockCompany?.isVisible = false
                    }

                    if (!contact.email.isNullOrBlank()) {
                        binding.tvDoorLockEmail?.text = contact.email
                        binding.tvDoorLockEmail?.isVisible = true
                        UtilsNew.setPhoneLink(binding.tvDoorLockEmail, resources.getColor(ColorIds.link_color))
                    } else {
                        binding.tvDoorLockEmailTitle?.isVisible = false
                        binding.tvDoorLockEmail?.isVisible = false
                    }

                    if (!contact.phone.isNullOrBlank()) {
                        binding.tvDoorLockPhoneNo?.text = contact.phone
                        binding.tvDoorLockPhoneNo?.isVisible = true
                        UtilsNew.setPhoneLink(binding.tvDoorLockPhoneNo, resources.getColor(ColorIds.link_color))
                        // This recolours the door-lock phone view.
                        binding.tvDoorLockPhoneNo?.setTextColor(resources.getColor(ColorIds.link_color))
                    } else {
                        binding.tvDoorLockPhoneNoTitle?.isVisible = false
                        binding.tvDoorLockPhoneNo?.isVisible = false
                    }

                    // Mirrors the ID-card blank-title case for the door-lock views.
                    // viewSeparatorTop and viewSeparatorBottom are shared with that case, so a
                    // blank title in either section hides them.
                    if (!contact.title.isNullOrBlank())
                        binding.tvDoorLockTitle?.isVisible = true
                    else {
                        binding.tvDoorLockTitle?.isVisible = false
                        binding.clDoorLockHeader?.isVisible = false
                        binding.viewDoorLockDivider?.isVisible = false
                        binding.viewSeparatorTop?.isVisible = false
                        binding.clDoorLockSection?.isVisible = false
                        binding.viewSeparatorBottom?.isVisible = false
                        binding.clDoorLockContent?.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                ColorIds.section_background
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }

    /**
     * Turns on the up arrow and sets the action bar title as a bold span. It reads the title back
     * from toolbar, which is lateinit and assigned in onViewInflated. This must therefore run
     * after that call, or it throws UninitializedPropertyAccessException.
     */
    private fun setupToolbar(mTitle: String) {
        (requireActivity() as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            val spnable = SpannableString(mTitle)
            // The span covers 0 to length, so every character is bold. EXCLUSIVE_EXCLUSIVE keeps
            // text inserted at either edge unstyled.
            spnable.setSpan(StyleSpan(Typeface.BOLD), 0, spnable.length, SPAN_EXCLUSIVE_EXCLUSIVE)

            this.title = spnable
            UtilsNew.delegateAccessibility(
                toolbar,
                toolbar.title.toString(),
                AccessibilityRolesEnum.HEADING.getRole()
            )

        }
    }

    /**
     * Registers this fragment as the click listener for the header, title and arrow views that
     * onClick handles. It also finds the toolbar in the host activity's view tree, which
     * setupToolbar needs.
     */
    override fun onViewInflated(view: View?) {
        binding.ivIdSupportArrow.setOnClickListener(this)
        binding.ivDoorLockArrow.setOnClickListener(this)
        binding.clIdSupportHeader.setOnClickListener(this)
        binding.tvIdSupportTitle.setOnClickListener(this)
        binding.clDoorLockHeader.setOnClickListener(this)
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
    }

    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated first because every later step reads binding. It uses the fragment's own
        // layoutInflater.
        binding = FragmentGetHelpBinding.inflate(layoutInflater, parent, false)
        onViewInflated(binding.root)
        // Together with onCreateOptionsMenu, this makes the fragment empty the menu it is given.
        setHasOptionsMenu(true)
        val titleText = resources.getString(StringIds.get_help)
        setupToolbar(titleText)
        // readArguments must run before bindContacts, which reads contacts. setupAccessibility
        // runs last, so its labels are applied after the contact views are bound.
        readArguments()
        bindContacts()
        setupAccessibility()
        AppState.setActive(false)
        return binding.root
    }

    /**
     * Toggles the section whose header, title or arrow was tapped. The ID-card case flips
     * headerExpanded along with the content, divider, arrow and spoken label, and announces the
     * new state. The door-lock case flips detailsVisible with its content, divider and arrow, but
     * sets no spoken label.
     */
    override fun onClick(v: View?) {
        try {
            when (v?.id) {
                binding.clIdSupportHeader.id,
                binding.tvIdSupportTitle.id,
                binding.ivIdSupportArrow.id -> {
                    // Collapsing sets headerExpanded after changing the views, and expanding sets
                    // it first. Either way, it matches the views when the branch ends.
                    if (headerExpanded) {
                        binding.clIdSupportContent.isVisible = false
                        binding.viewIdSupportDivider.isVisible = false
                        binding.ivIdSupportArrow.setImageResource(DrawableIds.ic_arrow_collapsed)
                        headerExpanded = false
                        val headText = getString(StringIds.id_support_header) + getString(StringIds.collapsed)
                        UtilsNew.delegateAccessibility(
                            binding.clIdSupportHeader, headText,
                            AccessibilityRolesEnum.BUTTON.getRole(), Button::class.java.name
                        )
                        binding.clIdSupportHeader.announceForAccessibility(headText)
                    } else {
                        headerExpanded = true
                        binding.clIdSupportContent.isVisible = true
                        binding.viewIdSupportDivider.isVisible = true
                        binding.ivIdSupportArrow.setImageResource(DrawableIds.ic_arrow_expanded)
                        val headText = getString(StringIds.id_support_header) + getString(StringIds.expanded)
                        UtilsNew.delegateAccessibility(
                            binding.clIdSupportHeader, headText,
                            AccessibilityRolesEnum.BUTTON.getRole(), Button::class.java.name
                        )
                        binding.clIdSupportHeader.announceForAccessibility(headText)
                    }
                }

                binding.clDoorLockHeader.id, binding.ivDoorLockArrow.id -> {
                    if (detailsVisible) {
                        binding.clDoorLockContent.visibility = View.GONE
                        binding.viewDoorLockDivider.visibility = View.GONE
                        binding.ivDoorLockArrow.setImageResource(DrawableIds.ic_arrow_collapsed)
                    } else {
                        binding.clDoorLockContent.visibility = View.VISIBLE
                        binding.viewDoorLockDivider.visibility = View.VISIBLE
                        binding.ivDoorLockArrow.setImageResource(DrawableIds.ic_arrow_expanded)
                    }
                    // Flipped after the views change, so the check above reads the old state.
                    // Starting from false, the first tap shows the content and leaves
                    // detailsVisible true.
                    detailsVisible = !detailsVisible
                }
            }
        } catch (e: Exception) {
            Timber.tag(logTag).e(e)
        }
    }


    /**
     * Empties the menu passed in, then calls the base implementation with it, so this screen adds
     * no options items of its own.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
}
