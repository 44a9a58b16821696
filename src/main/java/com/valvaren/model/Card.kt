/*
 * Card carries one card's details between JSON and Android components. Gson reads and writes its
 * twelve string properties under the hyphenated keys. The Parcelize plugin generates the
 * Parcelable code, so a Card can travel in an Intent or Bundle.
 */
package com.valvaren.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also gives the class a no-argument constructor. Gson
 * builds the object with it, and any key missing from the JSON keeps its default instead of
 * becoming null.
 */
@Parcelize
data class Card(

    @field:SerializedName("api-token")
    @Expose
    var apiToken: String = "",
    @field:SerializedName("card-name")
    @Expose
    var cardName: String = "",
    @field:SerializedName("card-template-id")
    @Expose
    var cardTemplateId: String = "",
    @field:SerializedName("type")
    @Expose
    var type: String = "",
    @field:SerializedName("organization")
    @Expose
    var organization: String = "",
    @field:SerializedName("card-title")
    @Expose
    var cardTitle: String = "",
    @field:SerializedName("card-id")
    @Expose
    var cardId: String = "",
    @field:SerializedName("card-url")
    @Expose
    var cardUrl: String = "",
    @field:SerializedName("card-credential")
    @Expose
    var cardCredential: String = "",
    @field:SerializedName("card-feedback-url")
    @Expose
    var cardFeedbackUrl: String = "",
    @field:SerializedName("card-terms-url")
    @Expose
    var cardTermsUrl: String = "",
    @field:SerializedName("barcode-type")
    @Expose
    var barcodeType: String = ""
) : Parcelable
