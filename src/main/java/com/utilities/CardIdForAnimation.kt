/*
 * Keeps two stored lists of card ids in preferences, one of cards to animate and one of cards not
 * to animate. getCardIdForAnimation rebuilds the animate list from the dashboard cards of the
 * default region, minus the not-animate list. removeCardIdUnCheckedToggle moves one card between
 * the two lists when its toggle changes. Both methods read and write the keys
 * "CARD_ID_FOR_ANIMATION" and "CARD_ID_FOR_NOT_ANIMATION", so the order in which they run decides
 * what is stored.
 */
package com.utilities

import android.content.Context
import app.prefs.PreferenceStore
import com.telsanor.model.submodel.Card
import com.beldezo.sqlitedb.DatabaseHelperDashBoardInfo

class CardIdForAnimation {

    @Throws(IndexOutOfBoundsException::class)
    fun getCardIdForAnimation(context: Context?, sharedPreferenceData: PreferenceStore, mDatabaseHelperDashBoardInfo: DatabaseHelperDashBoardInfo?) {
        if(mDatabaseHelperDashBoardInfo != null) {
            val cardIds = ArrayList<String>()

            var cardIdNotAnimations = ArrayList<String>()

            cardIdNotAnimations.addAll(
                sharedPreferenceData.getStringList(
                    context, "CARD_ID_FOR_NOT_ANIMATION"))

            // Cards come from the database filtered by the region string stored securely under
            // "DEFAULT_REGION".
            val sortedCardList: ArrayList<Card> = mDatabaseHelperDashBoardInfo.getCardInfoData(sharedPreferenceData.getSecureString(context, "DEFAULT_REGION"))

            val size = sortedCardList.size
            // When the region has no cards, the stored animate list is left as it was rather than
            // cleared.
            if (size > 0) {
                for (cardNo in 0 until size) {
                    if (!cardIdNotAnimations.contains(sortedCardList[cardNo].cardId)) {
                        cardIds.add(sortedCardList[cardNo].cardId)
                    }
                }
                // Passing the ids through a HashSet drops duplicates but does not keep the card
                // order.
                val listSet = HashSet(cardIds)
                cardIds.clear()
                cardIds.addAll(listSet)

                cardIdNotAnimations = ArrayList(cardIds)

                sharedPreferenceData.putList(
                    context, "CARD_ID_FOR_ANIMATION", cardIdNotAnimations
                )
            }
        }

    }

    fun removeCardIdUnCheckedToggle(context: Context?, cardId: String, isChecked: Boolean, sharedPreferenceData: PreferenceStore) {
        // The not-animated list starts from the stored one, so each call adds or removes only
        // this card.
        val cardIdNotAnimations = ArrayList(sharedPreferenceData.getStringList(context, "CARD_ID_FOR_NOT_ANIMATION"))
        var cardIdAnimations = ArrayList(sharedPreferenceData.getStringList(context, "CARD_ID_FOR_ANIMATION"))

        // An unchecked toggle moves the id from the animate list to the not-animate list, and a
        // checked one does the reverse; remove takes out only the first match.
        if(!isChecked) {
            cardIdAnimations.remove(cardId)
            cardIdNotAnimations.add(cardId)
        } else {
            cardIdAnimations.add(cardId)
            cardIdNotAnimations.remove(cardId)
        }

        val listSet = HashSet(cardIdNotAnimations)
        cardIdNotAnimations.clear();
        cardIdNotAnimations.addAll(listSet);

        sharedPreferenceData.putList(context, "CARD_ID_FOR_NOT_ANIMATION", ArrayList(cardIdNotAnimations))

        val listSet1 = HashSet(cardIdAnimations)
        cardIdAnimations.clear();
        cardIdAnimations.addAll(listSet1);

        sharedPreferenceData.putList(context, "CARD_ID_FOR_ANIMATION", cardIdAnimations)
    }
}
