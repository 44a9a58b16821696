/*
 * Same three Gson keys as CardActivationInfo, but the fields are mutable and default to empty
 * strings.
 */
package com.telsanor.model.submodel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CardCompletionInfo (

    @SerializedName("text")
    @Expose
    var text: String = "",

    @SerializedName("description")
    @Expose
    var description: String = "",

    @SerializedName("link")
    @Expose
    var link: String = ""
)
