/*
 * Captures the generic type ArrayList<Card?>? so Gson can deserialize card lists.
 */
package com.telsanor

import com.telsanor.model.submodel.Card
import com.google.gson.reflect.TypeToken

class CardListTypeToken internal constructor() : TypeToken<ArrayList<Card?>?>()
