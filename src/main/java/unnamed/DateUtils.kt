package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /** Reads a UTC date and time such as 2026-12-31T00:00:00Z; what follows the seconds is ignored. */
    fun parse(date: String): Date =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)!!
}
