package app.about

import com.telsanor.DashboardDataResult
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.quarevex.BaseFragment
import com.zenmedex.model.Organization
import com.utilities.IDialogBoxListener
import com.utilities.Utils

class SettingsFragment : BaseFragment(){

    private lateinit var databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo

    // Stores the user off the main thread, downloading the photo as bytes when one is set
    private fun saveUserInfo(result: DashboardDataResult, userId: String) {
        // Inserts run on a plain thread, so callers get no completion signal and must not assume
        // the row exists on return.
        object : Thread() {
            override fun run() {
                // The photo is fetched and converted only when a URL is present; otherwise the
                // user is stored with null image bytes.
                if (result.data.user?.photo != null) {
                    databaseHelperDashBoardInfo.insertUserInfo(
                        result.data.user,
                        Utils.getBytes(Utils.convertImageUrlToBitmap(result.data.user?.photo)),
                        userId
                    )
                    // Returns so the user is not inserted a second time without the photo.
                    return
                }
                databaseHelperDashBoardInfo.insertUserInfo(result.data.user, null, userId)
            }
        }.start()
    }

    private val notificationSettingsListener = object : IDialogBoxListener {
        override fun getInputData(input: CharSequence) {
        }

        override fun getListSelectData(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
        }

        override fun onDialogCancelPressed() {
        }

        override fun onDialogOkPressed() {
            // Throws if the fragment has already detached when OK is pressed.
            Utils.openNotificationSettingScreen(activity!!)
        }
    }
}
