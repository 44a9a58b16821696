/*
 * Holds five non-null strings with no Gson annotations, parceling or defaults.
 */
package com.telsanor.model.submodel

data class AccessControlCardInfo(
    val cardId: String,
    val vendorName: String,
    val appLink: String,
    val accessToken: String,
    val status: String
)
