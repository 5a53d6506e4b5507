package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates as the server and the delivery module write them: "yyyy-MM-dd HH:mm". */
object DateUtils {
    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    fun parse(text: String): Date = format().parse(text)!!
    fun format(date: Date): String = format().format(date)
}
