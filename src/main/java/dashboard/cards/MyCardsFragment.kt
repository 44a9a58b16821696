/*
 * Shows the user's saved cards in a list they can reorder by dragging, and opens a detail screen
 * when a card is tapped. createView inflates and binds the views, sets the toolbar title, then
 * loads the cards on the IO dispatcher. Once the list arrives, updateVisibility picks the empty or
 * data layout and rebuilds the adapter. A drag reorders the same list in memory, numbers each
 * card's position again, and saves the new order through the shared view model.
 */
package dashboard.cards

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PreferenceStore
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.meldeto.CardAdapter
import com.telsanor.DashboardPresenter
import com.telsanor.model.submodel.Card
import com.telsanor.util.DashboardViewModel
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.quarevex.InvitationFragment
import com.quarevex.SearchDirectoryFragment
import com.utilities.ItemTouchHelperCallback
import com.utilities.OnItemMovedListener
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Collections

class MyCardsFragment : BaseFragment(), CardAdapter.CardClickListener, OnItemMovedListener {

    private var selectedRegion: String? = null


    /**
     * Lazy because requireContext is only valid once the fragment is attached.
     */
    private val databaseHelperDashBoardInfo by lazy {
        DatabaseHelperDashBoardInfo.getInstance(requireContext().applicationContext)
    }

    /**
     * Scoped to the activity, so other fragments in the same activity share this view model
     * instance.
     */
    private val viewModelInstance: DashboardViewModel by viewModels({ requireActivity() })

    private lateinit var editButton: TextView
    private lateinit var viewButton: TextView
    private lateinit var mLnrMyCardsHeading: LinearLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLnrData: LinearLayout
    private lateinit var mLnrNoData: LinearLayout

    private lateinit var adapter: CardAdapter
    /**
     * Replaced entirely when the load finishes, so any adapter built on the earlier list would be
     * stale.
     */
    private var mCardArrayList: ArrayList<Card> = ArrayList()
    private var preferences: PreferenceStore = PreferenceStore()
    private val cardDetailsHelper: DashboardPresenter = DashboardPresenter()


    companion object
    private lateinit var toolbar: androidx.appcompat.widget.Toolbar

    private lateinit var mContext: android.content.Context


    private fun openSearchDirectory() {
        Utils.callFragmentWithoutBundle(
            SearchDirectoryFragment(),
            requireActivity(),
            "Search Directory"
        )
    }

    private fun openViewFragment() {
        Utils.callFragmentWithoutBundle(
            InvitationFragment(),
            requireActivity(),
            InvitationFragment.TAG
        )
    }

    private fun openCardDetails(fragment: Fragment, fragmentName: String, mCardDetails: Card) {
        val bundle = Bundle()
        // The detail fragment receives the card as a Parcelable under the "ARGS_CARD" key.
        bundle.putParcelable("ARGS_CARD", mCardDetails)

        UtilsNew.callFragmentWithBundle(fragment, requireActivity(), fragmentName, bundle)
    }


    /**
     * Runs again after every load, so it builds a fresh adapter on the current mCardArrayList and
     * attaches the drag helper. mContext must already be set before this runs.
     */
    private fun setupRecyclerView() {
        // Drag-to-reorder support
        val callback: ItemTouchHelper.Callback = ItemTouchHelperCallback( this)
        val touchHelper = ItemTouchHelper(callback)
        // Adapter
        adapter = CardAdapter(requireActivity(), mCardArrayList, this@MyCardsFragment)
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.adapter = adapter
        touchHelper.attachToRecyclerView(mRecyclerView)
    }

    private fun setupToolbar(mTitle: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        // The bold span covers the whole title, from index 0 to its length.
        val string = SpannableString(mTitle)
        string.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            string.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(string)
        // Screen readers get the plain title, and the toolbar is marked as a heading.
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }


    private fun updateVisibility() {
        if (mCardArrayList.isEmpty()) {
            mLnrNoData.visibility = View.VISIBLE
            mLnrData.visibility = View.GONE

        } else {
            mLnrNoData.visibility = View.GONE
            mLnrData.visibility = View.VISIBLE
        }
        // Called last so the adapter is rebuilt on the list that was just loaded.
        setupRecyclerView()
    }

    // ---------------- onItemMoved ----------------
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // The drag helper only exists after setupRecyclerView, so adapter is already initialised
        // whenever this callback fires.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            DashboardViewModel.cardMoved = true

            // Adjacent swaps slide the dragged card into place and shift the cards between. From 1
            // to 3: swap(1,2), then swap(2,3), which leaves the card from 1 at 3 and moves the old
            // 2 and 3 up by one.
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(mCardArrayList, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(mCardArrayList, i, i - 1)
                }
            }

            // Positions are stored 1-based, so index 0 gets position 1.
            mCardArrayList.forEachIndexed { index, card -> card.position = index + 1 }

            // Update UI on main thread
            adapter.notifyItemMoved(fromPosition, toPosition)

            // Store the new order
            withContext(Dispatchers.Main) {
                // Saves the whole reordered list, using the selected region if one is set and
                // otherwise the region stored in preferences.
                viewModelInstance.storeCardWithFields(
                    requireContext(),
                    mCardArrayList,
                    databaseHelperDashBoardInfo,
                    selectedRegion ?: preferences.getSecureString(activity, "DEFAULT_REGION")
                )
            }
        }
    }


    // ---------------- CardClickListener ----------------
    override fun onCardClick(position: Int) {
        // The position comes from the adapter and is read straight from the list without a bounds
        // check.
        openCardDetails(MyCardsDetailFragment(), MyCardsDetailFragment.getTag(), mCardArrayList[position])
    }

    // ---------------- onViewInflated ----------------
    override fun onViewInflated(view: View?) {
        // The toolbar belongs to the host activity's layout, not to this fragment's view. It must
        // be found before setupToolbar runs.
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)

        // A null view fails here with an exception.
        mRecyclerView = view!!.findViewById(ResourceIds.recycler_view)
        mLnrData = view.findViewById(ResourceIds.lnrData)
        mLnrNoData = view.findViewById(ResourceIds.lnrNoData)

        viewButton = view.findViewById(ResourceIds.view_button)
        viewButton.setOnClickListener { onViewButtonClicked(it) }
        // The view button's accessibility text is two strings joined together.
        Utils.delegateAccessibility(viewButton, getString(
            StringIds.view_button_text) + getString(StringIds.view_button_suffix))

        editButton = view.findViewById(ResourceIds.edit_button)
        editButton.setOnClickListener { onEditButtonClicked(it) }
        Utils.delegateAccessibility(editButton, getString(StringIds.edit_button_text))

        mLnrMyCardsHeading = view.findViewById(ResourceIds.my_cards_heading)
        Utils.delegateAccessibility(mLnrMyCardsHeading, getString(
            StringIds.my_cards_heading) + getString(StringIds.heading_suffix))
    }

    // ---------------- Button Clicks ----------------
    private fun onViewButtonClicked(view: View) {
        openViewFragment()
    }



    private fun onEditButtonClicked(view: View) {
        openSearchDirectory()
    }

    override fun createView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(LayoutIds.fragment_my_cards, parent, false)
        // Binds the views first, because setupToolbar and the load below both use fields set here.
        onViewInflated(view)

        val title = getString(StringIds.my_cards)
        setupToolbar(title)
        // Set before the load starts, since setupRecyclerView uses it for the layout manager.
        mContext = requireActivity().applicationContext

        // Tied to the view lifecycle, so the load is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                mCardArrayList = UtilsNew.getCardFieldsData(requireContext(), databaseHelperDashBoardInfo, ArrayList(), preferences)
                withContext(Dispatchers.Main) {
                    // View changes have to happen on the main thread, so this switches dispatcher
                    // after the IO load.
                    updateVisibility()
                }
            } catch (e: Exception) {
                // On failure only a log entry is written; updateVisibility is not called, so the
                // layouts keep their inflated visibility.
                Timber.e(e, "Failed to load card fields")
            }
        }

        if (!"id123".equals("id123", ignoreCase = true)) {
            editButton.visibility = View.GONE
        }

        return view
    }


}
