/*
 * Plain data holders for intercity routes, vehicles, fares, promos, bookings, airport checks,
 * payments, referrals and local intercity settings, filled from JSON by property name. Most fields
 * are nullable with a null default, so a missing key leaves null rather than failing. Each
 * typealias gives a second name to an existing class, so both names mean the same type. Only a few
 * members hold logic: the vehicle lookup, the seat limit as text and the promo summary.
 */
package unnamed

import android.content.Context
import com.qupworld.applecabs.R
import java.io.Serializable

// Intercity routes, schedules, fares and the booking answers; JSON names are the property names.
class RouteLocation(var zoneId: String? = null, var name: String? = null, var timezone: String? = null)

/** A route found by search, in the chosen direction: routeNumber 1 runs first to second, 2 back. */
class ScheduleRequest(var routeId: String? = null, var routeNumber: Int? = null, var firstLocation: RouteLocation? = null, var secondLocation: RouteLocation? = null)
typealias RouteSearch = ScheduleRequest

class RouteInfo(
    var firstLocation: RouteLocation? = null,
    var secondLocation: RouteLocation? = null,
    var carTypeFirstToSecond: ArrayList<VehicleType>? = null,
    var carTypeSecondToFirst: ArrayList<VehicleType>? = null,
) {
    /**
     * Looks only in the first-to-second vehicle list and returns the first entry whose vehicleType
     * matches; no list or no match gives null.
     */
    fun getVehicleType(vehicleType: String?): Item? = carTypeFirstToSecond?.find { it.vehicleType == vehicleType }

    /**
     * Open so that VehicleType can extend it; VehicleType adds nothing, so both share these
     * fields.
     */
    open class Item {
        var vehicleType: String? = null
        var appDisplayName: String? = null
        var iconSlider: String? = null
        var maxPassengers: Double? = null
        var maxLuggages: Double? = null
        var routeSettings: RouteSettings? = null
        /**
         * The seat limit as whole-number text: 4.0 gives 4, 3.7 gives 3 because toInt drops the
         * fraction, and null gives 0.
         */
        val maxPassengersStr: String get() = (maxPassengers?.toInt() ?: 0).toString()
    }
}

class VehicleType : RouteInfo.Item()

class FareEstimate(var etaFare: Double? = null, var currencyISO: String? = null, var meetDriverFee: Double? = null, var typeRate: Int? = null)

/**
 * A data class so that copy() can clone an entry before its active flag changes, and Serializable
 * so that a list of them can travel as an Intent extra.
 */
data class AdditionalService(var id: String? = null, var active: Boolean = false, var name: String? = null) : Serializable
typealias PickupZone = ZoneName

class IntercityInfo(var routeId: String? = null, var routeNumber: Int? = null)

class PromoInfo(var promoCode: String? = null, var value: String? = null) {
    companion object {
        /**
         * Keeps the promo's code and its value as text for the given currency.
         */
        fun of(promo: Promo, currency: String) = PromoInfo(promo.promotionCode, promo.getValue(currency))
    }
}
class PromoListResponse(var list: List<Promo>? = null)
class PromotionResponse(var returnCode: Int? = null, var response: Promo? = null) {
    val messageCode: Int get() = R.string.promo_invalid
}

class BookResponse(var code: Boolean = false, var book: Book? = null, var returnCode: Int? = null, var response: Book? = null,
    var clientSecret: String? = null, var redirectUrl: String? = null) {
    fun verifyResponse(context: Context, card: CreditCard?): Any = context.getString(R.string.book_failed)
}
typealias RqResponse = BookResponse
class BookStatus(var returnCode: Int? = null, var response: Book? = null)
class CompletedBooking(var completed: Int? = null)

class AirportInfo(var check: BooleanArray? = null, var info: List<AirportItem>? = null) {
    class AirportItem(var _id: String? = null, var icao: String? = null, var timezone: String? = null)
}
class AirportCheckResult(var returnCode: Int? = null, var response: Data? = null) {
    class Data(var airportInfo: AirportInfo? = null, var airport: BooleanArray? = null, var additionalServices: ArrayList<AdditionalService>? = null)
}
class AirportSettings(var fromAirport: Airport? = null, var toAirportNew: Airport? = null) {
    class Airport(var isActive: Boolean? = null, var flightInfo: Boolean? = null, var meetDriver: Airport? = null)
}
class PackageRate(var id: String? = null, var name: String? = null, var duration: Double = 0.0, var isDaily: Boolean = false)

class PaymentConfig(var customizeWallet: Boolean? = null)
class PaymentGateway(var gateway: String? = null)
class OutStandingReceipt(var response: Item? = null, var listBooking: List<Book>? = null) {
    class Item(var mCurrency: String? = null, var mZoneId: String? = null)
    fun isValid(config: PaymentConfig, currency: String) = response != null
}
typealias OutstandingReceiptResponse = OutStandingReceipt

class ReferralSetting(var referralType: String? = null, var refereeGet: RefereeGet? = null) {
    class RefereeGet(var type: String? = null, var paidByDriver: Boolean? = null)
}
class DriverReferral(var isActive: Boolean = false, var expiryDate: String? = null, var isExpired: Boolean? = null, var paidByDriver: Boolean = false)

/** The fleet's intercity settings as stored on this device. */
class IntercitySetting(
    var daysShown: Long = 30,
    var slotMinutes: Double? = 30.0,
    var requestFrom: String? = "06:00",
    var requestTo: String? = "22:00",
    var use24Hour: Boolean = true,
    var requestTimeEnabled: Boolean = true,
    var timeOffsetMinutes: Int? = 0,
)
