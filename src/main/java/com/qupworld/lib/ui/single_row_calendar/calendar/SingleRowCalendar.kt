package com.qupworld.lib.ui.single_row_calendar.calendar

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.CalendarAdapter
import unnamed.CalendarChangesObserver
import unnamed.CalendarSelectionManager
import unnamed.CalendarViewManager
import java.util.Date

/** A one-row, horizontally scrolling strip of dates with at most one selected. */
class SingleRowCalendar(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var viewManager: CalendarViewManager? = null
    private var observer: CalendarChangesObserver? = null
    private var selectionManager: CalendarSelectionManager? = null
    private var dates: List<Date> = emptyList()
    private var itemWidth = 0

    fun setViewSize(width: Int) { itemWidth = width / 7 }
    fun setCalendarViewManager(manager: CalendarViewManager) { viewManager = manager }
    fun setCalendarChangesObserver(changesObserver: CalendarChangesObserver) { observer = changesObserver }
    fun setCalendarSelectionManager(manager: CalendarSelectionManager) { selectionManager = manager }
    fun setDates(list: List<Date>) { dates = list }

    fun initialize() {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        adapter = CalendarAdapter(dates, viewManager!!, itemWidth) { position -> onTap(position) }
    }

    private val calendarAdapter get() = adapter as CalendarAdapter

    private fun onTap(position: Int) {
        if (selectionManager?.isSelectable(position, dates[position]) == false) return
        if (calendarAdapter.selected == position) {
            deselect(position)
            observer?.onDateSelected(false, position, dates[position])
        } else select(position, true)
    }

    /** Selects the date at position (ignored outside the strip); notify tells the observer. */
    fun select(position: Int, notify: Boolean) {
        if (position !in dates.indices) return
        calendarAdapter.setSelected(position)
        if (notify) observer?.onDateSelected(true, position, dates[position])
    }

    fun deselect(position: Int) {
        if (calendarAdapter.selected == position) calendarAdapter.setSelected(-1)
    }
}
