/*
 * Holds one key, value and type triple, which Gson maps from the hyphenated field-key, field-value
 * and field-type JSON keys.
 */
package com.valvaren.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Fields(
    @SerializedName("field-key")
    @Expose
    var fieldKey: String = "",
    @SerializedName("field-value")
    @Expose
    var fieldValue: String = "",
    @SerializedName("field-type")
    @Expose
    var fieldType: String = ""
)
