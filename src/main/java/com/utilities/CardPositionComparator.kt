/*
 * Sorts cards into ascending order of their position value, with equal positions ranking as ties.
 */
package com.utilities

import com.telsanor.model.submodel.Card

class CardPositionComparator : Comparator<Card> {
    override fun compare(card1: Card, card2: Card): Int = compareValues(card1.position, card2.position)
}
