/*
 * Builds and shows the app's dialogs and a few in-place views. Nearly every constructor of
 * DialogBox creates a dialog and shows it at once, so constructing the object is what displays it.
 * Button or list choices go back through the IDialogBoxListener or IDialogAskPermission passed in.
 * Most shown dialogs then get ScreenshotGuard.protect, and several also set FLAG_SECURE before
 * showing, unless the running package name equals the listed one. The yes/no and rating dialogs
 * share a dashboard flag on DashboardNativeActivity: a dialog shows only while the flag is clear,
 * sets it once shown, and its buttons clear it again, so these dialogs never stack.
 * openRatingDialog leads to a good or bad follow-up dialog, which may open the store link or,
 * through setFragment, the feedback page.
 */
package com.utilities

import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.about.InfoWebViewFragment
import app.prefs.PreferenceStore
import app.resources.AnimationIds
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.FontResources
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ThemeIds
import com.meldeto.DialogListAdapter
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.Id123Application
import com.zenmedex.model.Organization
import com.utilities.imageloader.cache.ImageLoader
import security.ScreenshotGuard
import timber.log.Timber
import java.util.ArrayList
import java.util.Date
import java.util.Objects

/*
 *
 * <h1>ALL Dialog Boxes</h1>
 *
 * All types of Dialog Boxes that used in whole app.
 *
 *
 */
class DialogBox {
    /**
     * Index of the last item picked in a list dialog. The input constructor also uses it as the
     * cursor position, where it is still 0 because nothing in that constructor changes it.
     */
    private var position = 0
    /**
     * Text of the last item picked in a list dialog. The init block sets it to an empty string,
     * every constructor sets it again, and only list item click handlers overwrite it.
     */
    private var selectedData: String
    /**
     * Holds the image-picker list dialog. Its item click listener is created before this field is
     * assigned, and reads the field at click time to dismiss it. Only that constructor assigns it;
     * it starts null.
     */
    private var dialog: DialogBoxList? = null

    /**
     * Shows nothing; the instance exists so that methods such as openRatingDialog or
     * setDialogMessageTextViewFont can be called on it.
     */
    constructor() {
        selectedData = ""
    }

    /**
     * Displays an AlertDialog with title, message and positive/negative buttons.
     * The title bar is removed when the title is empty.
     *
     * @param context       Context
     * @param mTitle        Title To Be Display
     * @param mMessage      Message To Be Display
     * @param mPositiveText String Value For Positive Button
     * @param mNegativeText String Value For Negative Button
     */
    constructor(
        context: Context,
        mTitle: String,
        mMessage: String?,
        mPositiveText: String?,
        mNegativeText: String?,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // Shared flow of the message constructors: configure the builder, create, show, then
        // change the message font and the button colours, which need views that exist only once
        // the dialog is shown.
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setTitle(Utils.fontForTitle(mTitle))
        // Not cancelable, so back press and outside taps do nothing. The user must pick a button,
        // and the listener gets onDialogOkPressed or onDialogCancelPressed.
        builder.setCancelable(false)
        builder.setMessage(mMessage)
        builder.setPositiveButton(
            mPositiveText
        ) { dialog: DialogInterface?, which: Int -> listener.onDialogOkPressed() }
        builder.setNegativeButton(
            mNegativeText
        ) { dialog: DialogInterface?, which: Int -> listener.onDialogCancelPressed() }
        val alertDialog = builder.create()
        // The no-title feature must be requested before the dialog installs its content, which
        // AlertDialog does while being shown. This call therefore has to stay between create() and
        // show().
        if (mTitle.isEmpty()) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        if (!alertDialog.isShowing) {
            alertDialog.show()
            // getButton returns the buttons only after show(). Moving these colour calls above
            // show() would leave nothing to colour.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(context.resources.getColor(ColorIds.positive_button, null))
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(context.resources.getColor(ColorIds.negative_button, null))
        }
        // Runs after show() so the message view exists. The helper swallows any failure and leaves
        // the default font.
        setDialogMessageTextViewFont(alertDialog, context)
        // If getInstance() returns null, the safe call yields null, which differs from the listed
        // name, so protection is still applied.
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(alertDialog)
        }
    }

    /**
     * This Constructor can be Used When We Want To Display Simple AlertDialogBox.
     *
     * @param context       Context
     * @param mMessage      Message To be Displayed.
     * @param mPositiveText String Value For Positive Button
     */
    constructor(
        context: Context,
        mMessage: String?,
        mPositiveText: String?,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // Variant with one button and no title bar. The title feature is removed unconditionally,
        // and only the positive button is coloured because there is no negative one.
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setCancelable(false)
        builder.setMessage(mMessage)
        builder.setPositiveButton(
            mPositiveText
        ) { dialog: DialogInterface?, which: Int -> listener.onDialogOkPressed() }
        val alertDialog = builder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.show()
        setDialogMessageTextViewFont(alertDialog, context)
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(ColorIds.positive_button, null))
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(alertDialog)
        }
    }

    /**
     * This Constructor can be used To Display Alert Dialog Box.
     * It Can Display Alert Dialog With Title And Message
     *
     * @param context       Context
     * @param mTitle        Title To Be Display
     * @param mMessage      Message To Be Display
     * @param mPositiveText String Value For Positive Button
     * @param mNegativeText String Value For Negative Button
     * @param isTitleHidden True When We Don't Want To Show Title
     */
    constructor(
        context: Context,
        mTitle: String?,
        mMessage: String?,
        mPositiveText: String?,
        mNegativeText: String?,
        listener: IDialogBoxListener,
        isTitleHidden: Boolean
    ) {
        selectedData = ""
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        // isTitleHidden skips setTitle and also requests the no-title window feature, so the title
        // area is removed rather than left empty.
        if (!isTitleHidden) {
            builder.setTitle(Utils.fontForTitle(mTitle))
        }
        builder.setCancelable(false)
        builder.setMessage(mMessage)
        builder.setPositiveButton(
            mPositiveText
        ) { dialog: DialogInterface?, which: Int -> listener.onDialogOkPressed() }
        builder.setNegativeButton(
            mNegativeText
        ) { dialog: DialogInterface?, which: Int -> listener.onDialogCancelPressed() }
        val alertDialog = builder.create()
        if (isTitleHidden) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        alertDialog.show()
        setDialogMessageTextViewFont(alertDialog, context)
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(ColorIds.positive_button, null))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(context.resources.getColor(ColorIds.negative_button, null))
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(alertDialog)
        }
    }

    /**
     * Displays a secured AlertDialog with title, message and positive/negative buttons.
     *
     * @param context       Context
     * @param mTitle        Title of Dialog
     * @param mMessage      Message To Display inside Dialog
     * @param mPositiveText Positive Button text
     * @param mNegativeText Negative Button text
     * @param isFromRemove  Not used by the dialog itself
     * @param listener      DialogListener
     */
    constructor(
        context: Context,
        mTitle: String?,
        mMessage: String?,
        mPositiveText: String?,
        mNegativeText: String?,
        isFromRemove: Boolean,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setTitle(Utils.fontForTitle(mTitle))
        builder.setCancelable(false)
        builder.setMessage(mMessage)
        builder
            .setPositiveButton(
                mPositiveText
            ) { dialog: DialogInterface?, which: Int -> listener.onDialogOkPressed() }
        builder
            .setNegativeButton(
                mNegativeText
            ) { dialog: DialogInterface?, which: Int ->
                listener.onDialogCancelPressed()
            }
        val alertDialog = builder.create()

        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            // FLAG_SECURE is passed as both value and mask, so only that bit of the window flags
            // changes. Setting it before show() makes the window secure from its first frame.
            alertDialog.window
                ?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
        }
        alertDialog.show()
        setDialogMessageTextViewFont(alertDialog, context)
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(ColorIds.positive_button, null))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(context.resources.getColor(ColorIds.negative_button, null))
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(alertDialog)
        }
    }

    /**
     * Displays a secured AlertDialog with title, message and a single button.
     * Nothing is shown when the activity is finishing.
     *
     * @param context  Activity context
     * @param mTitle   Title of Dialog
     * @param mMessage Message To Display inside Dialog
     * @param okText   Button text
     */
    constructor(
        context: Context,
        mTitle: String?,
        mMessage: String?,
        okText: String?,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setTitle(mTitle)
        builder.setCancelable(false)
        builder.setMessage(mMessage)
        // The only button reports through onDialogCancelPressed, not onDialogOkPressed, so
        // listeners must treat that callback as the acknowledgement here.
        builder.setPositiveButton(
            okText
        ) { dialog: DialogInterface?, which: Int -> listener.onDialogCancelPressed() }
        // The context must be an Activity, or this cast throws ClassCastException. While the
        // activity is finishing, no dialog is created or shown and the listener is never called.
        if (!(context as Activity).isFinishing) {
            val alertDialog = builder.create()

            if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
                // requireNonNull throws NullPointerException if the dialog has no window, so the
                // safe call that follows never receives null.
                Objects.requireNonNull(alertDialog.window)
                    ?.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                    )
            }
            if (!alertDialog.isShowing) {
                alertDialog.show()
            } else {
                alertDialog.dismiss()
            }
            setDialogMessageTextViewFont(alertDialog, context)
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(context.resources.getColor(ColorIds.positive_button, null))
            if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
                ScreenshotGuard.protect(alertDialog)
            }
        }
    }

    /**
     * This Constructor can be used When User Selects Profile And Update The Selection.
     *
     * @param context       Context
     * @param mTitle        Title To be Displayed
     * @param mOrganization Organization whose card names are listed
     */
    constructor(
        context: Context,
        mTitle: String?,
        mOrganization: Organization,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // One label per card, in card order. An organization with no cards yields a list dialog
        // that shows only its title.
        val profilesList = ArrayList<String>()
        for (i in 0 until mOrganization.cards.size) {
            profilesList.add(mOrganization.cards.get(i).cardName)
        }
        val array_of_Strings =
            profilesList.toTypedArray()
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setItems(array_of_Strings as Array<CharSequence>) { dialog: DialogInterface?, which: Int ->
            selectedData = array_of_Strings[which].toString()
            position = which
            listener.getListSelectData(
                position,
                selectedData,
                mOrganization.cards.get(position)
                    .termsConditions,
                mOrganization
            )
        }
        builder.setTitle(mTitle)
        val dialog = builder.create()

        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            Objects.requireNonNull(dialog.window)
                ?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
        }

        // The builder's cancelable setting is left at its default, so this list can be dismissed
        // without a choice, and then no listener call happens.
        dialog.show()
        setDialogMessageTextViewFont(dialog, context)
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(dialog)
        }
    }

    /**
     * This Constructor can be used to Display Simple Contains Item List.
     *
     * @param context     Context
     * @param mTitle      Title To Be Displayed.
     * @param arrayString Items To Be Displayed in List Items
     */
    constructor(
        context: Context, mTitle: String?, arrayString: Array<String>,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        // Each tap stores the label and index, then reports them with null terms and organization,
        // since a plain string list has neither.
        builder.setItems(arrayString as Array<CharSequence>) { dialog: DialogInterface?, which: Int ->
            selectedData = arrayString[which]
            position = which
            listener.getListSelectData(position, selectedData, null, null)
        }
        builder.setTitle(mTitle)
        val dialog = builder.create()

        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            Objects.requireNonNull(dialog.getWindow())
                ?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
        }

        dialog.show()
        setDialogMessageTextViewFont(dialog, context)
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(dialog)
        }
    }

    /**
     * This alert dialog will show different options for selecting Profile Image
     *
     * @param mContext             : Context of the current activity
     * @param iDialogAskPermission : Callbacks for button clicks
     */
    constructor(
        mContext: Context,
        iDialogAskPermission: IDialogAskPermission
    ) {
        selectedData = ""
        // mContext must be an Activity; the cast throws otherwise, and the finishing check below
        // relies on it.
        val activity = mContext as Activity
        val list = ArrayList<DialogListModel>()
        // Two rows, each built from a label, a drawable and -1. The click handler tells them apart
        // by label text, so these rows and the comparisons below must use the same string
        // resources.
        var listItem = DialogListModel(
            mContext.resources.getString(StringIds.take_photo),
            mContext.resources.getDrawable(DrawableIds.ic_camera_black, null),
            -1
        )
        list.add(listItem)
        listItem = DialogListModel(
            mContext.resources.getString(StringIds.choose_from_library),
            mContext.resources.getDrawable(DrawableIds.ic_gallery_icon, null),
            -1
        )
        list.add(listItem)
        val adapter =
            DialogListAdapter(mContext, list)
        val listener =
            AdapterView.OnItemClickListener { av: AdapterView<*>?, arg1: View?, pos: Int, id: Long ->
                if (!activity.isFinishing) {
                    if (dialog != null) {
                        dialog!!.dismiss()
                        dialog!!.removeListener()
                    }
                }
                // Labels are compared ignoring case with the resources used to build the rows: row
                // 0 calls the camera callback and row 1 the gallery callback. A row that matches
                // neither calls nothing.
                if (list[pos].text.equals(mContext.resources.getString(StringIds.take_photo), true)) {
                    iDialogAskPermission.onAskPermissionDialogForCamera()
                } else if (list[pos].text.equals(mContext.resources.getString(StringIds.choose_from_library), true)) {
                    iDialogAskPermission.onAskPermissionDialogForGallery()
                }
            }
        // Assigned only after the listener exists, which is safe because the listener reads the
        // field at click time, when it is already set.
        dialog = DialogBoxList(activity, adapter, listener)
        dialog!!.show()
    }

    /**
     * Displays an input dialog with a character counter limited to 15 characters.
     *
     * @param context       Where Have To Display
     * @param zipCode       Initial text of the input
     * @param mTypeKeyboard InputType
     */
    @SuppressLint("SetTextI18n")
    constructor(
        context: Context,
        zipCode: String?,
        mTypeKeyboard: Int,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // Inflated without a parent because the builder attaches this view as the dialog's
        // content.
        val mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialog_input, null)
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setView(mDialogView)

        // Get All Reference Of Dialog
        val editTextZip = mDialogView.findViewById<EditText>(ResourceIds.edit_text_input)
        val textViewCount = mDialogView.findViewById<TextView>(ResourceIds.text_character_count)
        // Input is capped at 15 characters, matching the "/15" in both counter strings. Changing
        // the limit means changing all three places.
        editTextZip.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(15)))
        editTextZip.setInputType(mTypeKeyboard)
        textViewCount.text = "0/15"

        //  Set Text  Change Listener
        editTextZip.addTextChangedListener(object : TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
                // Shows the current length over 15; typing 12345 displays 5/15.
                textViewCount.text = "" + charSequence.length + "/15"
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // Set after the watcher is attached so that the counter reflects the initial text: an
        // initial 1234 shows 4/15. A null value leaves the field empty and the counter at 0/15.
        editTextZip.setText(zipCode)
        // position is 0 here, so the cursor starts at the beginning of the initial text.
        Selection.setSelection(editTextZip.editableText, position)
        // Submit hands the raw text to getInputData, and AlertDialog closes the dialog itself
        // after the button handler runs.
        builder.setCancelable(false)
            .setPositiveButton(context.resources.getString(StringIds.submit)
            ) { dialog: DialogInterface?, which: Int ->
                listener.getInputData(
                    editTextZip.text.toString()
                )
            }.setNegativeButton(context.resources.getString(android.R.string.cancel)
            ) { dialog: DialogInterface, which: Int ->
                Utils.hideSoftKeyboard(context)
                dialog.dismiss()
            }
        val alertDialog = builder.create()
        // These calls override the builder's setCancelable(false): back press and outside taps do
        // cancel this dialog, and the cancel listener then hides the keyboard just as the Cancel
        // button does.
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)
        alertDialog.setOnCancelListener { dialog: DialogInterface ->
            Utils.hideSoftKeyboard(
                context
            )
        }
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(context.resources.getColor(ColorIds.cancel_button))
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(context.resources.getColor(ColorIds.positive_button))
        // Protection is skipped only when the package name equals the listed name.
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(alertDialog)
        }
    }

    /**
     * This dialog Box can be used When We Want To Display Images.
     *
     * @param context                 : Activity context
     * @param mTitle                  : Title shown above the image
     * @param mImageBitmap            : Bitmap of the image
     * @param isFrom                  : Selects the alternative colour scheme
     * @param isReadAsSingleCharacter : Title is read by accessibility services character by character
     * @param isFromSignature         : Uses the signature image height
     */
    constructor(
        context: Context,
        mTitle: String,
        mImageBitmap: Bitmap?,
        isFrom: Boolean,
        isReadAsSingleCharacter: Boolean,
        isFromSignature: Boolean,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // A plain Dialog with its own layout rather than an AlertDialog, so the title, image,
        // dividers and close button all come from dialog_image.
        val dialog = Dialog(context, ThemeIds.ThemeDialogCustom)
        // The context must be an Activity for the finishing check in the close handler; the cast
        // throws otherwise.
        val activity = context as Activity
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background leaves only the layout's own background drawable
        // visible.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        dialog.setContentView(LayoutIds.dialog_image)
        val linearLayoutParent = dialog.findViewById<LinearLayout>(ResourceIds.layout_parent)
        val imageViewMain = dialog.findViewById<ImageView>(ResourceIds.image_main)
        val textViewTitle = dialog.findViewById<TextView>(ResourceIds.text_title)
        val viewDesign = dialog.findViewById<View>(ResourceIds.view_design)
        val viewDesign2 = dialog.findViewById<View>(ResourceIds.view_design2)
        val button = dialog.findViewById<TextView>(ResourceIds.button_close)
        // Close reports onDialogCancelPressed first, then dismisses only while the activity is not
        // finishing. The dialog is not cancelable, so this button is the only way to close it.
        button.setOnClickListener {
            listener.onDialogCancelPressed()
            if (!activity.isFinishing) {
                dialog.dismiss()
            }
        }
        // Signature images get a fixed height from Utils.getDpFromPixel(context, 210); other
        // images keep the layout's height.
        if (isFromSignature) {
            imageViewMain.layoutParams.height = Utils.getDpFromPixel(context, 210)
        }
        // isFrom selects the accent scheme for the background, title, both divider views and the
        // button. The other scheme also pads the image by 20 pixels on the left, right and bottom.
        if (isFrom) {
            linearLayoutParent.setBackgroundResource(DrawableIds.bg_otp_dialog)
            textViewTitle.setTextColor(context.resources.getColor(ColorIds.otp_dialog_accent))
            viewDesign.setBackgroundColor(context.resources.getColor(ColorIds.otp_dialog_accent))
            viewDesign2.setBackgroundColor(context.resources.getColor(ColorIds.otp_dialog_accent))
            button.setTextColor(context.resources.getColor(ColorIds.otp_dialog_accent))
        } else {
            linearLayoutParent.setBackgroundResource(DrawableIds.bg_image_dialog)
            textViewTitle.setTextColor(context.resources.getColor(ColorIds.dialog_title))
            viewDesign.setBackgroundColor(context.resources.getColor(ColorIds.dialog_divider))
            viewDesign2.setBackgroundColor(context.resources.getColor(ColorIds.dialog_accent))
            button.setTextColor(context.resources.getColor(ColorIds.dialog_accent))
            imageViewMain.setPadding(20, 0, 20, 20)
        }
        // For accessibility the title is spelled out: each character is followed by a non-breaking
        // space, so "AB" becomes A, space, B, space, and screen readers read single characters
        // instead of a word.
        if (isReadAsSingleCharacter) {
            val additionalChar =
                StringBuilder()
            for (element in mTitle) {
                additionalChar.append(element)
                additionalChar.append("\u00A0")
            }
            // Only the spoken description changes; the visible text set below stays as given.
            textViewTitle.contentDescription = additionalChar
        }
        textViewTitle.text = mTitle
        imageViewMain.setImageBitmap(mImageBitmap)
        dialog.show()
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(dialog)
        }
    }

    /**
     * Shows the email options sheet and wires its buttons.
     *
     * @param mContext             Activity context hosting the sheet
     * @param mTitle               Title of the sheet
     * @param mMessage             Highlighted part of the message
     * @param relativeLayoutParent Parent layout of the sheet
     * @param mLinearLayoutParent  Sliding layout of the sheet
     */
    constructor(
        mContext: Context,
        mTitle: String,
        mMessage: String,
        relativeLayoutParent: RelativeLayout,
        mLinearLayoutParent: LinearLayout
    ) {
        selectedData = ""
        // This constructor shows no Dialog. It fills and reveals an email-options panel that is
        // already in the activity's layout. The activity must contain all of these view IDs, or
        // findViewById returns null and the calls below throw.
        val activity = mContext as Activity
        val mDialog = activity.findViewById<LinearLayout>(ResourceIds.layout_email_options)
        val mTextTitle = activity.findViewById<TextView>(ResourceIds.text_email_title)
        mTextTitle.text = mTitle
        UtilsNew.delegateAccessibility(mTextTitle, mTitle, null, null)
        val mTextMessage = activity.findViewById<TextView>(ResourceIds.text_email_message)
        // The message is passed as three parts (the check-your-email text plus a space, mMessage,
        // and a period) together with index 1, which points at mMessage, and a colour value.
        Utils.doubleColorText(
            mTextMessage, 1, arrayOf(
                mContext.getResources().getText(StringIds.check_your_email).toString() + " ",
                mMessage,
                "."
            ), "#354352"
        )
        val checkYourEmail = mContext.getString(StringIds.check_your_email)
        // The message and each action get a spoken label, a role and the Button class name, so
        // accessibility services announce them as buttons.
        UtilsNew.delegateAccessibility(
            mTextMessage,
            checkYourEmail,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
        val mTextButtonOpenOutlook = activity.findViewById<TextView>(ResourceIds.text_open_outlook)
        val mTextButtonOpenEmail = activity.findViewById<TextView>(ResourceIds.text_open_email)
        val mTextButtonOpenGmail = activity.findViewById<TextView>(ResourceIds.text_open_gmail)
        val mTextButtonCancel = activity.findViewById<TextView>(ResourceIds.text_cancel)
        // Every action first hides both the backdrop and the panel, then launches its mail app.
        // Cancel and a tap on the backdrop only hide them.
        mTextButtonOpenEmail.setOnClickListener { v: View? ->
            relativeLayoutParent.setVisibility(View.GONE)
            mLinearLayoutParent.setVisibility(View.GONE)
            Utils.callEmailApplications(mContext)
        }
        mTextButtonOpenOutlook.setOnClickListener { v: View? ->
            relativeLayoutParent.setVisibility(View.GONE)
            mLinearLayoutParent.setVisibility(View.GONE)
            Utils.callOutLookApplication(mContext)
        }
        mTextButtonOpenGmail.setOnClickListener { v: View? ->
            relativeLayoutParent.setVisibility(View.GONE)
            mLinearLayoutParent.setVisibility(View.GONE)
            Utils.callGmailApplication(mContext)
        }
        mTextButtonCancel.setOnClickListener { v: View? ->
            relativeLayoutParent.setVisibility(View.GONE)
            mLinearLayoutParent.setVisibility(View.GONE)
        }
        val openEmail = mContext.getString(StringIds.open_email)
        UtilsNew.delegateAccessibility(
            mTextButtonOpenEmail,
            openEmail,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
        val openGmail = mContext.getString(StringIds.open_gmail)
        UtilsNew.delegateAccessibility(
            mTextButtonOpenGmail,
            openGmail,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
        val cancelLbl = mContext.getString(StringIds.cancel)
        UtilsNew.delegateAccessibility(
            mTextButtonCancel,
            cancelLbl,
            AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.name
        )
        // Reveal order: backdrop first, then the panel starts its slide-up animation and becomes
        // visible, so it animates in over a backdrop that is already shown.
        relativeLayoutParent.setVisibility(View.VISIBLE)
        val animSlideUp =
            AnimationUtils.loadAnimation(mContext, AnimationIds.slide_up_new)
        mLinearLayoutParent.startAnimation(animSlideUp)
        mLinearLayoutParent.setVisibility(View.VISIBLE)
        relativeLayoutParent.setOnClickListener { v: View? ->
            relativeLayoutParent.setVisibility(View.GONE)
            mLinearLayoutParent.setVisibility(View.GONE)
        }
        if (dialog != null) {
            if (dialog!!.getWindow() != null) {
                dialog!!.getWindow()!!.getDecorView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (dialog!!.getWindow() != null && dialog!!.getWindow()!!.getDecorView() != null) {
                                dialog!!.getWindow()!!.getDecorView().requestFocus()
                                dialog!!.getWindow()!!.getDecorView().getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Displays a yes/no dialog.
     *
     * @param mContext Activity context
     * @param mTitle   Not used by the dialog
     */
    constructor(
        mContext: Context?,
        mTitle: String?,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // mContext is nullable here. A null makes activity null, but Dialog(mContext!!) on the
        // next line then throws, so a context is required in practice.
        val activity = mContext as Activity?
        val dialog = Dialog(mContext!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        dialog.setContentView(LayoutIds.dialog_yes_no)
        val yesButton = dialog.findViewById<TextView>(ResourceIds.text_yes)
        val noButton = dialog.findViewById<TextView>(ResourceIds.text_no)
        // Each button calls the listener, dismisses only while the activity is not finishing, and
        // logs any exception instead of crashing. finally clears the dashboard flag even if the
        // listener throws, so later flagged dialogs are not blocked.
        yesButton.setOnClickListener { view: View? ->
            try {
                listener.onDialogOkPressed()
                if (activity != null && !activity.isFinishing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error occurred while pressing Yes button in dialog")
            } finally {
                DashboardNativeActivity.setDashboardFlag(false)
            }
        }
        noButton.setOnClickListener { view: View? ->
            try {
                listener.onDialogCancelPressed()
                if (activity != null && !activity.isFinishing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error occurred while pressing No button in dialog")
            } finally {
                DashboardNativeActivity.setDashboardFlag(false)
            }
        }
        // Shown only while the dashboard flag is clear. When another flagged dialog is up, this
        // one is built and protected but not shown, and its buttons can never be pressed.
        try {
            if (!dialog.isShowing) {
                if (!DashboardNativeActivity.isDashboardFlagSet()) {
                    dialog.show()
                    // The flag is set after show(), so a show() that throws leaves the flag clear.
                    // The error is only logged.
                    DashboardNativeActivity.setDashboardFlag(true)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error occurred while showing dialog")
        }
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(dialog)
        }
    }

    /**
     * Sets the profile title and loads the thumbnail image once the ImageView is laid out.
     *
     * @param mTitle                  Title
     * @param mThumbnailProfileUrl    URL OF The thumbnailProfile
     * @param mImage                  ImageView Instance
     * @param textViewTitle           TextView showing the title
     * @param isReadAsSingleCharacter Title is read by accessibility services character by character
     */
    constructor(
        mTitle: String,
        mThumbnailProfileUrl: String?,
        mImage: ImageView,
        textViewTitle: TextView,
        isReadAsSingleCharacter: Boolean
    ) {
        // Shows no dialog; it only fills the given title view and starts an image load into the
        // given ImageView.
        selectedData = ""
        if (isReadAsSingleCharacter) {
            val additionalChar =
                StringBuilder()
            for (i in 0 until mTitle.length) {
                additionalChar.append(mTitle[i])
                additionalChar.append("\u00A0")
            }
            textViewTitle.contentDescription = additionalChar
        }
        textViewTitle.text = mTitle
        // Posted to the view's queue so it runs after pending layout, when height and width are
        // known; before layout both would be 0. Height is passed before width, with a final
        // argument of 0.
        mImage.post(Runnable {
            ImageLoader.getInstance()
                .loadImage(
                    mThumbnailProfileUrl,
                    mImage,
                    mImage.height,
                    mImage.width, 0
                )
        })
    }

    /**
     * This is For Common Mode Needs. It Has Single Listener.
     *
     * @param context             where we have to display.
     * @param mTitle              Title To be Displayed In Alert Dialog Box
     * @param mMessage            Message To Be Displayed.
     * @param mPositiveText       Positive Button String
     * @param mNegativeText       Negative Button String
     * @param positiveButtonColor Positive Button Color
     * @param negativeButtonColor Negative Button Color
     * @param listener            DialogListener Reference
     */
    constructor(
        context: Context,
        mTitle: String?,
        mMessage: String?,
        mPositiveText: String?,
        mNegativeText: String?,
        positiveButtonColor: Int,
        negativeButtonColor: Int,
        listener: IDialogBoxListener
    ) {
        selectedData = ""
        // Same flow as the two-button dialog, except that the caller supplies the button colours.
        val builder = AlertDialog.Builder(context, ThemeIds.ThemeDialogCustom)
        builder.setTitle(Utils.fontForTitle(mTitle))
        builder.setCancelable(false)
        builder.setMessage(mMessage)
        builder
            .setPositiveButton(
                mPositiveText
            ) { dialog: DialogInterface?, which: Int -> listener.onDialogOkPressed() }
        builder
            .setNegativeButton(
                mNegativeText
            ) { dialog: DialogInterface?, which: Int ->
                listener.onDialogCancelPressed()
            }
        val alertDialog = builder.create()

        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            Objects.requireNonNull(alertDialog.getWindow())
                ?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
        }
        alertDialog.show()
        setDialogMessageTextViewFont(alertDialog, context)
        // These are colour values applied directly, not resource IDs, so callers must resolve any
        // resource before passing it in.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(positiveButtonColor)
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(negativeButtonColor)
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(alertDialog)
        }
    }


    /**
     * Displays the rating dialog for the application.
     *
     * @param activity Activity
     */
    fun openRatingDialog(activity: Activity) {
        // The whole setup runs inside try, so any failure while building, showing or protecting
        // the rating dialog is only logged.
        try {
            // One PreferenceStore is shared by the three handlers. Each handler writes the same
            // three keys whatever the answer: the current date string, the current time in
            // milliseconds, and the canceled flag set to true.
            val preferenceStore = PreferenceStore()
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setCancelable(false)
            dialog.setContentView(LayoutIds.dialog_rating)
            val tvSkipThis = dialog.findViewById<TextView>(ResourceIds.text_skip)
            val imgHappy = dialog.findViewById<ImageView>(ResourceIds.image_happy)
            val imgSad = dialog.findViewById<ImageView>(ResourceIds.image_sad)
            imgSad.setOnClickListener { v: View? ->
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.RATING_SAD,
                    "null",
                    "null"
                )
                preferenceStore.putString(
                    activity,
                    "LAST_LAUNCH_RESPONDS",
                    DateFormats().getCurrentDate()
                )
                Timber.tag("RATING").d("Last launch responds: %s", DateFormats().getCurrentDate())
                preferenceStore.putLong(
                    activity,
                    "LAST_POPUP_DISPLAY_TIMESTAMP",
                    Date().time
                )
                Timber.tag("RATING").d("Last popup display timestamp: %s", Date().time)
                preferenceStore.putBoolean(
                    activity,
                    "IS_RATE_APP_POPUP_CANCELED",
                    true
                )
                // The flag must be cleared before the follow-up opens, because openBadRatingDialog
                // shows its dialog only while the flag is clear. Clearing it afterwards would
                // leave the follow-up unshown.
                DashboardNativeActivity.setDashboardFlag(false)
                openBadRatingDialog(activity)
                // Dismissing the rating dialog after the follow-up is shown is fine, since each is
                // a separate Dialog.
                dialog.dismiss()
            }
            imgHappy.setOnClickListener { v: View? ->
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.RATING_HAPPY,
                    "null",
                    "null"
                )
                preferenceStore.putString(
                    activity,
                    "LAST_LAUNCH_RESPONDS",
                    DateFormats().getCurrentDate()
                )
                preferenceStore.putLong(
                    activity,
                    "LAST_POPUP_DISPLAY_TIMESTAMP",
                    Date().time
                )
                preferenceStore.putBoolean(
                    activity,
                    "IS_RATE_APP_POPUP_CANCELED",
                    true
                )
                // Cleared before openGoodRatingDialog for the same reason as in the sad handler:
                // the follow-up shows only while the flag is clear.
                DashboardNativeActivity.setDashboardFlag(false)
                openGoodRatingDialog(activity)
                dialog.dismiss()
            }
            tvSkipThis.setOnClickListener { v: View? ->
                AnalyticsTracker.logEvent(
                    AnalyticsTracker.RATING_SKIPPED,
                    "null",
                    "null"
                )
                preferenceStore.putString(
                    activity,
                    "LAST_LAUNCH_RESPONDS",
                    DateFormats().getCurrentDate()
                )
                preferenceStore.putLong(
                    activity,
                    "LAST_POPUP_DISPLAY_TIMESTAMP",
                    Date().time
                )
                preferenceStore.putBoolean(
                    activity,
                    "IS_RATE_APP_POPUP_CANCELED",
                    true
                )
                // Skipping opens no follow-up; it only closes the dialog and clears the flag.
                dialog.dismiss()
                DashboardNativeActivity.setDashboardFlag(false)
            }
            // When another flagged dialog is up, nothing is shown: the popup-shown event is not
            // logged, and no preference is ever written, because the handlers cannot run.
            if (!dialog.isShowing) {
                if (!DashboardNativeActivity.isDashboardFlagSet()) {
                    dialog.show()
                    DashboardNativeActivity.setDashboardFlag(true)
                    AnalyticsTracker.logEvent(
                        AnalyticsTracker.RATING_POPUP_SHOWN,
                        "null",
                        "null"
                    )
                }
            }
            if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
                ScreenshotGuard.protect(dialog)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Shown after a negative rating; offers to open the feedback screen.
     *
     * @param mContext Activity context
     */
    private fun openBadRatingDialog(mContext: Context) {
        // Follow-up to a sad rating, built the same way as the rating dialog: no title,
        // transparent window background, not cancelable.
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        dialog.setContentView(LayoutIds.dialog_bad_rating)
        val tvNotReally = dialog.findViewById<TextView>(ResourceIds.text_decline)
        val tvContactMe = dialog.findViewById<TextView>(ResourceIds.text_yes)
        // Both answers log RATING_FEEDBACK with "sad" and the choice as "true" or "false", then
        // dismiss and clear the flag.
        tvNotReally.setOnClickListener { v: View? ->
            AnalyticsTracker.logEvent(
                AnalyticsTracker.RATING_FEEDBACK,
                "sad",
                "false"
            )
            dialog.dismiss()
            DashboardNativeActivity.setDashboardFlag(false)
        }
        tvContactMe.setOnClickListener { v: View? ->
            AnalyticsTracker.logEvent(
                AnalyticsTracker.RATING_FEEDBACK,
                "sad",
                "true"
            )
            dialog.dismiss()
            DashboardNativeActivity.setDashboardFlag(false)
            // mContext must be a FragmentActivity. The feedback page opens as InfoWebViewFragment,
            // with the feedback string as its info text and no institute type.
            setFragment(
                mContext as FragmentActivity,
                InfoWebViewFragment(),
                InfoWebViewFragment.fragmentTag,
                Bundle(),
                mContext.getResources().getString(StringIds.feedback),
                null
            )
        }
        // The flag set here is cleared by either button when it dismisses the dialog.
        if (!dialog.isShowing) {
            if (!DashboardNativeActivity.isDashboardFlagSet()) {
                dialog.show()
                DashboardNativeActivity.setDashboardFlag(true)
            }
        }
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(dialog)
        }
    }

    /**
     * Shown after a positive rating; offers to open the store listing.
     *
     * @param mContext Context
     */
    private fun openGoodRatingDialog(mContext: Context) {
        // Follow-up to a happy rating; its flag handling matches the bad-rating dialog.
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        dialog.setContentView(LayoutIds.dialog_good_rating)
        val tvNo = dialog.findViewById<TextView>(ResourceIds.text_decline)
        val tvYes = dialog.findViewById<TextView>(ResourceIds.text_yes)
        tvNo.setOnClickListener { v: View? ->
            AnalyticsTracker.logEvent(
                AnalyticsTracker.RATING_FEEDBACK,
                "cancel",
                "false"
            )
            // Declining logs the event, dismisses and clears the flag. No preference is written
            // here; the parent rating dialog already wrote them.
            dialog.dismiss()
            DashboardNativeActivity.setDashboardFlag(false)
        }
        // Accepting logs "Continue", closes the dialog and clears the flag before the store link
        // is opened.
        tvYes.setOnClickListener { v: View? ->
            AnalyticsTracker.logEvent(
                AnalyticsTracker.RATING_FEEDBACK,
                "Continue",
                "true"
            )
            dialog.dismiss()
            DashboardNativeActivity.setDashboardFlag(false)
            Utils.callBrowserOrAppByLink(
                mContext,
                "market://details?id=io.id123.id123app"
            )
        }
        // Both buttons here clear the dashboard flag when they dismiss this dialog.
        if (!dialog.isShowing) {
            // As with the other flagged dialogs, nothing shows if another one already holds the
            // flag.
            if (!DashboardNativeActivity.isDashboardFlagSet()) {
                dialog.show()
                DashboardNativeActivity.setDashboardFlag(true)
            }
        }
        if (Id123Application.getInstance()?.packageName != "com.staging.id123.app") {
            ScreenshotGuard.protect(dialog)
        }
    }

    /**
     * This is to set fragment.
     *
     * @param dashboardNativeActivity
     * @param fragment
     * @param fragmentName
     */
    private fun setFragment(
        dashboardNativeActivity: FragmentActivity, fragment: Fragment,
        fragmentName: String, bundle: Bundle, mInfo: String, mInstituteType: String?
    ) {
        // Replaces whatever fragment is in the nextfragment container with the given fragment and
        // its arguments.
        val fragmentManager = dashboardNativeActivity.getSupportFragmentManager()
        val fragmentTransaction = fragmentManager.beginTransaction()
        // INFO_KEY is always set; the fragment reads its page text from it.
        bundle.putString("INFO_KEY", mInfo)
        // The institute type is stored only when mInfo equals the institute_request string,
        // ignoring case. If the application instance is null, the comparison is against null and
        // returns false.
        if (mInfo.equals(
                Id123Application.getInstance()?.getResources()?.getString(StringIds.institute_request),
                true
            )
        ) {
            bundle.putString("INSTITUTE_TYPE_REQUEST", mInstituteType)
        }
        fragment.setArguments(bundle)
        // The back stack entry is named fragmentName, so Back restores the previous fragment.
        // commit() schedules the transaction rather than running it immediately.
        fragmentTransaction.addToBackStack(fragmentName)
        fragmentTransaction.replace(ResourceIds.nextfragment, fragment)
        fragmentTransaction.commit()
    }

    /**
     * set dialog message text view font .
     *
     * @param dialog
     * @param context
     */
    fun setDialogMessageTextViewFont(dialog: Dialog, context: Context) {
        try {
            // Looks up the standard message view and applies dialog_message_font. Any exception,
            // for example when the dialog has no message view, is caught and ignored, leaving the
            // default font.
            val textView = dialog.findViewById<TextView>(android.R.id.message)
            textView.typeface = ResourcesCompat.getFont(context, FontResources.dialog_message_font)
        } catch (ignored: Exception) {
        }
    }

    /**
     * The class has no primary constructor, so this block runs before the body of every secondary
     * constructor, and selectedData is assigned before any constructor code reads it.
     */
    init {
        selectedData = ""
    }
}
