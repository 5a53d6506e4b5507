package unnamed

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class Book {
    var bookId: String? = null
    var status: Int? = null
    var updateStatus: Int? = null
    var destination: DestinationModel? = null
    var extraDestinations: List<DestinationModel>? = null
    var puPoints: MutableList<DoPoint>? = null
    var doPoints: MutableList<DoPoint>? = null
    var superHelper: Boolean = false
    var isChauffeur: Boolean = false

    // Intercity booking
    var pickup: DestinationModel? = null
    var geo: DoubleArray? = null
    var pickUpTime: String? = null
    var pickUpTimeFrom: String? = null
    var createdTime: String? = null
    var tripType: String? = null
    var jobType: String? = null
    var mode: BookType? = null
    var typeRate: RateType? = null
    var bookETA: FareEstimate? = null
    var etaTypeRate: Int? = null
    var meetDriverFee: Double? = null
    var currencyISO: String? = null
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
    var bookFrom: String? = null
    var note: String? = null
    var fleetServices: List<AdditionalService>? = null
    var bookAddServices: List<AdditionalService>? = null
    var travelerType: Int? = null
    var fleetId: String? = null
    var promo: String? = null
    var promoValue: String? = null
    var promoCustomerType: String? = null
    var promoInfo: PromoInfo? = null
    var pricingType: Int? = null
    var rideSharing: Boolean? = null
    var paxNumber: Int? = null
    var luggageNumber: Int? = null
    var routeId: String? = null
    var routeNumber: Int? = null
    var paymentType: Int? = null
    var creditTokenId: String? = null
    var gateway: String? = null
    var walletAppInstalled: Boolean? = null

    enum class BookType { ONE_WAY, FROM_AIRPORT, TO_AIRPORT, HOURLY }
    enum class RateType { REGULAR, INTER_CITY }

    /** Writes a booking as the server reads it. */
    class BookAdapter : JsonSerializer<Book> {
        override fun serialize(src: Book, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = Gson().toJsonTree(src)
    }
}
