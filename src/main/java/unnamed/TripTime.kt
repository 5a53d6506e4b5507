package unnamed

import java.util.Date

/** A departure time of the schedule; isRequest marks the slot where the passenger asks for a time. */
data class TripTime(
    val hour: Int? = null,
    val minute: Int? = null,
    val isRequest: Boolean = false,
    val preferredModel: RouteSettings.PreferredTime? = null,
) {
    var timeToCompare: Date? = null
}
