package com.dorbedex.dorbedex

import app.about.SettingsFragment
import android.os.StrictMode
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.reflect.TypeToken
import com.zenmedex.model.Organization
import com.utilities.Constants
import com.utilities.IDialogBoxListener
import com.utilities.IDialogPermissionListener
import com.utilities.Utils
import dialog.DialogViewModel
import java.util.Comparator
import app.prefs.PreferenceStore
import app.resources.ResourceIds
import timber.log.Timber

@Suppress("DuplicatedCode")
open class BaseDashboardActivity : AppCompatActivity() {

    class InputDialogListener(
        private val sourceName: String,
        private val activity: BaseDashboardActivity
    ) : IDialogBoxListener {

        override fun getInputData(input: CharSequence) {}
        override fun getListSelectData(
            i: Int,
            selectData: String,
            selectDataUrl: String,
            organization: Organization,
        ) {
        }
        override fun onDialogCancelPressed() {
            // Cancelling does not record a source and falls back to the native dashboard.
            activity.navigateToNativeDashboard()
        }

        override fun onDialogOkPressed() {
            // The source name is stored in the session before navigating, so the dashboard can
            // read it when it opens.
            SessionState.getInstance()?.setSourceName(sourceName.toString())
            activity.navigateToDashboard()
        }

    }

    class CardIdComparator : Comparator<Card> {
        /**
         * Cards are ordered by ascending cardId. compareValues places null ids first.
         */
        override fun compare(card1: Card, card2: Card): Int =
            compareValues(card1.cardId, card2.cardId)
    }

    class ViewModelFactoryProvider(
        private val activity: ComponentActivity
    ) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    class ViewModelStoreProvider(
        private val activity: ComponentActivity
    ) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val activity: ComponentActivity
    ) : () -> CreationExtras {

        override fun invoke(): CreationExtras {
            // An explicitly supplied producer takes priority. The activity's default extras are
            // used only when no producer was given.
            return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
        }
    }

    class NoOpPermissionListener : IDialogPermissionListener {
        override fun onDialogAllowPressed() {}
        override fun onDialogDenyPressed() {}
    }

    class NoOpPermissionListenerAlt : IDialogPermissionListener {
        override fun onDialogAllowPressed() {}
        override fun onDialogDenyPressed() {}
    }

    class CardListTypeToken : TypeToken<ArrayList<Card>>()

    private fun refreshCards(cards: ArrayList<Card>) {
        /**
         * Existing fragments are removed before reloading, so cards from the previous load do not
         * remain stacked underneath.
         */
        Utils.removeAllFragments(supportFragmentManager)
        loadCardsData(cardSource, cards)
    }

    private fun initDashboard() {
        prefs = PreferenceStore()
        databaseHelper = DatabaseHelperDashBoardInfo.getInstance(applicationContext)
        Constants.setGoogleLoginClicked(false)
    }

    private fun setupScreen() {
        // The ViewModel is scoped to this activity and survives configuration changes. The
        // observers are tied to the activity lifecycle, so they stop when it is destroyed.
        dialogViewModel = ViewModelProvider(this)[DialogViewModel::class.java]
        dialogViewModel.okEvent.observe(this) { popBackStack() }
        dialogViewModel.cancelEvent.observe(this) {
            logNegativeClick()
        }

        Utils.setWindowFlags(this)
        try {
            // Replace the VM policy with one built from an empty builder
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            builder.detectFileUriExposure()
        } catch (e: Exception) {
            Timber.tag(TAG).d(e.toString())
        }

        // A transition is prepared only when fragments are already attached, as on a recreated
        // activity.
        if (supportFragmentManager.fragments.isNotEmpty()) {
            prepareFragmentTransition()
        }

        val currentFragment = supportFragmentManager.findFragmentById(ResourceIds.fragmentContainer)
        // The launch intent is replayed through onNewIntent unless the settings screen is already
        // showing, so restoring that screen does not send the user elsewhere.
        if (currentFragment !is SettingsFragment) {
            onNewIntent(intent)
        }

        // This callback is enabled from the start and is removed automatically with the activity's
        // lifecycle.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackNavigation()
            }
        })
    }

    private fun checkLockState(
        launchPassCode: Boolean,
        handleLock: Boolean,
        prefs: PreferenceStore
    ) {
        // Branch order matters: when the app is locked, a passcode launch takes priority over lock
        // handling. The session is marked unlocked only when neither applies.
        when {
            launchPassCode && Constants.isAppLocked() -> launchPassCode()
            handleLock && Constants.isAppLocked() -> handleLockState(prefs)
            else -> SessionState.getInstance()?.setLocked(false)
        }
    }

    private fun clearPinLock(prefs: PreferenceStore) {
        // The stored marker string is what indicates to other code that no device PIN lock is
        // active.
        prefs.putString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
    }

    private fun clearPinLockAlt(prefs: PreferenceStore) {
        prefs.putString(applicationContext, "KEY_IS_DEVICE_PIN", "IS_NOT_LOCKED")
    }
}
