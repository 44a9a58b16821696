package com.telsanor.util

import com.telsanor.model.submodel.Card

/**
 * Card changes waiting to be applied, oldest first.
 */
class CardEventQueue : java.util.ArrayDeque<Card>()
