package com.cytalor.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The "migration-info" of a region registration: the region the account moves from. It is sent
 * back unchanged in the "update-migration-info" profile update.
 */
class MigrationInfo {

    @SerializedName("migration-regions")
    @Expose
    var mMigrationRegions: MigrationRegions? = null

    class MigrationRegions {
        @SerializedName("source")
        @Expose
        var mSource: String? = null
    }
}
