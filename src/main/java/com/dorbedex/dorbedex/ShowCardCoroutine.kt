package com.dorbedex.dorbedex

import app.cardissue.CardRequestManager
import app.resources.StringIds
import com.telsanor.model.submodel.Card
import com.utilities.Utils

/**
 * Coroutine to show card
 */
internal class ShowCardCoroutine(private val card: Card, private val activity: DashboardNativeActivity) {

    suspend fun execute() {
        // These flags are set before the fetch so the dashboard treats the card as loading while
        // the request runs.
        activity.isCardLoading = true
        activity.isCardVisible = true
        activity.isRefreshHappening = true

        this.activity.userInfoStore.fetchCardDetail(
            context = this.activity,
            preferenceStore = this.activity.preferenceStore,
            responseHelper = CardRequestManager(),
            id = "id123",
            version = Utils.getVersionCodeName(this.activity, false),
            appId = this.activity.resources.getString(StringIds.appId),
            card = this.card,
            userToken = this.activity.preferenceStore.getSecureString(this.activity, "USER_TOKEN"),
            deviceToken = this.activity.preferenceStore.getSecureString(this.activity, "DEVICE_TOKEN"),
            cardRequestFlag = this.activity.cardRequestFlag,
            prefContext = this.activity,
            availableOrientation = this.activity.binding.cardContainer,
            activity = this.activity
        )
    }
}
