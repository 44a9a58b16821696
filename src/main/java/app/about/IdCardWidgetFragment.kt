/*
 * Builds a screen that lists the ID card fields stored in a local dashboard database for one
 * region. It also offers a switch that saves whether the bar code is shown, and a row that opens
 * the widget settings screen. createView drives setup in a fixed order: inflate the layout, bind
 * views in onViewInflated, attach click listeners in onBaseReady, style the toolbar, then load the
 * fields. If the list is empty, it hides the scroll and placeholder views instead of showing it.
 * The settings row is dimmed and disabled from a stored expired flag at creation, and later
 * whenever onCardExpiredChanged is called.
 */
package app.about

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.widget.ExpiredWidgetCallback
import app.prefs.PreferenceStore
import com.meldeto.WidgetCardNameAdapter
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.utilities.Utils

import java.util.ArrayList

/*
IdCardWidgetFragment: A Fragment that lists the ID card fields, lets the user toggle showing the bar code,
and opens the widget settings. The settings row is disabled while the ID card is expired.
*/
class IdCardWidgetFragment : BaseFragment(), ExpiredWidgetCallback,
    CompoundButton.OnCheckedChangeListener,
    View.OnClickListener {

    companion object {
        var TAG: String = "IDCardWidget"
    }

    private var recyclerView: RecyclerView? = null
    private var tableRow: TableRow? = null
    private var linearLayout: LinearLayout? = null
    private var firstHeading: TextView? = null
    private var secondHeading: TextView? = null
    private var barCodeSwitch: SwitchCompat? = null
    private var placeholderView: View? = null
    private var scrollView: ScrollView? = null
    /**
     * Stays null unless the arguments carry CURRENT_REGION; null makes createView query the
     * DEFAULT_REGION value from the preference store instead.
     */
    private var currentRegion: String? = null
    /**
     * Looked up in the hosting activity, not in this fragment's layout; it must be assigned in
     * onViewInflated before setupToolbar reads it, or access throws.
     */
    private lateinit var toolbar: Toolbar


    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo
    /**
     * Starts empty and is replaced wholesale by the database result in createView.
     */
    private var cardFields = ArrayList<Card>()
    private var preferenceHelper = PreferenceStore()


    private fun readCurrentRegion() {
        // The null check comes first because requireArguments throws when the fragment has no
        // arguments.
        if (arguments != null && requireArguments().containsKey("CURRENT_REGION")) {
            currentRegion = requireArguments().getString("CURRENT_REGION")
        }

    }

    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater!!.inflate(LayoutIds.fragment_id_card_widget, parent, false)
        databaseHelperDashBoardInfo = DatabaseHelperDashBoardInfo(requireContext().applicationContext)
        // Must run before the query below, since it decides which region branch is taken.
        readCurrentRegion()
        // Binding comes before onBaseReady and setupToolbar, which dereference tableRow,
        // linearLayout and toolbar.
        onViewInflated(view)
        onBaseReady()
        setupToolbar(getString(StringIds.id_card_widget))
        // load card fields for the current region, or for the default region if none was passed
        cardFields = if (currentRegion != null) {
            databaseHelperDashBoardInfo.getCardFieldsData(
                currentRegion
            )
        } else {
            databaseHelperDashBoardInfo.getCardFieldsData(
                preferenceHelper.getSecureString(
                    activity,
                    "DEFAULT_REGION"
                )
            )
        }

        recyclerView!!.layoutManager = LinearLayoutManager(context)
        val cardNameAdapter = WidgetCardNameAdapter(requireContext(), cardFields, this)
        // Applied before the empty check, so the settings row reflects the expired flag even when
        // no fields are listed.
        updateIdCardButtonState(preferenceHelper.getBoolean(activity, "ID_CARD_WIDGETS_EXPIRED"))

        // With no fields, the switch never gets its listener or stored state, so toggling it saves
        // nothing.
        if (cardFields.isNotEmpty()) {
            recyclerView!!.adapter = cardNameAdapter
            recyclerView!!.isNestedScrollingEnabled = true
            setupBarCodeSwitch()
        } else {
            scrollView!!.visibility = View.GONE
            placeholderView!!.visibility = View.GONE
        }

        // Needed for onCreateOptionsMenu to be called on this fragment, where the menu is emptied.
        setHasOptionsMenu(true)

        return view
    }


    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        recyclerView = view!!.findViewById(ResourceIds.recycler_view)
        tableRow = view.findViewById(ResourceIds.widget_setting_row)
        linearLayout = view.findViewById(ResourceIds.linear_layout)
        barCodeSwitch = view.findViewById(ResourceIds.bar_code_switch)
        Utils.delegateAccessibility(
            barCodeSwitch, getString(StringIds.show_bar_code) + getString(StringIds.toggle_switch)
        )
        placeholderView = view.findViewById(ResourceIds.placeholder_view)
        scrollView = view.findViewById(ResourceIds.scroll_view)
        secondHeading = view.findViewById(ResourceIds.second_heading)
        Utils.delegateAccessibility(
            secondHeading,
            getString(StringIds.second_heading_title) + " Heading"
        )
        firstHeading = view.findViewById(ResourceIds.first_heading)
        Utils.delegateAccessibility(
            firstHeading,
            getString(StringIds.first_heading_title) + " Heading"
        )
    }

    override fun onBaseReady() {
        // onClick acts only on the settings row id, so a click on this layout reaches the listener
        // but does nothing.
        linearLayout!!.setOnClickListener(this)
        tableRow!!.setOnClickListener(this)
    }

    private fun updateIdCardButtonState(isIdCardExpired: Boolean) {
        if (isIdCardExpired) {
            // A disabled row does not deliver clicks, so the settings screen cannot be opened
            // while the card is expired.
            tableRow!!.alpha = .3f
            tableRow!!.isEnabled = false
        } else {
            tableRow!!.alpha = 1.0f
            tableRow!!.isEnabled = true
        }
    }

    /**
     * Lets the fragment refresh the row while it is showing, without reading the stored flag
     * again.
     */
    override fun onCardExpiredChanged(isIdCardExpired: Boolean) {
        updateIdCardButtonState(isIdCardExpired)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Both branches store the new checked value and call Utils.startService; for example,
        // checking the switch stores true, then calls the service.
        if (isChecked) {
            preferenceHelper.putBoolean(
                activity,
                "ID_CARD_SHOW_BAR_CODE_ALLOW", true
            )
            Utils.startService(activity)
        } else {

            preferenceHelper.putBoolean(
                activity,
                "ID_CARD_SHOW_BAR_CODE_ALLOW", false
            )
            Utils.startService(activity)
        }
    }

    /*
      FUNCTION:   showFragment
      PARAM:      fragment, fragmentName
      PURPOSE:    To show fragment, adding it to the back stack under fragmentName
    */
    private fun showFragment(fragment: Fragment, fragmentName: String) {
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Adding to the back stack lets the back button return to this screen after the replace.
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.replace(ResourceIds.fragment_container, fragment)
        fragmentTransaction.commit()
    }

    /*
      FUNCTION:   setupBarCodeSwitch()
      PARAM:      none
      PURPOSE:    To setup bar code switch
    */
    private fun setupBarCodeSwitch() {
        // The listener is attached before the stored value is applied. If true is stored, setting
        // isChecked from unchecked to true fires onCheckedChanged, which saves true again and
        // calls startService.
        barCodeSwitch!!.setOnCheckedChangeListener(this)
        barCodeSwitch!!.isChecked =
            preferenceHelper.getBoolean(activity, "ID_CARD_SHOW_BAR_CODE_ALLOW")
    }

    /*
      FUNCTION:    setupToolbar()
      PARAM:        mTitle
      PURPOSE:      sets up the action bar with a bold title and marks the toolbar as a heading
   */
    private fun setupToolbar(mTitle: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.setHomeButtonEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val spannableString = SpannableString(mTitle)
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the bold span covers the whole title from 0 to
        // its length.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, 33)
        (activity as AppCompatActivity?)?.supportActionBar?.title = spannableString
        // Screen readers announce the plain title, and the toolbar is marked as a heading for
        // heading navigation.
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onClick(view: View) {
        val id = view.id
        // Any other clicked id falls through without action.
        if (id == ResourceIds.widget_setting_row) {
            showFragment(WidgetSettingFragment(), WidgetSettingFragment.TAG)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing before calling super removes items added by the activity or other fragments, so
        // this screen shows no options items.
        menu.clear()
        super.onCreateOptionsMenu(menu,inflater)
    }
}
