package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates as the server and the delivery module write them: "yyyy-MM-dd HH:mm", or ISO ("2026-12-31T00:00:00Z", UTC). */
object DateUtils {
    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    /** Seconds and what follows them are ignored. */
    fun parse(text: String): Date =
        format().apply { if ('T' in text) timeZone = TimeZone.getTimeZone("UTC") }.parse(text.replace('T', ' '))!!

    fun format(date: Date): String = format().format(date)
}
