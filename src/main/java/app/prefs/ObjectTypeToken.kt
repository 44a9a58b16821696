/*
 * Gives Gson a reusable type token for Any, fixed by subclassing TypeToken.
 */
package app.prefs

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
