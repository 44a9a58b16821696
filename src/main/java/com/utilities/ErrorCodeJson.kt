/*
 * Picks the error text shown to the user. The raw errorcode JSON is searched only when the code is
 * ENO01 or the given message is missing; otherwise the given message is returned as is. That JSON
 * is read as an array of objects whose keys are codes and whose values are messages.
 */
package com.utilities

import android.app.Activity
import android.content.Context
import com.dorbedex.dorbedex.R
import app.resources.StringIds
import timber.log.Timber
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

object ErrorCodeJson {

    fun getJsonErrorMsgFromAssetsFolderError(context: Context?, errorCode: String?, mMessage: String?): String {
        var message = ""
        // && binds tighter than ||, so this branch runs for code ENO01 or for a message that is
        // null, empty or "null" in any case. For example, code X1 with message "Timeout" returns
        // "Timeout" without reading the file, while code X1 with a null message goes to the
        // lookup.
        if (!Utils.isNull(errorCode) && errorCode == "ENO01" || mMessage == null || mMessage.isEmpty() || mMessage.equals("null", true)) {
            val activity = context as? Activity
            if (activity == null) {
                // The raw resource is read through an Activity, so any other context, or a null
                // one, ends here.
                return StringIds.genericError.toString()
            }
            var json: String? = null
            try {
                val `is`: InputStream = activity.getResources().openRawResource(R.raw.errorcode)
                val buffer = ByteArray(`is`.available())
                `is`.read(buffer)
                `is`.close()
                val charset: Charset = Charset.forName("UTF-8")
                json = String(buffer, charset)
            } catch (e: IOException) {
                Timber.d(e)
                return "Oops...Something went wrong!"
            }
            try {
                if (errorCode != null && errorCode.isNotEmpty() && !errorCode.equals("null", true)) {
                    val jsonArray = JSONArray(json)
                    val len: Int = jsonArray.length()
                    // break leaves only the key loop, so the scan continues through later objects,
                    // and a later match for the same code replaces the earlier one.
                    for (i in 0 until len) {
                        val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                        val keysList: Iterator<String> = jsonObject.keys()
                        while (keysList.hasNext()) {
                            val key = keysList.next()
                            if (key == errorCode) {
                                message = jsonObject.getString(key)
                                break
                            }
                        }
                    }
                    // No entry holds the code; fall back to the given message
                    if (message.length == 0) {
                        if (mMessage != null && mMessage.isNotEmpty() && !mMessage.equals("null", true)) {
                            return mMessage
                        }
                        return "Oops...Something went wrong!"
                    }
                    return message
                }
                if (mMessage != null && mMessage.isNotEmpty() && !mMessage.equals("null", true)) {
                    return mMessage
                }
                return "Oops...Something went wrong!"
            } catch (e: Exception) {
                Timber.d(e)
                // A parse failure returns whatever was found so far, which is empty if nothing
                // matched.
                return message
            }
        }
        return mMessage
    }

    fun getErrorsCodeList(): ArrayList<String> {
        return arrayListOf(
            "SB401"
        )
    }

    fun getRestrictedUserErrorsCodeList(): ArrayList<String> {
        return arrayListOf(
            "SB401"
        )
    }
}
