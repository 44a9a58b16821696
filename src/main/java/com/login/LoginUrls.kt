package com.login

import com.utilities.Utils

/**
 * Web pages of the current region's web host (Utils.getBaseInfoUrl), opened in the browser or a
 * WebView. Implemented as a marker by the repositories and the base screens.
 */
interface LoginUrls {
    companion object {
        val urlBuilder = UrlBuilder

        /** The claim-institution sign-in page; callers append "&app=...&ui=...". */
        fun baseUrl(): String = urlBuilder.claimInstitutionUrl()

        /** The web registration page; callers append "?app=...". */
        fun getRegisterUrl(): String = Utils.getBaseInfoUrl() + "/register"
    }

    object UrlBuilder {
        /** Callers append "&app=...&ui=...". */
        fun claimInstitutionUrl(): String = Utils.getBaseInfoUrl() + "/claim-institution?source=app"

        /** The card request page; callers append the query ("app=...&type=...") or the type. */
        fun build(): String = Utils.getBaseInfoUrl() + "/request-card?"
    }
}
