/*
 * Robolectric tests drive the intercity booking view model, built by the app's own view model
 * factory. They check seat and luggage stepping against a vehicle's limits, the error codes from
 * booking validation, and where a booking answer lands: the error live data or the status live
 * data. They also cover a promo check with no pickup, and when an airport service update raises
 * its change signal. JUnit builds a new test instance for each test method, so each test starts
 * with a new view model. Inside the stepping test the calls build on one another, since setting
 * the route, the vehicle type and a seat count changes the later results.
 */
package unnamed

import android.os.Looper
import com.qupworld.applecabs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntercityViewModelTest {
    private val vm = AppTestSupport.app.component.viewModelFactory().create(IntercityViewModel::class.java)

    /**
     * Builds a "Van" with room for 4 passengers and 3 luggage. allowExtra goes into the route's
     * seat and luggage limit together with 1, and the test calls this with false and then true.
     */
    private fun van(allowExtra: Boolean) = VehicleType().apply {
        vehicleType = "Van"
        maxPassengers = 4.0
        maxLuggages = 3.0
        routeSettings = RouteSettings().apply { limitSeatLuggage = RouteSettings.LimitSeatLuggage(allowExtra, 1) }
    }

    @Test
    fun seatAndLuggageStepsStayWithinTheVehicleLimits() {
        // With no route and no vehicle type set yet, the step comes back as -1 to 0.
        assertEquals(-1 to 0, vm.calculateLuggageSeatStep(1, 0, true))
        vm.routeDetail = RouteInfo(carTypeFirstToSecond = arrayListOf(van(false)))
        // The route lists the van and the live data selects it by the same name, so the steps
        // below are measured against its 4 seats and 3 luggage.
        vm.vehicleTypeLiveData.value = "Van"
        // luggage before any seat is chosen: the vehicle's limit
        assertEquals(2 to 2, vm.calculateLuggageSeatStep(1, 1, true))
        assertEquals(4 to 1, vm.calculateLuggageSeatStep(3, 0, true))
        assertEquals(0 to 0, vm.calculateLuggageSeatStep(1, 0, false))
        assertEquals(2 to 2, vm.calculateLuggageSeatStep(1, 0, true))
        // Choosing 2 seats changes later luggage answers: the same (1, 1, true) call gave 2 to 2
        // above and gives 2 to 1 below.
        vm.setSeatOrLuggage("2", 0)
        assertEquals(2 to 0, vm.calculateLuggageSeatStep(-1, 0, true))
        // Luggage: one free per seat when extra luggage is not allowed, else the vehicle's limit
        assertEquals(2 to 1, vm.calculateLuggageSeatStep(1, 1, true))
        vm.routeDetail = RouteInfo(carTypeFirstToSecond = arrayListOf(van(true)))
        assertEquals(2 to 2, vm.calculateLuggageSeatStep(1, 1, true))
        assertEquals(3 to 1, vm.calculateLuggageSeatStep(2, 1, true))
    }

    @Test
    fun validateBookNeedsAPaymentMethodAndACardWhenNotSaving() {
        AppTestSupport.local.saveUserInfo(UserInfo())
        vm.validateBook(AppTestSupport.app, true)
        assertEquals(7, vm.errorLiveData.value)
        AppTestSupport.signIn()
        vm.validateBook(AppTestSupport.app, false)
        assertEquals(23, vm.errorLiveData.value)
    }

    @Test
    fun bookAnswerReportsAFailureOrAReservation() {
        vm.onBookResponse(AppTestSupport.app, BookResponse(code = false))
        assertEquals(AppTestSupport.app.getString(R.string.book_failed), vm.errorLiveData.value)
        vm.onBookResponse(AppTestSupport.app, BookResponse(code = true, book = Book().apply { bookId = "B9"; status = 4 }))
        assertEquals(R.string.request_reservation_accepted, vm.bookingStatusLiveData.value!!.message)
    }

    @Test
    fun promoCheckWithoutAPickupLeavesNothingLoading() {
        vm.checkPromoCode(Promo("WELCOME10"), AppTestSupport.app, false)
        // Idling the main looper runs any posted work before loading is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.loading.value)
    }

    @Test
    fun airportServicesSignalOnlyWhenTheNewListGrowsOrChanges() {
        fun items(vararg ids: String) = ids.map { AirportInfo.AirportItem(it) }
        // A second list shorter than the first, an equal one or null leaves the signal unset; only
        // the longer second list at the end sets it to true.
        vm.updateAirportServices(items("a", "b"), items("a"))
        assertNull(vm.addServicesChangedLiveData.value)
        vm.updateAirportServices(items("a"), items("a"))
        vm.updateAirportServices(items("a"), null)
        assertNull(vm.addServicesChangedLiveData.value)
        vm.updateAirportServices(items("a"), items("a", "b"))
        assertEquals(true, vm.addServicesChangedLiveData.value)
    }
}
