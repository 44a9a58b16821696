/*
 * Converts date-time text between several fixed patterns, epoch numbers, Date objects and display
 * strings, and answers ordering and expiry questions about such text. Most inputs are read with
 * the offset-bearing pattern yyyy-MM-dd'T'HH:mm:ssZ; output uses the device zone and locale unless
 * a method sets UTC or a fixed locale. Formatters are created inside each call and never kept in
 * fields. The shared state is limited to the mutable MONTH, DAY and YEAR tokens and the
 * SessionState cached flag, which two conversions read. Failures are reported in different ways
 * per method: "", "--", "xx", "Invalid date", null or false, or a thrown ParseException.
 */
package com.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import app.resources.StringIds
import com.dorbedex.dorbedex.SessionState
import java.io.PrintWriter
import java.io.StringWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

class DateFormats {
    companion object {

        /**
         * These tokens are the values getDateFormatSequence returns; they are var, so reassigning
         * one changes every array built after that.
         */
        @JvmField
        var MONTH = "MONTH"
        @JvmField
        var DAY = "DAY"
        @JvmField
        var YEAR = "YEAR"

        /**
         * Finds the order in which the locale's short date style prints day, month and year by
         * formatting a fixed sample and reading where known digit runs appear; the result always
         * holds the three tokens exactly once.
         */
        @JvmStatic
        fun getDateFormatSequence(locale: Locale?): Array<String> {

            try {
                // The sample is formatted in UTC so its digits do not move with the device zone,
                // and every "19" is removed from the text before the markers are searched.
                val sampleDate = Date(1642306481)
                val defaultPattern =
                    (DateFormat.getDateInstance(DateFormat.SHORT, locale)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .format(sampleDate) as String).replace("19", "")
                // indexOf gives -1 for a marker that is absent; with dIndex at -1 the first check
                // reduces to 0 <= mIndex and mIndex < yIndex.
                val dIndex = defaultPattern.lowercase(Locale.ROOT).indexOf("7")
                val mIndex = defaultPattern.lowercase(Locale.ROOT).indexOf("1")
                val yIndex = defaultPattern.lowercase(Locale.ROOT).indexOf("20")
                // The checks run in order and the first that holds decides; for example dIndex 0,
                // mIndex 3 and yIndex 6 pass this first check and yield YEAR, MONTH, DAY.
                if ((dIndex + 1) <= mIndex && mIndex < yIndex) {
                    return arrayOf(YEAR, MONTH, DAY)
                }
                if ((dIndex + 1) <= yIndex && yIndex < mIndex) {
                    return arrayOf(YEAR, DAY, MONTH)
                }
                if ((yIndex + 1) <= mIndex && mIndex < dIndex) {
                    return arrayOf(DAY, MONTH, YEAR)
                }
                if ((yIndex + 1) <= dIndex && dIndex < mIndex) {
                    return arrayOf(DAY, YEAR, MONTH)
                }
                if ((mIndex + 1) <= yIndex && yIndex < dIndex) {
                    return arrayOf(MONTH, DAY, YEAR)
                }
                if ((mIndex + 1) <= dIndex && dIndex < yIndex) {
                    return arrayOf(MONTH, YEAR, DAY)
                }
                // Reached when no ordering holds, for instance when two markers share an index;
                // the same month-day-year order is returned for any exception below.
                return arrayOf(MONTH, DAY, YEAR)
            } catch (ex: Exception) {
                return arrayOf(MONTH, DAY, YEAR)
            }
        }

        /**
         * DATE_FORMAT is the input pattern of timeStampConvertTimeWithAmPm and formatDate, and
         * DISPLAY_FORMAT is formatDate's output pattern.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
        private const val DISPLAY_FORMAT = "MMMM dd, yyyy, hh:mm a (z)"

        /**
         * Strict dd-MM-yyyy check: with leniency off a day or month out of range fails instead of
         * rolling over, while parse(String) may stop before the end of the text, so trailing
         * characters after a valid date still give true.
         */
        @JvmStatic
        fun isDateValid(date: String): Boolean {
            val sdf = SimpleDateFormat("dd-MM-yyyy")
            sdf.isLenient = false
            return try {
                sdf.parse(date)
                true
            } catch (e: ParseException) {
                false
            }
        }
    }

    /**
     * Returns the localized "today" text when the offset-free timestamp falls on the current
     * calendar day in the device zone, otherwise the "MMM d, yyyy" text from
     * timeStampConvertInToDateForNotificationStore; unparseable input throws.
     */
    @Throws(Exception::class)
    fun dateToDay(dateTime: String?, context: Context): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val date = simpleDateFormat.parse(dateTime)
        println(date)

        val current = Date()
        val calendarCurrent = Calendar.getInstance()
        calendarCurrent.time = current

        val calendarFuture = Calendar.getInstance()
        calendarFuture.time = date
        val yearObject: Int = calendarFuture[Calendar.YEAR]
        val yearCurrent: Int = calendarCurrent[Calendar.YEAR]
        val dayObject: Int = calendarFuture[Calendar.DAY_OF_YEAR]
        val dayCurrent: Int = calendarCurrent[Calendar.DAY_OF_YEAR]
        // Year and day-of-year must both match, so the same day-of-year in a different year takes
        // the dated branch.
        return if (yearObject == yearCurrent) {
            if ((dayObject - dayCurrent) === 0) {
                context.getString(StringIds.today)
            } else {
                timeStampConvertInToDateForNotificationStore(dateTime)
            }
        } else {
            timeStampConvertInToDateForNotificationStore(dateTime)
        }
    }

    /**
     * Current wall-clock time in the device zone as 24-hour HH:mm:ss.
     */
    @SuppressLint("SimpleDateFormat")
    fun getCurrentTime(): String {
        val calendar = Calendar.getInstance()
        return SimpleDateFormat("HH:mm:ss").format(calendar.time)
    }

    /**
     * Today as yyyy-MM-dd in the device zone and locale; a formatting exception returns the
     * writer's text instead of throwing.
     */
    fun getCurrentDate(): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        } catch (e: Exception) {
            val sw = StringWriter()
            Timber.d(PrintWriter(sw).toString())
            sw.toString()
        }
    }

    /**
     * Today as abbreviated month, day without padding and year, with month names from the device
     * locale.
     */
    fun getCurrentDateWithBarCode(): String {
        return try {
            SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date())
        } catch (e: Exception) {
            val sw = StringWriter()
            Timber.d(PrintWriter(sw).toString())
            sw.toString()
        }
    }

    /**
     * Now in the device zone with a numeric offset such as +0530 produced by Z.
     */
    fun getCurrentDateWithISOUTCFormat(): String {
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).format(Date())
        } catch (e: Exception) {
            val sw = StringWriter()
            Timber.d(PrintWriter(sw).toString())
            sw.toString()
        }
    }

    /**
     * Reads an offset-bearing timestamp and renders it in mDateFormat in the device zone and
     * locale; null, empty or failing input returns "".
     */
    fun convertIsoFormatToDateAsDateFormat(
        mTimeStamp: String?,
        mDateFormat: String?,
    ): String {
        try {
            var mDateFormat = mDateFormat
            // The literal text "null" is treated like a missing pattern, so serialized nulls also
            // get the "MMMM dd, yyyy" default.
            if (mDateFormat == null || mDateFormat!!.length == 0 || (mDateFormat == "null")) {
                mDateFormat = "MMMM dd, yyyy"
            }
            if ((mTimeStamp == null) || mTimeStamp!!.length == 0) {
                return ""
            }
            val formatter =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            val sessionState: SessionState? =
                SessionState.getInstance()
            // Only a cached session sets the parser's zone; the Z field reads the offset from the
            // text itself.
            if (null != sessionState && sessionState.isCached()) {
                val calendar = Calendar.getInstance()
                formatter.timeZone = calendar.timeZone
            }
            val date = formatter.parse(mTimeStamp)
            if (date != null) {
                val timeInMillis = date.time
                val formatter1 = SimpleDateFormat(mDateFormat)
                return formatter1.format(Date(timeInMillis))
            }
        } catch (e: java.lang.Exception) {
        }
        return ""
    }

    /**
     * Same parsing as convertIsoFormatToDateAsDateFormat, but returns the parsed instant as a Date
     * and lets parse failures propagate as exceptions.
     */
    @Throws(Exception::class)
    fun convertIsoFormatToDateAsDateFormatDate(
        mTimeStamp: String?,
        mDateFormat: String?,
    ): Date {
        var mDateFormat = mDateFormat
        if (mDateFormat == null || mDateFormat!!.length == 0 || (mDateFormat == "null")) {
            mDateFormat = "MMMM d, yyyy"
        }
        val formatter =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        val sessionState: SessionState? =
            SessionState.getInstance()
        // Requires SessionState.getInstance() to be non-null; otherwise the !! throws
        // NullPointerException before any parsing.
        if (sessionState!!.isCached()) {
            val calendar = Calendar.getInstance()
            formatter.timeZone = calendar.timeZone
        }
        val date = formatter.parse(mTimeStamp)
        val timeInMillis = date.time
        val formatter1 = SimpleDateFormat(mDateFormat)
        return Date(timeInMillis)
    }

    /**
     * Renders an offset-bearing timestamp in mDateFormat using UTC, so the day shown is the UTC
     * day whatever the device zone; parse failures throw.
     */
    @Throws(Exception::class)
    fun convertIsoFormatToDateAsDateFormatForCardDAshboard(
        mTimeStamp: String?,
        mDateFormat: String?,
    ): String {
        var mDateFormat = mDateFormat
        if (mDateFormat == null || mDateFormat!!.length == 0 || (mDateFormat == "null")) {
            mDateFormat = "MMMM dd, yyyy"
        }

        val formatter =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        val date = formatter.parse(mTimeStamp)
        val timeInMillis = date.time
        val formatter1 = SimpleDateFormat(mDateFormat)
        // Example: an input at 23:30 with offset -0500 is 04:30 in UTC, so the following calendar
        // day is printed.
        formatter1.timeZone = TimeZone.getTimeZone("UTC")
        return formatter1.format(Date(timeInMillis))
    }

    /**
     * Starts a once-per-second clock in textView on the main looper; it needs an Activity because
     * only an Activity's finishing and destroyed state ends the loop.
     */
    fun getCurrentTimeWithRefreshInSecond(context: Context, textView: TextView) {
        // A non-Activity context returns before anything is posted, so the view is never updated.
        if (context !is Activity) return
        val handler = Handler(Looper.getMainLooper())
        // Shows the current time and re-posts itself every second
        val runnable = object : Runnable {
            @SuppressLint("SimpleDateFormat")
            override fun run() {
                if (context.isFinishing || context.isDestroyed) return
                textView.text = SimpleDateFormat("HH:mm:ss").format(Date())
                // The runnable re-posts itself every 1000 ms until its Activity is finishing or
                // destroyed.
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(runnable)
    }

    /**
     * Reads MM-dd-yyyy as local midnight and writes it with the device's numeric offset; a null
     * input becomes the text "null", fails to parse and, like any failure, yields "".
     */
    @SuppressLint("SimpleDateFormat")
    fun convertDateOfBirthInToIsoFormat(dateString: String?): String? {
        var isoDateString = ""
        try {
            val sourceFormat = SimpleDateFormat("MM-dd-yyyy")
            val date: Date = sourceFormat.parse(dateString.toString())
            val destinationFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            isoDateString = destinationFormat.format(date)
            println(isoDateString)
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return isoDateString
    }

    /**
     * Same as convertDateOfBirthInToIsoFormat but the input is day-first dd-MM-yyyy.
     */
    @SuppressLint("SimpleDateFormat")
    fun convertDateInToIsoFormat(dateString: String?): String? {
        var isoDateString = ""
        try {
            val sourceFormat = SimpleDateFormat("dd-MM-yyyy")
            val date: Date = sourceFormat.parse(dateString.toString())
            val destinationFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            isoDateString = destinationFormat.format(date)
            println(isoDateString)
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return isoDateString
    }

    /**
     * Parses with a caller-supplied pattern and writes the instant in UTC with a fixed English
     * locale; a null pattern makes the constructor throw, which the catch turns into "".
     */
    @SuppressLint("SimpleDateFormat")
    fun convertDateInToIsoFormat(
        dateString: String?,
        mDateFormat: String?,
    ): String? {
        var isoDateString = ""
        try {
            val sourceFormat = SimpleDateFormat(mDateFormat)
            val date: Date = sourceFormat.parse(dateString.toString())
            // The "+0000" is a literal, so the time is written in UTC; in UTC+2, local 10:00 is
            // written as "08:00:00+0000".
            val destinationFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale.ENGLISH)
            destinationFormat.timeZone = TimeZone.getTimeZone("UTC")
            isoDateString = destinationFormat.format(date)
            println(isoDateString)
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return isoDateString
    }

    /**
     * Reads text whose final part matches the literal +0000 rather than an offset field, so the
     * date and time are taken in the device zone, not UTC.
     */
    @SuppressLint("SimpleDateFormat")
    fun convertStringDateInToIsoFormat(dateString: String?): Date? {
        var convertedDate: Date? = null
        try {
            val simpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale.ENGLISH)
            // On a parse failure null is returned.
            convertedDate = simpleDateFormat.parse(dateString)
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return convertedDate
    }

    /**
     * Returns the 12-hour "hh:mm a" time of an offset-bearing timestamp in the device zone and
     * locale; null gives "", unparseable text throws ParseException.
     */
    @Throws(ParseException::class)
    fun timeStampConvertTimeWithAmPm(mIsoDate: String?): String {
        if (mIsoDate == null) {
            return ""
        }
        val simpleDateFormat =
            SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        val formattedDate = simpleDateFormat.parse(mIsoDate)
        return if (formattedDate != null) {
            SimpleDateFormat("hh:mm a", Locale.getDefault()).format(
                formattedDate.time
            )
        } else {
            ""
        }
    }

    /**
     * Builds "h:mm a GMT±h[:mm]" straight from fixed character positions, so the time is the wall
     * time written in the text, not converted to the device zone; strings shorter than the indexes
     * read throw StringIndexOutOfBoundsException.
     */
    @Throws(ParseException::class)
    fun timeStampConvertTimeWithAmPmGMT(mIsoDate: String?): String? {
        if (mIsoDate == null) {
            return ""
        }
        val parser =
            SimpleDateFormat("HH:mm")
        val formatter =
            SimpleDateFormat("hh:mm a ")

        // Indexes 11-15 hold HH:mm after the yyyy-MM-ddT prefix; index 19 is the offset sign and
        // 20-21 the offset hours.
        val date =
            parser.parse("" + mIsoDate[11] + mIsoDate[12] + mIsoDate[13] + mIsoDate[14] + mIsoDate[15])
        var time = date?.let { formatter.format(it) }.toString()


        // The leading zero of the 12-hour hour is dropped, so "09:05 AM " becomes "9:05 AM ".
        if (time.startsWith("0")) time = time.substring(1)

        // The offset minutes follow a colon at index 22 when present, otherwise they sit at
        // indexes 22-23; whole-hour offsets show only the hour.
        val gmtMinutes = if (mIsoDate[22] == ':') "" + mIsoDate[23] + mIsoDate[24] else "" + mIsoDate[22] + mIsoDate[23]
        // Example: characters from index 11 reading 09:05:00+05:30 give minutes "30" and the
        // result "9:05 AM GMT+5:30"; with +01:00 the minutes are "00" and only "GMT+1" is
        // appended.
        val gmt = if (gmtMinutes == "00") {
            "GMT" + mIsoDate[19] + (if (("" + mIsoDate[20]) == "0") "" else mIsoDate[20]) + mIsoDate[21]
        } else {
            "GMT" + mIsoDate[19] + (if (("" + mIsoDate[20]) == "0") "" else mIsoDate[20]) + mIsoDate[21] + ":" + gmtMinutes
        }
        return "$time$gmt"
    }

    /**
     * Same time extraction as timeStampConvertTimeWithAmPmGMT, with the GMT part wrapped in
     * parentheses; mIsoDate must hold at least 25 characters.
     */
    @Throws(ParseException::class)
    fun timeStampConvertTimeWithAmPmGMTWithBracket(mIsoDate: String): String? {
        val parser =
            SimpleDateFormat("HH:mm")
        val formatter =
            SimpleDateFormat("hh:mm a ")

        val date =
            parser.parse("" + mIsoDate[11] + mIsoDate[12] + mIsoDate[13] + mIsoDate[14] + mIsoDate[15])
        var time = formatter.format(date).toString()


        if (time.startsWith("0")) time = time.substring(1)

        // Only index 23 is tested for '0'; otherwise indexes 22-24 are appended as written, so
        // characters from index 11 reading 09:05:00+05:30 give "9:05 AM (GMT+5:30)".
        val gmt = if (("" + mIsoDate[23] + mIsoDate[23]) == "00") {
            "GMT" + mIsoDate[19] + (if (("" + mIsoDate[20]) == "0") "" else mIsoDate[20]) + mIsoDate[21]
        } else {
            "GMT" + mIsoDate[19] + (if (("" + mIsoDate[20]) == "0") "" else mIsoDate[20]) + mIsoDate[21] + mIsoDate[22] + mIsoDate[23] + mIsoDate[24]
        }
        return "$time($gmt)"
    }


    /**
     * Chooses the expired or expiring string resource and inserts the date text from formatDate as
     * its format argument, so a bad date shows as "Invalid date" inside the message.
     */
    fun getNotificationExpiryMessage(
        isExpired: Boolean,
        dateTime: String,
        context: Context,
    ): String {
        // Parse and reformat the date
        val formattedDate = formatDate(dateTime)

        // Generate the message
        return if (isExpired) {
            context.getString(StringIds.expired_message, formattedDate)
        } else {
            context.getString(StringIds.expiring_message, formattedDate)
        }
    }

    /**
     * Reads an offset-bearing timestamp and renders it as full month, day, year, 12-hour time and
     * zone name in the device zone, with English names fixed by Locale.ENGLISH; any failure gives
     * "Invalid date".
     */
    private fun formatDate(dateTime: String): String {
        return try {
            val inputLocale = Locale.ENGLISH // Fixed locale for parsing
            val inputFormat = SimpleDateFormat(DATE_FORMAT, inputLocale)
            inputFormat.timeZone = TimeZone.getDefault()
            val outputFormat = SimpleDateFormat(DISPLAY_FORMAT, inputLocale)
            outputFormat.timeZone = TimeZone.getDefault()
            val parsedDate = inputFormat.parse(dateTime)
            parsedDate?.let {
                val formattedDate = outputFormat.format(it)
                // The replacements force the marker to upper case whichever case the formatter
                // produced.
                formattedDate
                    .replace("am", "AM")
                    .replace("pm", "PM") ?: "Invalid date" // Safe handling of null
            } ?: "Invalid date"
        } catch (e: Exception) {
            "Invalid date"
        }
    }

    /**
     * True only when the parsed instant is before now; parse failures are logged and give false,
     * the same answer as a date still in the future.
     */
    fun hasDatePassed(dateTimeString: String): Boolean {
        return try {
            // Initialize the SimpleDateFormat with the correct pattern for dates with or without timezone offsets
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            dateFormat.timeZone =
                TimeZone.getDefault() // Set device's timezone as default for parsing

            // Parse the date string into a Date object
            val providedDate = dateFormat.parse(dateTimeString)

            // Get current date
            val currentDate = Date()

            // If the parsed date is before the current date, it has already passed
            providedDate?.before(currentDate) ?: false
        } catch (e: Exception) {
            // Log the exception message for debugging
            Timber.e(e, "Error parsing date: $dateTimeString")
            false // Return false to indicate failure
        }
    }

    /**
     * True when the date lies strictly after now and at most thresholdDays ahead; past dates, the
     * current instant and parse failures all give false.
     */
    fun isNotificationAboutToExpire(
        dateTime: String,
        thresholdDays: Int = 7, // Default to 7 days
    ): Boolean {
        return try {
            // Initialize the SimpleDateFormat with the correct pattern for dates with or without timezone offsets
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            dateFormat.timeZone =
                TimeZone.getDefault() // Set device's timezone as default for parsing

            // Parse the date string into a Date object
            val providedDate = dateFormat.parse(dateTime)

            // Get current date
            val currentDate = Date()

            // thresholdDays * 86400 is computed as Int before widening to Long, so it stays exact
            // up to 24855 days; the default 7 gives 604800000 ms.
            val thresholdMillis = thresholdDays * 86400 * 1000L

            // Calculate the difference in milliseconds
            val timeDifferenceMillis = providedDate?.time?.minus(currentDate.time) ?: 0L

            // Check if the date lies in the future, within the specified days threshold
            timeDifferenceMillis in 1L..thresholdMillis
        } catch (e: Exception) {
            Timber.e(e, "Error parsing date: $dateTime")
            false
        }
    }

    /**
     * Same test as hasDatePassed, but failures return false without the error log.
     */
    fun isNotificationExpired(dateTime: String): Boolean {
        Timber.d("Checking if notification is expired for date: $dateTime")
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getDefault() // Set device's timezone
            val providedDate = dateFormat.parse(dateTime)
            val currentDate = Date()
            providedDate != null && providedDate.before(currentDate)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Now in the device zone with a numeric offset, using English digits and names whatever the
     * device locale.
     */
    @SuppressLint("SimpleDateFormat")
    fun currentTimestamp(): String {
        val c = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
        return sdf.format(c.time)
    }

    /**
     * Now plus retryIntervalTime, read as whole seconds and converted to whole minutes, in the
     * same format as currentTimestamp.
     */
    @SuppressLint("SimpleDateFormat")
    fun currentTokenTimestamp(retryIntervalTime: String?): String? {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
        val c = Calendar.getInstance()
        // Integer division drops the remainder: "90" adds 1 minute, "59" adds none; null becomes
        // "null" and toInt() throws NumberFormatException, which is not caught.
        c.add(Calendar.MINUTE, retryIntervalTime.toString().toInt() / 60)
        val formattedDate = sdf.format(c.time)
        return formattedDate
    }

    /**
     * Now in UTC with the literal +0000 suffix, so it matches what convertStringDateInToIsoFormat
     * reads.
     */
    @SuppressLint("SimpleDateFormat")
    fun currentUTCTimestamp(): String {

        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale("en"))
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val currentTime = Date()
        val formattedDate = dateFormat.format(currentTime)
        return formattedDate
    }

    /**
     * Treats timeStamp as epoch milliseconds and shows "dd MMM yyyy hh:mm a" in the device zone;
     * "0" and non-numeric text both give "--".
     */
    @SuppressLint("SimpleDateFormat")
    fun getDateInDDMMYYYY_Format(timeStamp: String): String {

        if (timeStamp == "0") return "--"

        try {
            val date = Date(timeStamp.toLong())
            return SimpleDateFormat(
                "dd MMM yyyy hh:mm a",
                Locale.getDefault()
            ).format(date)
        } catch (ex: Exception) {
        }
        return "--"
    }

    /**
     * Parses an offset-bearing timestamp and re-renders it in serverTimeZone, or the device zone
     * when that is null or blank, using US English names; parse failures throw ParseException.
     */
    fun formatDateWithTimeZone(
        dateStr: String?,
        serverTimeZone: String? = null,
        displayFormat: String? = null,
    ): String {
        val formatterInput = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        formatterInput.timeZone = TimeZone.getTimeZone("UTC")

        val parsedDate = formatterInput.parse(dateStr) ?: return ""

        // Use provided format or default
        val format = displayFormat ?: "MMMM dd, yyyy 'at' hh:mm a z"
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown server
        // zone silently renders in GMT.
        val tz = if (serverTimeZone.isNullOrBlank()) TimeZone.getDefault().id else serverTimeZone

        val formatterOutput = SimpleDateFormat(format, Locale.US)
        formatterOutput.timeZone = TimeZone.getTimeZone(tz)

        return formatterOutput.format(parsedDate)
    }

    /**
     * Parses the "MMM d, yyyy" text that getDateForNotification produces; null or non-matching
     * input returns null.
     */
    @SuppressLint("SimpleDateFormat")
    fun getDate(strDate: String?): Date? {
        return try {
            val dateFormat = SimpleDateFormat("MMM d, yyyy")
            dateFormat.parse(strDate)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parses a timestamp without an offset in the device zone; parse(String) may stop before the
     * end, so a trailing offset is ignored rather than applied.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(ParseException::class)
    fun timeStampConvertInToDateForNotificationStore(timeStamp: String?): String {
        return getDateForNotification(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timeStamp).time
        )
    }

    /**
     * Renders epoch milliseconds as "MMM d, yyyy" in the device zone and locale, with "xx" if
     * formatting throws.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getDateForNotification(timeStamp: Long): String {
        try {
            return SimpleDateFormat("MMM d, yyyy").format(Date(timeStamp))
        } catch (ex: Exception) {
        }
        return "xx"
    }

    /**
     * Turns MM-dd-yyyy into "MMM dd, yyyy"; blank or null input and ParseException give "", while
     * other exception types propagate.
     */
    @SuppressLint("SimpleDateFormat")
    fun convertDateFormat(dateString: String?): String {
        if (dateString.isNullOrBlank()) {
            return ""
        }
        return try {
            val inputFormat = SimpleDateFormat("MM-dd-yyyy")
            val outputFormat = SimpleDateFormat("MMM dd, yyyy")
            // Parse the input date string
            val date = inputFormat.parse(dateString)
            // Format the date
            date?.let {
                outputFormat.format(it)
            } ?: ""  // Return empty string if date is null
        } catch (e: ParseException) {
            // Log the exception
            Timber.d(e, "Date parsing failed for input: $dateString")
            // Return empty string in case of a parsing error
            ""
        }
    }

    /**
     * Reads epoch seconds and multiplies by 1000, so "90" becomes a Date 90000 ms after the epoch;
     * null or non-numeric text gives null.
     */
    fun convertUnixTimestampToDate(timestamp: String?): Date? {
        return try {
            // Safely convert the timestamp to milliseconds
            val millis = timestamp?.toLongOrNull()?.times(1000)
            // Create a Date if millis is not null
            millis?.let { Date(it.toLong()) }
        } catch (e: Exception) {
            // Return null if any exception occurs
            null
        }
    }

    /**
     * Converts epoch seconds to offset-bearing text in the device zone and locale; null or
     * non-numeric input yields null without reaching the catch.
     */
    fun convertTimeStampIntoFormattedDate(timeStamp: String?): String? {
        var formattedDate: String?

        try {
            val timeStampLong = timeStamp?.toLongOrNull()
            val date = timeStampLong?.let { Date(it * 1000L) }

            // Use SimpleDateFormat to format the date
            @SuppressLint("SimpleDateFormat")
            val sdfResult = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            formattedDate = date?.let { sdfResult.format(it) }
        } catch (e: Exception) {
            formattedDate = null
            e.printStackTrace()
        }

        return formattedDate
    }

    /**
     * Parses an offset-bearing timestamp and renders it with the full weekday name through
     * getDateForMyDevice; parse failures throw.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(ParseException::class)
    fun timeStampConvertInToDateForMyDevice(timeStamp: String?): String {
        return getDateForMyDevice(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(
                timeStamp
            ).time
        )
    }

    /**
     * Same as timeStampConvertInToDateForMyDevice without the weekday; null input becomes "null"
     * and throws ParseException.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(ParseException::class)
    fun timeStampConvertInToDateForMyDeviceWithoutDAY(timeStamp: String?): String {
        return getDateForMyDeviceWithoutDay(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(
                timeStamp.toString()
            ).time
        )
    }

    /**
     * Full weekday, month name, two-digit day and year in the device zone and locale, or "xx" if
     * formatting throws.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getDateForMyDevice(timeStamp: Long): String {
        try {
            return SimpleDateFormat("EEEE, MMMM dd, yyyy").format(Date(timeStamp))
        } catch (ex: Exception) {
        }
        return "xx"
    }

    /**
     * Month name, two-digit day and year in the device zone and locale, or "xx" if formatting
     * throws.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getDateForMyDeviceWithoutDay(timeStamp: Long): String {
        try {
            return SimpleDateFormat("MMMM dd, yyyy").format(Date(timeStamp))
        } catch (ex: Exception) {
        }
        return "xx"
    }

    /**
     * Day, full month name and year for epoch milliseconds, or "xx" if formatting throws.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getDate(timeStamp: Long): String {
        try {
            return SimpleDateFormat("dd MMMM yyyy").format(Date(timeStamp))
        } catch (ex: Exception) {
        }
        return "xx"
    }

    /**
     * Compares only the yyyy-MM-dd prefixes, since parsing may stop before the end, so two full
     * timestamps on the same day compare equal; any failure gives false.
     */
    @SuppressLint("SimpleDateFormat")
    fun isDatesCompared(
        mDateFirst: String?,
        mDateSecond: String?,
    ): Boolean {
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val d1 = dateFormat.parse(mDateFirst.toString())
            val d2 = dateFormat.parse(mDateSecond.toString())
            return d1.compareTo(d2).equals(0)
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return false
    }

    /**
     * Parses and reformats with the same pattern, which normalises the text; the default lenient
     * parsing rolls day 32 of month 01 over to day 01 of month 02, and a ParseException yields "".
     */
    @SuppressLint("SimpleDateFormat")
    fun convertIsoFormatToDate(
        isoDateString: String?,
        mDateFormat: String?,
    ): String {
        val isoFormat = SimpleDateFormat(mDateFormat)
        var date: Date? = null
        try {
            date = isoFormat.parse(isoDateString.toString())
        } catch (ex: ParseException) {
            Timber.d(ex)
        }
        // If parsing failed, date is null and an empty string is returned after the
        // ParseException above is logged.
        return date?.let { SimpleDateFormat(mDateFormat).format(it) } ?: ""
    }

    /**
     * Reads the leading yyyy-MM-dd as local midnight and renders it in mDateFormat, defaulting to
     * "MMMM d, yyyy" when the pattern is missing, empty or "null"; failures return null.
     */
    @SuppressLint("SimpleDateFormat")
    fun getDateWithTheHelpOfTimeZoneAndDateTimeStamp(
        mDateTimeStampIso: String?,
        mDateFormat: String?,
    ): String? {
        var mDateFormat = mDateFormat
        if (mDateFormat == null || mDateFormat.length == 0 || mDateFormat == "null") mDateFormat =
            "MMMM d, yyyy"

        return try {
            val dateFormat = SimpleDateFormat(mDateFormat)
            val dateDateTimeStampConvertedIso =
                SimpleDateFormat("yyyy-MM-dd").parse(mDateTimeStampIso.toString())
            var dateDateTimeStampConvertedLocalTimeZone: Date? = null
            dateDateTimeStampConvertedLocalTimeZone =
                if (dateDateTimeStampConvertedIso != null) Date(dateDateTimeStampConvertedIso.time) else null
            dateDateTimeStampConvertedLocalTimeZone?.let { dateFormat.format(it) }
        } catch (ex: Exception) {
            Timber.d(ex)
            null
        }
    }

    /**
     * True when the text parses as the offset-bearing pattern with US locale rules; null becomes
     * "null" and gives false.
     */
    fun isIsoFormatValidate(mDate: String?): Boolean {
        val simpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        var date: Date? = null
        try {
            date = simpleDateFormat.parse(mDate.toString())
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return date != null
    }

    /**
     * Runs the text through convertIsoFormatToDate and parses the result again; an empty result
     * throws inside the try and gives false.
     */
    fun isDateValidate(
        mDate: String?,
        mDateFormat: String?,
    ): Boolean {
        val convertedDateFormat =
            SimpleDateFormat(mDateFormat, Locale.getDefault())
        var date: Date? = null
        try {
            date = convertedDateFormat.parse(convertIsoFormatToDate(mDate, mDateFormat))
        } catch (ex: Exception) {
            Timber.d(ex)
        }
        return date != null
    }

    /**
     * True only when startDate is strictly before endDate; equal or later dates and ParseException
     * give false.
     */
    @SuppressLint("SimpleDateFormat")
    fun isLanleRiaExpired(
        startDate: String?,
        endDate: String?,
    ): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        try {
            val start = sdf.parse(startDate)
            val end = sdf.parse(endDate)
            if (start.before(end)) {
                return true
            } else if (sdf.parse(startDate.toString()) == sdf.parse(endDate.toString())) {
                return false
            }
        } catch (e: ParseException) {
            Timber.d(e)
        }
        return false
    }

    /**
     * Returns the instant four hours after now written in UTC with a +0000 suffix; at 10:00 UTC
     * the time part reads 14:00:00, and any exception returns a fixed constant timestamp.
     */
    fun formatToUtcPlus4Iso8601(): String {
        return try {
            val pattern = "yyyy-MM-dd'T'HH:mm:ssZ"

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Java 8+
                val formatter = DateTimeFormatter.ofPattern(pattern, Locale.US)
                // The Z pattern letter on a UTC OffsetDateTime prints +0000, matching the
                // SimpleDateFormat branch below, so both API levels give the same text.
                OffsetDateTime.now(ZoneOffset.UTC) // start with UTC
                    .plusHours(4)                  // advance 4 hours
                    .format(formatter)
            } else {
                // Java 7 fallback
                val sdf = SimpleDateFormat(pattern, Locale.US)
                val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                cal.add(Calendar.HOUR_OF_DAY, 4)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.format(cal.time)
            }
        } catch (e: Exception) {
            "2050-01-01T00:00:00+0000"
        }
    }

    /**
     * Both values are read as epoch seconds by convertUnixTimestampToDate; true only when the
     * current value is strictly later, while null, empty or non-numeric input logs and returns
     * false.
     */
    fun isCurrentTimestampNewerThanTokenTimestamp(currentTimestamp: String?, tokenTimestamp: String?): Boolean {
        if (currentTimestamp.isNullOrEmpty() || tokenTimestamp.isNullOrEmpty()) {
            Timber.tag("RefreshSSOToken").d("One or both timestamps are null or empty")
            return false
        }

        val currentExpiryDate = convertUnixTimestampToDate(currentTimestamp)
        val tokenExpiryDate = convertUnixTimestampToDate(tokenTimestamp)

        Timber.tag("RefreshSSOToken").d("Parsed Current Time: $currentExpiryDate, Token Time: $tokenExpiryDate")
        if (currentExpiryDate != null && tokenExpiryDate != null) {
            return currentExpiryDate.time > tokenExpiryDate.time
        }else {
            Timber.tag("RefreshSSOToken").d("Date conversion failed")
        }
        return false
    }

    /**
     * Region ID of the device's default zone, read fresh on each call so a zone change is seen at
     * once.
     */
    fun getTimeZone(): String {
                return TimeZone.getDefault().id // Automatically current TimeZone
    }

}
