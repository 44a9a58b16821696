/*
 * Captures ArrayList<Card> as a type Gson can deserialize JSON lists into.
 */
package com.telsanor.util

import com.telsanor.model.submodel.Card
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class CardListTypeToken internal constructor() : TypeToken<ArrayList<Card>>()
