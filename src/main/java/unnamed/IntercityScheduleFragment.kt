/*
 * Builds a scheduling screen for a route between two locations. It shows a one-row date strip, a
 * list of departure times and a vehicle card, and copies the choices into the view model when
 * btnNext is pressed. Each vehicle type emission runs bindLocations, which fills the card and
 * calls setupCalendar. Selecting a date runs loadTimeAndFare and setupTimes, which rebuild the
 * time list for that date. The request slot in that list opens a picker fed by buildTimeRanges,
 * whose chosen index points into both the labels and dateRanges. selectedOffset, dayOfWeek,
 * dayOfYear and selectedDate carry the current date between these steps.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralvalix.pegasus.ui.intercity.calendar.CalendarActivity
import com.qupworld.applecabs.R
import com.qupworld.lib.ui.CustomLayoutManager
import com.qupworld.lib.ui.single_row_calendar.calendar.SingleRowCalendar
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import androidx.recyclerview.widget.DividerItemDecoration
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget

class IntercityScheduleFragment @Inject constructor() : BaseFragment<IntercityViewModel>() {
    /**
     * Created anew by each setupTimes call. The strip's deselect handler and the picker's confirm
     * button redraw it, so both expect setupTimes to have run first.
     */
    private lateinit var mAdapter: DepartureTimeAdapter
    /**
     * Shared date cursor: setupCalendar sets it to today, and the dates getter then advances it
     * one day per strip cell, so it ends on the strip's last date.
     */
    val calendar = Calendar.getInstance()
    /**
     * Time zone of the route's first location, set by bindLocations; setupTimes builds sort keys
     * in it and hands it to the departure adapter.
     */
    var timeZoneId: String? = null
    /**
     * True until the date strip of the current view has been set up. setupCalendar clears it, so
     * later route changes only move the selection; a new view sets it again.
     */
    private var needsCalendarSetup = true
    /**
     * Start and end of each picker slot, in the same order as the labels buildTimeRanges returns,
     * so timeIndex picks the matching pair for scheduledRange.
     */
    private val dateRanges = ArrayList<Pair<Date, Date>>()
    /**
     * Last date chosen in the strip; setupTimes places every trip time on it, and the month button
     * passes it to CalendarActivity.
     */
    private var selectedDate: Date? = null
    /**
     * Position confirmed in the time picker, reset to 0 whenever a date is selected or deselected;
     * the picker reopens on that slot.
     */
    private var timeIndex = 0
    /**
     * Strip cell of the current selection, counted in days from today, so 0 means today. It
     * decides the today-only filtering in buildTimeRanges and isPastCutoff, and which cell is
     * deselected before another is selected.
     */
    private var selectedOffset = 0

    // create a HashMap to cache some of views on UI
    private val viewCache = mutableMapOf<Int, View>()
    
    override fun getLayoutId() = R.layout.intercity_schedule_frag

    /**
     * Vehicle list sheet last shown, kept so a new list or a vehicle change can cancel it first.
     */
    private var dialog: BottomSheetDialog? = null

    /**
     * Weekday (Calendar.DAY_OF_WEEK, 1 to 7) and day of year of the selected date; setupTimes
     * matches schedules and preferred times against them.
     */
    private var dayOfWeek = 0
    private var dayOfYear = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.onDisableKeyguard()
        // Without a selected route the view stays as inflated: no title, observers or click
        // handlers are set.
        val routeInfo = getViewModel()!!.selectedRoute ?: return
        setTitle(getString(R.string.schedule_trip))
        setupBackButton()
        // Each vehicle type change rebinds the route, and each referral change can reset the
        // chosen time. Both are tied to the view's lifecycle, so they stop with the view.
        getViewModel()!!.vehicleTypeLiveData.observe(viewLifecycleOwner, ::onVehicleTypeChanged)
        getViewModel()!!.referralLiveData.observe(viewLifecycleOwner, ::onResetSelection)
        getViewModel()!!.getRouteDetail(routeInfo)
        // Request code 1 is the code onActivityResult checks for the picked date.
        getViewById(R.id.viewMonth)!!
            .onClick {
                startActivityForResult(
                    CalendarActivity.createIntent(
                        requireActivity(),
                        selectedDate!!,
                    ),
                    1,
                )
            }
        getViewById(R.id.btnNext)!!
            .onClick {
                // With no ranges built, scheduledRange keeps its previous value. Otherwise it is the
                // range confirmed in the picker, or none once a fixed time has cleared referenceId.
                dateRanges
                    .takeIf { it.isNotEmpty() }
                    ?.also { getViewModel()!!.scheduledRange = it[timeIndex].takeIf { getViewModel()!!.referenceId != null } }
                // The working selection is copied into the scheduled fields before
                // onLocationsConfirmed runs.
                getViewModel()!!.preferredTimeModel = getViewModel()!!.bookingTimeModel
                getViewModel()!!.scheduledDate = getViewModel()!!.pickUpDate
                getViewModel()!!.pendingVehicleType = getViewModel()!!.vehicleTypeLiveData.value
                getViewModel()!!.onLocationsConfirmed(false)
            }
        getViewById(R.id.tvChangeVehicle)!!
            .onClick {
                showVehicleDialog()
            }
    }

    /**
     * Observer of referralLiveData: true clears the chosen time, eta and seats so they are picked
     * again, and any value, null included, re-evaluates the next button.
     */
    private fun onResetSelection(reset: Boolean?) {
        if (reset == true) {
            // reset selection data
            getViewModel()!!.bookingTimeModel = null
            getViewModel()!!.eta = null
            getViewModel()!!.seats = null
        }
        refreshNextButton()
    }

    /**
     * Enabled when a vehicle type, a pickup date and a fixed departure time are all set. Failing
     * that, a non-empty referenceId from the time picker enables it, so with no vehicle type but
     * referenceId set the button is still enabled.
     */
    private fun refreshNextButton() {
        val btnNext =
            getViewById(R.id.btnNext) as Button
        btnNext.isEnabled =
            if (getViewModel()!!.vehicleTypeLiveData.value != null &&
                getViewModel()!!.pickUpDate != null && (getViewModel()!!.bookingTimeModel != null)
            ) {
                true
            } else getViewModel()!!.referenceId.isNullOrEmpty().not()
    }

    /**
     * Closes any open vehicle sheet and redraws the route for the new type; routeDetail must
     * already be set when the live data emits, or the !! throws.
     */
    private fun onVehicleTypeChanged(vehicleType: String?) {
        dialog?.also {
            if (it.isShowing) it.cancel()
        }
        bindLocations(getViewModel()!!.routeDetail!!)
        refreshNextButton()
    }

    /**
     * Shows the route's first-to-second vehicle types in a bottom sheet, or returns without
     * showing anything when the route detail or that list is null.
     */
    @SuppressLint("InflateParams")
    private fun showVehicleDialog() {
        // Only one vehicle sheet is open at a time.
        dialog?.also {
            if (it.isShowing) it.cancel()
        }
        val vehicles = getViewModel()!!.routeDetail?.carTypeFirstToSecond ?: return
        val sheet = ViewUtils.createBottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.intercity_vehicle_list, null)
        // create vehicle adapter
        val adapter =
            VehicleTypeAdapter(
                requireActivity(),
                getViewModel()!!.getImageBaseUrl(),
                getViewModel()!!,
            )
        adapter.setItems(vehicles)
        // Apply config for RecyclerView
        (view.findViewById<View>(R.id.lv_vehicles) as RecyclerView).apply {
            this.adapter = adapter
            isNestedScrollingEnabled = false
            layoutManager =
                LinearLayoutManager(
                    requireActivity(),
                    RecyclerView.VERTICAL,
                    false,
                )
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
            setHasFixedSize(true)
        }
        sheet.setContentView(view)
        // The sheet is expanded fully once shown, so the whole list is visible without dragging it
        // up first.
        sheet.setOnShowListener { expandSheet(view, it) }
        // Stored before show so onVehicleTypeChanged and the next call can cancel this sheet.
        dialog = sheet
        sheet.show()
    }

    /**
     * The strip is set up once per view with today's dates, the item layouts, the change observer
     * and the selection rule, and its first cell is selected when no scheduledDate is kept. Every
     * call then moves the selection to pickUpDate, or back to cell 0 when none is set.
     */
    private fun setupCalendar(routeInfo: RouteInfo) {
        if (needsCalendarSetup) {
            needsCalendarSetup = false
            val itemManager =
                CalendarItemManager()
            // Resetting calendar to today is needed before reading dates, which advances it from
            // here.
            calendar.time = today()

            // Today's weekday and day of year stand until a date is selected.
            dayOfWeek = calendar[Calendar.DAY_OF_WEEK]
            dayOfYear = calendar[Calendar.DAY_OF_YEAR]

            val dates: List<Date> = this.dates

            val actionObserver =
                object : CalendarChangesObserver {
                    override fun onDateSelected(
                        isSelected: Boolean,
                        offset: Int,
                        date: Date,
                    ) {
                        // Deselection clears the pickup date and referenceId and redraws the
                        // current time list.
                        if (!isSelected) {
                            getViewModel()!!.pickUpDate = null
                            getViewModel()!!.referenceId = null
                            timeIndex = 0
                            mAdapter.notifyDataSetChanged()
                            refreshNextButton()
                            return
                        }
                        selectedDate = date
                        getViewModel()!!.pickUpDate = date
                        // A new date drops any request slot chosen for the previous one;
                        // bookingTimeModel is kept until setupTimes checks whether it is still
                        // offered.
                        getViewModel()!!.referenceId = null
                        timeIndex = 0
                        selectedOffset = offset
                        (getViewById(R.id.tvMonth) as TextView).text = DateFormatter.getMonthText(date)
                        (getViewById(R.id.tvYear) as TextView).text = DateFormatter.getYearText(date)
                        val calendarDate = Calendar.getInstance()
                        calendarDate.time = date
                        // These decide which schedule and preferred times setupTimes shows for the
                        // date.
                        dayOfWeek = calendarDate[Calendar.DAY_OF_WEEK]
                        dayOfYear = calendarDate[Calendar.DAY_OF_YEAR]
                        loadTimeAndFare(routeInfo)
                    }

                    override fun onWeekChanged(
                        weekNumber: String,
                        monthNumber: String,
                        monthName: String,
                        year: String,
                        date: Date,
                    ) {
                        super.onWeekChanged(weekNumber, monthNumber, monthName, year, date)
                        (getViewById(R.id.tvMonth) as TextView).text = DateFormatter.getMonthText(date)
                        (getViewById(R.id.tvYear) as TextView).text = DateFormatter.getYearText(date)
                    }

                    override fun onCalendarRefresh() {
                        super.onCalendarRefresh()
                    }

                    override fun onPageScrolled(
                        page: Int,
                        offset: Int,
                    ) {
                        super.onPageScrolled(page, offset)
                    }
                }
            (getViewById(R.id.calendar_date) as SingleRowCalendar)
                .setViewSize((getViewById(R.id.calendar_date) as SingleRowCalendar).width)
            (getViewById(R.id.calendar_date) as SingleRowCalendar)
                .setCalendarViewManager(itemManager)
            (getViewById(R.id.calendar_date) as SingleRowCalendar)
                .setCalendarChangesObserver(actionObserver)
            (getViewById(R.id.calendar_date) as SingleRowCalendar)
                .setCalendarSelectionManager(AllDatesSelectable())
            (getViewById(R.id.calendar_date) as SingleRowCalendar)
                .setDates(dates)
            (getViewById(R.id.calendar_date) as SingleRowCalendar).initialize()
            // A kept scheduledDate skips this first-cell selection, and the pickUpDate check below
            // places the selection instead.
            if (getViewModel()!!.scheduledDate == null) {
                (getViewById(R.id.calendar_date) as SingleRowCalendar).select(0, true)
                selectedOffset = 0
            }
        }
        if (getViewModel()!!.pickUpDate != null) {
            val calendarDate = Calendar.getInstance()
            calendarDate.time = getViewModel()!!.pickUpDate
            // Offset in days from today. For example, a pickup on day 45 while today is day 40
            // gives cell 5, and 5 January while today is 16 December gives cell 20.
            val now = Calendar.getInstance().apply { time = today() }
            val distance =
                calendarDate[Calendar.DAY_OF_YEAR] - now[Calendar.DAY_OF_YEAR] +
                    if (calendarDate[Calendar.YEAR] > now[Calendar.YEAR]) now.getActualMaximum(Calendar.DAY_OF_YEAR) else 0
            (getViewById(R.id.calendar_date) as SingleRowCalendar).deselect(selectedOffset)
            (getViewById(R.id.calendar_date) as SingleRowCalendar).select(distance, true)
            (getViewById(R.id.calendar_date) as SingleRowCalendar).scrollToPosition(distance)
            // Remembered so the next move or onActivityResult deselects this cell.
            selectedOffset = distance
        } else {
            (getViewById(R.id.calendar_date) as SingleRowCalendar).select(0, true)
        }
    }

    /**
     * Finds the route's settings for the vehicle type held in live data. With no match, setupTimes
     * gets null, the list ends up empty and tvNoTrip is shown.
     */
    private fun loadTimeAndFare(routeInfo: RouteInfo) {
        val vehicleType =
            routeInfo.getVehicleType(getViewModel()!!.vehicleTypeLiveData.value)
        val timeAndFare = vehicleType?.routeSettings?.timeAndFare
        setupTimes(timeAndFare)
    }

    private fun addDates(dates: MutableList<Date>): List<Date> {
        // The strip starts at the calendar's current time and advances it one day per step,
        // leaving calendar on the last date added. For example, getDaysShown of 6 gives 7
        // dates: today plus six days.
        dates.add(calendar.time)
        for (i in 0 until getViewModel()!!.getDaysShown()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            dates.add(calendar.time)
        }
        return dates
    }

    /**
     * Each read builds a fresh list but continues from wherever calendar was left, so it is read
     * once, right after calendar is set to today.
     */
    private val dates: List<Date>
        get() {
            val dates: MutableList<Date> = ArrayList()

            return addDates(dates)
        }

    /**
     * Fills the vehicle card for the type held in vehicleTypeLiveData, taken from the given list.
     * A null or empty list leaves the card as it is.
     */
    private fun setVehicleTypes(vehicleTypes: ArrayList<VehicleType>?) {
        vehicleTypes.takeIf { !it.isNullOrEmpty() }?.also {
            // find the vehicle type currently selected in live data
            val selectedVehicleType = getViewModel()!!.vehicleTypeLiveData.value
            val vehicleType = it.firstOrNull { it.vehicleType == selectedVehicleType }

            // Setting the live data triggers onVehicleTypeChanged, which binds again with a vehicle that
            // is found, so nothing more is done here.
            if (vehicleType == null) {
                // fall back to the first vehicle type
                getViewModel()!!.vehicleTypeLiveData.value =
                    it[0].vehicleType
                return
            }
            // Glide loads the icon as a bitmap from the image base URL plus iconSlider, showing
            // the placeholder drawable while loading and on error.
            val request =
                Glide
                    .with(context)
                    .load(
                        getViewModel()!!.getImageBaseUrl() + vehicleType.iconSlider,
                    ).asBitmap()
            request.placeholder(R.drawable.vehicle_placeholder_new)
            request.error(R.drawable.vehicle_placeholder_new)
            request.into(
                object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap?,
                        transition: GlideAnimation<in Bitmap>?,
                    ) {
                        // widget has been destroyed
                        val vehicleTypeIcon = getViewById(R.id.imvVehicle) as? ImageView ?: return
                        // The bitmap is scaled to the icon view's minimum width.
                        ViewUtils.setScaledBitmap(requireContext().resources, resource!!, vehicleTypeIcon.minimumWidth, vehicleTypeIcon)
                    }
                },
            )

            ViewUtils.gone(getViewById(R.id.v2)!!)
            ViewUtils.gone(getViewById(R.id.v1)!!)

            // Vehicle name
            (getViewById(R.id.tv_vehicle) as com.qupworld.lib.ui.TextView).text = vehicleType.appDisplayName

            // No of seats
            (getViewById(R.id.tv_seat) as com.qupworld.lib.ui.TextView).text = vehicleType.maxPassengersStr

            // change vehicle or not
            if (it.size > 1) {
                ViewUtils.visible(getViewById(R.id.tvChangeVehicle) as AppCompatTextView)
            } else {
                ViewUtils.gone(getViewById(R.id.tvChangeVehicle) as AppCompatTextView)
            }

            // Distance and duration come from the same route settings that setupTimes uses for
            // this vehicle.
            bindDistanceDuration(vehicleType.routeSettings?.timeAndFare)
        }
    }

    /**
     * Fills the two location names and the swap button, then the vehicle card, then the date
     * strip; timeZoneId is set here for setupTimes and the departure adapter.
     */
    @SuppressLint("SetTextI18n")
    private fun bindLocations(routeInfo: RouteInfo) {
        timeZoneId = routeInfo.firstLocation?.timezone
        (getViewById(R.id.tvZoneName1) as AppCompatTextView).text = routeInfo.firstLocation?.name
        (getViewById(R.id.tvZoneName2) as AppCompatTextView).text = routeInfo.secondLocation?.name
        // Swapping is offered only when both directions have vehicle types and no request is
        // pending; otherwise the one-way icon is shown and its click does nothing.
        if (!routeInfo.carTypeFirstToSecond.isNullOrEmpty() &&
            !routeInfo.carTypeSecondToFirst.isNullOrEmpty() &&
            !getViewModel()!!.requestPending
        ) {
            (getViewById(R.id.imvSwap) as AppCompatImageView)
                .setImageResource(R.drawable.ic_swap_horizontal)
            (getViewById(R.id.imvSwap) as AppCompatImageView).onClick {
                // reset state
                getViewModel()!!.resetBookingForm()
                // After resetBookingForm, the card, names and time zone are bound again and the
                // strip returns to its first cell, today.
                setVehicleTypes(routeInfo.carTypeFirstToSecond)
                (getViewById(R.id.tvZoneName1) as AppCompatTextView).text = routeInfo.firstLocation?.name
                (getViewById(R.id.tvZoneName2) as AppCompatTextView).text = routeInfo.secondLocation?.name
                timeZoneId = routeInfo.firstLocation?.timezone
                // clear calendar
                (getViewById(R.id.calendar_date) as SingleRowCalendar).deselect(selectedOffset)
                (getViewById(R.id.calendar_date) as SingleRowCalendar).select(0, true)
                (getViewById(R.id.calendar_date) as SingleRowCalendar).scrollToPosition(0)
                refreshNextButton()
            }
        } else {
            (getViewById(R.id.imvSwap) as AppCompatImageView)
                .setImageResource(R.drawable.ic_1_route)
            (getViewById(R.id.imvSwap) as AppCompatImageView).onClick { }
        }

        setVehicleTypes(routeInfo.carTypeFirstToSecond)
        // On the first bind this builds the strip; on later binds it only moves the selection to
        // pickUpDate or today.
        setupCalendar(routeInfo)
    }

    private fun isPastCutoff(): Boolean {
        // Only today has a cutoff; any later date returns false. Today is past the cutoff once now
        // is after getRequestWindow().second, or after "00:00" when that is unset.
        if (selectedOffset != 0) return false
        return DateUtils.parseDateTime(DateUtils.formatDateTime(Date())) >
            parseTime(
                getViewModel()!!.getRequestWindow().second ?: "00:00",
            )
    }

    /**
     * Writes distance and duration as one line: miles when the distance unit is "mi" and
     * kilometres for any other unit, hours when durationUnit is "hour" and minutes otherwise.
     * Nothing changes when timeAndFare is null.
     */
    private fun bindDistanceDuration(timeAndFare: RouteSettings.TimeAndFare?) {
        if (timeAndFare == null) return
        val distance =
            if ("mi" == getViewModel()!!.getDistanceUnit()) {
                "${NumberUtils.formatNumber(timeAndFare.distance)} ${getString(
                    R.string.mi,
                )}"
            } else {
                "${NumberUtils.formatNumber(timeAndFare.distance)} ${getString(
                    R.string.km,
                )}"
            }

        val duration =
            if ("hour" == timeAndFare.durationUnit) {
                "${timeAndFare.duration} ${getString(
                    R.string.hour,
                )}"
            } else {
                "${timeAndFare.duration} ${getString(
                    R.string.min,
                )}"
            }

        (getViewById(R.id.tvDistance) as TextView).text = "$distance - $duration"
    }

    /**
     * Once the sheet shows, expands it fully. The content view's parent is the sheet container,
     * and BottomSheetBehavior.from throws if that view carries no BottomSheetBehavior.
     */
    private fun expandSheet(
        view: View?,
        di: DialogInterface?,
    ) {
        val parent = view?.parent ?: return
        val behavior = BottomSheetBehavior.from(parent as View)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Splits getRequestWindow().first to .second into back-to-back slots of getSlotMinutes minutes,
     * and returns null when any of these is unset. For example, 08:00 to 10:00 with 30 gives four
     * slots, 08:00-08:30 through 09:30-10:00. The loop stops once the next slot would end after
     * the end time.
     */
    private fun buildTimeRanges(): ArrayList<String>? {
        // keep the ranges in step with the labels built below
        dateRanges.clear()
        val has24Hour = getViewModel()!!.is24HourClock()
        val ranges = arrayListOf<String>()
        // Slot length, start and end come from the view model; a missing one returns null after
        // dateRanges has already been emptied.
        val duration = getViewModel()!!.getSlotMinutes() ?: return null
        var startTime = parseTime(getViewModel()!!.getRequestWindow().first ?: return null)
        val endTime = parseTime(getViewModel()!!.getRequestWindow().second ?: return null)
        var nextDate = startTime.addMinutes(duration.toInt())
        // Now, compared against each slot's end when the selected date is today.
        val current = DateUtils.parseDateTime(DateUtils.formatDateTime(Date()))
        while (true) {
            val dateStr = "${DateUtils.formatTime(startTime, has24Hour, null)} - ${DateUtils.formatTime(nextDate, has24Hour, null)}"
            // For today, a slot is kept only while it ends after now: at 08:40 with 30-minute
            // slots from 08:00, 08:00-08:30 is dropped and 08:30-09:00 is kept.
            if (selectedOffset == 0) {
                if (nextDate > current) {
                    ranges.add(dateStr)
                    dateRanges.add(startTime to nextDate)
                }
            } else {
                ranges.add(dateStr)
                dateRanges.add(startTime to nextDate)
            }
            val following = nextDate.addMinutes(duration.toInt())
            // The end check comes after the add, so on a later date the first slot is built even
            // when the window is shorter than one slot.
            if (following > endTime) break
            startTime = nextDate
            nextDate = following
        }
        return ranges
    }

    @SuppressLint("InflateParams")
    private fun showTimePicker() {
        // No picker is shown when buildTimeRanges has nothing to build from, or no slot of today is
        // left (a picker takes at least one value).
        val arr = buildTimeRanges()?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: return

        val view = layoutInflater.inflate(R.layout.picker_time_range_dialog, null)
        val dialog = ViewUtils.createBottomSheetDialog(requireContext())
        // A back press or a touch outside does not dismiss the picker; only close, cancel or
        // confirm do.
        dialog.setCancelable(false)
        // Init views
        val bConfirm = view.findViewById<Button>(R.id.btnSetTime)
        val bCancel = view.findViewById<Button>(R.id.btnCancel)
        val pickerTimeRange = view.findViewById<NumberPicker>(R.id.pkTimeRange)
        val imvClose = view.findViewById<View>(R.id.imv_close)

        imvClose.onClick(CloseDialogClick(dialog))
        pickerTimeRange.apply {
            maxValue = arr.size - 1
            minValue = 0
            displayedValues = arr
            wrapSelectorWheel = false
            value = timeIndex
        }

        bConfirm.onClick {
            // referenceId holds the chosen label text, and refreshNextButton treats any non-empty
            // value as enough to go on. btnNext later uses timeIndex to pick the matching pair
            // from dateRanges.
            getViewModel()!!.referenceId = arr[pickerTimeRange.value]
            timeIndex = pickerTimeRange.value
            dialog.cancel()
            mAdapter.notifyDataSetChanged()
            refreshNextButton()
        }
        bCancel.onClick(CancelDialogClick(dialog))

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Rebuilds the departure list for the selected date from the weekday schedule, the preferred
     * times of that day still ahead and possibly a request slot. It sorts the list, then hands it
     * to a new adapter.
     */
    private fun setupTimes(timeAndFare: RouteSettings.TimeAndFare?) {
        // Schedules count days from 0 while DAY_OF_WEEK counts from 1, hence the minus one: a
        // Wednesday has DAY_OF_WEEK 4 and matches schedule day 3.
        val schedule = timeAndFare?.schedules?.firstOrNull { it.dayOfWeek == dayOfWeek - 1 }
        // A copy, so the preferred times and request slot of one date stay out of the schedule
        // that other dates of the same weekday share.
        val tripTimes = ArrayList(schedule?.times ?: arrayListOf())

        val preferredTimes =
            timeAndFare?.preferredTimes
                ?.filter { it.dayOfYear == dayOfYear }

        val filteredPreferredTimes =
            ArrayList<TripTime>()
        // Filter passed times
        preferredTimes?.forEach { preferredTime ->
            val calendar =
                Calendar.getInstance().also {
                    // startTime decides whether the entry is still ahead, while the list entry
                    // itself shows pickUpTime. With startTime 14:00 and now 15:00 on the selected
                    // date, the entry is dropped. A missing hour or minute counts as 0.
                    it.time = selectedDate
                    it[Calendar.HOUR_OF_DAY] = preferredTime.startTime?.hour ?: 0
                    it[Calendar.MINUTE] = preferredTime.startTime?.minute ?: 0
                }
            val date = DateUtils.parseDateTime(DateUtils.formatDateTime(calendar.time))
            if (date > DateUtils.parseDateTime(DateUtils.formatDateTime(Date()))) {
                filteredPreferredTimes.add(
                    TripTime(
                        hour = preferredTime.pickUpTime?.hour ?: 0,
                        minute = preferredTime.pickUpTime?.minute ?: 0,
                        isRequest = false,
                        preferredModel = preferredTime,
                    ),
                )
            }
        }

        // Add future preferred time to list
        val existingPreferredTime = tripTimes.any { it.preferredModel != null }
        // The check keeps preferred times from being added when the schedule already holds some.
        if (filteredPreferredTimes.isNotEmpty() && !existingPreferredTime) {
            tripTimes.addAll(
                filteredPreferredTimes,
            )
        }

        // Each time gets a sort key on the selected date in the route's time zone, moved earlier
        // by getTimeOffsetMinutes minutes.
        tripTimes
            .forEach {
                val calendar =
                    Calendar.getInstance().also { ca ->
                        ca.time = selectedDate
                        ca[Calendar.HOUR_OF_DAY] = it.hour ?: 0
                        ca[Calendar.MINUTE] = it.minute ?: 0
                        ca.time = DateUtils.parseDateTimeInZone(DateUtils.formatDateTime(ca.time), timeZoneId)
                        // Calendar is lenient by default, so subtracting from MINUTE rolls back
                        // over hour and day limits: 00:10 minus 20 gives 23:50 of the day before.
                        ca[Calendar.MINUTE] = ca[Calendar.MINUTE] - getViewModel()!!.getTimeOffsetMinutes()
                    }
                it.timeToCompare =
                    DateUtils.parseDateTimeInZone(
                        DateUtils.formatDateTime(calendar.time),
                        timeZoneId,
                    )
            }

        // ascending times; on equal times the ones without a preferred time come first
        tripTimes.sortWith(PreferredModelComparator(TripTimeComparator()))

        // append a request time slot when request times are enabled
        val hasRequestSlot = tripTimes.any { it.isRequest }
        // The request slot is added at most once, never for today after the cutoff, and only when
        // isRequestTimeEnabled.
        if (timeAndFare?.requestTimeEnable == true && !hasRequestSlot && !isPastCutoff()) {
            if (getViewModel()!!.isRequestTimeEnabled()) {
                // Added after sorting, the request slot stays last in the list.
                tripTimes.add(
                    tripTimes.size,
                    TripTime(25, 61, true),
                )
            }
        }

        val rvDeparture = getViewById(R.id.rvDepartureTime) as RecyclerView
        // A new adapter is built for each date, bound to its pickup date and the current time
        // zone. A click on the request slot opens the time picker; a click on any other time makes
        // it the booking time and clears referenceId.
        mAdapter =
            DepartureTimeAdapter(
                viewModel = getViewModel()!!,
                extraFee = timeAndFare?.extraFee?.takeIf { it.isNotEmpty() }?.get(0),
                pricePerSeat = timeAndFare?.pricePerSeat?.get(0),
                isEnable24h = getViewModel()!!.is24HourClock(),
                timeZoneId = timeZoneId,
                date = getViewModel()!!.pickUpDate,
                onClicked = {
                    if (it.isRequest) {
                        showTimePicker()
                    } else {
                        getViewModel()!!.bookingTimeModel = it
                        getViewModel()!!.referenceId = null
                    }
                    refreshNextButton()
                },
            )

        // A booking time that is not in the new list, or no booking time at all, yields -1. The
        // choice is then cleared, and -1 goes to setSelectedPosition.
        val selectedIndex = tripTimes.indexOf(getViewModel()!!.bookingTimeModel)
        if (selectedIndex == -1) {
            getViewModel()!!.bookingTimeModel = null
        }
        mAdapter.apply {
            setHasStableIds(true)
            setSelectedPosition(selectedIndex)
            clearItems()
            addItems(tripTimes)
        }

        rvDeparture.apply {
            this.adapter = this@IntercityScheduleFragment.mAdapter
            layoutManager = CustomLayoutManager(context)
        }

        refreshNextButton()
        // The no-trip message shows only when no schedule, preferred time or request slot produced
        // a row.
        if (tripTimes.isEmpty()) {
            ViewUtils.visible(getViewById(R.id.tvNoTrip) as TextView)
        } else {
            ViewUtils.gone(getViewById(R.id.tvNoTrip) as TextView)
        }
        val vto = rvDeparture.viewTreeObserver
        // One listener, so each reload of the times does not add another.
        vto.removeOnGlobalLayoutListener(scrollToTopListener)
        vto.addOnGlobalLayoutListener(scrollToTopListener)
    }

    /**
     * Held as one instance so removeOnGlobalLayoutListener in setupTimes finds and removes the
     * same listener it added before.
     */
    private val scrollToTopListener = ViewTreeObserver.OnGlobalLayoutListener(::scrollToTop)

    private fun scrollToTop() {
        ViewUtils.onGlobalLayout()
    }

    /**
     * Turns an hour:minute string into that time on today's date, so "09:30" gives today at 09:30.
     * A string without a colon, or with a part that is not a number, throws.
     */
    private fun parseTime(time: String): Date {
        val parts = time.split(":")
        val timeCalendar = Calendar.getInstance()
        timeCalendar[Calendar.HOUR_OF_DAY] = parts[0].toInt()
        timeCalendar[Calendar.MINUTE] = parts[1].toInt()
        return DateUtils.parseDateTime(DateUtils.formatDateTime(timeCalendar.time))
    }

    /**
     * Returns a new Date and leaves the receiver as it is. Calendar carries over past midnight, so
     * 23:45 plus 30 gives 00:15 of the next day.
     */
    private fun Date.addMinutes(minutes: Int): Date {
        val c = Calendar.getInstance()
        c.time = this
        c.add(Calendar.MINUTE, minutes)
        return c.time
    }

    /**
     * Moves the strip selection to the date picked in CalendarActivity, using the same day offset
     * as setupCalendar.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data == null) return
            // The extra is cast to a non-null Date, so a result without it throws.
            val selectedDate = data.getSerializableExtra("selectedDate") as Date
            val calendarDate = Calendar.getInstance()
            calendarDate.time = selectedDate
            val now = Calendar.getInstance().apply { time = today() }
            val distance =
                calendarDate[Calendar.DAY_OF_YEAR] - now[Calendar.DAY_OF_YEAR] +
                    if (calendarDate[Calendar.YEAR] > now[Calendar.YEAR]) now.getActualMaximum(Calendar.DAY_OF_YEAR) else 0
            (getViewById(R.id.calendar_date) as SingleRowCalendar).deselect(selectedOffset)
            (getViewById(R.id.calendar_date) as SingleRowCalendar).select(distance, true)
            (getViewById(R.id.calendar_date) as SingleRowCalendar).scrollToPosition(distance)
            selectedOffset = distance
        }
    }

    companion object {
        /** Today's date: the strip starts on it and its offsets count from it. A run may fix it. */
        var today: () -> Date = { Date() }
    }

    /** This method uses cached ids to locate views. */
    fun getViewById(id: Int): View? {
        // look in the cache first
        var view = viewCache[id]
        // if not in the cache search and then
        // cache the view
        if (view == null) {
            // Only found views are cached, so an id looked up before the view exists, or missing
            // from it, is searched again on the next call.
            view =
                getView()?.findViewById<View>(id)
                    ?.also {
                        viewCache[id] = it
                    }
        }
        // return the possibly null view
        return view
    }

    // clear the view cache
    override fun clearViews() = viewCache.clear()

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy and must not be returned for the next
        // one.
        clearViews()
        needsCalendarSetup = true
    }
}
