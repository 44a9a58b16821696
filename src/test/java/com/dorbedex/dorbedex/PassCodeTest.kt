package com.dorbedex.dorbedex

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import app.about.SettingsFragment
import app.prefs.PreferenceStore
import com.quarevex.AppScreens
import com.utilities.Constants
import com.utilities.PassTypeEnum
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import standin.AuthService
import standin.Backend
import standin.DeviceKeyStore
import standin.StartApp
import java.time.Duration

/**
 * Jobs 1.10 and 1.11: the app's pass code, set, used, changed and turned off in settings by a signed-in user on the
 * dashboard, through the app's own screens; the device (key store, lock screen, fingerprint) is played by
 * DeviceKeyStore and Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class PassCodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceStore()
    /** The activities on the task, the top one last. */
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val top get() = screens.last().get()

    @Before
    fun setUp() {
        Backend.reset()
        Backend.start()
        StartupTest.freshDatabase()
        DeviceKeyStore.install()
        newProcessLockState()
        signIn("ada@example.org")
        open(DashboardNativeActivity::class.java)
    }

    @After
    fun tearDown() {
        while (screens.isNotEmpty()) runCatching { screens.removeLast().pause().stop().destroy() }
        DeviceKeyStore.uninstall()
        newProcessLockState()
    }

    /** The process-wide lock state a new process starts with (static fields outlive a test). */
    private fun newProcessLockState() {
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false
        SettingsFragment.currentPassType = PassTypeEnum.NONE
        SettingsFragment.pendingPassType = PassTypeEnum.NONE
    }

    @Test
    fun codeSetInSettingsLocksTheAppOnReturnAndUnlocksIt() {
        biometrics().setCanAuthenticate(false)
        setCode(1, 2, 3, 4)
        assertTrue(switch().isChecked)
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.table_layout_change_pass).visibility)

        leaveAndComeBack()
        val lock = next()
        assertTrue(texts().contains(app.getString(R.string.lock_screen_unlock_msg)))
        // No fingerprint is enrolled on this device: the lock offers the pass code only.
        assertEquals(View.GONE, lock.findViewById<View>(R.id.linear_finger).visibility)
        enter(1, 2, 3, 4)

        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        back()
        assertTrue(top is DashboardNativeActivity)
        assertNull(shadowOf(top).peekNextStartedActivity())
    }

    @Test
    fun wrongCodeIsRefused() {
        setCode(1, 2, 3, 4)
        leaveAndComeBack()
        val lock = next()

        enter(4, 3, 2, 1)

        assertFalse(lock.isFinishing)
        assertTrue(texts().contains(app.getString(R.string.enter_correct_pin)))
    }

    @Test
    fun aConfirmationThatDiffersSavesNoCode() {
        openSettings()
        tap(switch())
        next()
        enter(1, 2, 3, 4)
        assertTrue(texts().contains(app.getString(R.string.confirm_your_pin)))

        enter(1, 2, 3, 5)

        assertTrue(texts().contains(app.getString(R.string.please_enter_same_pin)))
        assertFalse(top.isFinishing)
        assertEquals("", prefs.getSecureString(app, "PASS_CODE"))
    }

    @Test
    fun codeIsChangedInSettings() {
        setCode(1, 2, 3, 4)

        openSettings()
        top.findViewById<View>(R.id.table_layout_change_pass).performClick()
        settle()
        next()
        assertTrue(texts().contains(app.getString(R.string.enter_your_four_digit_passcode)))
        enter(5, 7, 9, 0)
        enter(5, 7, 9, 0)
        back()

        leaveAndComeBack()
        val lock = next()
        enter(1, 2, 3, 4)
        assertFalse(lock.isFinishing)
        enter(5, 7, 9, 0)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun turningTheSwitchOffAsksForTheCodeAndEndsTheLock() {
        setCode(1, 2, 3, 4)

        openSettings()
        tap(switch())
        next()
        assertTrue(texts().contains(app.getString(R.string.lock_screen_unlock_msg)))
        enter(1, 2, 3, 4)
        back()

        assertFalse(switch().isChecked)
        assertEquals(View.GONE, top.findViewById<View>(R.id.table_layout_change_pass).visibility)
        assertEquals("IS_NOT_LOCKED", prefs.getSecureString(app, "KEY_IS_LOCKED"))
        leaveAndComeBack()
        assertNull(shadowOf(top).peekNextStartedActivity())
    }

    @Test
    fun fingerprintUnlocksTheApp() {
        val lock = lockWithFingerprint()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.linear_finger).visibility)

        lock.findViewById<View>(R.id.finger_print_image).performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()

        assertTrue(lock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        assertTrue(DeviceKeyStore.aliases().contains("default_key"))
    }

    @Test
    fun aFailedOrCancelledFingerprintLeavesTheAppLocked() {
        val lock = lockWithFingerprint()
        assertTrue(Constants.isLocked)

        lock.findViewById<View>(R.id.finger_print_image).performClick()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        settle()

        assertFalse(lock.isFinishing)
        assertTrue(Constants.isLocked)
    }

    @Test
    fun forgotCodeLogsOutToTheWelcomeScreen() {
        setCode(1, 2, 3, 4)
        leaveAndComeBack()
        val lock = next()

        lock.findViewById<View>(R.id.forgot_pin_text).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(StartApp.Device.texts(dialog.window!!.decorView).contains(app.getString(R.string.reset_pin)))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals(WelcomeAddIdCard::class.java.name, shadowOf(lock).peekNextStartedActivity().component!!.className)
        assertEquals("", prefs.getSecureString(app, "SUCCESS_DASHBOARD"))
        assertEquals("", prefs.getSecureString(app, "PASS_CODE"))
    }

    /** The state the app keeps after a sign-in (as EmailVerifyCodeActivity stores it), and its server session. */
    private fun signIn(email: String) {
        val userToken = "user-token-1"
        val deviceToken = "device-token-1"
        prefs.putString(app, "DEFAULT_REGION", "US")
        prefs.putString(app, "USER_TOKEN", userToken)
        prefs.putString(app, "DEVICE_TOKEN", deviceToken)
        prefs.putString(app, "EMAIL_ID", email)
        prefs.putString(app, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD")
        prefs.putBoolean(app, SharedPreferenceConstants.KEY_IS_REGISTERED, true)
        Backend.regions.getValue("US").register(email)
        AuthService.sessions[userToken] = AuthService.Session(email, "US", userToken, deviceToken)
    }

    /** A device with a secure lock screen and an enrolled fingerprint; the code 1234 is set and the lock screen shows. */
    private fun lockWithFingerprint(): Activity {
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsKeyguardSecure(true)
        biometrics().apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        setCode(1, 2, 3, 4)
        leaveAndComeBack()
        return next()
    }

    /** Opens settings from the dashboard, turns the pass code switch on and enters the code twice; settings stay open. */
    private fun setCode(vararg digits: Int) {
        openSettings()
        tap(switch())
        next()
        enter(*digits)
        enter(*digits)
        back()
        assertEquals("IS_LOCKED", prefs.getSecureString(app, "KEY_IS_LOCKED"))
    }

    /** Settings, as the dashboard's toolbar opens them. */
    private fun openSettings() {
        AppScreens.openSettings(top)
        settle()
    }

    /** The device's biometrics (Robolectric's default device has a usable one). */
    private fun biometrics() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    private fun switch() = top.findViewById<CompoundButton>(R.id.switch_compat)

    private fun texts() = StartApp.Device.texts(top.window.decorView)

    private fun open(type: Class<out Activity>, intent: Intent = Intent(app, type)) {
        screens.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens.lastOrNull()?.stop()
        screens.addLast(controller)
        settle()
    }

    /** Opens the activity that the top one started, as Android does. */
    private fun next(): Activity {
        val started = shadowOf(top).nextStartedActivity ?: error("no activity was started")
        @Suppress("UNCHECKED_CAST")
        open(Class.forName(started.component!!.className) as Class<out Activity>, started)
        return top
    }

    /** The top activity has finished: its result goes to the one below, which comes back to the front. */
    private fun back() {
        val finished = screens.removeLast()
        assertTrue(finished.get().isFinishing)
        finished.pause()
        val below = shadowOf(top)
        below.nextStartedActivityForResult?.let {
            below.receiveResult(it.intent, shadowOf(finished.get()).resultCode, shadowOf(finished.get()).resultIntent)
        }
        screens.last().restart().resume()
        finished.stop().destroy()
        settle()
    }

    /** The user leaves the app (home) and opens it again, from the dashboard's cards (settings closed with back). */
    private fun leaveAndComeBack() {
        val dashboard = top as DashboardNativeActivity
        if (dashboard.supportFragmentManager.findFragmentById(R.id.fragment_container) is SettingsFragment) {
            dashboard.onBackPressedDispatcher.onBackPressed()
            settle()
        }
        assertTrue(dashboard.supportFragmentManager.findFragmentById(R.id.fragment_container) == null)
        screens.last().pause().stop()
        screens.last().restart().resume()
        settle()
    }

    /** Taps these keys of the pass code pad; the screen checks the code half a second after the fourth. */
    private fun enter(vararg digits: Int) {
        val keys = intArrayOf(R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
            R.id.eight, R.id.nine)
        digits.forEach { top.findViewById<View>(keys[it]).performClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        settle()
    }

    /** A finger's tap: down and up on the view, so that the view is pressed while its click runs. */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        settle()
    }

    /** Lets the app's main-thread and background work (prefs on Dispatchers.IO, the network) finish. */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
