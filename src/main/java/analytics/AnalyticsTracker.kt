/*
 * Turns each tracking call into one Timber info line: every public log, track and trackEvent
 * overload forwards to one of two private record methods, which snapshot the shared user-property
 * map and print the event, a copy of its parameters and that snapshot. Properties set through
 * initialize or setUserProperty stay on every later event until reset clears them, and every read
 * and write of that map holds its lock. Many constants repeat another constant's string, so LOGIN
 * and loginEvent, for example, both log "login".
 */
package analytics

import android.content.Context
import timber.log.Timber

/**
 * The app's analytics tracker. Events (a name and its parameters) are written to the log through
 * Timber, together with the user properties set so far; nothing is sent over the network.
 */
object AnalyticsTracker {

    private const val TAG = "Analytics"

    const val DEFAULT = "default"
    const val defaultEvent = DEFAULT

    const val API_ERROR_EVENT = "api_error"
    const val EVENT_API_ERROR = API_ERROR_EVENT
    const val ERROR_EVENT = "error"
    const val HTTP_ERROR_EVENT = "http_error"
    const val RESPONSE_EVENT = "api_response"
    const val EVENT_API_RESPONSE = RESPONSE_EVENT
    const val API_STATUS_EVENT = "api_status"
    const val ERROR_RESPONSE = "error_response"
    const val EMPTY_RESPONSE = "empty_response"
    const val SUCCESS_EVENT = "success"
    const val EVENT_SUCCESS = SUCCESS_EVENT
    const val FAILURE_EVENT = "failure"
    const val EVENT_FAILURE = FAILURE_EVENT

    const val LOGIN = "login"
    const val loginEvent = LOGIN
    const val LOGIN_ATTEMPT = "login_attempt"
    const val AUTO_LOGIN = "auto_login"
    const val REGISTER = "register"
    const val EVENT_REGISTER = REGISTER
    const val registerEvent = REGISTER
    const val REGISTER_ATTEMPT = "register_attempt"
    const val AUTO_REGISTER = "auto_register"
    const val RESTORE = "restore"
    const val EVENT_RESTORE = RESTORE
    const val EVENT_AUTHENTICATE = "authenticate"
    const val LOGOUT = "logout"
    const val LOGOUT_EVENT = LOGOUT

    const val ADD_PHONE = "add_phone"
    const val EVENT_ADD_PHONE = ADD_PHONE
    const val CHANGE_PHONE = "change_phone"
    const val UNLINK_PHONE = "unlink_phone"
    const val LINK_CREDENTIAL = "link_credential"
    const val CHANGE_EMAIL = "change_email"
    const val CATEGORY = CHANGE_EMAIL
    const val VERIFY_EMAIL = "verify_email"
    const val VERIFY_USER_FAILURE = "verify_user_failure"
    const val VERIFY_USER_HTTP_FAILURE = "verify_user_http_failure"
    const val ADD_ALTERNATE_EMAIL = "add_alternate_email"
    const val ALTERNATE_EMAIL_EVENT = "alternate_email"
    const val PROFILE_SAVE_EVENT = "profile_save"
    const val PICTURE_SOURCE_EVENT = "picture_source"

    const val UNLINK_EVENT = "unlink"
    const val EVENT_TYPE_UNLINK = "unlink_device"
    const val category = EVENT_TYPE_UNLINK
    const val DEVICE_INFO = "device_info"
    const val SYNC_API_FAILURE = "sync_api_failure"
    const val SYNC_API_HTTP_ERROR = "sync_api_http_error"
    const val CLEAR_CACHE = "clear_cache"
    const val COUNTER_RESET = "counter_reset"

    const val RATING_POPUP_SHOWN = "rating_popup_shown"
    const val RATING_HAPPY = "rating_happy"
    const val RATING_SAD = "rating_sad"
    const val RATING_SKIPPED = "rating_skipped"
    const val RATING_FEEDBACK = "rating_feedback"

    const val SEARCH_RESULT = "search_result"
    const val INSTITUTE_SELECTED = "institute_selected"
    const val CARD_EXISTS_CHECK = "card_exists_check"
    const val CARD_DETAIL_POST = "card_detail_post"
    const val IDENTITY_REQUEST_RESPONSE = "identity_request_response"
    const val PUBLIC_KEY_VIEWED = "public_key_viewed"
    const val PUBLIC_KEY_COPIED = "public_key_copied"
    const val CATEGORY_SIGNATURE = "signature"
    const val ACTION_SIGNATURE_REMOVED = "signature_removed"

    /** Properties sent with every event until [reset]. */
    private val userProperties = LinkedHashMap<String, String?>()

    object Event {
        // JvmStatic lets Java call Event.getDefault() without INSTANCE; it returns "default", the
        // same string as DEFAULT and defaultEvent.
        @JvmStatic
        fun getDefault(): String = DEFAULT
    }

    /**
     * Reads the package name from the application context, so any Context gives the same value;
     * repeated calls only rewrite the "app" entry.
     */
    fun initialize(context: Context) {
        setUserProperty("app", context.applicationContext.packageName)
    }

    fun setUserProperty(name: String, value: String?) {
        // A null value is stored rather than removed, so later events show name=null; setting an
        // existing name replaces the value but keeps its place in the map.
        synchronized(userProperties) { userProperties[name] = value }
    }

    /**
     * The public overloads differ only in name: key/value forms reach the three-argument record
     * and map forms the two-argument one, so all of them produce the same log line.
     */
    fun logEvent(event: String?, key: String?, value: String?) = record(event, key, value)

    fun logEvent(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    fun logProperty(event: String?, key: String?, value: String?) = record(event, key, value)

    fun logEventWithParams(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    fun logEventProperties(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    fun logEventParams(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    /**
     * Only this overload is static for Java; Java callers of the map overload and of the other
     * logging methods go through AnalyticsTracker.INSTANCE.
     */
    @JvmStatic
    fun trackEvent(event: String?, key: String?, value: String?) = record(event, key, value)

    fun trackEvent(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    fun trackEventWithParams(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    fun track(event: String?, key: String?, value: String?) = record(event, key, value)

    fun track(event: String?, params: Map<out String?, Any?>?) = record(event, params)

    /** Forgets the user properties, as on logout. */
    fun reset() {
        synchronized(userProperties) { userProperties.clear() }
        Timber.tag(TAG).i("reset")
    }

    /** Events are written when they happen, so there is no queue left to send. */
    @JvmStatic
    fun flush() {
        Timber.tag(TAG).d("flush")
    }

    /**
     * Wraps the pair in a one-entry map: trackEvent("login", "method", "email") logs
     * params={method=email}, while a null key drops the value too and logs params={}.
     */
    private fun record(event: String?, key: String?, value: String?) =
        record(event, if (key == null) null else mapOf(key to value))

    private fun record(event: String?, params: Map<out String?, Any?>?) {
        // Only the copy is taken under the lock, so formatting and logging run outside it; being a
        // HashMap, it may print properties in a different order than they were set.
        val properties = synchronized(userProperties) { HashMap(userProperties) }
        // The map is copied, so callers that keep refilling the same map don't change what was logged.
        Timber.tag(TAG).i("event=%s params=%s user=%s", event, params?.let { HashMap(it) } ?: emptyMap<String, Any?>(), properties)
    }
}
