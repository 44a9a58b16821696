package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import region.MigrationInfo2

/**
 * Gson-only model; migrationInfo can be set only by deserialization.
 */
class Registration {

    @SerializedName("migration-info")
    @Expose
    var migrationInfo: MigrationInfo2? = null
        /**
         * Private setter: only Gson fills this.
         */
        private set

    @SerializedName("region")
    @Expose
    var region: String? = null

    @SerializedName("users")
    @Expose
    var users: List<User>? = null

}
