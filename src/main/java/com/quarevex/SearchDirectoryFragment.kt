/*
 * Shows a directory search screen: the user picks an institution type, then enters an organisation
 * name, an optional zip code and a country, and the screen opens a result fragment with those
 * values. createView binds the views in onViewInflated, wires listeners in onBaseReady, then fills
 * the country and adapts the zip field to it. Picking a type stores instituteName and
 * mInstituteValue and switches the layout through hideFilter(false). A search packs the fields
 * into a map that is passed as a Bundle argument to OrganizationResultFragment. The country can
 * change through the picker activity result or through a location lookup whose reply reaches
 * ZipLookupHandler, and both paths re-run updateZipCodeInput.
 */
package com.quarevex

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.quarevex.settings.accountsettings.countrysettings.CountrySelectionList
import com.dorbedex.dorbedex.QRCodeInviteActivity
import com.utilities.AccessibilityRolesEnum
import com.utilities.AskPermission
import com.utilities.Constants
import com.utilities.CountryInfoJson
import com.utilities.IDialogPermissionListener
import com.utilities.Utils
import com.utilities.UtilsNew

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import location.AddressLookup
import location.LocationHelper

import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds

import timber.log.Timber

/**
 * The fragment is its own TextWatcher for the zip field and its own click listener for every
 * tappable view, so onClick sorts events by view id.
 */
class SearchDirectoryFragment : BaseFragment(), TextWatcher,
    View.OnClickListener {

    private lateinit var toolbar: Toolbar
    /**
     * Code of the chosen institution type, set only by selectInstitution to "1", "6", "3" or "5"
     * and sent as INSTITUTE_VALUE.
     */
    private lateinit var mInstituteValue: String
    private lateinit var mTextViewSearchButton: TextView
    private lateinit var mEditTextZipCodeInput: EditText
    private lateinit var mTextViewCountryInput: TextView
    private lateinit var mRelativeQRScan: RelativeLayout
    private lateinit var viewLine: View
    private lateinit var mEditTextOrganisationInput: EditText
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var mTextViewZipCodeButton: TextView
    private lateinit var loader: ProgressBar
    private lateinit var linearParentLayout: LinearLayout
    private lateinit var mTvSubHeading: TextView
    /**
     * Localised label of the chosen type; it stays null until a tile is tapped, and
     * refreshSearchView uses that null to leave the layout as inflated.
     */
    private var instituteName: String? = null
    private lateinit var mRelativeZipCode: RelativeLayout
    private lateinit var mLayoutInstitutionType: LinearLayout
    private lateinit var mLayoutSearchFields: LinearLayout
    private lateinit var mLayoutRequired: LinearLayout
    /**
     * Created once in createView and reused as the arguments of every result fragment, so each
     * search overwrites the HASH_MAP_KEY entry in the same Bundle.
     */
    private var bundle: Bundle? = null
    private lateinit var textRequired: TextView
    /**
     * Drives the zip keyboard lookup; it starts empty and is filled by setCountryText, by the
     * country picker result or by the location lookup.
     */
    private var userCountryShortName = ""
    /**
     * Always taken from Utils.getCountryShortName in setCountryText, so it does not follow the
     * country the user picks.
     */
    private var phoneCountryShortName = ""
    private var countryFullName = ""
    private lateinit var mUniversityTextLinear: LinearLayout
    private lateinit var mHighSchoolTextLinear: LinearLayout
    private lateinit var mBusinessTextLinear: LinearLayout
    private lateinit var mMembershipTextLinear: LinearLayout
    private lateinit var mTvInstitutionType: TextView
    /**
     * Written only by the location lookup: the country token on success, null on a failed lookup,
     * otherwise the initial empty string.
     */
    private var countryCode: String? = ""
    /**
     * Set when the zip button is tapped; it tells ZipLookupHandler to write the looked-up zip into
     * the field, and the handler clears it once it has done so.
     */
    private var isAskZipCode = false
    /**
     * True only when the country's zip type is "numeric"; afterTextChanged then removes spaces
     * from the zip field.
     */
    private var isNumericZipCode = false
    private var radius = "1"
    private lateinit var mSearchDirectoryHeading: LinearLayout

    companion object {}

    /**
     * The order is required: onViewInflated must run before onBaseReady and the later setup calls,
     * because they all read lateinit views, and touching one before it is bound throws
     * UninitializedPropertyAccessException.
     */
    override fun createView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated with attachToRoot set to false; the fragment framework attaches the
        // returned view itself.
        val rootView = inflater!!.inflate(LayoutIds.fragment_search_directory, container, false).apply {
            onViewInflated(this)
        }
        onBaseReady()
        setToolbarTitle(getString(StringIds.search_directory))
        bundle = Bundle()
        mEditTextZipCodeInput.addTextChangedListener(this)
        // An Enter key press in either field starts a search, just like the search button.
        setInputKeyListeners(mEditTextOrganisationInput, mEditTextZipCodeInput)
        // setCountryText must come before updateZipCodeInput, because it fills
        // userCountryShortName, which the keyboard lookup reads.
        setCountryText(mTextViewCountryInput)
        updateZipCodeInput()
        refreshSearchView()
        // Enables onCreateOptionsMenu, which empties the menu for this screen.
        setHasOptionsMenu(true)
        return rootView
    }

    /**
     * Turns on the up arrow and sets the action bar title with bold and size spans covering the
     * whole string. The plain title becomes the toolbar's content description, and the toolbar is
     * marked as an accessibility heading. The toolbar comes from the activity, so onViewInflated
     * must have run first.
     */
    private fun setToolbarTitle(mTitle: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationContentDescription(getString(StringIds.navigate_back))
        val spannableString = SpannableString(mTitle)
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD), 0, spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // A factor of 1.05f draws the title at 105% of the action bar's default text size.
        spannableString.setSpan(
            RelativeSizeSpan(1.05f),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (activity as AppCompatActivity?)?.supportActionBar?.setTitle(spannableString)
        toolbar.contentDescription = mTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onViewInflated(view: View?) {
        // The toolbar belongs to the activity layout, not to this fragment's view; requireActivity
        // throws if the fragment is not attached.
        toolbar = requireActivity().findViewById(ResourceIds.toolbar)
        mTextViewSearchButton = view!!.findViewById(ResourceIds.search_button)
        Utils.delegateAccessibility(
            mTextViewSearchButton,
            getString(StringIds.search) + getString(StringIds.button_role)
        )
        mEditTextOrganisationInput = view.findViewById(ResourceIds.organization_input)
        mEditTextZipCodeInput = view.findViewById(ResourceIds.zip_code_input)
        mTextViewCountryInput = view.findViewById(ResourceIds.country_input)
        mRelativeQRScan = view.findViewById(ResourceIds.relative_scan_qr)
        viewLine = view.findViewById(ResourceIds.view_line)
        coordinatorLayout = view.findViewById(ResourceIds.coordinatorLayout)
        mTextViewZipCodeButton = view.findViewById(ResourceIds.zipcode_button)
        loader = view.findViewById(ResourceIds.progressBar)
        linearParentLayout = view.findViewById(ResourceIds.linearLayout)
        mTvSubHeading = view.findViewById(ResourceIds.tv_sub_heading)
        mRelativeZipCode = view.findViewById(ResourceIds.relative_zip_code)
        mLayoutInstitutionType = view.findViewById(ResourceIds.layout_institution_type)
        mLayoutSearchFields = view.findViewById(ResourceIds.layout_search_fields)
        mLayoutRequired = view.findViewById(ResourceIds.lnrRequired)
        textRequired = view.findViewById(ResourceIds.name_mandatory_star)
        mTvInstitutionType = view.findViewById(ResourceIds.tv_institution_type)
        mUniversityTextLinear = view.findViewById(ResourceIds.university_text_linear)
        mHighSchoolTextLinear = view.findViewById(ResourceIds.high_school_text_linear)
        Utils.delegateAccessibility(
            mHighSchoolTextLinear,
            getString(StringIds.high_school) + getString(StringIds.button_role)
        )
        mBusinessTextLinear = view.findViewById(ResourceIds.business_text_linear)
        Utils.delegateAccessibility(
            mBusinessTextLinear,
            getString(StringIds.business) + getString(StringIds.button_role)
        )
        mMembershipTextLinear = view.findViewById(ResourceIds.membership_text_linear)
        Utils.delegateAccessibility(
            mMembershipTextLinear,
            getString(StringIds.membership) + getString(StringIds.button_role)
        )
        mSearchDirectoryHeading = view.findViewById(ResourceIds.linear_select_institute_name)
        ViewCompat.setAccessibilityHeading(mSearchDirectoryHeading, true)

        val cls = "id" + 123
        val cls2 = "id" + 123
        if (!cls.equals(cls2, ignoreCase = true)) {
            hideFilter(false)
        }
    }

    /**
     * Every listener is this fragment, so onClick decides what happens by view id. Taps on the two
     * container layouts only hide the keyboard.
     */
    override fun onBaseReady() {
        mTextViewSearchButton.setOnClickListener(this)
        mTextViewZipCodeButton.setOnClickListener(this)
        mLayoutSearchFields.setOnClickListener(this)
        linearParentLayout.setOnClickListener(this)
        mUniversityTextLinear.setOnClickListener(this)
        mHighSchoolTextLinear.setOnClickListener(this)
        mBusinessTextLinear.setOnClickListener(this)
        mMembershipTextLinear.setOnClickListener(this)
        mTextViewCountryInput.setOnClickListener(this)
        mRelativeQRScan.setOnClickListener(this)
        updateAccessibilityDescriptions()
    }

    /**
     * Each content description is the tile label followed by its description string. These
     * assignments run after the delegateAccessibility calls made in onViewInflated.
     */
    private fun updateAccessibilityDescriptions() {
        mHighSchoolTextLinear.contentDescription =
            getString(StringIds.high_school) + " " + getString(StringIds.high_school_description)
        mBusinessTextLinear.contentDescription =
            getString(StringIds.business) + " " + getString(StringIds.business_description)
        mMembershipTextLinear.contentDescription =
            getString(StringIds.membership) + " " + getString(StringIds.membership_description)
    }

    /**
     * Once a type has been chosen, recreating the view shows the search fields again instead of
     * the type chooser.
     */
    private fun refreshSearchView() {
        if (instituteName != null) {
            hideFilter(false)
        }
    }


    /**
     * Looks up the zip keyboard type for userCountryShortName. "alpha-numeric" gives a text
     * keyboard, "numeric" gives a number keyboard plus space stripping, and any other non-null
     * value hides the zip row. For example, a country whose type is "numeric" sets
     * TYPE_CLASS_NUMBER and isNumericZipCode to true.
     */
    private fun updateZipCodeInput() {
        val type = CountryInfoJson.getCountryZipTypeKeyboard(
            requireContext(),
            userCountryShortName
        )

        // When the lookup returns null, nothing changes: the zip row visibility, the input type
        // and isNumericZipCode all keep their previous values.
        if (type != null) {
            when {
                type.equals("alpha-numeric", ignoreCase = true) -> {
                    mEditTextZipCodeInput.inputType = InputType.TYPE_CLASS_TEXT
                    mRelativeZipCode.visibility = View.VISIBLE
                    isNumericZipCode = false
                }

                type.equals("numeric", ignoreCase = true) -> {
                    mEditTextZipCodeInput.inputType = InputType.TYPE_CLASS_NUMBER
                    mRelativeZipCode.visibility = View.VISIBLE
                    isNumericZipCode = true
                }

                else -> {
                    // Hiding the row leaves its text in place, so buildSearchParams still reads
                    // whatever the field holds.
                    mRelativeZipCode.visibility = View.GONE
                    isNumericZipCode = false
                }
            }
        }
    }

    override fun afterTextChanged(mEditable: Editable) {
        // The reference comparison limits editing to the zip field's own buffer, and only while
        // the zip type is numeric.
        if (isNumericZipCode && mEditable === mEditTextZipCodeInput.editableText) {
            Utils.spaceKeyDisable(mEditable, mEditTextZipCodeInput)
        }
    }

    /**
     * Empty bodies required by the TextWatcher interface; all the work happens in
     * afterTextChanged.
     */
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun onClick(view: View) {
        when (view.id) {
            ResourceIds.search_button -> {
                Utils.hideKeyboardFrom(activity, view)
                callOrganizationApi2()
            }

            ResourceIds.zipcode_button -> {
                requestLocationPermission()
                // This flag is what makes ZipLookupHandler fill the zip field; lookups that start
                // without it only update the country.
                isAskZipCode = true

            }

            ResourceIds.linearLayout, ResourceIds.layout_search_fields -> {
                Utils.hideKeyboardFrom(activity, view)
            }

            // Each type tile passes its code to selectInstitution, which maps the code to a label
            // and shows the search fields.
            ResourceIds.university_text_linear -> {
                selectInstitution("1")
            }

            ResourceIds.high_school_text_linear -> {
                selectInstitution("6")
            }

            ResourceIds.business_text_linear -> {
                selectInstitution("3")
            }

            ResourceIds.membership_text_linear -> {
                selectInstitution("5")
            }

            ResourceIds.country_input -> {
                Utils.hideKeyboardFrom(activity, view)
                // Request code 18 is the value onActivityResult checks to recognise the picker's
                // reply.
                Utils.startActivityResult(
                    activity,
                    CountrySelectionList::class.java,
                    18,
                    true
                )
            }

            ResourceIds.relative_scan_qr -> {
                Utils.startActivity(
                    activity,
                    QRCodeInviteActivity::class.java,
                    Bundle(),
                    true,
                    getString(StringIds.qr_code_title)
                )
            }
        }
    }


    /**
     * Asks for location permission with request code 9. On allow, if location services are off it
     * shows the settings alert. Otherwise, when LocationHelper has a fix, it stores the
     * coordinates and starts a reverse lookup whose reply goes to ZipLookupHandler. Without a fix
     * nothing happens and isAskZipCode stays set. Deny does nothing.
     */
    private fun requestLocationPermission() {
        AskPermission(
            Constants.locationPermissionsRequired,
            9,
            requireActivity(),
            false,
            getString(StringIds.location_permission_title),
            getString(StringIds.here_needs_location_permission),
            object : IDialogPermissionListener {
                override fun onDialogAllowPressed() {
                    if (!Utils.isLocationEnabled(activity))
                        Utils.showSettingsAlert(activity)
                    else
                        LocationHelper(requireContext()).let {
                            if (it.isAvailable()) {
                                // Utils.latLong is a shared array written in place;
                                // callOrganizationApi2 later reads indices 0 and 1 from it as
                                // latitude and longitude.
                                val locationByGps = Utils.latLong
                                locationByGps[0] = it.getLatitude()
                                locationByGps[1] = it.getLongitude()
                                AddressLookup.getAddressFromLocation(
                                    Utils.latLong[0],
                                    Utils.latLong[1], activity!!.applicationContext, ZipLookupHandler()
                                )
                            }
                        }
                }

                override fun onDialogDenyPressed() {}
            })
    }

    /**
     * Handles the country picker's reply. Index 0 of KEY_ARRAY_DATA is stored as the short name
     * and index 3 as the displayed full name. A null intent or list, or a list shorter than four,
     * throws here. The country field is then made focusable and given focus, and
     * updateZipCodeInput adapts the zip field to the new country.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            userCountryShortName = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
            countryFullName = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![3]
            mTextViewCountryInput.text = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![3]

            UtilsNew.delegateAccessibility(
                mTextViewCountryInput,
                getString(StringIds.country_description_prefix) + " " + mTextViewCountryInput.text + ". " + getString(StringIds.country_description_suffix) + ". " + getString(StringIds.accessibility_action_hint),
                AccessibilityRolesEnum.BUTTON.getRole(),
                Button::class.java.name
            )

            // Clearing focus first lets the requestFocus call below move focus back onto the field
            // after the picker closes.
            mTextViewCountryInput.clearFocus()
            mTextViewCountryInput.isFocusableInTouchMode = true
            mTextViewCountryInput.isFocusable = true
            mTextViewCountryInput.requestFocus()
            updateZipCodeInput()


        }

    }

    /**
     * Validates the organisation name, then builds the search map and opens the result fragment.
     * The coroutine runs on Main, switches to IO for the coordinate reads and the map, and returns
     * to Main for the fragment transaction. Any exception is only logged, so the user sees
     * nothing.
     */
    private fun callOrganizationApi2() {
        // A name of only spaces, such as "   ", trims to empty: the field is reset to "", a
        // snackbar is shown, and no search starts.
        if (mEditTextOrganisationInput.text.toString().trim().isEmpty()) {
            mEditTextOrganisationInput.setText("")
            Utils.showSnackBar(
                coordinatorLayout,
                getString(StringIds.organization_name_required),
                true
            )
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val latitude = withContext(Dispatchers.IO) {
                    // getOrNull gives null for a missing index, and that null becomes "" in the
                    // map.
                    Utils.latLong?.getOrNull(0)?.toString() ?: ""
                }

                val longitude = withContext(Dispatchers.IO) {
                    Utils.latLong?.getOrNull(1)?.toString() ?: ""
                }

                val hashMap = withContext(Dispatchers.IO) {
                    // The radius is passed as the fixed string "5", and the text of the country
                    // field goes in as the phone country full name.
                    buildSearchParams(
                        mInstituteValue, instituteName, mEditTextOrganisationInput, countryCode, latitude, longitude,
                        mEditTextZipCodeInput, "5", userCountryShortName, phoneCountryShortName, mTextViewCountryInput.text.toString()
                    )
                }

                withContext(Dispatchers.Main) {
                    openFragment(
                        OrganizationResultFragment(),
                        OrganizationResultFragment.TAG, bundle, hashMap
                    )
                }
            } catch (e: Exception) {
                Timber.tag("Search Directory").e( e,"Error in callOrganizationApi()" )
            }
        }
    }

    /**
     * Copies each argument into a new HashMap under a fixed key. EditText arguments contribute
     * their current text, and null arguments are stored as null values. Both EditText parameters
     * are force-unwrapped, so a null one throws.
     */
    private fun buildSearchParams(
        mInstituteValue: String?,
        mInstituteName: String?,
        mEditOrganizationName: EditText?,
        mCountryCode: String?,
        mLatitude: String?,
        mLongitude: String?,
        mEditOrganizationZip: EditText?,
        mRadius: String?,
        mUserCountryShortName: String?,
        mPhoneCountryShortName: String?,
        mPhoneCountryFullName: String?
    ): HashMap<String?, String?> {
        val map = HashMap<String?, String?>()
        map["INSTITUTE_VALUE"] = mInstituteValue
        map["institute_name"] = mInstituteName
        map["ORGANISATION_NAME"] = mEditOrganizationName!!.text.toString()
        map["ORGANISATION_COUNTRY_CODE"] = mCountryCode
        map["ORGANISATION_LATITUDE"] = mLatitude
        map["ORGANISATION_LONGITUDE"] = mLongitude
        map["ORGANISATION_ZIP_CODE"] = mEditOrganizationZip!!.text.toString()
        map["ORGANISATION_RADIUS"] = mRadius
        map["USER_COUNTRY_SHORT_NAME"] = mUserCountryShortName
        map["PHONE_COUNTRY_SHORT_NAME"] = mPhoneCountryShortName
        map["PHONE_COUNTRY_FULL_NAME"] = mPhoneCountryFullName
        return map
    }


    /**
     * Puts the map under HASH_MAP_KEY in the given bundle, sets that bundle as the fragment's
     * arguments, and replaces fragment_container. The transaction is added to the back stack, so
     * Back returns to this search screen. A null bundle throws.
     */
    private fun openFragment(
        fragment: Fragment, fragmentName: String?, bundle: Bundle?,
        mHashMapKeyValuePair: HashMap<String?, String?>
    ) {

        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        bundle!!.putSerializable("HASH_MAP_KEY", mHashMapKeyValuePair)
        fragment.arguments = bundle
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.replace(ResourceIds.fragment_container, fragment)
        fragmentTransaction.commit()

    }

    /**
     * Passing true shows the type chooser, hides the search fields, the search button and the QR
     * row, and clears both inputs and the keyboard. Passing false shows the search fields, with
     * the heading, hints and institution label built from instituteName. isFilterVisible reports
     * which state is active.
     */
    fun hideFilter(hide: Boolean) {
        if (hide) {
            mLayoutInstitutionType.visibility = View.VISIBLE
            mTextViewSearchButton.visibility = View.GONE
            mRelativeQRScan.visibility = View.GONE
            mLayoutSearchFields.visibility = View.GONE
            mLayoutRequired.visibility = View.GONE
            mEditTextZipCodeInput.setText("")
            mTvSubHeading.text = getString(StringIds.institution_type_heading)
            Utils.delegateAccessibility(
                mSearchDirectoryHeading,
                getString(StringIds.institution_type_heading)
            )
            mEditTextOrganisationInput.setText("")
            Utils.hideSoftKeyboard(activity)
        } else {
            mLayoutInstitutionType.visibility = View.GONE
            mTextViewSearchButton.visibility = View.VISIBLE
            mLayoutSearchFields.visibility = View.VISIBLE
            mLayoutRequired.visibility = View.VISIBLE
            mRelativeQRScan.visibility = View.VISIBLE
            mTvSubHeading.text = getString(StringIds.search_fields_heading)
            Utils.delegateAccessibility(
                mSearchDirectoryHeading,
                getString(StringIds.search_fields_heading)
            )
            // Both callers reach this branch only after instituteName has been set, so the
            // formatted label and hints carry the chosen type.
            mTvInstitutionType.text = getString(StringIds.institution_name_format, instituteName)
            mEditTextOrganisationInput.hint = getString(StringIds.organization_hint_prefix) + " " + getString(StringIds.institution_name_format, instituteName)
            mEditTextZipCodeInput.hint = getString(StringIds.zip_code_hint_prefix) + " " + instituteName
            Utils.setContentDescriptionForHint(
                context, mEditTextOrganisationInput, mEditTextOrganisationInput.hint.toString(), getString(StringIds.accessibility_action_hint)
            )

        }
    }

    /**
     * Maps "1" to university, "6" to high school, "3" to business and "5" to membership. An
     * unknown code leaves the earlier values unchanged but still switches to the search fields.
     * For digit strings, ignoreCase makes no difference.
     */
    private fun selectInstitution(mCount: String) {
        if (mCount.equals("1", ignoreCase = true)) {
            instituteName = resources.getString(StringIds.university)
            mInstituteValue = "1"
        } else if (mCount.equals("6", ignoreCase = true)) {
            instituteName = resources.getString(StringIds.high_school)
            mInstituteValue = "6"
        } else if (mCount.equals("3", ignoreCase = true)) {
            instituteName = resources.getString(StringIds.business)
            mInstituteValue = "3"
        } else if (mCount.equals("5", ignoreCase = true)) {
            instituteName = resources.getString(StringIds.membership)
            mInstituteValue = "5"
        }
        hideFilter(false)
        radius = mCount


    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any items already in the menu before the base call, so this screen shows none.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    // Set current user country
    private fun setCountryText(mTextCountry: TextView?) {
        // A name already known from the picker or a lookup wins; otherwise the device default from
        // Utils.getCountryFullName is shown.
        if (countryFullName.isNotEmpty()) {
            mTextCountry!!.text = countryFullName
        } else {
            mTextCountry!!.text = Utils.getCountryFullName(activity)
        }
        // The short name is filled only when empty, so a value set earlier survives a view
        // recreation, while phoneCountryShortName is refreshed every time.
        if (userCountryShortName.isEmpty()) {
            userCountryShortName = Utils.getCountryShortName(activity)
        }
        phoneCountryShortName = Utils.getCountryShortName(activity)
        UtilsNew.delegateAccessibility(
            mTextViewCountryInput,
            getString(StringIds.country_description_prefix) + " " + mTextViewCountryInput.text + ". " + getString(StringIds.country_description_suffix) + ".  " + getString(
                StringIds.accessibility_action_hint
            ),
            AccessibilityRolesEnum.BUTTON.getRole(),
            Button::class.java.name
        )

    }

    /**
     * Both listeners return false, so after handleKeyEvent runs the key still reaches the
     * EditText's own handling.
     */
    private fun setInputKeyListeners(editTextOrganisationInput: EditText?, editTextZipCodeInput: EditText?) {
        editTextOrganisationInput!!.setOnKeyListener { view, keyCode, event ->
            handleKeyEvent(view, keyCode, event)
            false
        }

        editTextZipCodeInput!!.setOnKeyListener { view, keyCode, event ->
            handleKeyEvent(view, keyCode, event)
            false
        }
    }

    /**
     * Both fields act the same way: on the key-down half of an Enter press, the keyboard is hidden
     * and a search starts. Checking ACTION_DOWN keeps the key-up event from starting a second
     * search.
     */
    private fun handleKeyEvent(view: View, keyCode: Int, event: KeyEvent) {
        if (view.id == ResourceIds.zip_code_input) {
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                Utils.hideSoftKeyboard(activity)
                callOrganizationApi2()
            }
        } else {

            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                Utils.hideSoftKeyboard(activity)
                callOrganizationApi2()
            }
        }
    }

    /**
     * Returns true whenever the search fields are not GONE, which is the state hideFilter(false)
     * sets.
     */
    fun isFilterVisible(): Boolean {
        return mLayoutSearchFields.visibility != View.GONE
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * instance.
     */
    private inner class ZipLookupHandler : Handler() {
        override fun handleMessage(message: Message) {
            // Replies that arrive after the fragment is detached are dropped, because the code
            // below uses activity!! and the bound views.
            if (!isAdded) return
            var mCompleteResult = ""
            when (message.what) {
                // Code 1 means success, and the "address" string is split on "&@" and then on "#".
                // For example, "12345&@US#United States" gives the zip "12345", countryCode "US",
                // userCountryShortName "US" and countryFullName "United States".
                1 -> {
                    try {
                        val data = message.data
                        if (isAskZipCode) {
                            val address = data.getString("address")!!
                            mCompleteResult =
                                Regex("&@").split(
                                    address,
                                    0
                                ).toTypedArray()[0]
                            // A zip token that is the literal text "null" is replaced with the
                            // unable-to-get-zip message.
                            if (mCompleteResult.equals("null", ignoreCase = true)) mCompleteResult =
                                this@SearchDirectoryFragment.activity!!.resources.getString(
                                    StringIds.unable_to_get_zip_code
                                )
                        }
                        var details = data.getString("address")!!
                        details =
                            Regex("&@").split(
                                details,
                                0
                            ).toTypedArray()[1]
                        // countryCode and userCountryShortName both take the same first "#" token
                        // of the second "&@" part.
                        countryCode =
                            Regex("#").split(
                                details,
                                0
                            ).toTypedArray()[0]
                        details = data.getString("address")!!
                        details =
                            Regex("&@").split(
                                details,
                                0
                            ).toTypedArray()[1]
                        userCountryShortName =
                            Regex("#").split(
                                details,
                                0
                            ).toTypedArray()[0]
                        details = data.getString("address")!!
                        details =
                            Regex("&@").split(
                                details,
                                0
                            ).toTypedArray()[1]
                        countryFullName =
                            Regex("#").split(
                                details,
                                0
                            ).toTypedArray()[1]
                        mTextViewCountryInput.text = countryFullName
                        updateZipCodeInput()
                    } catch (e: Exception) {
                        Timber.d(e)
                    }
                }

                else -> {
                    // Any other message code counts as a failure: the zip result becomes the
                    // unable message, countryCode is set to null, and the country field is left
                    // unchanged.
                    mCompleteResult = this@SearchDirectoryFragment.activity!!.resources.getString(
                        StringIds.unable_to_get_zip_code
                    )
                    countryCode = null
                }
            }

            // The zip field is written only when the zip button started this lookup, and the flag
            // is reset so later replies leave the field alone.
            if (isAskZipCode) {
                isAskZipCode = false
                if (mCompleteResult.equals(
                        this@SearchDirectoryFragment.activity!!.resources.getString(StringIds.unable_to_get_zip_code),
                        ignoreCase = true
                    )
                ) {
                    // The failure message is shown in the field itself and then erased 2500 ms
                    // later by a newly created Handler.
                    mEditTextZipCodeInput.setText(mCompleteResult)
                    val handler = Handler()
                    handler.postDelayed(
                        { clearZipInput() },
                        2500L
                    )
                } else {
                    mEditTextZipCodeInput.setText(mCompleteResult)
                }
            }
        }

        /**
         * Runs from the delayed post, emptying the zip field after the failure message has been
         * shown.
         */
        private fun clearZipInput() {
            mEditTextZipCodeInput.setText("")
        }
    }
}
