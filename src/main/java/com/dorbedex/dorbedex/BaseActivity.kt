package com.dorbedex.dorbedex

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.AppLockScreenOpen
import com.utilities.Constants
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import app.prefs.PreferenceStore
import app.resources.ResourceIds
import timber.log.Timber

/**
 * BaseActivity
 *
 * Purpose:
 * - Provide shared activity behavior and abstraction layer for concrete screens.
 *
 * Primary responsibilities:
 * - Show and dismiss the shared progress dialog.
 * - Track the app lock state across the activity lifecycle.
 * - Forward activity results to the attached fragments.
 */
abstract class BaseActivity: AppCompatActivity(), LoginCallbacks, LoginUrls {

    private var lockManager: PreferenceStore? = null
    private lateinit var progressDialog: ProgressDialogFragment

    companion object {
        private fun applyWindowInsetsPadding(
            view: View,
            insets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Only top and bottom padding are set, from the status and navigation bars. Left and
            // right are forced to zero. The insets are returned unconsumed, so child views still
            // receive them.
            view.setPadding(0, statusBar.top, 0, navigationBar.bottom)
            return insets
        }

        var TAG = "BaseActivity"
    }

    protected abstract fun onBasePause()
    protected abstract fun onBaseResume()
    protected abstract fun onBaseStart()
    protected abstract fun getLayoutResId(): Int

    open fun setupViews() {}
    open fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {}
    open fun onLockStateChanged(isLocked: Boolean) {}


    /**
     * Coming back with a result comes from an in-app screen, so the lock flag is cleared. Each
     * fragment is called in its own try, so one failure does not stop the rest.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Constants.isLocked = false

        // Forward to all fragments
        supportFragmentManager.fragments.forEach {
            try {
                it.onActivityResult(requestCode, resultCode, data)
            } catch (e: Exception) {
                Timber.d(e)
            }
        }
    }

    /**
     * lifecycle functions to be override by the activity that inherits
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // setupViews runs before lockManager is created, so it must not rely on lockManager. If
        // anything throws here, the remaining setup steps are skipped and the error is only
        // logged.
        try {
            super.onCreate(savedInstanceState)
            Utils.setWindowFlags(this)

            setContentView(getLayoutResId())
            // Initialize views or other UI setup
            setupViews()

            // Preferences used by the app lock check
            lockManager = PreferenceStore()


            // Initialize or setup the intent received when app is opened
            onIntentReceived(savedInstanceState, intent)

        val rootView = findViewById<View>(ResourceIds.CONTAINER)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            applyWindowInsetsPadding(view, insets) // Modify padding
        }


        } catch (e: Exception) {
            Timber.d(e)
        }
    }


    override fun onStart() {
        try {
            super.onStart()
            // The flag is cleared and then recomputed only when the pass lock is enabled. It is
            // skipped while PassCodeActivity is already showing, so a second lock screen is not
            // opened.
            Constants.isLocked = false
            onBaseStart()
            if (Constants.SHOW_PASS_LOCK && !PassCodeActivity.isActive()) { //for not show default pincode initial prompt it should depend on Constants.SHOW_PASS_LOCK

                // Get the current Activity name
                val currentActivityName = AppLockScreenOpen.getCurrentActivityName(this)

                // Decide if we need to show the lock screen
                Constants.isLocked = AppLockScreenOpen.getOpenAppLockScreenInOnStart(
                        this,
                        currentActivityName,
                        lockManager!!,
                        Constants.isLocked
                    )
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    override fun onResume() {
        super.onResume()
        Constants.isLocked = false
        onBaseResume()
        ServiceClientProvider.getClient().register(this)
    }

    override fun onPause() {
        super.onPause()
        onBasePause()
        ServiceClientProvider.getClient().unregister(this)
        // isFromWithinApp is a one-shot marker that is reset here. Any other pause marks the app
        // as locked.
        if (Constants.isFromWithinApp) {
            Constants.isLocked = false
            Constants.isFromWithinApp = false
        } else {
            Constants.isLocked = true
        }
    }

    override fun onLoginSuccess() {
        try {
            // No dismiss is attempted on a finishing or destroyed activity. If onLearnMore never
            // created the dialog, the lateinit access throws and is logged.
            if (!isFinishing && !isDestroyed) {
                progressDialog.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            Timber.d(e)
        } catch (e: IllegalStateException) {
            Timber.d(e)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    override fun onLearnMore() {
        try {
            // The dialog is created only once. onRegisterClicked needs it to exist before it is
            // called.
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialogFragment()
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    override fun onRegisterClicked() {
        try {
            // Keeps the same dialog from being shown twice.
            if (!progressDialog.isVisible) {
                progressDialog.show(supportFragmentManager, "ProgressDialogFragment")
            }
        } catch (e: IllegalArgumentException) {
            Timber.d(e)
        } catch (e: IllegalStateException) {
            Timber.d(e)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

}
