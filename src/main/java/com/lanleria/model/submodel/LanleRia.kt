/*
 * Holds one invitation record as Gson reads and writes it, with each property mapped to a
 * hyphenated JSON key. Every parameter has a default, so the class can be created with no
 * arguments, and keys absent from the JSON keep their defaults.
 */
package com.lanleria.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LanleRia(
        @JvmField
        @Expose
        @SerializedName("invitation-id")
        var invitationId: String = "",

        @JvmField
        @Expose
        @SerializedName("template-id")
        var templateId: String = "",

        @JvmField
        @Expose
        @SerializedName("institution-name")
        var institutionName: String = "",

        @JvmField
        @Expose
        @SerializedName("institution-id")
        var institutionId: String = "",

        @JvmField
        @Expose
        @SerializedName("invitation-email")
        var invitationEmail: String = "",

        @JvmField
        @Expose
        @SerializedName("invitation-link")
        var invitationLink: String = "",

        @JvmField
        @Expose
        @SerializedName("status")
        var status: String = "",

        @JvmField
        @Expose
        @SerializedName("sent-on")
        var sentOn: String = "",

        @JvmField
        @Expose
        @SerializedName("expiration-date")
        var expirationDate: String = "",

        @JvmField
        @Expose
        @SerializedName("region")
        var region: String = "",

        @JvmField
        @Expose
        @SerializedName("invitation-meta")
        var invitationMeta: Any = object {
                /**
                 * invitationMeta is declared as Any, so viewedAt and acceptedAt cannot be reached
                 * through it without a cast, and Gson fills it from JSON as a generic map rather
                 * than as this object.
                 */
                @JvmField
                @Expose
                @SerializedName("viewed-at")
                var viewedAt: String = ""

                @JvmField
                @Expose
                @SerializedName("accepted-at")
                var acceptedAt: String = ""
        }
)
