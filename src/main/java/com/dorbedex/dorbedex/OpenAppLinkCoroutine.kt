/*
 * Opens the card's app link on the dashboard activity and passes the card's access token with it.
 */
package com.dorbedex.dorbedex

import com.telsanor.model.submodel.AccessControlCardInfo

/**
 * Coroutine to open app link
 */
internal class OpenAppLinkCoroutine(private val activity: DashboardNativeActivity, private val cardInfo: AccessControlCardInfo) {

    suspend fun execute() {
        activity.openAppLink(cardInfo.appLink, cardInfo.accessToken)
    }
}
