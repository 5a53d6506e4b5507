/*
 * A mutable holder for one booking, mostly nullable fields that stay null until set, plus a few
 * non-null defaults. The companion turns a payment type into a display label. BookAdapter
 * serializes a Book through a fresh Gson instance, so every field with a backing field is written
 * by reflection.
 */
package unnamed

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.qupworld.applecabs.R
import java.lang.reflect.Type

class Book {
    var bookId: String? = null
    var status: Int? = null
    var currencyISO: String? = null
    /**
     * Non-null, so an unset amount reads as 0.0 rather than null.
     */
    var preAuthorizedAmount: Double = 0.0
    var updateStatus: Int? = null
    var destination: DestinationModel? = null
    var extraDestinations: List<DestinationModel>? = null
    var puPoints: MutableList<DoPoint>? = null
    var doPoints: MutableList<DoPoint>? = null
    var superHelper: Boolean = false
    var isChauffeur: Boolean = false
    var pickUpTime: String? = null
    var pickup: DestinationModel? = null
    var driverName: String? = null
    var plateNumber: String? = null
    var paymentType: Int? = null
    var gateway: String? = null
    var vehicleModeAndMake: String? = null
    /**
     * Getter-only with no backing field, so it always mirrors driverName and Gson's reflective
     * serialization does not write it.
     */
    val driverFirstOrFullName: String? get() = driverName
    var msg: String? = null
    var travelerType: Int? = null
    var dispatch3rd: Boolean = false
    var pricingType: Int? = null
    var walletName: String? = null
    var cardMask: String? = null
    var vhcPhone: String = ""
    var driverPhone: String = ""
    var bookFrom: String? = null

    // Intercity booking
    var geo: DoubleArray? = null
    var pickUpTimeFrom: String? = null
    var createdTime: String? = null
    var tripType: String? = null
    var jobType: String? = null
    var mode: BookType? = null
    var typeRate: RateType? = null
    var bookETA: FareEstimate? = null
    var etaTypeRate: Int? = null
    var meetDriverFee: Double? = null
    var sameZone: Boolean? = null
    var crossZone: Boolean? = null
    var dispatchImmediate: Boolean? = null
    var dispatchRideSharing: Boolean? = null
    var shareLocation: Boolean? = null
    var typeAffiliateId: String? = null
    var vehicleType: String? = null
    var vehicleTypeRequest: String? = null
    var intercityInfo: IntercityInfo? = null
    var flightNumber: String? = null
    var iata: String? = null
    var infoAir: Any? = null
    var type: Int? = null
    var hourly: Int? = null
    var packageRateId: String? = null
    var packageRateName: String? = null
    var sessionKey: String? = null
    var note: String? = null
    var fleetServices: List<AdditionalService>? = null
    var bookAddServices: List<AdditionalService>? = null
    var fleetId: String? = null
    var promo: String? = null
    var promoValue: String? = null
    var promoCustomerType: String? = null
    var promoInfo: PromoInfo? = null
    var rideSharing: Boolean? = null
    var paxNumber: Int? = null
    var luggageNumber: Int? = null
    var routeId: String? = null
    var routeNumber: Int? = null
    var creditTokenId: String? = null
    var walletAppInstalled: Boolean? = null

    companion object {
        /** Cash, card or the wallet's name, by the booking's payment type. */
        fun getPaymentLabel(context: Context, paymentType: Int?, walletName: String?, cardMask: String?): String = when (paymentType) {
            1 -> context.getString(R.string.payment_cash)
            2 -> context.getString(R.string.payment_card)
            else -> walletName.orEmpty()
        }
    }

    /**
     * Gson writes these enums by constant name, for example HOURLY.
     */
    enum class BookType { ONE_WAY, FROM_AIRPORT, TO_AIRPORT, HOURLY }
    enum class RateType { REGULAR, INTER_CITY }

    /** Writes a booking as the server reads it. */
    class BookAdapter : JsonSerializer<Book> {
        /**
         * The new Gson has no adapters registered, so it cannot call back into this serializer and
         * recurse; the result is Gson's default reflective tree, which omits null fields.
         */
        override fun serialize(src: Book, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = Gson().toJsonTree(src)
    }
}
