/*
 * Holds a route's luggage rules and its timetable and fares, all in nullable fields. Schedules
 * list TripTimes per dayOfWeek, and preferred times carry a dayOfYear with start and pick-up
 * Times. Seat prices and extra fees are lists of Fee, each with its own currency.
 */
package unnamed

class RouteSettings {
    var routeId: String? = null
    var currencyISO: String? = null
    var limitSeatLuggage: LimitSeatLuggage? = null
    var timeAndFare: TimeAndFare? = null

    class LimitSeatLuggage(var allowToAddExtraLuggage: Boolean? = null, var freeLuggagePerSeat: Int? = null)
    class Fee(var currencyISO: String? = null, var value: Double? = null)
    class Time(var hour: Int? = null, var minute: Int? = null)
    class Schedule(var dayOfWeek: Int? = null, var times: ArrayList<TripTime>? = null)

    class TimeAndFare {
        var distance: Double? = null
        var duration: Int? = null
        var durationUnit: String? = null
        var requestTimeEnable: Boolean? = null
        var schedules: List<Schedule>? = null
        var preferredTimes: List<PreferredTime>? = null
        var pricePerSeat: List<Fee>? = null
        var extraFee: List<Fee>? = null
    }

    /**
     * As a data class it compares field by field, but Time is a plain class, so two PreferredTimes
     * with equal hours and minutes in separate Time objects are not equal.
     */
    data class PreferredTime(val dayOfYear: Int? = null, val startTime: Time? = null, val pickUpTime: Time? = null)
}
