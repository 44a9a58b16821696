/*
 * Shows a country list loaded from an assets JSON file, grouped under sticky letter headers, with
 * a side letter bar for jumping through it. onCreate applies the theme and layout, binds the
 * views, fills the adapter, then tags each country with a header letter and sorts the list before
 * handing it back to the adapter. Touches on the side bar arrive in onTouchingLetterChanged, which
 * asks the adapter for the letter's first row and scrolls there. onPause and onStart pass a flag
 * to the app lock helper, and attachBaseContext applies the stored language before any resources
 * load.
 */
package com.quarevex.settings.accountsettings.countrysettings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.meldeto.CountryListAdapter
import com.quarevex.settings.accountsettings.countrysettings.stickyheaderlist.StickyListHeadersListView
import com.utilities.AppLockScreenOpen
import com.utilities.CountryInfoJson
import com.utilities.LocaleManager
import com.utilities.Utils
import model.CountryItem
import util.sort.PrefixedKeyComparator
import app.prefs.PreferenceStore
import java.util.Collections
import java.util.Locale

class CountrySelectionList : AppCompatActivity(), SideBar.OnTouchingLetterChangedListener {
    private var countryAdapter: CountryListAdapter? = null
    /**
     * Supplies the sort key for each country name; its first character becomes the header letter.
     */
    private var countryIndexer: CountryIndexer? = null
    private var countryComparator: PrefixedKeyComparator? = null
    private var session: PreferenceStore? = null
    /**
     * Set true on pause; onStart hands it to the app lock helper and stores the value that comes
     * back.
     */
    private var isOpenScr: Boolean = false
    private var toolbar: Toolbar? = null
    private var listView: StickyListHeadersListView? = null
    private var sideBar: SideBar? = null
    private var tvDialog: TextView? = null

    /**
     * Reading this property binds the four view fields as a side effect, so it must run after
     * setContentView and before any of those fields are used.
     */
    private val findViewByIdOrThrow: Unit
        get() {
            toolbar = this.findViewById<Toolbar?>(ResourceIds.toolbar)
            listView = this.findViewById<StickyListHeadersListView?>(ResourceIds.country_list)
            sideBar = this.findViewById<SideBar?>(ResourceIds.side_bar)
            tvDialog = this.findViewById<TextView?>(ResourceIds.letter_dialog)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = PreferenceStore()
        Utils.setTheme(session, this)
        getWindow().setFlags(8192, 8192)
        setContentView(LayoutIds.activity_country_selection)

        // Evaluated only for the getter's side effect of binding views.
        this.findViewByIdOrThrow

        setSupportActionBar(toolbar)
        setupActionBar()

        countryIndexer = CountryIndexer.getInstance()
        countryComparator = PrefixedKeyComparator()
        // The side bar shows the touched letter in this text view.
        sideBar!!.setTextView(tvDialog)
        sideBar!!.setOnTouchingLetterChangedListener(this)

        // The same list instance goes to the adapter and is then sorted in place.
        val countryList = CountryInfoJson().loadJSONFromAssetsFolder(this)
        countryAdapter = CountryListAdapter(this, countryList)

        listView!!.setAdapter(countryAdapter)

        sortCountries(countryList)

        // Set up click listeners after initialization
        toolbar!!.setNavigationOnClickListener { v: View? ->
            Utils.onBackPressed(
                this
            )
        }

        // Pads the main layout's top by the status bar height, so content sits below it.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(ResourceIds.main_layout)
        ) { view: View, insets: WindowInsetsCompat -> applyWindowInsets(view, insets) }
    }

    override fun onPause() {
        super.onPause()
        isOpenScr = true
    }

    public override fun onStart() {
        super.onStart()
        // The helper decides from the stored flag and session whether to show the lock screen, and
        // returns the new flag.
        isOpenScr = AppLockScreenOpen.getOpenAppLockScreenInOnStart(
            this,
            "com.belvatro.CountrySelectionList",
            session!!,
            isOpenScr
        )
    }

    private fun setupActionBar() {
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        getSupportActionBar()!!.setTitle(StringIds.country_selection_title)
        toolbar!!.setContentDescription(getString(StringIds.country_selection_title))
        ViewCompat.setAccessibilityHeading(toolbar!!, true)
    }

    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
        return insets
    }

    /**
     * Wraps the base context with resources for the stored language before the activity reads any
     * strings.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleManager.updateResources(
                newBase,
                LocaleManager.getLanguage(newBase)
            )
        )
    }

    /**
     * Header letter is the first character of the sort key, uppercased, so a key starting with "b"
     * gives "B"; this needs a non-empty sort key, because substring(0, 1) throws on an empty
     * string.
     */
    private fun sortCountries(countryArrayList: ArrayList<CountryItem>) {
        for (item in countryArrayList) {
            val country = item.getCountryName()
            val header = countryIndexer!!.getSortKey(country).substring(0, 1).uppercase(Locale.getDefault())
            item.setHeaderLetter(header)
        }

        // The adapter gets the list again only after headers are set and sorting is done.
        Collections.sort(countryArrayList, countryComparator)
        countryAdapter!!.setCountryList(countryArrayList)
    }

    /**
     * For "C" the adapter is asked for the first row of code 67; a result of -1 leaves the list
     * where it is.
     */
    override fun onTouchingLetterChanged(s: String?) {
        // 该字母首次出现的位置
        var position: Int? = null
        if (s != null) {
            position = countryAdapter!!.positionForLetter(s[0].code)
        }
        // A null letter scrolls to the top; a found position scrolls to that row.
        if (position == null || position != -1) {
            listView!!.setSelection(if (position != null) position else 0)
        }
    }

    companion object
}
