/*
 * Base fragment that hands view building to createView, keeps itself registered with the client
 * from ServiceClientProvider while resumed, restyles the action bar when the container holds a
 * PushNotificationFragment, and runs a shared progress dialog through the LoginCallbacks methods.
 * The isBusRegistered flag pairs registerSelf in onResume with unregisterSelf in onPause, so
 * repeated resumes or pauses do not register or unregister twice. The dialog must be created by
 * onLearnMore before onRegisterClicked can show it, and onLoginSuccess dismisses it by the tag
 * "ProgressDialogFragment" on the UI thread. Failures in these lifecycle steps are logged with
 * Timber instead of being thrown.
 */
package com.quarevex

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.media.PushNotificationFragment
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.login.LoginCallbacks
import com.login.LoginUrls
import com.login.ServiceClientProvider
import com.utilities.ProgressDialogFragment
import com.utilities.Utils
import timber.log.Timber

/**
 * base fragment class.
 */
abstract class BaseFragment : Fragment(), LoginCallbacks, LoginUrls{

    /**
     * True only between a successful register in registerSelf and the matching unregister in
     * unregisterSelf; both methods read it to skip repeat calls.
     */
    private var isBusRegistered: Boolean = false

    /**
     * Assigned only in onLearnMore; onRegisterClicked checks isInitialized first, so a show
     * request before onLearnMore only logs.
     */
    private lateinit var mProgressDialogBox : ProgressDialogFragment

    /** Hook for subclasses; empty by default. */
    @Suppress("unused")
    open fun onViewInflated(view: View?) {}

    /** Hook for subclasses; empty by default. */
    open fun onBaseReady() {}

    /**
     * Subclasses return their root view here; onCreateView passes its arguments through unchanged,
     * so whatever this returns becomes the fragment's view.
     */
    abstract fun createView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View?

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return createView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Any exception from hiding the keyboard is logged so that destruction still
            // completes.
            Utils.hideSoftKeyboard(activity)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // Passing false clears the custom up indicator set on resume while leaving up
            // navigation enabled.
            updateActionBar(false)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            unregisterSelf()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration happens before the action bar update, so an exception from updateActionBar
        // cannot skip it; updateActionBar catches its own exceptions anyway.
        registerSelf()
        updateActionBar(true)
    }

    fun registerBus(target: Any) {
        try {
            // A second register of the same target surfaces here as IllegalArgumentException,
            // which is only logged.
            ServiceClientProvider.getClient().register(target)
        } catch (e: IllegalArgumentException) {
            Timber.e("Otto Already registered")
        }

    }

    fun unregisterBus(target: Any) {
        try {
            ServiceClientProvider.getClient().unregister(target)
        } catch (e: IllegalArgumentException) {
            Timber.e("Otto Already unregistered")
        }

    }

    /**
     * Nothing in this class reads it; CardFeedBackTermsFragment sets it to true when a page starts
     * loading.
     */
    open var isCancelable: Boolean = false

    private fun updateActionBar(isFromResume: Boolean) {
        try{
            val activityCompat = (activity as AppCompatActivity?)
            if (activityCompat != null) {
                val fragment = activityCompat.supportFragmentManager.findFragmentById(ResourceIds.fragment_container)
                // The action bar is touched only when the fragment in fragment_container is a
                // PushNotificationFragment and a support action bar exists; otherwise nothing
                // changes.
                if (fragment is PushNotificationFragment) {
                    if (activityCompat.supportActionBar != null) {
                        if (isFromResume) {
                            activityCompat.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                            activityCompat.supportActionBar!!.setHomeAsUpIndicator(DrawableIds.action_bar_icon)
                            activity?.setTitle(getString(StringIds.action_bar_title))
                            // The title is set through the activity and then read back from the
                            // action bar, so the bold and 1.05x size spans wrap exactly the text
                            // the bar shows.
                            val charSequence = (getActivity() as AppCompatActivity?)?.supportActionBar!!.title
                            val s = SpannableString(charSequence)
                            s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            s.setSpan(RelativeSizeSpan(1.05f), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            activityCompat.supportActionBar!!.title = s
                        }else {
                            activityCompat.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                            activityCompat.supportActionBar!!.setHomeAsUpIndicator(null)
                        }
                    }
                }
            }
        } catch (e: Exception){
            Timber.e(e)
        }
    }

    private fun registerSelf() {
        try {
            // The flag check makes a resume after an earlier resume a no-op rather than a
            // duplicate register.
            if (!isBusRegistered) {
                ServiceClientProvider.getClient().register(this)
                isBusRegistered = true
            }
        } catch (e: IllegalArgumentException) {
            Timber.e("BaseFragment Already registered", e)
        }
    }

    private fun unregisterSelf() {
        try {
            if (isBusRegistered) {
                ServiceClientProvider.getClient().unregister(this)
                isBusRegistered = false
            }
        } catch (e: IllegalArgumentException) {
            Timber.e("BaseFragment Already un registered", e)
        }

    }

    override fun onLoginSuccess() {
        try {
            // WebViewClient callbacks can call this, so the dismissal is posted to the UI thread;
            // requireActivity throws when the fragment is detached, and that is caught and logged.
            requireActivity().runOnUiThread {
                dismissProgressDialog(this)
            }
        }
        catch (e : Exception) {
            Timber.e(e, "Error in hideLoading()")
        }
    }

    override fun onRegisterClicked() {
        try {
            // Showing needs an initialized dialog, an attached fragment and a live activity; any
            // missing condition falls to the log-only branch.
            if (this::mProgressDialogBox.isInitialized && isAdded && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
                // Prevents adding the same dialog instance twice, which happens when several pages
                // start before one finishes.
                if (!mProgressDialogBox.isAdded && !mProgressDialogBox.isVisible) {
                    Timber.tag("BaseFragment").d("showLoading: Displaying Progress Dialog")
                    mProgressDialogBox.show(
                        requireActivity().supportFragmentManager,
                        "ProgressDialogFragment"
                    )
                } else {
                    Timber.tag("BaseFragment").d("showLoading: Progress Dialog already visible or not needed")
                }
            } else {
                Timber.tag("BaseFragment").d("showLoading: Progress Dialog already visible or not needed")
            }
        } catch (e: Exception) {
            Timber.e(e, "Error in showLoading()")
        }
    }

    override fun onLearnMore() {
        try {
            // Each call replaces the instance; a dialog already on screen can still be dismissed
            // because dismissProgressDialog finds it by tag, not through this field.
            mProgressDialogBox = ProgressDialogFragment()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun dismissProgressDialog(context: BaseFragment) {
        val fragmentManager = context.requireActivity().supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("ProgressDialogFragment")

        if (fragment is ProgressDialogFragment) {
            Timber.tag("BaseFragment").d("hideLoading: Dismissing Progress Dialog")
            fragment.dismissAllowingStateLoss()
            // Running the pending transaction at once means the dialog is gone before the next
            // show check, so isAdded on the same instance reads false immediately.
            fragmentManager.executePendingTransactions()
        } else {
            Timber.tag("BaseFragment").d("hideLoading: Dialog not found or already dismissed")
        }
    }

    companion object
}
