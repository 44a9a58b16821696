/*
 * Holds the dashboard's cards: publishes them to observers through LiveData, stores card lists in
 * the local database, and forwards companion credential requests to DashboardRepository.
 * storeCardData reads the saved cards to recover their order, picks a path from the shared
 * cardMoved and updatedCardId flags, renumbers positions, and hands the list to saveCardFields.
 * The flags live in the companion object, so every instance sees the same values.
 */
package com.telsanor.util

import app.prefs.PreferenceStore

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import com.valvaren.model.CompanionCredentialRequest
import com.telsanor.DashboardPresenter
import com.telsanor.model.CardFieldModel
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo
import com.google.gson.GsonBuilder
import com.dorbedex.dorbedex.DashboardNativeActivity
import com.utilities.LogType
import com.utilities.UtilsNew

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class DashboardViewModel : ViewModel() {
    private val cardStore = PreferenceStore()
    private val repository = DashboardPresenter()
    private val cardMap = HashMap<Any, Any>()
    private val emptyCardFieldModel = CardFieldModel()
    private val blankCardFieldModel = CardFieldModel()
    val loadingState = MutableLiveData(false)
    // Set when the user chose to set an app PIN; the dashboard then opens the security settings.
    val securitySettingsEvent = MutableLiveData<Boolean>()
    private var cardList: ArrayList<Card> = ArrayList()
    private val cardEvents = CardEventQueue()
    private val cardsData = MutableLiveData<ArrayList<Card>>()
    /**
     * Only storeCardWithFields posts to the backing cardsData.
     */
    val cardsLiveData: LiveData<ArrayList<Card>>
        get() = cardsData
    private val pendingUpdates = MutableLiveData<Any>()
    private var selectedIndex = -1
    private var region = ""

    fun storeCardWithFields(
        context: Context,
        mCardWithFieldsArrayList: ArrayList<Card>,
        databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo,
        region: String,
        updatedCardId: String = "",
        cardMoved: Boolean = false
    ) {
        // Publish the list after a short delay while the data is stored in parallel
        viewModelScope.launch(Dispatchers.IO) {
            // The fixed delay does not wait for the store coroutine, so observers may get the list
            // before it is written.
            delay(1000)
            cardsData.postValue(mCardWithFieldsArrayList)
        }
        viewModelScope.launch(Dispatchers.IO) {
            UtilsNew.storeCardWithFieldsData(context, mCardWithFieldsArrayList, databaseHelperDashBoardInfo, region, cardStore)
        }
    }

    /**
     * Sorts by current position, then renumbers from 1 with no gaps; the sort is stable. Example:
     * positions 3, -1, 0, 3 become -1, 0, 3, 3, then 1, 2, 3, 4. If the sort throws, the cards are
     * renumbered in their existing order.
     */
    private fun assignCardPositions(list: ArrayList<Card>) {
        try {
            list.sortWith { card, card2 -> card.position - card2.position }
        } catch (e: Exception) {
        }
        list.forEachIndexed { index, card ->
            card.position = index + 1
        }
    }

    /**
     * Runs on the caller's thread. Deleting the region's record before inserting makes each call
     * replace the stored list rather than add another.
     */
    fun saveCardFields(
        newList: ArrayList<Card>,
        databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo,
        region: String
    ) {
        val json = GsonBuilder().create()
        val jsonCardList = json.toJsonTree(newList).asJsonArray
        databaseHelperDashBoardInfo.deleteRecordFromTable("iDeeDashboardCardFieldsJsonInfo", region)
        databaseHelperDashBoardInfo.insertCardJsonInfo(
            jsonCardList,
            region
        )
        Timber.tag("DashboardViewModel").d("CArd Json inserted: $jsonCardList\nregion: $region\nsize: ${newList.size}")
    }

    fun storeCardData(
        context: Context,
        mCardWithFieldsArrayList: ArrayList<Card>,
        databaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo?,
        region: String?
    ) {

        if (databaseHelperDashBoardInfo != null && region != null) {
            // A standalone scope, unlike viewModelScope, is not cancelled when the ViewModel is
            // cleared.
            CoroutineScope(Dispatchers.IO).launch {
                // storeLock is in the companion object, so overlapping calls from any instance
                // store one at a time.
                synchronized(storeLock) {
                try {
                    val newCardList: ArrayList<Card> = ArrayList()
                    val orderMap = HashMap<String?, Int>()
                    val databaseCardInfo = UtilsNew.getCardFieldsData(context, databaseHelperDashBoardInfo, ArrayList(), cardStore)

                    // A move takes priority over an update: the list is saved with its positions
                    // untouched.
                    if (cardMoved) {
                        Timber.tag("DashboardViewModel").d(LogType.CARD_UPDATED.logName + " || " + "Card Moved")
                        cardMoved = false
                        saveCardFields(mCardWithFieldsArrayList, databaseHelperDashBoardInfo, region)
                        return@launch

                    } else if (updatedCardId.isNotEmpty()) {
                        Timber.tag("DashboardViewModel").d(LogType.CARD_UPDATED.logName + " || " + "Card Updated")

                        databaseCardInfo.forEach {
                            orderMap.put(it.cardId, it.position)
                        }

                        // The updated card gets -1 so it sorts first, and unknown cards get 0,
                        // placing them next. Example: saved A=1, B=2, B updated, C new: B=-1, C=0,
                        // A=1, renumbered B=1, C=2, A=3.
                        mCardWithFieldsArrayList.forEach {
                            when {
                                it.cardId == updatedCardId -> it.position = -1
                                orderMap.containsKey(it.cardId) -> it.position = orderMap[it.cardId] ?: 0
                                else -> it.position = 0
                            }
                            newCardList.add(it)
                        }
                        // Cleared so a later call takes the API path unless a flag is set again.
                        updatedCardId = ""
                        assignCardPositions(newCardList)
                        saveCardFields(newCardList, databaseHelperDashBoardInfo, region)
                        return@launch
                    } else {
                        Timber.tag("DashboardViewModel").d(LogType.CARD_UPDATED.logName + " || " + "List from API")
                        databaseCardInfo.forEach {
                            orderMap.put(it.cardId, it.position)
                        }
                        mCardWithFieldsArrayList.forEach {
                            // Cards missing from the saved list get 0 and move to the top.
                            // Example: saved A=1, B=2, API returns B, C, A: renumbered C=1, A=2,
                            // B=3.
                            it.position = orderMap[it.cardId] ?: 0
                            newCardList.add(it)
                        }
                        assignCardPositions(newCardList)
                        saveCardFields(newCardList, databaseHelperDashBoardInfo, region)
                        return@launch
                    }

                } catch (e: Exception) {
                    // A flag not yet cleared when the exception occurs stays set for the next
                    // call.
                    Timber.tag("DashboardViewModel").e(e, "Error in storeCardWithFieldsData")
                }
                }
            }
        } else {
            Timber.tag("DashboardViewModel").e("DBHelper or Region is null. Cannot store card data.")
        }
    }

    companion object {
        var updatedCardId = ""
        var cardMoved = false
        private var pendingRegion = ""
        private val storeLock = Any()
    }

    private val companionRequests = MutableLiveData<Triple<String, CompanionCredentialRequest, Context>>()
    /**
     * switchMap drops the previous request's LiveData when a new request arrives, so observers
     * only see results of the latest one.
     */
    val companionResults = companionRequests.switchMap { request ->
        Timber.tag("DashboardViewModel").d("Companion API called: ${request.first}\n${request.second}")
        DashboardRepository.getUserCredentials(request.first, request.second, request.third)
    }
    fun requestCompanionApi(baseUrl: String, companionCredentialRequest: CompanionCredentialRequest, activity: Activity) {
        // Throws ClassCastException unless activity is a DashboardNativeActivity. The Triple holds
        // only the application context, so the ViewModel outlives the activity without keeping it.
        companionRequests.value = Triple(baseUrl, companionCredentialRequest, (activity as DashboardNativeActivity).applicationContext)
        Timber.tag("DashboardViewModel").d("Companion API called: $baseUrl\n$companionCredentialRequest")

    }



}
