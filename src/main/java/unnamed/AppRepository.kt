package unnamed

import com.google.gson.Gson
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/** The one repository view models reach through api(): the server (RemoteDataSource) and the stored state (LocalDataSource). */
@Singleton
class AppRepository @Inject constructor(private val remote: RemoteDataSource, private val local: LocalDataSource, private val gson: Gson) {
    fun isLoggedIn(): Boolean = local.isLoggedIn()

    fun initSocket() = remote.initSocket(local.getSocketUrl())

    fun getUserInfo(): UserInfo? = local.getUserInfo()

    // Settings
    fun getUserIds(): Map<String, String?> = local.getUserIds()
    fun getFleetId(): String? = local.getUserIds()["fleetId"]
    fun getImagesUrl(): String = local.getImagesUrl()
    fun getDistanceUnit(): String = local.getSetting("distance_unit", String::class.java) ?: "km"
    private fun flag(key: String) = local.getSetting(key, Boolean::class.java) == true

    // Intercity: the fleet's intercity setting behind the schedule's days, slots, request window and clock
    private fun intercity() = local.getSetting("intercity_setting", IntercitySetting::class.java) ?: IntercitySetting()
    fun getWaitingTime(): Long = intercity().daysShown
    fun getWalletBalance(): Double? = intercity().slotMinutes
    fun getSelectedCardPair(): Pair<String?, String?> = intercity().let { it.requestFrom to it.requestTo }
    fun hasCardLinked(): Boolean = intercity().use24Hour
    fun isRoutePromoAvailable(rideSharing: Boolean): Boolean = intercity().requestTimeEnabled
    fun getFleetSettingValue(): Int? = intercity().timeOffsetMinutes
    fun getAvailableSeats(): Int = local.getSetting("available_seats", Int::class.java) ?: 0
    fun getCurrentZoneName(): String = local.getSetting("zone_name", String::class.java) ?: ""
    fun isLocationShared(): Boolean = flag("share_location")
    fun isShareLocation(): Boolean = flag("share_location")
    fun setShareLocation(share: Boolean) = local.saveSetting("share_location", share)
    fun saveShareLocation(bookId: String, share: Boolean) = local.saveSetting("share_location_$bookId", share)
    fun isAirportCheckByGeo(): Boolean = flag("airport_check_by_geo")
    fun getAirportSettings(): AirportSettings? = local.getSetting("airport_settings", AirportSettings::class.java)
    fun isFirstPromoEligible(): Boolean = flag("first_promo")
    fun canAutoPay(): Boolean = flag("auto_pay")
    fun isFleetOptionEnabled(): Boolean = flag("fleet_option")
    fun saveCurrency(currency: String) = local.saveSetting("currency", currency)
    fun getReferralInfo(): ReferralSetting? = local.getSetting("referral", ReferralSetting::class.java)
    fun getReferralSettings(): ReferralSetting? = getReferralInfo()
    fun getDriverReferral(): DriverReferral? = local.getSetting("driver_referral", DriverReferral::class.java)

    // Payment
    fun getPaymentConfig(): PaymentConfig = local.getSetting("payment_config", PaymentConfig::class.java) ?: PaymentConfig()
    fun getWalletConfig(): PaymentConfig? = getPaymentConfig()
    fun getCardInfo(card: String): PaymentGateway = PaymentGateway(getPaymentMethods(false).find { it.localToken == card }?.gateway)
    fun getPaymentMethods(rideSharing: Boolean): ArrayList<CreditCard> = ArrayList(local.getUserInfo()?.paymentMethods.orEmpty())
    fun getDefaultPayment(rideSharing: Boolean): CreditCard? = local.getSetting("local_token", String::class.java)
        ?.let { token -> getPaymentMethods(rideSharing).find { it.localToken == token } }
    fun saveLocalToken(token: String) = local.saveSetting("local_token", token)
    fun saveCrossToken(token: String) = local.saveSetting("cross_token", token)

    // Bookings
    fun updateBook(book: Book) = local.saveBooking(book)
    fun setPendingBook(book: Book) = local.saveSetting("pending_book", book)
    fun getBookingHistory(page: Int, size: Int): List<Book> = local.getBookings().drop(page * size).take(size)
    fun getBookingCount(): Int = local.getBookings().size

    // Server calls
    suspend fun searchRoute(departure: String, arrival: String): List<ScheduleRequest> = remote.searchRoute(departure, arrival)
    suspend fun getRouteDetail(fromId: String, toId: String): RouteInfo = remote.getRouteDetail(fromId, toId)
    suspend fun getRouteDetailById(routeId: String, routeNumber: Int, tripType: String?): RouteInfo =
        remote.getRouteDetail(routeId, routeNumber, tripType ?: "")
    suspend fun searchLocation(text: String): List<DestinationModel> = remote.search3rdLocation(text, "all")
    suspend fun getPickupZone(geo: String): PickupZone = remote.getIntercityZoneName(geo)
    suspend fun getNumberOfCompletedBooking(): CompletedBooking = remote.getNumberOfCompletedBooking()
    suspend fun getListOutstandingReceipt(params: HashMap<String, Any?>): OutstandingReceiptResponse = remote.getListOutStandingReceipt(params)
    suspend fun getListPromoCode(): PromoListResponse = PromoListResponse(remote.listPromos().response)
    suspend fun addPromoCode(params: JSONObject): PromotionResponse = remote.checkPromotion(params)
    suspend fun checkPromoCode(params: JSONObject): PromotionResponse = remote.checkPromotionCode(params)
    suspend fun updateShareLocation(params: JSONObject) = remote.updateShareLocation(params)
    suspend fun validBook(payload: JSONObject): BookResponse = remote.sendSocketRq(payload)
    suspend fun checkBook(params: HashMap<String, Any?>): BookStatus = remote.checkBookStatus(HashMap(params.filterValues { it != null }.mapValues { it.value!! }))

    /** The fare query: lists and maps travel as JSON text, empty values are left out. */
    suspend fun updateEta(params: HashMap<String, Any?>): EtaResponse = remote.getChangeDesETA(HashMap(params.filterValues { it != null }
        .mapValues { (_, v) -> if (v is String || v is Number || v is Boolean) v!! else gson.toJson(v) }))

    /** The airport check: no airport data is held for intercity trips, so it finds none and offers no extra services. */
    fun checkFromAirport(params: HashMap<String, Any?>): AirportCheckResult = AirportCheckResult(200, AirportCheckResult.Data())
}
