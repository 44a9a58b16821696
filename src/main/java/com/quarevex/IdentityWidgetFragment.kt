/*
 * Shows four switches, each backed by one boolean preference key, and stores every change straight
 * away. createView inflates the layout, looks the views up, styles the action bar title and
 * creates the PreferenceStore before binding the switches, because both binding and the change
 * handler dereference prefs. Each recognized toggle writes its key and then calls
 * Utils.startService(activity). The host activity must already contain the shared toolbar view.
 */
package com.quarevex

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.utilities.Utils
import app.prefs.PreferenceStore
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds

class IdentityWidgetFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Created in createView just before bindSwitchStates. Every read and write below uses !! and
     * so depends on that order.
     */
    private var prefs: PreferenceStore? = null

    private var container: LinearLayout? = null
    private var allowNameSwitch: SwitchCompat? = null
    private var allowPictureSwitch: SwitchCompat? = null
    private var allowContactSwitch: SwitchCompat? = null
    private var allowAddressSwitch: SwitchCompat? = null

    private lateinit var toolbar: Toolbar

    /**
     * Listeners are attached before the stored values are applied. When a stored value differs
     * from the layout's initial checked state, setting isChecked fires onCheckedChanged, which
     * writes the same value back and calls Utils.startService. For example, a switch that starts
     * off with IDENTITY_CARD_NAME_ALLOW stored as true causes one write and one service call on
     * opening.
     */
    private fun bindSwitchStates() {
        allowNameSwitch!!.setOnCheckedChangeListener(this)
        allowPictureSwitch!!.setOnCheckedChangeListener(this)
        allowContactSwitch!!.setOnCheckedChangeListener(this)
        allowAddressSwitch!!.setOnCheckedChangeListener(this)

        allowNameSwitch!!.isChecked = prefs!!.getBoolean(
            activity, "IDENTITY_CARD_NAME_ALLOW"
        )
        allowPictureSwitch!!.isChecked = prefs!!.getBoolean(
            activity, "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW"
        )

        allowContactSwitch!!.isChecked = prefs!!.getBoolean(
            activity, "IDENTITY_CARD_CONTACT_INFO_ALLOW"
        )
        allowAddressSwitch!!.isChecked = prefs!!.getBoolean(
            activity, "IDENTITY_CARD_ADDRESS_ALLOW"
        )
    }

    /**
     * Sets the plain title first and reads it back from the action bar. It then wraps that title
     * in a SpannableString with the action bar title colour and bold across its full length.
     * contentDescription gets the plain mTitle, and the toolbar is marked as an accessibility
     * heading.
     */
    private fun setActionBarTitle(mTitle: String) {

        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(mTitle)
        val s = (activity as AppCompatActivity?)?.supportActionBar!!.title

        val spannableString = SpannableString(s)
        val blue = ForegroundColorSpan(
            requireActivity().resources.getColor(
                ColorIds.action_bar_title_color
            )
        )
        spannableString.setSpan(blue, 0, spannableString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableString)
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * The toolbar is looked up in the activity rather than in this fragment's layout. view must be
     * non-null because of the !!.
     */
    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        container = view!!.findViewById(ResourceIds.identity_widget_layout)
        allowNameSwitch = view.findViewById(ResourceIds.name_allow_switch)
        allowPictureSwitch = view.findViewById(ResourceIds.identity_picture_allow_switch)
        allowContactSwitch = view.findViewById(ResourceIds.contact_info_allow_switch)
        allowAddressSwitch = view.findViewById(ResourceIds.address_allow_switch)
    }

    override fun createView(
        inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val view = inflater!!.inflate(
            LayoutIds.fragment_identity_widget, parent, false
        )

        onViewInflated(view)
        setActionBarTitle(activity?.resources!!.getString(StringIds.identity_widget))
        prefs = PreferenceStore()

        bindSwitchStates()
        setHasOptionsMenu(true)
        return view
    }

    /**
     * Dispatches on the view id. Each branch stores the same value as isChecked under its key and
     * then calls Utils.startService. Ids other than the four switches change nothing and start no
     * service.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val switchId = buttonView.id
        if (switchId == ResourceIds.name_allow_switch) {
            if (isChecked) {
                prefs!!.putBoolean(
                    activity, "IDENTITY_CARD_NAME_ALLOW", true
                )
            } else {
                prefs!!.putBoolean(
                    activity, "IDENTITY_CARD_NAME_ALLOW", false
                )
            }
            Utils.startService(activity)
        } else if (switchId == ResourceIds.identity_picture_allow_switch) {
            if (isChecked) {
                prefs!!.putBoolean(
                    activity,
                    "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW",
                    true
                )
            } else {
                prefs!!.putBoolean(
                    activity,
                    "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW",
                    false
                )
            }
            Utils.startService(activity)
        } else if (switchId == ResourceIds.contact_info_allow_switch) {
            if (isChecked) {
                prefs!!.putBoolean(
                    activity,
                    "IDENTITY_CARD_CONTACT_INFO_ALLOW",
                    true
                )
            } else {
                prefs!!.putBoolean(
                    activity,
                    "IDENTITY_CARD_CONTACT_INFO_ALLOW",
                    false
                )
            }
            Utils.startService(activity)
        } else if (switchId == ResourceIds.address_allow_switch) {
            if (isChecked) {
                prefs!!.putBoolean(
                    activity, "IDENTITY_CARD_ADDRESS_ALLOW", true
                )
            } else {
                prefs!!.putBoolean(
                    activity, "IDENTITY_CARD_ADDRESS_ALLOW", false
                )
            }
            Utils.startService(activity)
        }
    }

    /**
     * Runs because createView calls setHasOptionsMenu(true). Clearing first removes every item
     * added before this fragment's turn.
     */
    override fun onCreateOptionsMenu(
        menu: Menu, inflater: MenuInflater
    ) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {
        /**
         * JvmField exposes TAG to Java callers as a plain static field. Because it is a var, it
         * can be reassigned.
         */
        @JvmField
        var TAG = "IdentityWidget"
    }
}
