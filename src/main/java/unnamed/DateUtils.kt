/*
 * Formats and parses the server's date strings with a US-locale SimpleDateFormat, in the device
 * zone unless a zone id is given.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates as the server and the modules write them: "yyyy-MM-dd HH:mm", "yyyy-MM-dd", or ISO ("2026-12-31T00:00:00Z", UTC). */
object DateUtils {
    /**
     * A new formatter on each call means no SimpleDateFormat is shared between threads; TimeZone
     * maps an unknown zone id to GMT.
     */
    private fun formatter(pattern: String, zone: String? = null) =
        SimpleDateFormat(pattern, Locale.US).apply { zone?.let { timeZone = TimeZone.getTimeZone(it) } }

    fun format(date: Date): String = formatter("yyyy-MM-dd HH:mm").format(date)
    fun formatUtc(date: Date): String = formatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(date)

    /** Seconds and what follows them are ignored. */
    fun parse(text: String): Date = when {
        'T' in text -> formatter("yyyy-MM-dd HH:mm", "UTC").parse(text.replace('T', ' '))!!
        // Longer than "yyyy-MM-dd" means a time follows, and it is read in device local time,
        // unlike the UTC branch above.
        text.length > 10 -> formatter("yyyy-MM-dd HH:mm").parse(text)!!
        else -> formatter("yyyy-MM-dd").parse(text)!!
    }

    fun formatDateTime(date: Date): String = formatter("yyyy-MM-dd HH:mm").format(date)
    fun parseDateTime(date: String): Date = formatter("yyyy-MM-dd HH:mm").parse(date)!!
    fun parseDateTimeInZone(date: String, zone: String?): Date = formatter("yyyy-MM-dd HH:mm", zone).parse(date)!!
    fun formatTime(date: Date, is24Hour: Boolean, zone: String?): String = formatter(if (is24Hour) "HH:mm" else "h:mm a", zone).format(date)
}
