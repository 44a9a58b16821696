/*
 * Gathers the app's Kotlin helpers for accessibility, views, navigation, dialogs, accounts and
 * cards, and images. Most are thin wrappers that forward to Utils, JwtKeyUtils, Glide or the
 * package's top-level functions and add null checks or default arguments. The only mutable state
 * is currentSourceIdp: the sign-in flow writes it and resetVariables sets it back to the NONE
 * provider. Work that must leave the caller's thread, such as opening the dashboard or downloading
 * a logo, runs in a new coroutine scope so the call returns at once.
 */
package com.utilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.cardissue.CardSuccessResult
import app.keyexchange.JwtKeyUtils
import app.prefs.PreferenceStore
import app.resources.ResourceIds
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.bumptech.glide.Glide
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.dorbedex.dorbedex.R
import com.google.android.material.snackbar.Snackbar
import com.login.LoginCallbacks
import com.login.SsoProvider
import com.quarevex.IssueCardListener
import com.quarevex.SsoNotificationFragment
import com.telsanor.model.submodel.Card
import com.utilities.singleton.DataHolder
import com.zenmedex.model.Organization
import dialog.DialogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * The app's Kotlin helpers. Callers reach them as UtilsNew.x from Kotlin and UtilsNew.INSTANCE.x
 * from Java. Several bodies stand in their own files in this package (callDashboardAfterDelay,
 * userProfileUpdatePost, insertCardLogo, downloadImageBytes, compressToFile, ...).
 */
object UtilsNew {

    /** The identity provider of the sign-in that is in progress (SsoProvider values). */
    var currentSourceIdp: String? = null

    /**
     * Kotlin already gives the property a JVM setter named setCurrentSourceIdp, so this function
     * needs another JVM name or the two signatures would clash.
     */
    @JvmName("updateCurrentSourceIdp")
    fun setCurrentSourceIdp(sourceIdp: String?) {
        currentSourceIdp = sourceIdp
    }

    /**
     * Renamed to avoid the same clash with the property's generated getter.
     */
    @JvmName("readCurrentSourceIdp")
    fun getCurrentSourceIdp(): String? = currentSourceIdp

    /**
     * Integer division truncates: 12,999 ms gives 12 s.
     */
    val currentTimeSeconds: Long
        get() = System.currentTimeMillis() / 1000

    /**
     * Renamed so it does not clash with the property's own getCurrentTimeSeconds getter.
     */
    @JvmName("readCurrentTimeSeconds")
    fun getCurrentTimeSeconds(): Long = currentTimeSeconds

    /** Clears the per-flow state when a screen starts a new flow. */
    fun resetVariables() {
        // Sets the NONE provider's value rather than null, so later reads get a real string.
        currentSourceIdp = SsoProvider.NONE.value
    }

    // ---- accessibility ----

    fun delegateAccessibility(view: View, content: String, role: String? = null, className: String? = null) {
        // The role and class name pass to RoleAccessibilityDelegate as given, nulls included.
        ViewCompat.setAccessibilityDelegate(view, RoleAccessibilityDelegate(content, role, className))
    }

    fun delegateAccessibilityField(view: View, label: String?, value: String?) {
        // Null parts drop out: label "Email" with value null reads "Email", and two nulls give an
        // empty description.
        delegateAccessibility(view, listOfNotNull(label, value).joinToString(" "))
    }

    /** Sets the description after the view has settled, and announces it when asked. */
    fun setDelayedAccessibility(view: View, content: String, announce: Boolean) {
        // The block is posted to the view's queue, so it runs later on the main thread and not
        // during this call.
        view.postDelayed({
            view.contentDescription = content
            if (announce) view.announceForAccessibility(content)
        }, 500)
    }

    fun isAccessibilityEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Both checks must hold, so a service that is on without touch exploration gives false.
        return manager.isEnabled && manager.isTouchExplorationEnabled
    }

    // ---- views ----

    fun dpToPx(dp: Int, context: Context? = null): Int {
        // Without a context, the system resources supply the density. For example, 3 dp at density
        // 1.5 is 4.5 px, which truncates to 4.
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
    }

    fun getUnderlinedText(text: String): SpannableString {
        val content = SpannableString(text)
        // The span runs from 0 to the full length, so the whole text is underlined.
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        return content
    }

    fun setHyperLink(
        context: Context, parent: View, textView: TextView, linkText: String?, value: String?,
        type: String?, color: Int
    ) {
        // Utils receives empty strings in place of nulls, while the spoken description on the
        // parent joins only the parts that are not null.
        Utils.setTextViewHyperLink(context, textView, linkText.orEmpty(), value.orEmpty(), type.orEmpty(), color)
        delegateAccessibility(parent, listOfNotNull(linkText, value).joinToString(" "))
    }

    fun setPhoneLink(textView: TextView, color: Int) = Utils.setPhoneLink(textView, color)

    fun isNull(value: String?): Boolean = Utils.isNull(value)

    fun showSnackBar(context: Context, view: View, message: String, isError: Boolean) {
        // Only a CoordinatorLayout goes through Utils.showSnackBar with the error flag; any other
        // view gets a plain long Snackbar. In both cases the message is also announced.
        if (view is CoordinatorLayout) {
            Utils.showSnackBar(view, message, isError)
        } else {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
        }
        view.announceForAccessibility(message)
    }

    fun setWebSettings(settings: WebSettings) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Overview mode with a wide viewport makes pages zoom out to fit the screen width, and the
        // zoom controls stay off.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
    }

    fun displayImageFromUrlWithPlaceholder(imageView: ImageView, url: String, placeholder: Int = R.drawable.banner_placeholder) {
        // The same drawable shows while the image loads and when the load fails.
        Glide.with(imageView.context).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }

    fun displayMediaFromUrl(imageView: ImageView, url: String) {
        Glide.with(imageView.context).load(url).into(imageView)
    }

    fun hideKeyboard(fragment: Fragment) {
        // A fragment with no view, before its view exists or after it is gone, leaves the keyboard
        // as it is.
        val view = fragment.view ?: return
        val manager = fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(fragment: Fragment, editText: EditText) {
        // Focus comes first so the keyboard has a target. SHOW_IMPLICIT only asks, and the system
        // may decline.
        editText.requestFocus()
        val manager = fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun getScreenBrightness(activity: Activity): Float {
        val brightness = activity.window.attributes.screenBrightness
        // A negative value means the window follows the system setting.
        return if (brightness < 0) 0f else brightness
    }

    fun setScreenBrightness(activity: Activity, brightness: Float) {
        val params = activity.window.attributes
        params.screenBrightness = brightness
        // Changing the attributes object alone does not reach the window; assigning it back
        // applies the new brightness.
        activity.window.attributes = params
    }

    /** Gives the window back to the system brightness after an enlarged barcode. */
    fun resetLayoutParameters(activity: Activity) {
        // BRIGHTNESS_OVERRIDE_NONE is negative, so getScreenBrightness reads it back as 0f.
        setScreenBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }

    // ---- navigation ----

    fun callFragmentWithoutBundle(fragment: Fragment, activity: FragmentActivity, name: String) =
        Utils.callFragmentWithoutBundle(fragment, activity, name)

    fun callFragmentWithBundle(fragment: Fragment, activity: FragmentActivity, name: String, bundle: Bundle) {
        // The arguments are set before the commit so the fragment finds them when it is created.
        // The transaction is named and tagged with name, so Back returns to the fragment it
        // replaced.
        fragment.arguments = bundle
        activity.supportFragmentManager.beginTransaction()
            .addToBackStack(name)
            .replace(ResourceIds.fragmentContainer, fragment, name)
            .commit()
    }

    /** Opens an organisation's card [fragment] for its card at [position]. */
    fun setFragment(
        fragment: Fragment, name: String, activity: FragmentActivity, bundle: Bundle, position: Int,
        cardName: String?, termsConditions: String?, organization: Organization
    ) {
        // The organisation is kept in DataHolder as well as in the bundle. The position travels as
        // text, so 3 becomes "3".
        DataHolder.organization = organization
        bundle.putString("CARD_NAME", cardName)
        bundle.putString("SELECT_DATA_POSITION", position.toString())
        bundle.putString("institute_name", organization.name)
        bundle.putString("TERMS_CONDITION", termsConditions)
        bundle.putParcelable("ORGANIZATION_MODEL", organization)
        callFragmentWithBundle(fragment, activity, name, bundle)
    }

    fun callSSONotificationFragment(
        activity: FragmentActivity, listener: IssueCardListener, email: String, sourceIdp: String?,
        instituteName: String?, logoUrl: String
    ) {
        val fragment = SsoNotificationFragment()
        fragment.setListener(listener)
        val bundle = Bundle()
        bundle.putString("source_idp", sourceIdp)
        bundle.putString("invite_email", email)
        bundle.putString("INSTITUTION_NAME", instituteName)
        bundle.putString("logo_url", logoUrl)
        // The fragment's simple class name serves as both the back-stack name and the tag.
        callFragmentWithBundle(fragment, activity, SsoNotificationFragment::class.java.simpleName, bundle)
    }

    fun launchActivity(activity: Activity, target: Class<*>) {
        activity.startActivity(Intent(activity, target))
        // The new activity starts first. finishAffinity then closes this activity and those below
        // it in the task, so Back cannot return to them.
        activity.finishAffinity()
    }

    fun launchDashboard(activity: Activity?) {
        // A null activity opens nothing.
        if (activity == null) return
        launchActivity(activity, DashboardNativeActivity::class.java)
    }

    /** Opens the dashboard, or the welcome screen when no account is stored. */
    fun callDashboard(preferences: PreferenceStore, context: Context, needsToDelay: Boolean = false) {
        // A context that is not a FragmentActivity opens nothing. Otherwise the work runs in a new
        // Main-dispatcher coroutine and this call returns at once.
        val activity = context as? FragmentActivity ?: return
        CoroutineScope(Dispatchers.Main).launch {
            callDashboardAfterDelay(activity, needsToDelay, preferences)
        }
    }

    /** Starts [target] with [bundle] and the flag [key] set. */
    fun startActivityPassBoolean(context: Context, target: Class<*>, bundle: Bundle, key: String) {
        val intent = Intent(context, target)
        // The flag is written into the caller's own bundle, so that bundle keeps it afterwards.
        bundle.putBoolean(key, true)
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

    fun getDeepLinkingDataFromUri(context: Context, param: String): String =
        Utils.getDeepLinkingDataFromUri(context, param)

    // ---- dialogs ----

    fun showUnsavedChangesDialog(
        fragmentManager: FragmentManager, currentFragment: Fragment?, activity: Activity,
        dialogViewModel: DialogViewModel
    ) {
        // With no current fragment, no dialog is shown.
        if (currentFragment == null) return
        // The dialog offers discard and keep editing, and UnsavedChangesDialogListener receives
        // the clicks along with the view model.
        DialogTwoButton(
            activity,
            activity.getString(R.string.unsaved_changes),
            activity.getString(R.string.unsaved_changes_message),
            activity.getString(R.string.discard),
            activity.getString(R.string.keep_editing),
            true,
            0,
            listener = UnsavedChangesDialogListener(dialogViewModel)
        ).show(fragmentManager, null)
    }

    fun showIncorrectEmailDialog(
        context: Context, actualEmail: String?, expectedEmail: String?, title: String,
        databaseHelper: DatabaseHelperDashBoardInfo, onRetry: () -> Unit, onCancel: () -> Unit
    ) {
        // A context that is not a FragmentActivity shows nothing, and in that case no token is
        // deleted either.
        val activity = context as? FragmentActivity ?: return
        // The token of the account that signed in by mistake is not kept.
        actualEmail?.let { deleteTokenIfTooOld(databaseHelper, it) }
        // An empty title falls back to the default string, and null emails show as empty text in
        // the message.
        DialogTwoButton(
            activity,
            title.ifEmpty { activity.getString(R.string.incorrect_email) },
            activity.getString(R.string.incorrect_email_message, actualEmail.orEmpty(), expectedEmail.orEmpty()),
            activity.getString(R.string.retry),
            activity.getString(R.string.cancel),
            listener = IncorrectEmailDialogListener(onRetry, onCancel)
        ).show(activity.supportFragmentManager, null)
    }

    /** The tips for taking an ID photo; closed only with its OK button. */
    fun showPhotoGridDialog(context: Context) {
        // Create a Dialog instance
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)

        // Inflate the custom layout
        val dialogView = LayoutInflater.from(context).inflate(R.layout.photo_tip_dialog, null, false)

        // Set up the OK button click listener
        val okButton = dialogView.findViewById<TextView>(R.id.okButton)
        okButton.setOnClickListener {
            dialog.dismiss()
        }

        // Set the dialog content view
        dialog.setContentView(dialogView)

        // Customize the dialog window's background
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // Transparent background

        // This overrides setCancelable(true) above, so the dialog can only be closed with the OK
        // button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    // ---- accounts, tokens and cards ----

    /** The primary email and the alternate emails of the signed-in account. */
    fun getAuthenticatedEmails(context: Context, preferences: PreferenceStore): ArrayList<String> {
        val emails = preferences.getStringList(context, "ALTERNATE_EMAILS")
        val primaryEmail = preferences.getSecureString(context, "EMAIL_ID")
        // The primary is added only when it is not empty and not already in the list, ignoring
        // case. So alternates "X" and primary "x" stay one entry.
        if (primaryEmail.isNotEmpty() && emails.none { it.equals(primaryEmail, true) }) emails.add(primaryEmail)
        return emails
    }

    /**
     * Matching ignores case. A null email matches nothing, so it counts as new.
     */
    fun isNewAuthenticatedEmail(email: String?, context: Context, preferences: PreferenceStore): Boolean =
        getAuthenticatedEmails(context, preferences).none { it.equals(email, true) }

    fun isMatchedWithAuthenticatedEmail(email: String?, context: Context): Boolean =
        !isNewAuthenticatedEmail(email, context, PreferenceStore())

    fun getJwtData(token: String?, claim: String): String? = JwtKeyUtils.getJwtClaim(token, claim)

    /**
     * Reads the "uid" claim through the same helper that getJwtData uses.
     */
    fun getUIDFromJwt(token: String?): String? = JwtKeyUtils.getJwtClaim(token, "uid")

    fun isTokenExpired(token: String?): Boolean = JwtKeyUtils.isJwtExpired(token)

    suspend fun userProfileUpdatePost(
        context: Context, preferences: PreferenceStore, token: String, callbacks: LoginCallbacks
    ): Boolean = userProfileUpdatePost(preferences, context, token, callbacks)

    fun authenticateWithCustomSSO(context: Context, cardSuccess: CardSuccessResult, preferences: PreferenceStore) =
        Utils.loginSSO(context, cardSuccess, preferences)

    /**
     * True when the card needs its organisation's single sign-on and no stored token belongs to
     * it, i.e. the card stays deactivated until the user signs in there.
     */
    fun isCardSSOActivated(card: Card, databaseHelper: DatabaseHelperDashBoardInfo): Boolean {
        // A card without SSO settings gives false.
        val ssoSettings = card.ssoSettings ?: return false
        // forceSso goes through its string form, so only a value that reads "true" in any case
        // passes; "yes" or null gives false.
        if (!ssoSettings.forceSso.toString().toBoolean()) return false
        val token = databaseHelper.getToken(card.instituteId, ssoSettings.sourceIdp, ssoSettings.ssoEnabledEmail)
        // True when the token looked up for this institute, provider and email is not among all
        // stored SSO tokens.
        return !databaseHelper.allSSOTokens.contains(token)
    }

    fun isRegionPresentInDB(region: String?, databaseHelper: DatabaseHelperDashBoardInfo): Boolean =
        region != null && databaseHelper.allRegionAbbr.contains(region)

    /**
     * A null context counts as offline.
     */
    fun isInternetAvailable(context: Context?): Boolean = context != null && Utils.isNetworkAvailable(context)

    /** The cards stored for the default region, in their dashboard order. */
    fun getCardFieldsData(
        context: Context, databaseHelper: DatabaseHelperDashBoardInfo, cards: ArrayList<Card>,
        preferences: PreferenceStore
    ): ArrayList<Card> {
        val region = preferences.getSecureString(context, "DEFAULT_REGION")
        // The caller's list is emptied and refilled, so the returned list is that same object.
        // sortBy is stable, so cards with equal positions keep their database order.
        cards.clear()
        cards.addAll(databaseHelper.getCardFieldsData(region))
        cards.sortBy { it.position }
        return cards
    }

    fun storeCardWithFieldsData(
        context: Context, cards: ArrayList<Card>, databaseHelper: DatabaseHelperDashBoardInfo, region: String,
        preferences: PreferenceStore
    ) {
        Utils.storeCardWithFieldsData(cards, databaseHelper, region)
        // The sync time is stamped after the cards are stored.
        preferences.putLong(context, "CARD_LAST_SYNCED", System.currentTimeMillis())
    }

    // ---- images ----

    fun getImageBytesFromUrl(url: String): ByteArray? = downloadImageBytes(url)

    /** Downloads a card logo into the logo cache; the callback runs once, on the main thread. */
    fun downloadAndInsertCardLogo(
        cardId: String, logoType: String, logoUrl: String, databaseHelper: DatabaseHelperDashBoardInfo,
        callback: (isSuccess: Boolean, msg: String?) -> Unit
    ) {
        // Runs on the IO dispatcher. The outcome picks one reporter: success, an error with its
        // exception, or a plain failure when neither applies.
        CoroutineScope(Dispatchers.IO).launch {
            insertCardLogo(logoUrl, databaseHelper, cardId, logoType) { success, error ->
                when {
                    success -> reportLogoDownloadSuccess(callback)
                    error != null -> reportLogoDownloadException(callback, error)
                    else -> reportLogoDownloadFailure(callback)
                }
            }
        }
    }

    /**
     * hasAlpha tells whether the bitmap may carry alpha; it does not check whether any pixel is
     * actually transparent.
     */
    fun bitmapHasTransparency(bitmap: Bitmap): Boolean = bitmap.hasAlpha()

    /** Scales a bitmap down so that its longer side is at most 1920 px. */
    fun optimizeBitmapForSaving(bitmap: Bitmap): Bitmap {
        val maxSide = 1920
        val longer = maxOf(bitmap.width, bitmap.height)
        // A bitmap that is already small enough comes back as the same object, and nothing is ever
        // scaled up.
        if (longer <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longer
        // For example, 4000×3000 gives a scale of 0.48 and a result of 1920×1440, which keeps the
        // aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }

    /** Saves one bitmap in the cache folder under [name] and returns its path. */
    fun saveSingleBitmap(context: Context, bitmap: Bitmap, name: String): String {
        val optimizedBitmap = optimizeBitmapForSaving(bitmap)
        // A bitmap that can carry alpha is saved as PNG to keep it, and any other as JPEG. The
        // extension follows, so "Image" becomes "Image.png" or "Image.jpg".
        val png = bitmapHasTransparency(optimizedBitmap)
        val file = File(context.cacheDir, name + if (png) ".png" else ".jpg")
        compressToFile(file, optimizedBitmap, if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG)
        return file.absolutePath
    }

    /** Deletes the image files that earlier saves left in the cache folder. */
    fun deleteImageFiles(context: Context) {
        // listFiles gives null when the folder can't be listed, and then nothing is deleted. Only
        // files whose names start with "Image." or "IMG_" are deleted.
        context.cacheDir.listFiles()?.filter {
            it.isFile && (it.name.startsWith("Image.") || it.name.startsWith("IMG_"))
        }?.forEach { it.delete() }
    }

    /** Crops the middle of [bitmap] to the aspect ratio "w:h". */
    fun resizeBitmapToAspectRatio(bitmap: Bitmap?, ratio: String): Bitmap? {
        if (bitmap == null) return null
        // A part that is not a number throws NumberFormatException, and a ratio without a colon
        // throws an index error.
        val parts = ratio.split(":").map { it.trim().toFloat() }
        val target = parts[0] / parts[1]
        var width = bitmap.width
        var height = bitmap.height
        // For example, 4000×3000 with "3:4" gives a target of 0.75. The bitmap's ratio of 1.33 is
        // wider, so the width becomes 2250, cut from x = 875 with the full height.
        if (width.toFloat() / height > target) width = (height * target).toInt() else height = (width / target).toInt()
        return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
    }
}
