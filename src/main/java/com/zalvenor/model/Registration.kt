/*
 * Maps one JSON entry with a region, its users and migration info; Gson fills migrationInfo, which
 * other code can read but not assign.
 */
package com.zalvenor.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.cytalor.model.submodel.MigrationInfo

class Registration {

    @SerializedName("migration-info")
    @Expose
    var migrationInfo: MigrationInfo? = null
        private set

    @SerializedName("region")
    @Expose
    var region: String? = null

    @SerializedName("users")
    @Expose
    var users: List<User>? = null

}
