/*
 * Shows regions from the dashboard database in a vertical list and records the one the user taps.
 * createView inflates the layout, binds the views through onViewInflated and starts a coroutine
 * that sets a bold action bar title. onViewCreated then reads the arguments, which are an optional
 * list of region codes and a region-only flag, loads the matching regions and attaches the
 * adapter. A tap saves the region's abbr under CURRENT_REGION, tells the listener, and closes the
 * fragment unless region-only mode is on. onAttach must run before onViewCreated, because the
 * adapter and the layout manager both use regionContext.
 */
package region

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
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PreferenceStore
import com.dorbedex.dorbedex.R
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.dorbedex.dorbedex.BaseDashboardActivity
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.LoginEmailPhoneActivity
import com.zalvenor.model.Region
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The listener comes in through the constructor and may be null, in which case a tap still saves
 * the region.
 */
class RegionListFragment(
    private var listener: RegionSelectListener? = null
) : BaseFragment(), RegionAdapter.OnItemClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var regionLogo: LinearLayout
    private lateinit var regionHeader: LinearLayout

    private lateinit var regionContext: Context

    private lateinit var adapter: RegionAdapter
    private var savedArguments: Bundle? = null

    /**
     * This one store is used both to write CURRENT_REGION and to read SUCCESS_DASHBOARD.
     */
    private var preferenceData = PreferenceStore()

    private val regionCache = HashMap<String, Any>()

    private lateinit var databaseHelper: DatabaseHelperDashBoardInfo

    /**
     * The adapter shows this same list, so the positions passed to onItemClick index straight into
     * it.
     */
    private lateinit var regionList: ArrayList<Region>
    /**
     * When this is null, the full region list is loaded instead of a filtered one.
     */
    private var regionCodes: ArrayList<String>? = null

    /**
     * When true, the fragment stays open after a tap and the logo is shown.
     */
    private var regionOnly = false


    interface RegionSelectListener {
        fun onRegionSelected(region: Region)
    }

    override fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves attaching the view to the fragment system.
        val view = inflater!!.inflate(R.layout.fragment_region_list, parent, false)
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // Binding the views here sets the lateinit view fields before onViewCreated reads
        // regionLogo and recyclerView.
        onViewInflated(view)

        savedArguments =  Bundle()


        // Sets the action bar title from a coroutine
        lifecycleScope.launch {
           // The cast throws if the host activity is not an AppCompatActivity.
           checkSavedRegion(requireActivity() as AppCompatActivity, preferenceData)
        }


        // This lets onCreateOptionsMenu run, which empties the menu while the list is shown.
        setHasOptionsMenu(true)
        return view
    }

    override fun onViewInflated(view: View?) {
        recyclerView = view!!.findViewById(R.id.recycler_view)

        regionLogo = view.findViewById(R.id.layout_id123_logo)

        regionHeader =  view.findViewById(R.id.llHeader)

        regionHeader.requestFocus()
        // Screen readers announce the header as the select-region text followed by " Heading".
        Utils.delegateAccessibility(regionHeader,getString(R.string.select_region) + " Heading")

    }


    /**
     * The preference is written before the listener is called, so an exception after the write
     * leaves the region saved but unreported. Exceptions are only logged and never rethrown.
     */
    override fun onItemClick(position: Int) {
        try{
            preferenceData.putString(context, "CURRENT_REGION", regionList[position].abbr)
            listener?.onRegionSelected(regionList[position])

            if (!regionOnly) {
                activity?.supportFragmentManager?.popBackStack()
            }
        }
        catch(e: Exception){
            Timber.e(e)
        }
    }

    /**
     * The preference read runs on the IO dispatcher, and the action bar is changed only on Main.
     * For example, an empty SUCCESS_DASHBOARD value gives the new_registration title, and any
     * other value gives back.
     */
    suspend fun checkSavedRegion(
        activity: AppCompatActivity,
        sharedPreferenceData: PreferenceStore
    ) {
        //set action bar title
        withContext(Dispatchers.Main) {
            val actionBar: ActionBar? = activity.supportActionBar
            actionBar?.let {
                // action bar home display flags
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayShowHomeEnabled(true)

                val successfulReg = withContext(Dispatchers.IO) {
                    sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()
                }

                val title = if (successfulReg) activity.getString(R.string.back) else activity.getString(R.string.new_registration)
                val s = SpannableString(title)
                // The span runs from 0 to the full length, so the whole title is bold.
                s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.title = s

            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        regionContext = context
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes any items added by the activity or by other fragments.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BaseDashboardActivity.setRegionListOpen(false)
        // Hosts other than the login and native dashboard activities get the fullscreen_register
        // title. The !! operators throw if there is no activity or action bar.
        if (activity !is LoginEmailPhoneActivity && activity !is DashboardNativeActivity) {
            (activity as AppCompatActivity?)!!.supportActionBar!!.title = requireActivity().resources.getString(R.string.fullscreen_register)
        } else {
            (activity as AppCompatActivity?)!!.supportActionBar!!.title = requireActivity().resources.getString(R.string.account_repla)
        }
    }

    override fun onResume() {
        super.onResume()
        // If the shared action value is OPEN_ACCOUNT_REGIONS, the fragment goes back as soon as it
        // resumes.
        if (Constants.actionEnum === ActionEnum.OPEN_ACCOUNT_REGIONS) {
            requireActivity().onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must be read first, because loadRegions uses regionCodes and the logo uses
        // regionOnly. The adapter is built in loadRegions before setupRecyclerView sets it on the
        // list.
        readArguments()
        regionLogo.visibility = if (regionOnly) View.VISIBLE else View.GONE
        loadRegions()
        setupRecyclerView()
    }

    private fun readArguments() {
        if (arguments != null) {
            if (requireArguments().containsKey("ARGS_REGION")) {
                regionCodes = requireArguments().getStringArrayList("ARGS_REGION")!!
            }

            if (requireArguments().containsKey("ARGS_IS_REGION")) {
                regionOnly = requireArguments().getBoolean("ARGS_IS_REGION")
            }
        }
    }

    private fun loadRegions() {
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(context)
        regionList = if (regionCodes != null) {
            databaseHelper.getRegionList(regionCodes)
        } else {
            databaseHelper.regionList
        }
        adapter = RegionAdapter(regionContext, regionList, this)
    }

    private fun setupRecyclerView() {

        recyclerView.apply{
            layoutManager = LinearLayoutManager(regionContext)
            // The label is needed because a plain adapter inside apply would mean the
            // RecyclerView's own property.
            adapter = this@RegionListFragment.adapter
        }
    }

    companion object {
        /**
         * JvmField exposes TAG to Java as a plain static field, and since it is a var it can be
         * changed.
         */
        @JvmField
        var TAG = "RegionList"

    }
}
