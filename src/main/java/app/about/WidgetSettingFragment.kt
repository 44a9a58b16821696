/*
 * Shows one switch whose state is stored under the preference key ID_CARD_SHOW_BAR_CODE_ALLOW, and
 * starts a service through Utils whenever the switch changes. createView inflates the layout and
 * binds views in onViewInflated, sets the bold action-bar title, creates the preference store and
 * only then wires the switch, so prefs exists before initSwitch reads it. The options menu is
 * requested and then cleared, so this screen shows no menu items.
 */
package app.about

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
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.dorbedex.dorbedex.R
import app.prefs.PreferenceStore
import com.quarevex.BaseFragment
import com.utilities.Utils

class WidgetSettingFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    private var prefs: PreferenceStore? = null
    private var container: LinearLayout? = null
    private var barCodeSwitch: SwitchCompat? = null
    private lateinit var toolbar: Toolbar


    companion object {
        var TAG: String = "WidgetSetting"
    }

    private fun initSwitch() {
        // The listener is attached before the stored value is applied. If the stored value is
        // true, onCheckedChanged runs at once, stores true again and starts the service.
        barCodeSwitch!!.setOnCheckedChangeListener(this)

        barCodeSwitch!!.isChecked = prefs!!.getBoolean(activity, "ID_CARD_SHOW_BAR_CODE_ALLOW")

    }

    private fun setupActionBar(title: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)

        val word=title
        val spannable = SpannableString(word)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannable)
        toolbar.contentDescription=title
        ViewCompat.setAccessibilityHeading(toolbar, true)

    }

    override fun onViewInflated(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)

        container = view!!.findViewById(R.id.root_container)
        barCodeSwitch = view.findViewById(R.id.switchButton)

        // The switch is labelled for screen readers from two concatenated string resources.
        Utils.delegateAccessibility(barCodeSwitch, getString(R.string.receive) + getString(R.string.label_enable))
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.widget_fragment, container, false)
        onViewInflated(view)
        activity?.resources?.getString(R.string.title_widget_setting)?.let { setupActionBar(it) }
        prefs = PreferenceStore()
        initSwitch()
        // Declaring an options menu makes onCreateOptionsMenu run, where the menu is cleared.
        setHasOptionsMenu(true)

        return view
    }


    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Both branches store the new state and start the service, so every change, including the
        // one initSwitch can cause, starts it.
        if (isChecked) {
            prefs!!.putBoolean(activity, "ID_CARD_SHOW_BAR_CODE_ALLOW", true)
            Utils.startService(activity)
        } else {
            prefs!!.putBoolean(activity, "ID_CARD_SHOW_BAR_CODE_ALLOW", false)
            Utils.startService(activity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes menu items already added to the menu, so this screen shows none.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }



}
