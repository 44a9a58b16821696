package com.dorbedex.dorbedex

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.media.PushNotificationFragment
import app.resources.ResourceIds
import com.telsanor.DashboardDataResult
import com.telsanor.PushDeviceNotificationTokenInteractor
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.GsonBuilder
import com.utilities.CountryInfoJson
import com.utilities.DeviceID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import timber.log.Timber

class DashboardNativeActivity {
    class StateSynchronizer(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.syncState()
        }
    }

    class DataLoader(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.loadDashboard()
        }
    }

    class ViewRefresher(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.refreshViewState()
        }
    }

    class UserTokenReader(private val activity: DashboardNativeActivity) {
        suspend fun run(): String = activity.preferenceManager.getString(activity, "USER_TOKEN")
    }

    class DeviceTokenReader(private val activity: DashboardNativeActivity) {
        suspend fun run(): String = activity.preferenceManager.getString(activity, "DEVICE_TOKEN")
    }

    class DashboardAdapterSetter(
        private val activity: DashboardNativeActivity,
        private val satDashBoard: Ref.BooleanRef
    ) {
        suspend fun run() {
            // The adapter state is refreshed first; only when the shared flag is set is the
            // adapter rebuilt and refreshed once more.
            activity.refreshAdapterState()
            if (satDashBoard.element) {
                Timber.tag(DashboardNativeActivity.TAG)
                    .d("setAdapterDashboard called from setDashBoardActivityData")
                activity.setAdapterDashboard()
                activity.refreshAdapterState()
            }
        }
    }

    class ActivityRefresher(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.onDataLoaded()
            activity.refreshActivityState()
        }
    }

    class AdapterRefresher(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            activity.refreshAdapterState()
        }
    }

    class FragmentReplacer(
        private val activity: DashboardNativeActivity,
        private val pushnotificationFragment: PushNotificationFragment
    ) {
        /**
         * Commits a replace of the fragment container with the push notification fragment, tagged
         * with its simple class name so it can be found by that tag later.
         */
        suspend fun run(): Intent {
            activity.supportFragmentManager.q()
                .q(ResourceIds.fragmentContainer, pushnotificationFragment, PushNotificationFragment::class.java.simpleName)
                .i()
            // The flag is cleared and the intent extras are emptied so the same push payload does
            // not open the fragment a second time.
            activity.showPushNotification = false
            return activity.intent.replaceExtras(Bundle())
        }
    }

    class DashboardDataLoader(
        private val activity: DashboardNativeActivity,
        private val scope: CoroutineScope
    ) {
        // Database setup, country list and invitation count load in parallel on the IO dispatcher
        suspend fun run(): List<Unit> {
            // All three loads must finish before this returns; if one throws, awaitAll throws and
            // the result list is not returned.
            return awaitAll(
                scope.async(Dispatchers.IO) { DatabaseInitializer(activity).run() },
                scope.async(Dispatchers.IO) { CountryListLoader(activity).run() },
                scope.async(Dispatchers.IO) { InvitationCountUpdater(activity).run() }
            )
        }
    }

    class InvitationCountUpdater(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            // The stored invitation count is kept as text, for example 3 becomes "3".
            activity.invitationCount =
                activity.preferenceManager.getInt(activity, "NEW_CARD_INVITATION_COUNT").toString()
        }
    }

    class CountryListLoader(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            // A failed asset read is only logged, so the country list keeps its previous value and
            // the parallel loads are not cancelled.
            try {
                activity.countryList = CountryInfoJson().loadJSONFromAssetsFolder(activity)
            } catch (e: Exception) {
                Timber.e(e, "Failed to load country list")
            }
        }
    }

    class DatabaseInitializer(private val activity: DashboardNativeActivity) {
        suspend fun run() {
            // The database helper is only looked up once and kept on later runs; the push token
            // interactor is replaced on every run.
            if (activity.databaseHelper == null) {
                activity.databaseHelper = DatabaseHelperDashBoardInfo.getInstance(activity.applicationContext)
            }
            activity.pushTokenInteractor = PushDeviceNotificationTokenInteractor()
        }
    }

    class DeviceInfoSender(
        private val activity: DashboardNativeActivity,
        private val context: Context,
        private val token: String,
        private val id: String,
        private val appName: String,
        private val appVersion: String,
        private val osVersion: String,
        private val platform: String,
        private val locale: String
    ) {
        /**
         * Model and manufacturer come from Build, and the device id and default region are read at
         * send time rather than passed in.
         */
        suspend fun run() {
            activity.deviceInfoInteractor.sendDeviceInfo(
                context,
                token,
                id,
                appName,
                Build.MODEL,
                Build.MANUFACTURER,
                appVersion,
                osVersion,
                platform,
                locale,
                DeviceID().getDeviceId(activity),
                activity.preferenceManager.getString(context, "DEFAULT_REGION")
            )
        }
    }

    class CardWidgetsLoader(
        private val activity: DashboardNativeActivity,
        private val dashboardDataResult: DashboardDataResult?
    ) {
        suspend fun run() {
            // The cards are serialised to a JSON string so the stored widget card id can be
            // checked with a plain substring test.
            val jsonArray = GsonBuilder().create().toJsonTree(activity.dashboardCards).asJsonArray.toString()
            // Missing means the stored id does not occur anywhere in that JSON text; a shorter id
            // that occurs inside a longer one still counts as present.
            val isCardMissing =
                !jsonArray.contains(activity.preferenceManager.getString(activity, "ID_CARD_WIDGETS_CARD_ID"))
            val noCardFirst = activity.preferenceManager.getBoolean(activity, "ID_CARD_WIDGETS_NO_CARD_FIRST")
            // The widgets are shown on the main dispatcher because this loader may run on a
            // background dispatcher.
            withContext(Dispatchers.Main) {
                activity.showCardWidgets(dashboardDataResult, isCardMissing, noCardFirst)
            }
        }
    }
}
