/*
 * Runs a four-digit PIN screen that either unlocks the app against a stored PIN or, when not
 * locked, takes a new PIN twice and stores it, with a fingerprint path and a forgot-PIN logout
 * alongside. Key taps go through onClick to onKeyPressed, which fills four digit-tag slots via
 * addDigit; the fourth tap schedules verifyPassCode, which picks its mode from the KEY_IS_LOCKED
 * preference and the heading text, then resets the slots. A correct PIN, a confirmed new PIN or a
 * fingerprint match reports through setResult and Utils.setResultFromActivityPutExtra, and the
 * SettingsFragment pass types decide whether the activity finishes itself. onCreate must bind
 * views before initKeyStore, which prepares the keystore key and decides whether the fingerprint
 * row shows. Logout outcomes arrive as subscribed events, with registration tied to the span
 * between onResume and onPause.
 */
package com.dorbedex.dorbedex

import analytics.AnalyticsTracker
import app.auth.remote.AuthError
import app.auth.remote.AuthRepository
import app.auth.remote.LogoutResult
import org.greenrobot.eventbus.Subscribe
import fingerprint.FingerprintHandler
import app.prefs.PreferenceStore
import app.about.SettingsFragment

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.raltaria.CircleRippleLayout
import com.login.LoginCallbacks
import com.login.ServiceClientProvider
import com.zenmedex.model.Organization
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.DialogBox
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.LocaleManager
import com.utilities.PassTypeEnum
import com.utilities.ProgressDialogFragment
import com.utilities.Utils

import java.security.KeyStore
import java.security.KeyStoreException
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale
import java.util.Objects

import javax.crypto.Cipher
import javax.crypto.KeyGenerator

import timber.log.Timber

class PassCodeActivity : AppCompatActivity(), FingerprintHandler.FingerprintListener, View.OnClickListener, LoginCallbacks {
    /**
     * Wraps the base context in one whose resources use the language LocaleManager reports, before
     * super receives it, so every string and the digit formatting in bindViews follow that
     * language rather than the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        val localeToSwitchTo = LocaleManager.getLanguage(newBase)
        val localeUpdatedContext = LocaleManager.updateResources(newBase, localeToSwitchTo)
        super.attachBaseContext(localeUpdatedContext)
    }

    /**
     * Labels inside the keypad keys; bindViews fills them with locale-formatted digits, while the
     * clickable keys are the CircleRippleLayout fields below.
     */
    private lateinit var tvOne: TextView
    private lateinit var tvTwo: TextView
    private lateinit var tvThree: TextView
    private lateinit var tvFour: TextView
    private lateinit var tvFive: TextView
    private lateinit var tvSix: TextView
    private lateinit var tvSeven: TextView
    private lateinit var tvEight: TextView
    private lateinit var tvNine: TextView
    private lateinit var tvZero: TextView
    /**
     * The four bullets mirror how many of firstDigit to fourthDigit are set: filled up to the last
     * set slot, empty after it.
     */
    private lateinit var imageBulletOne: ImageView
    private lateinit var imageBulletTwo: ImageView
    private lateinit var imageBulletThree: ImageView
    private lateinit var imageBulletFour: ImageView
    /**
     * Clickable keypad keys; onKeyPressed maps each one's view id to a digit tag.
     */
    private lateinit var textOne: CircleRippleLayout
    private lateinit var textTwo: CircleRippleLayout
    private lateinit var textThree: CircleRippleLayout
    private lateinit var textFour: CircleRippleLayout
    private lateinit var textFive: CircleRippleLayout
    private lateinit var textSix: CircleRippleLayout
    private lateinit var textSeven: CircleRippleLayout
    private lateinit var textEight: CircleRippleLayout
    private lateinit var textNine: CircleRippleLayout
    private lateinit var textZero: CircleRippleLayout
    private lateinit var imageFingerPrint: CircleRippleLayout
    /**
     * Row holding the fingerprint key; initKeyStore decides whether it shows.
     */
    private lateinit var linearLayoutFinger: LinearLayout
    /**
     * Host view for every snackbar this screen shows.
     */
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Only assigned in onLearnMore; onRegisterClicked checks isInitialized before showing it.
     */
    private lateinit var mProgressDialogBox: ProgressDialogFragment
    private lateinit var mKeyStore: KeyStore
    private lateinit var mKeyGenerator: KeyGenerator
    private lateinit var preferences: SharedPreferences
    /**
     * Assigned in initKeyStore; stays null if no AES/GCM cipher can be obtained, since that
     * failure is only logged.
     */
    private var cipher: Cipher? = null
    // true when fingerprint authentication cannot be used on this device
    private var fingerprintEnabled = false
    /**
     * This heading's text doubles as state: verifyPassCode treats the confirm_your_pin text as the
     * second step of PIN setup.
     */
    private lateinit var textFourDigitPassCode: TextView
    private lateinit var textViewEnterFourDigit: TextView
    private lateinit var imageCrossButton: TextView
    private lateinit var imageBackButton: TextView
    private lateinit var mTextViewForgotPin: TextView
    /**
     * Analytics parameter maps reused across events; each event overwrites the same keys rather
     * than starting from an empty map.
     */
    private val successParams : HashMap<String?,String?> = HashMap()
    private val failureParams : HashMap<String?,String?> = HashMap()
    /**
     * Holds PASS_CODE, KEY_IS_LOCKED and the other flags this class reads and writes.
     */
    private val prefs = PreferenceStore()
    private val eventHelper = AuthRepository()

    /**
     * Built on the first read of fingerprintHelper, which happens in initKeyStore or on a
     * fingerprint tap; the activity is passed for every constructor argument.
     */
    private val fingerprintHelperLazy = lazy {
        FingerprintHandler(this, this, this)
    }

    // Initialize it when you need it

    private val fingerprintHelper: FingerprintHandler
        get() = fingerprintHelperLazy.value

    /**
     * Shows the progress dialog only if onLearnMore has already created it and the activity is not
     * finishing; an IllegalArgumentException from showing it is logged, not thrown.
     */
    override fun onRegisterClicked() {
        try {
            if (!isFinishing) {
                if (::mProgressDialogBox.isInitialized)
                    mProgressDialogBox.show(supportFragmentManager, "ProgressDialogFragment")
            }
        } catch (e: IllegalArgumentException) {
            Timber.d(e.message)
        }
    }

    override fun onLearnMore() {
        // Creates the progress dialog without showing it; onRegisterClicked and onLoginSuccess act
        // on this instance.
        mProgressDialogBox = ProgressDialogFragment()

    }

    /**
     * Hides the progress dialog only if it is currently visible; an IllegalArgumentException is
     * logged.
     */
    override fun onLoginSuccess() {
        try {
            if (!isFinishing) {
                if (mProgressDialogBox.isVisible)
                    mProgressDialogBox.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            Timber.d(e.message)
        }

    }

    override fun onAuthenticationError(errorCode: Int, error: String) {
        // Shows the text the fingerprint handler passes in; errorCode is not used.
        Utils.showSnackBar(coordinatorLayout, error, true)
    }

    /**
     * A fingerprint match clears the lock flags and takes the same exit path as a correct PIN.
     */
    override fun onAuthenticationSucceeded() {
        Constants.isLocked = false
        Constants.appLocked = false
        onPassCodeSuccess()
    }
    /**
     * A non-matching finger leaves the screen and any entered digits unchanged, so the user may
     * retry or type the PIN.
     */
    override fun onAuthenticationFailed() {
    }

    /**
     * Prepares the Android keystore, key generator and cipher, then sets fingerprintEnabled and
     * the fingerprint row's visibility. Failing to get the keystore or generator throws, and
     * onCreate catches it, so the visibility and flag steps after it are skipped and
     * fingerprintEnabled keeps its initial false. It must run after bindViews because it touches
     * linearLayoutFinger.
     */
    private fun initKeyStore() {


        try {

            mKeyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }


        try {

            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

        } catch (e: Exception) {

            throw RuntimeException("Failed to get an instance of KeyGenerator", e)
        }



        try {
            Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_GCM + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE)
            // AES in GCM mode with no padding, matching the block mode and padding set on the key
            // in createKey.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_GCM + "/"
                        + KeyProperties.ENCRYPTION_PADDING_NONE)

        } catch (e: Exception) {
            Timber.d(e.message)
        }



        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val keyguardManager = getSystemService(KeyguardManager::class.java)

        // On Android 7.0 and later the row is hidden when the handler reports no fingerprint
        // support, and shown only in unlock mode (KEY_IS_LOCKED equal to IS_LOCKED); in other
        // cases the layout's own visibility stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (!fingerprintHelper.isFingerprintAvailable())
            {
                linearLayoutFinger.visibility=View.GONE
            } else
            {
                if(prefs.getSecureString(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true))
                {
                    linearLayoutFinger.visibility=View.VISIBLE
                }
            }
        }


        // Case by case: no secure lock screen on 7.0 or later gives true; a secure lock screen
        // without fingerprint on 7.0 or later gives true; a secure lock screen with fingerprint
        // gives false and creates the key. Below 7.0 with no secure lock screen the value is
        // false, and below 7.0 with a secure lock screen but no fingerprint it keeps its previous
        // value.
        if (!keyguardManager.isKeyguardSecure)
        {
            fingerprintEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        } else
        {
            if (!fingerprintHelper.isFingerprintAvailable())
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    fingerprintEnabled = true
                }
            } else
            {
                fingerprintEnabled = false
                // The key is created only in the case where fingerprint authentication can run,
                // always under the same alias each time this screen is set up.
                createKey("default_key")
                if(prefs.getSecureString(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true))
                {
                    linearLayoutFinger.visibility=View.VISIBLE
                }
            }
        }
    }

    /**
     * Generates an AES key in the Android keystore under keyName for encrypt and decrypt with GCM
     * and no padding, bound to user authentication. Any failure, such as a parameter the device
     * rejects, is logged and the key is then not created.
     */
    fun createKey(keyName: String) {
        try {

            // A KeyStore instance must be loaded before use; the Android keystore takes no input
            // stream, hence null.
            mKeyStore.load(null)


            val builder = KeyGenParameterSpec.Builder("$keyName",
                    KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    // Require the user to authenticate to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)


            // Android 11 and later accept strong biometrics or the device credential with a
            // timeout of 0; Android 7.0 through 9 use the older validity-duration call; Android 10
            // matches neither branch and keeps only the settings above. In both branches a new
            // fingerprint enrolment invalidates the key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                builder.setInvalidatedByBiometricEnrollment(true)
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            {
                builder.setInvalidatedByBiometricEnrollment(true)
                builder.setUserAuthenticationValidityDurationSeconds(-1)

            }

            mKeyGenerator.init(builder.build())


            mKeyGenerator.generateKey()
        } catch (exc: Exception) {
             Timber.d(exc.message)
        }

    }

    /**
     * Looks up every view and sets digit labels through NumberFormat for the LocaleManager
     * language, so each key shows its digit in that locale's form; each key's accessibility text
     * is its label followed by the activate-button phrase.
     */
    private fun bindViews() {
        textFourDigitPassCode = findViewById(R.id.four_digit_passcode)
        mTextViewForgotPin=findViewById(R.id.forgot_pin_text)
        textViewEnterFourDigit = findViewById(R.id.enter_4_digit)
        imageBulletOne = findViewById(R.id.bullet_one)
        imageBulletTwo = findViewById(R.id.bullet_two)
        imageBulletThree = findViewById(R.id.bullet_three)
        imageBulletFour = findViewById(R.id.bullet_four)
        textOne = findViewById(R.id.one)
        textTwo = findViewById(R.id.two)
        textThree = findViewById(R.id.three)
        textFour = findViewById(R.id.four)
        textFive = findViewById(R.id.five)
        textSix = findViewById(R.id.six)
        textSeven = findViewById(R.id.seven)
        textEight = findViewById(R.id.eight)
        textNine = findViewById(R.id.nine)
        textZero = findViewById(R.id.zero)
        imageCrossButton = findViewById(R.id.cross_button)
        // The two strings are joined directly, so any spacing between them comes from the string
        // resources.
        Utils.delegateAccessibility(imageCrossButton, getString(R.string.clear_talkback) + getString(R.string.tts_activate_button))
        imageBackButton = findViewById(R.id.back_button)
        Utils.delegateAccessibility(imageBackButton, getString(R.string.back) + getString(R.string.tts_activate_button))
        imageFingerPrint = findViewById(R.id.finger_print_image)
        linearLayoutFinger = findViewById(R.id.linear_finger)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        tvOne = findViewById(R.id.tv_one)
        tvTwo = findViewById(R.id.tv_two)
        tvThree = findViewById(R.id.tv_three)
        tvFour = findViewById(R.id.tv_four)
        tvFive = findViewById(R.id.tv_five)
        tvSix = findViewById(R.id.tv_six)
        tvSeven = findViewById(R.id.tv_seven)
        tvEight = findViewById(R.id.tv_eight)
        tvNine = findViewById(R.id.tv_nine)
        tvZero = findViewById(R.id.tv_zero)
        val locale = Locale(LocaleManager.getLanguage(this))
        tvOne.text = NumberFormat.getInstance(locale).format(1L)
        Utils.delegateAccessibility(tvOne, tvOne.text.toString() + getString(R.string.tts_activate_button))
        tvTwo.text = NumberFormat.getInstance(locale).format(2L)
        Utils.delegateAccessibility(tvTwo, tvTwo.text.toString() + getString(R.string.tts_activate_button))
        tvThree.text = NumberFormat.getInstance(locale).format(3L)
        Utils.delegateAccessibility(tvThree, tvThree.text.toString() + getString(R.string.tts_activate_button))
        tvFour.text = NumberFormat.getInstance(locale).format(4L)
        Utils.delegateAccessibility(tvFour, tvFour.text.toString() + getString(R.string.tts_activate_button))
        tvFive.text = NumberFormat.getInstance(locale).format(5L)
        Utils.delegateAccessibility(tvFive, tvFive.text.toString()+  getString(R.string.tts_activate_button))
        tvSix.text = NumberFormat.getInstance(locale).format(6L)
        Utils.delegateAccessibility(tvSix, tvSix.text.toString() + getString(R.string.tts_activate_button))
        tvSeven.text = NumberFormat.getInstance(locale).format(7L)
        Utils.delegateAccessibility(tvSeven, tvSeven.text.toString() + getString(R.string.tts_activate_button))
        tvEight.text = NumberFormat.getInstance(locale).format(8L)
        Utils.delegateAccessibility(tvEight, tvEight.text.toString() + getString(R.string.tts_activate_button))
        tvNine.text = NumberFormat.getInstance(locale).format(9L)
        Utils.delegateAccessibility(tvNine, tvNine.text.toString() + getString(R.string.tts_activate_button))
        tvZero.text = NumberFormat.getInstance(locale).format(0L)
        Utils.delegateAccessibility(tvZero, tvZero.text.toString() + getString(R.string.tts_activate_button))
    }

    /**
     * Routes every click; digit keys pass a word tag to addDigit rather than the numeral, so the
     * stored PIN is the joined tags, e.g. keys 1, 2, 3, 0 give FirstSecondThirdZero.
     */
    private fun onKeyPressed(view: View) {
        when (view.id) {
            R.id.one -> addDigit("First")
            R.id.two -> addDigit("Second")
            R.id.three -> addDigit("Third")
            R.id.four -> addDigit("Fourth")
            R.id.five -> addDigit("Five")
            R.id.six -> addDigit("Six")
            R.id.seven -> addDigit("Seven")
            R.id.eight -> addDigit("Eight")
            R.id.nine -> addDigit("Nine")
            R.id.zero -> addDigit("Zero")
            // Removes only the last entered digit.
            R.id.cross_button -> clearBullets()
            // The button is disabled for one second so repeated taps cannot start several
            // authentications.
            R.id.finger_print_image ->
            {
                imageFingerPrint.isEnabled = false
                Handler().postDelayed({imageFingerPrint.isEnabled = true }, 1000)
                // In that case only a not-provided message appears; authentication starts only
                // when the flag is false.
                if (fingerprintEnabled)
                {
                    Utils.showSnackBar(coordinatorLayout, resources.getString(R.string.fingerprint_hardware_not_provide),
                            true)
                } else {
                    startFingerprintAuth()
                }
            }
            // Runs the same result logic as the system back key.
            R.id.back_button -> onBackPressed()
        }
    }

    /**
     * Single exit used by fingerprint success.
     */
    private fun onPassCodeSuccess() {
        returnPassCodeResult()
    }

    /**
     * Works as backspace: clears the highest filled slot and repaints all four bullets so the
     * filled ones match the remaining count. Example: with three digits set, thirdDigit is
     * cleared, bullets one and two stay filled, three and four become empty. With nothing entered
     * it does nothing.
     */
    private fun clearBullets()
    {
        if (firstDigit.isNotEmpty() && secondDigit.isNotEmpty() && thirdDigit.isNotEmpty() && fourthDigit.isNotEmpty()) {
            fourthDigit = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        } else if (firstDigit.isNotEmpty() && secondDigit.isNotEmpty() && thirdDigit.isNotEmpty()) {
            thirdDigit = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        } else if (firstDigit.isNotEmpty() && secondDigit.isNotEmpty()) {
            secondDigit = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        } else if (firstDigit.isNotEmpty()) {
            firstDigit = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        }
    }

    /**
     * Four entry slots filled in order by addDigit; an empty string marks an unfilled slot, and
     * verifyPassCode clears all four after each check.
     */
    private var firstDigit: String = ""
    private var secondDigit: String = ""
    private var thirdDigit: String = ""
    private var fourthDigit: String = ""
    /**
     * First entry during PIN setup, held until the confirming entry is compared against it; kept
     * after a mismatch, so the user retries only the confirmation.
     */
    private var previousPin: String = ""


    /**
     * Fills the lowest empty slot and its bullet. The checks rely on slots filling left to right,
     * so a later slot is empty whenever an earlier one is. Filling the fourth slot schedules
     * verification; further taps are ignored until verifyPassCode clears the slots.
     */
    private fun addDigit(mTag: String) {
        if (firstDigit.isEmpty() && secondDigit.isEmpty() && thirdDigit.isEmpty() && fourthDigit.isEmpty()) {
            firstDigit = mTag
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
        } else if (secondDigit.isEmpty() && thirdDigit.isEmpty() && fourthDigit.isEmpty()) {
            secondDigit = mTag
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
        } else if (thirdDigit.isEmpty() && fourthDigit.isEmpty()) {
            thirdDigit = mTag
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
        } else if (fourthDigit.isEmpty()) {
            fourthDigit = mTag
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_fill_circle, null))
            scheduleVerify()
        }
    }

    /**
     * The forgot-PIN view gets this listener here, but setupForgotPinLink later replaces it, so
     * its taps reach onForgotPinClicked instead of onKeyPressed.
     */
    private fun setClickListeners() {
        textOne.setOnClickListener(this)
        textTwo.setOnClickListener(this)
        textThree.setOnClickListener(this)
        textFour.setOnClickListener(this)
        textFive.setOnClickListener(this)
        textSix.setOnClickListener(this)
        textSeven.setOnClickListener(this)
        textEight.setOnClickListener(this)
        textNine.setOnClickListener(this)
        textZero.setOnClickListener(this)
        imageCrossButton.setOnClickListener(this)
        imageFingerPrint.setOnClickListener(this)
        imageBackButton.setOnClickListener(this)
        mTextViewForgotPin.setOnClickListener(this)
    }

    private fun startFingerprintAuth() {
        fingerprintHelper.authenticate()
    }

    /**
     * isActivityResumed lives in the companion, so isActive reports the last onResume or onPause
     * of any instance of this screen.
     */
    companion object {
        private var isActivityResumed: Boolean = false
        private val  TAG: String = PassCodeActivity::class.java.simpleName
        private var activityClassName = "com.dorbedex.dorbedex.PassCodeActivity1"
        fun isActive(): Boolean = isActivityResumed
    }

    /**
     * When the current pass type is CUSTOM it sets RESULT_OK and finishes; in every case it then
     * hands the OK result to Utils.setResultFromActivityPutExtra with false as the last argument.
     */
    private fun returnPassCodeResult() {
        if (SettingsFragment.currentPassType === PassTypeEnum.CUSTOM) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
        Utils.setResultFromActivityPutExtra(this, "PASS_CODE_KEY", "OK", false)
    }

    override fun onClick(v: View) {
        onKeyPressed(v)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setWindowFlags(this)
        setContentView(R.layout.activity_password)

        // Pads the root by the status bar height at the top and the navigation bar height at the
        // bottom so content stays clear of both; insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.constraintLayout)){
            view, insets ->
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0,
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            insets
        }
        // bindViews must come before everything below, since the listeners, heading text,
        // initKeyStore and bullet setup all use the bound views.
        bindViews()
        setClickListeners()
        Utils.changeWindowStatusBarColor(this, resources.getColor(R.color.blue_254687))
        // Unlock mode shows the unlock message and forgot-PIN link. Otherwise the screen is in PIN
        // setup, and the heading set here must differ from confirm_your_pin so the first four
        // digits count as the first entry.
        if(prefs.getSecureString(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true))
        {
            textFourDigitPassCode.text=resources.getString(R.string.lock_screen_unlock_msg)
            mTextViewForgotPin.visibility = View.VISIBLE
            textViewEnterFourDigit.visibility = View.GONE
        }
        else
        {
            // When the session is trimmed the heading asks for the four-digit passcode; otherwise
            // the layout's text stays.
            if(SessionState.getInstance()!!.isTrimmed())
                textFourDigitPassCode.text = resources.getString(R.string.enter_your_four_digit_passcode)
        }
        // Keystore problems are only logged, so the PIN pad still works without fingerprint
        // support.
        try {
            initKeyStore()
        } catch (e: Exception) {
            Timber.d(e.message)
        }
        // Starts with all bullets empty, matching the empty digit slots.
        imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
        imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))

        setupForgotPinLink()
    }

    /**
     * Registering only while resumed ties the subscribed logout handlers below to the visible
     * screen.
     */
    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        ServiceClientProvider.client.register(this)
    }

    override fun onPause() {
        super.onPause()
        isActivityResumed = false
        ServiceClientProvider.client.unregister(this)
    }

    /**
     * Sets the global SHOW_PASS_LOCK flag and the IS_REFRESH preference whenever this activity is
     * destroyed, whether it ended by success, cancel or back.
     */
    override fun onDestroy() {
        super.onDestroy()
        Constants.SHOW_PASS_LOCK=true
        prefs.putBoolean(this, "IS_REFRESH", true)
    }

    /**
     * Disables the link for one second so repeated taps do not open several dialogs, then builds
     * the reset-PIN dialog, whose OK logs the user out through LogoutDialogListener; the view
     * argument is not used.
     */
    private fun onForgotPinClicked(view: View) {
        mTextViewForgotPin.setEnabled(false) // Prevent further interactions

        Handler().postDelayed({
            enableForgotPinButton()
        }, 1000)  // 1000 milliseconds delay

        DialogBox(
                this,
                getResources().getString(R.string.reset_pin),
                getResources().getString(R.string.logout_status_msg),
                getResources().getString(R.string.ok),
                getResources().getString(R.string.back),
                LogoutDialogListener(this)
        )
    }
    private fun enableForgotPinButton() {
        mTextViewForgotPin.setEnabled(true)
    }
    /**
     * Appends, rather than replaces, a bold, underlined, light-primary-coloured copy of
     * forgot_pins after any text the view already holds, and installs the click listener that
     * overrides the one from setClickListeners.
     */
    private fun setupForgotPinLink() {

        val ssb: SpannableString = SpannableString(getString(R.string.forgot_pins))
        ssb.setSpan(ForegroundColorSpan(this.resources.getColor(R.color.primaryColorLight)), 0, ssb.length, 33)
        ssb.setSpan(UnderlineSpan(), 0, ssb.length, 0)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0,ssb.length, 0)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, ssb.length, 0)
        mTextViewForgotPin.append(ssb)
        Utils.delegateAccessibility(mTextViewForgotPin, getString(R.string.forgot_pins) + getString(R.string.tap_page_information))
        mTextViewForgotPin.movementMethod = LinkMovementMethod.getInstance()

        mTextViewForgotPin.setOnClickListener{ forgotPinView ->
            onForgotPinClicked(forgotPinView)
        }
    }

    /**
     * Waits 500 ms, so the fourth bullet is seen filled before verifyPassCode checks and clears
     * it.
     */
    private fun scheduleVerify() {
        Handler().postDelayed({
            verifyPassCode()
        }, 500)
    }


    /**
     * Unlock mode compares the four joined tags with the stored PASS_CODE. Setup mode has two
     * steps: under any heading other than confirm_your_pin the entry goes to previousPin and the
     * heading changes; under that heading the entry must equal previousPin to be stored. Example:
     * 1234 then 1234 stores FirstSecondThirdFourth; 1234 then 1235 shows please_enter_same_pin and
     * waits for another confirmation. Every outcome ends by clearing slots and bullets.
     */
    private fun verifyPassCode()
    {

        if(prefs.getSecureString(this, "KEY_IS_LOCKED").equals("IS_LOCKED", ignoreCase = true))
        {

            if (prefs.getSecureString(this, "PASS_CODE").equals(firstDigit + secondDigit + thirdDigit + fourthDigit, ignoreCase = true)) {
                Constants.isLocked = false
                Constants.appLocked = false


                // finish runs only for these pending pass types, while the Utils call after it
                // runs in every matching case.
                if (SettingsFragment.pendingPassType === PassTypeEnum.CUSTOM || SettingsFragment.pendingPassType === PassTypeEnum.DISABLE_CUSTOM || SettingsFragment.pendingPassType === PassTypeEnum.CHANGE_PIN) {
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
                Utils.setResultFromActivityPutExtra(this, "PASS_CODE_KEY", "OK", false)
            } else {
               Utils.showMessage(resources.getString(R.string.enter_correct_pin),this,true)
            }
        }
        else {
            textFourDigitPassCode.isFocusable = true
            textFourDigitPassCode.requestFocus()
            if (textFourDigitPassCode.text.toString().equals(this.resources.getString(R.string.confirm_your_pin), ignoreCase = true)) {
                if (previousPin.equals(firstDigit + secondDigit + thirdDigit + fourthDigit, ignoreCase = true)) {
                    prefs.putPin(this, "PASS_CODE", firstDigit + secondDigit + thirdDigit + fourthDigit)
                    Constants.isLocked = false
                    Constants.appLocked = false
                    if (SettingsFragment.pendingPassType === PassTypeEnum.CUSTOM || SettingsFragment.pendingPassType === PassTypeEnum.DISABLE_CUSTOM || SettingsFragment.pendingPassType === PassTypeEnum.CHANGE_PIN) {
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                    Utils.setResultFromActivityPutExtra(this, "PASS_CODE_KEY", "OK", false)
                } else {
                    Utils.showSnackBar(coordinatorLayout, resources.getString(R.string.please_enter_same_pin), true)
                }
            } else {
                previousPin = firstDigit + secondDigit + thirdDigit + fourthDigit
                textFourDigitPassCode.text = this.resources.getString(R.string.confirm_your_pin)
                textViewEnterFourDigit.visibility = View.GONE
            }
        }

            // Runs after every outcome, so a wrong PIN needs four fresh taps.
            firstDigit = ""
            secondDigit = ""
            thirdDigit = ""
            fourthDigit = ""
            imageBulletOne.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletTwo.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletThree.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))
            imageBulletFour.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_empty_circle, null))


    }

    /**
     * Codes found in ErrorCodeJson's list unlink the device when SUCCESS_DASHBOARD is set and
     * otherwise only show a snackbar; every error, listed or not, is logged as a failed logout
     * with the resolved message as its cause.
     */
    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: AuthError) {

        val list :List<String> = ErrorCodeJson.getErrorsCodeList()
        if (list.contains(myDeviceErrorEvent.errorCode))
        {

            if (prefs.getSecureString(this, "SUCCESS_DASHBOARD").isNotEmpty()) {
                Utils.unLinkDeviceFromOtherDevice(this, prefs, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage, coordinatorLayout)
            }
            else
            {
                Utils.showSnackBar(coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage), true)
            }
        }
        else {

            Utils.showSnackBar(coordinatorLayout, ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage), true)
        }

        failureParams["status"] = "failure"
        failureParams["cause"] = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(this, myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage)
        AnalyticsTracker.logEvent(AnalyticsTracker.LOGOUT_EVENT, failureParams)
    }

    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: LogoutResult) {

        // Only a success status, ignoring case, logs out; any other status is ignored with no
        // message.
        if (myDeviceResponseEvent.logoutData.status.equals("success", ignoreCase = true)) {

            // Clears all of this app's shown notifications before logging out.
            val nMgr =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            Objects.requireNonNull(nMgr).cancelAll()

            // Passes the server message and true; the dialog path in LogoutDialogListener passes
            // an empty message and false instead.
            Utils.logOutSuccess(this, myDeviceResponseEvent.logoutData.message, this.prefs, true)

            this.successParams["device-id"] = DeviceID().getDeviceId(this)
            this.successParams["status"] = "success"
            AnalyticsTracker.logEvent(AnalyticsTracker.LOGOUT_EVENT, this.successParams)
            // reset comes after logEvent, so the logout event is sent before the tracker's state
            // is cleared.
            AnalyticsTracker.reset()
        }
    }


    /**
     * Returns true without inflating anything, so no menu items appear.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * super runs first, then one of three paths sets the result: a launch carrying
     * FROM_SETTING_INTENT_TO_DISABLE_PIN hands a cancel result to Utils; a trimmed session
     * re-locks the app and cancels; otherwise pendingPassType becomes CANCELLED and the result is
     * cancelled.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (intent.hasExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN")) {
            if (SettingsFragment.pendingPassType === PassTypeEnum.CUSTOM || SettingsFragment.pendingPassType === PassTypeEnum.DISABLE_CUSTOM || SettingsFragment.pendingPassType === PassTypeEnum.CHANGE_PIN) {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
            Utils.setResultFromActivityPutExtra(this, "PASS_CODE_KEY", "CANCEL", true)
        } else {
            if (SessionState.getInstance()!!.isTrimmed()) {
                try {
                    SessionState.getInstance()?.setTrimmed(false)
                    // Storing IS_LOCKED makes the next launch of this screen open in unlock mode;
                    // any exception in this block is swallowed.
                    prefs.putPin(this, "KEY_IS_LOCKED", "IS_LOCKED")
                    if (SettingsFragment.currentPassType === PassTypeEnum.CUSTOM) {
                        setResult(Activity.RESULT_OK, Intent())
                        finish()
                    }
                    SettingsFragment.pendingPassType = PassTypeEnum.CANCELLED
                    setResult(Activity.RESULT_CANCELED, Intent())
                    finish()
                } catch (ignored: Exception) {
                }
            } else {
                SettingsFragment.pendingPassType = PassTypeEnum.CANCELLED
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
        }
    }


     /**
      * Callbacks for the reset-PIN dialog: OK logs out the same way as a successful logout
      * response, the others do nothing. Being nested rather than inner, it holds the activity
      * explicitly.
      */
     class LogoutDialogListener(private val activity: PassCodeActivity) : IDialogBoxListener {
        override fun onDialogOkPressed() {
            val nMgr = Objects.requireNonNull(activity).getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            Objects.requireNonNull(nMgr).cancelAll()
            Utils.logOutSuccess(activity, "", activity.prefs, false)
            activity.successParams["device-id"] = DeviceID().getDeviceId(activity)
            activity.successParams["status"] = "success"
            AnalyticsTracker.logEvent(AnalyticsTracker.LOGOUT_EVENT, activity.successParams)
            AnalyticsTracker.reset()
        }

        override fun onDialogCancelPressed() {
        }

        override fun getInputData(input: CharSequence)
        {
        }
         override fun getListSelectData(whichButton: Int, selectData: String, selectDataUrl: String,organization: Organization) {

         }
    }
}
