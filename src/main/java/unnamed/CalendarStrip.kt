/*
 * Backs a horizontal date strip: CalendarAdapter holds a fixed date list and the selected
 * position, and leaves layout choice and binding to a CalendarViewManager. The layout resource id
 * from getItemLayout doubles as the view type, so onCreateViewHolder inflates it directly. Taps
 * only report a position through onTap, so the caller must call setSelected to move the highlight.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

/** Chooses and fills the layout of each date strip cell. */
interface CalendarViewManager {
    fun getItemLayout(position: Int, item: Date, isSelected: Boolean): Int
    fun bindItem(holder: CalendarAdapter.ViewHolder, item: Date, position: Int, isSelected: Boolean)
}

interface CalendarSelectionManager {
    fun isSelectable(position: Int, item: Date): Boolean
}

/** What the date strip reports: a selection change, and optionally paging. */
interface CalendarChangesObserver {
    fun onDateSelected(isSelected: Boolean, offset: Int, date: Date)
    fun onWeekChanged(weekNumber: String, monthNumber: String, monthName: String, year: String, date: Date) {}
    fun onCalendarRefresh() {}
    fun onPageScrolled(page: Int, offset: Int) {}
}

class CalendarAdapter(
    private val dates: List<Date>,
    private val manager: CalendarViewManager,
    private val itemWidth: Int,
    private val onTap: (Int) -> Unit,
) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {
    var selected = -1
        private set

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Rebinds just the old and new cells, skipping any side that is -1; selection is part of the
     * view type, so both must be notified to switch layouts.
     */
    fun setSelected(position: Int) {
        val old = selected
        selected = position
        if (old >= 0) notifyItemChanged(old)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun getItemCount() = dates.size

    override fun getItemViewType(position: Int) = manager.getItemLayout(position, dates[position], position == selected)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        if (itemWidth > 0) view.layoutParams.width = itemWidth
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        manager.bindItem(holder, dates[position], position, position == selected)
        // adapterPosition is read at tap time, so it stays correct after moves, but it is
        // NO_POSITION (-1) while the adapter has pending changes.
        holder.itemView.setOnClickListener { onTap(holder.adapterPosition) }
    }
}
