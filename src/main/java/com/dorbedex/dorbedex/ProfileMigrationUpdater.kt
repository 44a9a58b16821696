/*
 * Sends an update-migration-info profile update that includes the app's version name, its title,
 * and the user and device tokens stored under the migration's source region.
 */
package com.dorbedex.dorbedex

import com.cytalor.model.submodel.MigrationInfo
import com.utilities.Utils
import profile.update.UpdateUserProfile
import app.resources.StringIds

class ProfileMigrationUpdater(
    private val updateUserProfile: UpdateUserProfile,
    private val activity: DashboardNativeActivity,
    private val migrationInfo: MigrationInfo,
    private val migrationTag: String
) {
    suspend fun invoke() {
        // Both token lookups dereference mMigrationRegions and mSource with !!, so a MigrationInfo
        // without a source region throws NullPointerException before updateProfile is called.
        updateUserProfile.updateProfile(
            activity,
            "id123",
            Utils.getVersionCodeName(activity, false),
            activity.getString(StringIds.appTitle),
            activity.preferenceStore.getRegionString(activity, "USER_TOKEN", migrationInfo.mMigrationRegions!!.mSource!!),
            activity.preferenceStore.getRegionString(activity, "DEVICE_TOKEN", migrationInfo.mMigrationRegions!!.mSource!!),
            "update-migration-info",
            null,
            null,
            null,
            null,
            null,
            migrationTag,
            migrationInfo
        )
    }
}
