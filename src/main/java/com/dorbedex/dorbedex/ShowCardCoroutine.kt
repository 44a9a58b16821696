/*
 * Starts loading one card's details into the dashboard's card container. It first marks the card
 * as loading and visible and marks a refresh as running. It then calls fetchCardDetail with the
 * activity as context, dashboard view and views, a new CardRequestManager, device and user values
 * read from secure preferences, and the activity's cardRequestFlag as the refresh choice.
 */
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
        activity.isCardLoading = true
        activity.isCardVisible = true
        activity.isRefreshHappening = true

        this.activity.userInfoStore.fetchCardDetail(
            context = this.activity,
            mSharedPreferenceData = this.activity.preferenceStore,
            cardDetailInteractor = CardRequestManager(),
            _fullName = "id123",
            _surName = Utils.getVersionCodeName(this.activity, false),
            deviceUniqueId = this.activity.resources.getString(StringIds.appId),
            card = this.card,
            deviceUUID = this.activity.preferenceStore.getSecureString(this.activity, "USER_TOKEN"),
            nickName = this.activity.preferenceStore.getSecureString(this.activity, "DEVICE_TOKEN"),
            isRefresh = this.activity.cardRequestFlag,
            iDashboardView = this.activity,
            cl = this.activity.binding.cardContainer,
            iViews = this.activity
        )
    }
}
