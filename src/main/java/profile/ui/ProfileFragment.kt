package profile.ui

import android.content.Context
import android.widget.EditText

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import profile.update.ProfileErrorEvent
import profile.update.ProfileResponseHolder

import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.dorbedex.dorbedex.SessionState
import com.login.LoginRepository2
import com.login.TokenPair
import com.zenmedex.model.Organization
import com.utilities.ActionEnum
import com.utilities.Constants
import com.utilities.DeviceID
import com.utilities.ErrorCodeJson
import com.utilities.IDialogBoxListener
import com.utilities.Utils

import app.resources.StringIds

import changeemail.UnlinkErrorEvent

import timber.log.Timber

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.prefs.PreferenceStore
import analytics.AnalyticsTracker

class ProfileFragment : Fragment() {

    private lateinit var mEditTextFirstName: EditText
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private var preferences: PreferenceStore? = null
    private val loginRepository = LoginRepository2()
    private var selectedEmail = ""
    private val cachedValues = HashMap<String, String>()
    private val pendingValues = HashMap<String, String>()

    private suspend fun invokeLoadProfileData() {}
    private fun invokeSaveProfileResponse(holder: ProfileResponseHolder) {}

    class DeviceTokenLoader(private val profile: ProfileFragment) {
        /**
         * Returns "" when preferences is null. requireContext throws if the fragment is not
         * attached.
         */
        suspend fun load(): String = withContext(Dispatchers.Default) {
            val tokenPref = profile.preferences
            tokenPref?.getSecureString(profile.requireContext(), /* Device Token */ "DEVICE_TOKEN") ?: ""
        }
    }

    class UserTokenLoader(private val profile: ProfileFragment) {
        suspend fun load(): String = withContext(Dispatchers.Default) {
            val tokenPref = profile.preferences
            tokenPref?.getSecureString(profile.requireContext(), /* User Token */ "USER_TOKEN") ?: ""
        }
    }

    class FullNameLoader(private val context: Context) {
        suspend fun load(): String = withContext(Dispatchers.Default) {
            // Returns "" when the database helper or the stored value is null.
            DatabaseHelperDashBoardInfo.getInstance(context)?.getUserInfo("full_name") ?: ""
        }
    }

    class ChangeEmailErrorHandler(private val event: UnlinkErrorEvent, private val profile: ProfileFragment) {
        suspend fun handle() {
            try {
                val errorCode = event.code
                val errorMessage = event.message
                val idsForDefaultDeviceError = ErrorCodeJson.getErrorsCodeList().contains(errorCode)
                val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
                val ef = profile.preferences
                val repo_succ = ef?.getSecureString(profile.requireContext(), "SUCCESS_DASHBOARD") ?: ""
                
                // The snackbar is hidden only when the code is in the error list and a non-empty
                // SUCCESS_DASHBOARD value is stored. A missing preference store counts as empty,
                // so the message shows.
                if (!idsForDefaultDeviceError || repo_succ.length <= 0) {
                    Utils.showSnackBar(profile.mCoordinatorLayout, errorMsgMap, true)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error in onChangeEmailEventError")
            }
        }
    }

    class UserErrorHandler(private val token: TokenPair, private val profile: ProfileFragment) {
        suspend fun handle() {
            try {
                // The access token is read as the error code and the refresh token as the message.
                // The same hiding rule as ChangeEmailErrorHandler applies.
                val errorCode = token.accessToken
                val errorMessage = token.refreshToken
                val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
                val idsForDefaultDeviceError = ErrorCodeJson.getErrorsCodeList().contains(errorCode)
                val ef = profile.preferences
                val repo_succ = ef?.getSecureString(profile.requireContext(), "SUCCESS_DASHBOARD") ?: ""
                
                if (!idsForDefaultDeviceError || repo_succ.length <= 0) {
                    Utils.showSnackBar(profile.mCoordinatorLayout, errorMsgMap, true)
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error in onCheckUserErrorEvent")
            }
        }
    }

    class ProfileSyncer(private val profile: ProfileFragment) {
        suspend fun sync() {
            profile.invokeLoadProfileData()
        }
    }

    class UnlinkDeviceTask(private val event: ProfileErrorEvent, private val profile: ProfileFragment) {
        suspend fun run() {
            val errorCode = event.firstName
            val errorMessage = event.lastName
            val savedFirstName = UserFirstNameLoader(profile).load()
            val typedFirstName = profile.mEditTextFirstName.text.toString().trim()
            val idsForDefaultDeviceError = ErrorCodeJson.getErrorsCodeList().contains(errorCode)
            
            // Codes in the shared error list set the dashboard action before unlinking. Other
            // codes only show the message.
            if (idsForDefaultDeviceError) {
                Constants.actionEnum = ActionEnum.OPEN_DASHBOARD
                Utils.unLinkDeviceFromOtherDevice(profile.context, profile.preferences, errorCode, errorMessage, profile.mCoordinatorLayout)
            } else {
                val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
                Utils.showSnackBar(profile.mCoordinatorLayout, errorMsgMap, true)
            }
            
            val errorMsgMap = ErrorCodeJson.getJsonErrorMsgFromAssetsFolderError(profile.getActivity(), errorCode, errorMessage)
            // A trimmed typed name is compared with the saved one, ignoring case. A null saved
            // name never matches, so it takes the failure branch.
            val map: HashMap<String, String> = if (savedFirstName.equals(typedFirstName, ignoreCase = true)) {
                // These are fragment fields, not fresh maps, so each run overwrites "status" and
                // "cause" and leaves any other keys from earlier runs in place.
                profile.cachedValues.apply {
                    put("status", "failure")
                    put("cause", errorMsgMap)
                }
            } else {
                profile.pendingValues.apply {
                    put("status", "failure")
                    put("cause", errorMsgMap)
                }
            }
            
            // This repeats the comparison above, so the map filled there is the one logged:
            // cachedValues goes with EVENT_SUCCESS and pendingValues with EVENT_FAILURE.
            if (savedFirstName.equals(typedFirstName, ignoreCase = true)) {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_SUCCESS, map)
            } else {
                AnalyticsTracker.logEvent(AnalyticsTracker.EVENT_FAILURE, map)
            }
        }
    }

    class UserFirstNameLoader(private val profile: ProfileFragment) {
        /**
         * Unlike the token loaders, this returns null rather than "" when preferences is null.
         */
        suspend fun load(): String? = withContext(Dispatchers.IO) {
            profile.preferences?.getSecureString(profile.getActivity(), /* User first name */ "USER_FIRST_NAME")
        }
    }

    class InitSessionTask(private val profile: ProfileFragment, private val holder: ProfileResponseHolder) {
        suspend fun run() {
            profile.invokeSaveProfileResponse(holder)
        }
    }

    class UnlinkDialogListener(private val profile: ProfileFragment, private val context: FragmentActivity, private val value: String) : IDialogBoxListener {
        override fun onDialogOkPressed() {
            // The compressed flag is cleared before checkUser runs. The fragment is passed as the
            // callback target.
            SessionState.getInstance()?.setCompressed(false)
            val lm = profile.loginRepository
            lm.checkUser(
                context,
                "id123",
                Utils.getVersionCodeName(context, false),
                profile.getString(StringIds.checkUserText),
                profile.selectedEmail,
                "email",
                DeviceID().getDeviceId(context),
                profile,
                value
            )
        }

        /**
         * Cancel, input and list selection are deliberately no-ops for this dialog.
         */
        override fun onDialogCancelPressed() { }
        override fun getInputData(input: CharSequence) { }
        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) { }
    }


}
