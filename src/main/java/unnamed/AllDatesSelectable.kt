/*
 * Lets every date in the strip be selected, whatever its position or value.
 */
package unnamed

import java.util.Date

class AllDatesSelectable : CalendarSelectionManager {
    override fun isSelectable(
        position: Int,
        item: Date,
    ) = true
}
