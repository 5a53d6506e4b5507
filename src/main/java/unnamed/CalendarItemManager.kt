/*
 * Chooses the layout and fills the text of each date cell in the strip. A selected date gets
 * selected_calendar_item and any other date gets calendar_item. bindItem writes the date and day
 * text into whichever layout was inflated, so both layouts must hold both text ids.
 */
package unnamed

import android.widget.TextView
import com.qupworld.applecabs.R
import java.util.Date

class CalendarItemManager : CalendarViewManager {
    override fun getItemLayout(
        position: Int,
        item: Date,
        isSelected: Boolean,
    ) = if (isSelected) R.layout.selected_calendar_item else R.layout.calendar_item

    override fun bindItem(
        holder: CalendarAdapter.ViewHolder,
        item: Date,
        position: Int,
        isSelected: Boolean,
    ) {
        val tvDateCalendarItem =
            holder.itemView.findViewById<TextView>(R.id.tv_date_calendar_item)
        val tvDayCalendarItem =
            holder.itemView.findViewById<TextView>(R.id.tv_day_calendar_item)
        tvDateCalendarItem.text = DateFormatter.getDateText(item)
        tvDayCalendarItem.text = DateFormatter.getDayText(item)
    }
}
