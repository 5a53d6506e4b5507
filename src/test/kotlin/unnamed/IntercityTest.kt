/*
 * End-to-end tests of the intercity booking flow, started from a Robolectric Home against a
 * StubServer with an open socket. The flow searches a route, picks a date and time on the
 * schedule, receives places from the location screen, then prices and books the trip on the
 * payment step. setUp shifts the default time zone so the local hour reads 12, starts a signed-in
 * server and opens the socket. tearDown undoes all three in reverse order. CalendarActivity and
 * LocationActivity results are handed back with receiveResult, since Robolectric does not run a
 * started activity. openSchedule is the shared path most tests start from.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.intercity.IntercityActivity
import com.ralvalix.pegasus.ui.intercity.calendar.CalendarActivity
import com.ralvalix.pegasus.ui.location.LocationActivity
import com.ralvalix.pegasus.ui.location2.Location2Activity
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.StubServer
import unnamed.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class IntercityTest {
    private lateinit var server: StubServer
    /**
     * A getter, so the data source is fetched from the app component each time.
     */
    private val remote get() = AppTestSupport.app.component.remoteDataSource()
    /**
     * Captured when JUnit creates the test instance, before setUp changes the default, so tearDown
     * restores the zone the JVM had.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Today's schedule drops past times, so the device's clock reads noon: its zone is chosen for that
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY])))
        server = AppTestSupport.start()
        // The booking request and its answers travel over this socket.
        remote.initSocket(server.socketUrl)
    }

    @After
    fun tearDown() {
        remote.disconnectSocket()
        server.stop()
        TimeZone.setDefault(zone)
    }

    private inline fun <reified F : Fragment> Activity.frag(): View =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.last { it is F }.requireView()

    private fun RecyclerView.click(position: Int) {
        // Scrolling makes the list bind the row, and waitFor idles the looper until its holder
        // exists.
        scrollToPosition(position)
        assertTrue(waitFor { findViewHolderForAdapterPosition(position) != null })
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * A local date offset days from now, in the zone set by setUp.
     */
    private fun day(offset: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time

    /** From Home: Intercity opens, San Francisco to Sacramento is found and chosen, and the schedule shows its times. */
    private fun openSchedule(): IntercityActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnIntercity).performClick()
        // IntercityActivity is built from the intent Home's button started, so it gets whatever
        // extras Home put in it.
        val activity = Robolectric.buildActivity(IntercityActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Always false, so this only runs the main looper for one second to let the screen settle.
        waitFor(1) { false }
        val details = activity.frag<IntercityDetailsFragment>()
        details.findViewById<EditText>(R.id.etDeparture).setText("san francisco")
        details.findViewById<EditText>(R.id.etArrival).setText("sacramento")
        details.findViewById<View>(R.id.btnSearch).performClick()
        details.findViewById<RecyclerView>(R.id.rvRoutes).click(0)
        // The schedule is ready once the route detail has loaded and the departure list holds its
        // 4 entries.
        assertTrue(waitFor { activity.viewModel.routeDetail != null && activity.frag<IntercityScheduleFragment>().times().adapter?.itemCount == 4 })
        return activity
    }

    private fun View.times() = findViewById<RecyclerView>(R.id.rvDepartureTime)

    @Test
    fun routeDateTimeAndPaymentBookTheTrip() {
        val activity = openSchedule()
        val vm = activity.viewModel
        val schedule = activity.frag<IntercityScheduleFragment>()
        assertEquals("Shuttle van", schedule.findViewById<TextView>(R.id.tv_vehicle).text.toString())
        schedule.times().click(0)
        // The month calendar's date comes back into the strip
        schedule.findViewById<View>(R.id.viewMonth).performClick()
        val forCalendar = shadowOf(activity).nextStartedActivityForResult.intent
        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, forCalendar).setup().get()
        // Date.year counts from 1900, while month is zero-based as DatePicker expects.
        calendar.findViewById<DatePicker>(R.id.datePicker).updateDate(day(3).year + 1900, day(3).month, day(3).date)
        calendar.findViewById<View>(R.id.btnDone).performClick()
        shadowOf(activity).receiveResult(forCalendar, Activity.RESULT_OK, shadowOf(calendar).resultIntent)
        // Only the day of the month is compared.
        assertTrue(waitFor { vm.pickUpDate?.date == day(3).date })
        // Next is enabled once a time and a date are chosen.
        assertTrue(schedule.findViewById<View>(R.id.btnNext).isEnabled)
        schedule.findViewById<View>(R.id.btnNext).performClick()
        // Next asks for the pickup and destination, then moves to payment
        val forPlaces = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LocationActivity::class.java.name, forPlaces.component!!.className)
        // The location screen answers with two DestinationModel extras named pickup and
        // destination.
        shadowOf(activity).receiveResult(forPlaces, Activity.RESULT_OK, Intent()
            .putExtra("pickup", DestinationModel(address = "San Francisco International Airport", city = "San Francisco", zipCode = "94128", geo = doubleArrayOf(-122.379, 37.6213)))
            .putExtra("destination", DestinationModel(address = "Sacramento Valley Station", city = "Sacramento", zipCode = "95814", geo = doubleArrayOf(-121.5, 38.58))))
        // Step 2 is the payment step, and its fragment must be resumed before its views are read.
        assertTrue(waitFor { vm.stepLiveData.value == 2 && activity.supportFragmentManager.fragments.any { it is IntercityPaymentFragment && it.isResumed } })
        val payment = activity.frag<IntercityPaymentFragment>()
        assertTrue(waitFor { payment.findViewById<TextView>(R.id.tvFare).text.toString() == "USD 39" })
        // The airport pickup is offered that airport's services; a checked one is priced into the fare
        val services = payment.findViewById<LinearLayout>(R.id.llServices)
        assertTrue(waitFor { services.childCount == 2 })
        (services.getChildAt(0) as CheckBox).apply { assertEquals("Child seat", text.toString()) }.performClick()
        // The checked child seat adds 5 to the fare of 39.
        assertTrue(waitFor { payment.findViewById<TextView>(R.id.tvFare).text.toString() == "USD 44" })
        payment.findViewById<View>(R.id.btnSeatPlus).performClick()
        // 83 matches 2 × 39 + 5: the seat fare counted twice and the service once.
        assertTrue(waitFor { payment.findViewById<TextView>(R.id.tvFare).text.toString() == "USD 83" })
        payment.findViewById<EditText>(R.id.etPromo).setText("welcome10")
        payment.findViewById<View>(R.id.btnPromo).performClick()
        // The promo is applied in upper case, and the text is built from the same string resource.
        assertTrue(waitFor { payment.findViewById<TextView>(R.id.tvPromo).text.toString() == activity.getString(R.string.promo_applied, "WELCOME10", "10%") })
        payment.findViewById<View>(R.id.btnBook).performClick()
        assertTrue(waitFor { payment.findViewById<TextView>(R.id.tvStatus).text.toString() == activity.getString(R.string.request_accepted) })
        // The booking goes out as the socket event "rq". Its JSON is checked by substrings, so
        // intercityInfo must keep routeId before routeNumber.
        val sent = server.received.last { it.first == "rq" }.second
        assertTrue(sent.contains("\"intercityInfo\":{\"routeId\":\"R1\",\"routeNumber\":1}"))
        assertTrue(sent.contains("\"routeId\":\"R1\"") && sent.contains("\"paxNumber\":2") && sent.contains("\"jobType\":\"intercity\"") && sent.contains("\"promo\":\"WELCOME10\""))
        // The pickup is at an airport and the fleet's stored airport settings offer that mode
        assertTrue(sent.contains("\"mode\":\"FROM_AIRPORT\""))
        // The booking's status is then polled from the server
        assertTrue(waitFor(12) { server.received.any { it.first == "/api/v3/booking/get_info" && it.second.contains("B3002") } })
        activity.finish()
    }

    @Test
    fun swapReversesTheRouteAndBackGoesByStep() {
        val activity = openSchedule()
        val vm = activity.viewModel
        val schedule = activity.frag<IntercityScheduleFragment>()
        // Swapping reverses the route: Sacramento is shown first, the reverse route number is
        // chosen and the detail starts from its zone.
        schedule.findViewById<View>(R.id.imvSwap).performClick()
        assertEquals("Sacramento", schedule.findViewById<TextView>(R.id.tvZoneName1).text.toString())
        assertEquals(2, vm.selectedRoute!!.routeNumber)
        assertEquals("z-sac", vm.routeDetail!!.firstLocation!!.zoneId)
        // With no place chosen, Back returns to step 0.
        activity.onBackPressed()
        assertEquals(0, vm.stepLiveData.value)
        vm.pickupPlace = DestinationModel(address = "A", geo = doubleArrayOf(1.0, 2.0))
        // A chosen pickup with a pending request is set up by hand; Back then moves forward to the
        // payment step.
        vm.stepLiveData.value = 1
        vm.requestPending = true
        activity.onBackPressed()
        assertEquals(2, vm.stepLiveData.value)
        // A second Back stays on step 2 and asks for confirmation; only the positive button
        // returns to step 0.
        activity.onBackPressed()
        assertEquals(2, vm.stepLiveData.value)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { vm.stepLiveData.value == 0 })
        activity.finish()
    }

    @Test
    fun remadeScreenAndScheduleViewAreSetUpOnce() {
        // Built from a plain intent rather than through Home, so the screen's own state is all
        // that is tested.
        val controller = Robolectric.buildActivity(IntercityActivity::class.java, Intent(AppTestSupport.app, IntercityActivity::class.java)).setup()
        controller.get().viewModel.stepLiveData.value = 1
        assertTrue(waitFor { controller.get().supportFragmentManager.fragments.size == 2 })
        // The pending event starts LocationActivity for a result, and reading that intent takes it
        // off the queue.
        controller.get().viewModel.pendingEvent.value = true
        assertEquals(LocationActivity::class.java.name, shadowOf(controller.get()).nextStartedActivityForResult.intent.component!!.className)
        // recreate rebuilds the activity from saved state, and the looper is idled so restored
        // fragments are attached.
        controller.recreate()
        waitFor(1) { false }
        // After recreation each fragment exists once.
        assertEquals(listOf(IntercityDetailsFragment::class.java, IntercityScheduleFragment::class.java),
            controller.get().supportFragmentManager.fragments.map { it.javaClass })
        // No new location request is started, so the pending event does not fire again.
        assertEquals(null, shadowOf(controller.get()).nextStartedActivityForResult)
        controller.get().finish()
        // The schedule's view made anew gets its date strip again
        val activity = openSchedule()
        val schedule = activity.supportFragmentManager.fragments.last { it is IntercityScheduleFragment }
        // Detach and attach destroy and rebuild the schedule fragment's view while the fragment
        // itself is kept.
        activity.supportFragmentManager.beginTransaction().detach(schedule).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(schedule).commitNow()
        assertTrue(waitFor { (schedule.requireView().findViewById<RecyclerView>(R.id.calendar_date).adapter?.itemCount ?: 0) > 0 })
        activity.finish()
    }

    @Test
    fun preferredTimesFollowTheChosenDate() {
        val activity = openSchedule()
        val schedule = activity.frag<IntercityScheduleFragment>()
        fun dayOfYear(offset: Int) = Calendar.getInstance().apply { time = day(offset) }[Calendar.DAY_OF_YEAR]
        // The first car type's preferred times are replaced. Tomorrow gets 10:00 and the day a
        // week after it gets 11:00, each with equal start and end.
        activity.viewModel.routeDetail!!.carTypeFirstToSecond!![0].routeSettings!!.timeAndFare!!.preferredTimes =
            listOf(1 to 10, 8 to 11).map { (d, h) -> RouteSettings.PreferredTime(dayOfYear(d), RouteSettings.Time(h, 0), RouteSettings.Time(h, 0)) }
        fun shown(offset: Int): List<String> {
            // Selects position offset in the date strip, then the departure list shown for that
            // day is read.
            schedule.findViewById<com.qupworld.lib.ui.single_row_calendar.calendar.SingleRowCalendar>(R.id.calendar_date).select(offset, true)
            val times = schedule.times()
            return (0 until times.adapter!!.itemCount).map {
                times.scrollToPosition(it)
                assertTrue(waitFor { times.findViewHolderForAdapterPosition(it) != null })
                (times.findViewHolderForAdapterPosition(it) as TextHolder).title.text.toString()
            }
        }
        assertTrue(shown(1).contains("10:00"))
        // A week later, the same weekday shows that day's preferred time only
        assertEquals(listOf("07:00", "11:00", "12:30", "18:00"), shown(8).take(4))
        activity.finish()
    }

    @Test
    fun requestTimeSlotsDropPastOnesToday() {
        // Hourly request slots over the whole day.
        AppTestSupport.local.saveSetting("intercity_setting", IntercitySetting(slotMinutes = 60.0, requestFrom = "00:00", requestTo = "23:59"))
        val activity = openSchedule()
        val schedule = activity.frag<IntercityScheduleFragment>()
        fun slots(): Int {
            // Position 3 is the request-time row and opens a picker dialog. Its size is read and
            // the dialog is cancelled so the next call starts clean.
            schedule.times().click(3)
            return (ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.pkTimeRange).displayedValues.size).also { ShadowDialog.getLatestDialog().cancel() }
        }
        // With the local hour at 12, today offers 23 − 12 = 11 slots.
        assertEquals(23 - Calendar.getInstance()[Calendar.HOUR_OF_DAY], slots())
        schedule.findViewById<com.qupworld.lib.ui.single_row_calendar.calendar.SingleRowCalendar>(R.id.calendar_date).select(1, true)
        // Tomorrow is not trimmed, so all 23 appear.
        assertEquals(23, slots())
        // With no slot of today left before the request end, the request slot opens no picker
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // The request window now ends in the current hour, for example "12:59" at noon.
        AppTestSupport.local.saveSetting("intercity_setting", IntercitySetting(slotMinutes = 60.0, requestFrom = "00:00", requestTo = "%02d:59".format(hour)))
        schedule.findViewById<com.qupworld.lib.ui.single_row_calendar.calendar.SingleRowCalendar>(R.id.calendar_date).select(0, true)
        schedule.times().click(3)
        // No dialog may be showing after the click.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        activity.finish()
    }

    /** Today is 16 December: 5 January from the month calendar is selected; a fixed time after a confirmed range is booked as that time. */
    @Test
    fun dateAfterNewYearAndTheLastChosenTime() {
        // Today is fixed at a year end, so the 5 January date falls in the next year. finally
        // restores the real clock for other tests.
        IntercityScheduleFragment.today = { Calendar.getInstance().apply { set(2030, Calendar.DECEMBER, 16) }.time }
        try {
            val activity = openSchedule()
            val vm = activity.viewModel
            val schedule = activity.frag<IntercityScheduleFragment>()
            schedule.findViewById<View>(R.id.viewMonth).performClick()
            val forCalendar = shadowOf(activity).nextStartedActivityForResult.intent
            val jan5 = Calendar.getInstance().apply { set(2031, Calendar.JANUARY, 5) }.time
            // The calendar result is built directly with its selectedDate extra instead of running
            // CalendarActivity.
            shadowOf(activity).receiveResult(forCalendar, Activity.RESULT_OK, Intent().putExtra("selectedDate", jan5))
            assertTrue(waitFor { vm.pickUpDate?.let { DateUtils.format(it).startsWith("2031-01-05") } == true })
            schedule.times().click(3)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSetTime).performClick()
            // A time range is first confirmed, then a fixed time is picked. The last choice must
            // replace the range.
            schedule.times().click(0)
            schedule.findViewById<View>(R.id.btnNext).performClick()
            assertTrue(vm.scheduledRange == null)
            // The fixed 07:00 time is booked on 5 January.
            assertEquals("2031-01-05 07:00", DateUtils.format(vm.getScheduledTime()!!))
            activity.finish()
        } finally {
            IntercityScheduleFragment.today = { Date() }
        }
    }

    @Test
    fun monthCalendarReturnsThePickedDate() {
        // createIntent presets the picker to the given day.
        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, CalendarActivity.createIntent(AppTestSupport.app, day(5))).setup().get()
        val picker = calendar.findViewById<DatePicker>(R.id.datePicker)
        assertEquals(day(5).date, picker.dayOfMonth)
        // Date.year counts from 1900, while month is zero-based as DatePicker expects.
        picker.updateDate(day(2).year + 1900, day(2).month, day(2).date)
        calendar.findViewById<View>(R.id.btnDone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(calendar).resultCode)
        // The picked day comes back as a Serializable Date under selectedDate, and only its day of
        // the month is compared.
        assertEquals(day(2).date, (shadowOf(calendar).resultIntent.getSerializableExtra("selectedDate") as Date).date)
    }

    @Test
    fun homeLocationSearchReturnsPickupAndDestination() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnSearchLocation).performClick()
        // The search screen is built from the intent Home's search button started.
        val search = Robolectric.buildActivity(Location2Activity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        waitFor(1) { false }
        val view = search.frag<LocationFragment>()
        fun pick(text: String) {
            view.findViewById<EditText>(R.id.etSearch).setText(text)
            view.findViewById<View>(R.id.btnSearch).performClick()
            // Each pick waits until the first result's address contains the typed text.
            assertTrue(waitFor { search.viewModel.places.value?.firstOrNull()?.address?.contains(text) == true })
            view.findViewById<RecyclerView>(R.id.rvPlaces).click(0)
        }
        // The first pick becomes the pickup and the second the destination.
        pick("Ferry")
        pick("Sacramento")
        view.findViewById<View>(R.id.btnDone).performClick()
        // Done returns both places in one result intent.
        val result = shadowOf(search).resultIntent
        assertEquals("1 Ferry Building, San Francisco", (result.getSerializableExtra("pickup") as DestinationModel).address)
        assertEquals("Sacramento Valley Station", (result.getSerializableExtra("destination") as DestinationModel).address)
    }
}
