/*
 * Displays usage statistics: the last update date, last launch date, last popup date, version name
 * and a stored counter, read from PreferenceStore and Utils. createView sets the call order:
 * onViewInflated binds the views and creates the store, onBaseReady builds the shake detector, and
 * then the toolbar and values are filled in. onResume and onPause register and unregister the
 * detector with the accelerometer. A shake opens a dialog asking for a version string, and a
 * matching entry resets the counter through RateTheApp, logs an analytics event and refreshes the
 * values.
 */
package app.about

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.prefs.PreferenceStore
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import analytics.AnalyticsTracker
import com.quarevex.BaseFragment
import com.utilities.DateFormats
import com.utilities.RateTheApp
import com.utilities.ShakeDetector
import com.utilities.Utils
import java.util.Objects

class AppStatsFragment :  BaseFragment() {

    private lateinit var toolbar: Toolbar
    /**
     * Null until onViewInflated; reads in updateStatsViews use safe calls, so a null store turns
     * each value into the text "null" before formatting.
     */
    private var preferences: PreferenceStore? = null
    /**
     * Set once the dialog is shown and cleared by both button handlers, so repeated shakes while
     * it is open do not stack dialogs.
     */
    private var dialogOpen = false
    private var lastUpdateDateTextView: TextView? = null
    private var lastLaunchDateTextView: TextView? = null
    private var countTextView: TextView? = null
    private var lastPopupDateTextView: TextView? = null
    private var versionCodeNameTextView: TextView? = null
    /**
     * These three are created in onBaseReady, and onPause/onResume dereference sensorManager with
     * !!, so onBaseReady must run before the fragment resumes.
     */
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var shakeDetector: ShakeDetector? = null

    companion object {
        @JvmField
        var defaultTitle: String = ""

        @JvmField
        var fragmentTag: String = "AppStats"
    }

    /**
     * Every TextView is dereferenced with !!, so this must run only after onViewInflated has bound
     * them; timestamps are stringified and passed through DateFormats, while the counter is shown
     * unformatted.
     */
    private fun updateStatsViews() {
        val dateFormats = DateFormats()
        // requireNonNull throws a NullPointerException if the fragment is not attached to an
        // activity.
        val lastUpdateDate: String = Utils.getLastUpdateDate(Objects.requireNonNull(activity))
        lastUpdateDateTextView!!.setText(dateFormats.getDateInDDMMYYYY_Format(lastUpdateDate))
        val lastLaunchDate: Long? = preferences?.getLong(activity, "LAST_LAUNCH_DATE_TIMESTAMP")
        lastLaunchDateTextView!!.setText(dateFormats.getDateInDDMMYYYY_Format("" + lastLaunchDate.toString()))
        val lastPopupDate: Long? = preferences?.getLong(activity, "LAST_POPUP_DISPLAY_TIMESTAMP")
        lastPopupDateTextView!!.setText(dateFormats.getDateInDDMMYYYY_Format("" + lastPopupDate.toString()))
        val versionCodeName = Utils.getVersionCodeName(activity, false)
        versionCodeNameTextView!!.setText(versionCodeName)
        val count: Int? = preferences?.getInt(activity, "COUNTER")
        countTextView!!.setText("" + count.toString())
    }

    private fun showVersionDialog(i: Int) {
        if (!dialogOpen) {
            val dialog: AlertDialog.Builder? = context?.let { AlertDialog.Builder(it) }
            dialog?.setCancelable(false)
            val inflater = LayoutInflater.from(context)
            val dialogView =
                inflater.inflate(LayoutIds.dialog_version_input, view as ViewGroup?, false)
            val editText = dialogView.findViewById<EditText>(ResourceIds.version_input)
            dialog?.setView(dialogView)
            dialog?.setPositiveButton(StringIds.submit
            ) { dialog: DialogInterface?, whichButton: Int ->
                handleVersionInput(
                    editText,
                    dialog,
                    whichButton
                )
            }
            dialog?.setNegativeButton(android.R.string.cancel
            ) { dialog: DialogInterface, whichButton: Int ->
                handleVersionCancel(
                    editText,
                    dialog,
                    whichButton
                )
            }
            val versionDialog = dialog?.create()
            versionDialog?.requestWindowFeature(1)
            // FLAG_SECURE keeps the dialog content out of screenshots and off non-secure displays.
            versionDialog?.window!!.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            versionDialog.show()
            // The buttons can only be fetched once the dialog has been shown, so the colours are
            // applied after show().
            versionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(ColorIds.dialog_button))
            versionDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(ColorIds.dialog_button))
            editText.requestFocus()
            dialogOpen = true
        }
    }

    private fun handleVersionInput(editText: EditText, dialog: DialogInterface?, whichButton: Int) {
        dialogOpen = false
        // The trim predicate drops leading and trailing spaces and control characters, so padded
        // input still matches.
        val buildVersion = editText.getText().toString().trim { it <= ' ' }
        if (buildVersion == "1.1.60.222") {
            // preferences!! relies on onViewInflated having created the store.
            RateTheApp().resetCounter(activity, preferences!!)
            AnalyticsTracker.track(AnalyticsTracker.COUNTER_RESET,null,null)
            // The views are refreshed so the reset counter is visible immediately.
            updateStatsViews()
            Toast.makeText(activity, "" + resources.getString(StringIds.version_update_success), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, activity?.resources?.getString(StringIds.version_update_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The keyboard is hidden before cancelling so the input method does not stay open after the
     * dialog closes.
     */
    private fun handleVersionCancel(editText: EditText, dialog: DialogInterface, whichButton: Int) {
        Utils.hideKeyboardFrom(activity, editText)
        dialog.cancel()
        dialogOpen = false
    }

    /**
     * Both spans cover the whole title, making it bold and 5% larger; the plain string becomes the
     * content description and the toolbar is flagged as an accessibility heading.
     * supportActionBar!! throws if the host activity has no action bar.
     */
    private fun setupToolbar(mTitle: String) {
        (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        val SS = SpannableString(mTitle)
        SS.setSpan(StyleSpan(Typeface.BOLD), 0, SS.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        SS.setSpan(RelativeSizeSpan(1.05f), 0, SS.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            (activity as AppCompatActivity?)?.supportActionBar?.setTitle(SS)
        toolbar.setContentDescription(mTitle)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onViewInflated(view: View?) {
        // The toolbar is looked up in the activity rather than in the fragment view.
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        lastUpdateDateTextView = view!!.findViewById(ResourceIds.last_update_date)
        lastLaunchDateTextView = view.findViewById(ResourceIds.last_launch_date)
        lastPopupDateTextView = view.findViewById(ResourceIds.last_popup_date)
        countTextView = view.findViewById(ResourceIds.launch_count)
        versionCodeNameTextView = view.findViewById(ResourceIds.version_code_name)
        preferences = PreferenceStore()

    }
    override fun onBaseReady() {
        super.onBaseReady();
        //Version Dialog Handling Code
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shakeDetector = ShakeDetector()
        // The detector is only built here; it starts receiving readings once onResume registers
        // it.
        shakeDetector!!.setOnShakeListener { count ->
            showVersionDialog(count)
        }
    }

    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(LayoutIds.fragment_stats, parent, false);
        onViewInflated(view)
        onBaseReady();
        setHasOptionsMenu(true)
        val mTitle = resources.getString(StringIds.app_stats)
        setupToolbar(mTitle)
        updateStatsViews()
        return view
    }

    /**
     * Clearing the menu removes items added by the activity or other fragments, so this screen
     * shows none.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPause() {
        // Unregistering stops accelerometer updates while the fragment is not visible.
        sensorManager!!.unregisterListener(shakeDetector)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // SENSOR_DELAY_UI requests a rate suited to user interface updates.
        sensorManager!!.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }
}
