/*
 * Single facade the view models reach through api(). Server calls are suspend functions passed
 * through to RemoteDataSource, often after building their parameter maps here. Stored state is
 * read synchronously from LocalDataSource, mostly as typed values under string keys through
 * getSetting and saveSetting. Some values cross between the two: loadFleetInfo writes the keys the
 * intercity and airport getters read, editReferralCode stores the server's referral, and several
 * remote parameters come from the stored user or language. Each getter falls back to a fixed
 * default when nothing is stored.
 */
package unnamed

import java.io.File
import java.net.URLConnection
import com.google.gson.Gson
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/** The one repository view models reach through api(): the server (RemoteDataSource) and the stored state (LocalDataSource). */
@Singleton
class AppRepository @Inject constructor(private val remote: RemoteDataSource, private val local: LocalDataSource, private val gson: Gson) {
    fun isLoggedIn(): Boolean = local.isLoggedIn()

    /**
     * The socket address comes from stored settings, not from the caller.
     */
    fun initSocket() = remote.initSocket(local.getSocketUrl())

    fun getUserInfo(): UserInfo? = local.getUserInfo()

    /**
     * Looks up the saved fleet info by the stored user's fleetId (null without a user) and the
     * stored server URL.
     */
    fun getFleetInfo(): FleetCodeResponse? = local.getSavedFleetInfo(local.getUserInfo()?.fleetId, local.getServerUrl())

    fun getBooking(bookId: String?): Book? = local.getBooking(bookId)

    suspend fun getListBookings(page: Int, limit: Int): List<Book> = remote.getListBookings(page, limit)

    suspend fun trackNotify(params: HashMap<String, Any?>) = remote.trackNotify(params)

    suspend fun getListCard(params: JSONObject): CardList = remote.getListCard(params)

    suspend fun setCardDefault(params: JSONObject) = remote.setCardDefault(params)

    suspend fun getListInbox(params: HashMap<String, Any>): InboxList = remote.getListInbox(params)

    suspend fun getInboxDetail(id: String): InboxDetail = remote.getInboxDetail(id)

    suspend fun readInbox(params: JSONObject) = remote.readInbox(params)

    fun getImagesUrl(): String = local.getImagesUrl()

    // Chat and notes
    suspend fun loadMessage(bookId: String) = remote.loadMessage(bookId)
    suspend fun sendChat(params: JSONObject) = remote.sendChat(params)
    /**
     * Both uploads send the file as the "file" form field, with a fixed text description. Notes
     * use the delivery upload.
     */
    suspend fun uploadChatFile(file: File) = remote.uploadImageChat(part(file), text("chat"))
    suspend fun uploadNoteImage(file: File) = remote.uploadDeliveryImage(part(file), text("note"))
    fun isChatTooltipShown() = local.isChatTooltipShown()
    fun setChatTooltipShown() = local.setChatTooltipShown()

    /**
     * A plain-text part holding the given string.
     */
    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)
    /**
     * The content type is guessed from the file's extension, so "photo_1.jpg" is sent as
     * image/jpeg. An unknown or missing extension falls back to application/octet-stream.
     */
    private fun part(file: File) = MultipartBody.Part.createFormData("file", file.name,
        RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"), file))
    fun getServerUrl() = local.getServerUrl()
    fun saveBooking(book: Book) = local.saveBooking(book)
    fun deleteBooking(bookId: String?) = local.deleteBooking(bookId)
    suspend fun getTicket(bookId: String) = remote.getTicketDetailFromServer(hashMapOf("bookId" to bookId))
    suspend fun getContacts() = remote.getContacts()
    suspend fun getWalletInfo() = remote.getWalletInfo(HashMap())
    suspend fun rating(params: HashMap<String, Any?>) = remote.rating(params)
    suspend fun skipRate(bookId: String) = remote.skipRate(hashMapOf("bookId" to bookId))
    suspend fun changePaymentMethod(params: JSONObject) = remote.changePaymentMethod(params)
    suspend fun sos(params: JSONObject) = remote.sos(params)
    suspend fun updateShareLocation(params: JSONObject) = remote.updateShareLocation(params)
    suspend fun createCreditToken(params: JSONObject) = remote.createCreditToken(params)
    suspend fun getShortLinkShare(params: HashMap<String, Any>) = remote.getShortLinkShare(params)

    suspend fun getPointInfo(): PointInfo = remote.getPointInfo()

    suspend fun getPointHistory(page: Int, pageSize: Int): PointHistory = remote.getPointHistory(page, pageSize, null)

    /**
     * Initializes the socket from the stored URL before the promo list request is made.
     */
    suspend fun listPromos(): PromoList = remote.also { initSocket() }.listPromos()

    suspend fun searchPromo(code: String): List<Promo> = remote.searchPromo(code)

    fun getReferral(): ReferralModel.Referral? = local.getReferral()

    /** Sets the user's referral code; the server's referral is stored. */
    suspend fun editReferralCode(code: String): ReferralModel.Referral? =
        remote.editReferralCode(hashMapOf("referralCode" to code)).response?.also { local.saveReferral(it) }

    /**
     * Null ids become empty strings, so { fleetId: null, userId: "u1" } is sent as fleetId "" and
     * userId "u1".
     */
    suspend fun getReferralHistory(): ReferralHistory = remote.getReferralHistoryNew(HashMap<String, Any>(local.getUserIds().mapValues { it.value.orEmpty() }))

    // Account
    fun saveUserInfo(userInfo: UserInfo) = local.saveUserInfo(userInfo)
    /** Fetches the fleet's settings and stores them where getFleetInfo and the intercity getters read them. */
    suspend fun loadFleetInfo() = remote.checkFleetCode(local.getServerUrl(), getUserInfo()?.fleetId.orEmpty(), null, null, null).also {
        // Each setting is saved only when the answer contains it; a missing one keeps whatever was
        // stored before. A non-null answer for the fleet code request is assumed.
        it.data?.intercitySetting?.let { setting -> local.saveSetting("intercity_setting", setting) }
        it.data?.availableSeats?.let { seats -> local.saveSetting("available_seats", seats) }
        it.data?.airportSettings?.let { settings -> local.saveSetting("airport_settings", settings) }
    }
    suspend fun editProfile(params: JSONObject) = remote.editProfile(params)
    /**
     * Without a stored language, the about page is asked for in "en".
     */
    suspend fun getAboutSetting() = remote.getAboutSetting(hashMapOf("fleetId" to getUserInfo()?.fleetId.orEmpty(), "language" to (local.getLanguage() ?: "en")))
    suspend fun addContact(name: String, phone: String) = remote.addContact(hashMapOf("name" to name, "phone" to phone))
    suspend fun removeContact(id: String) = remote.removeContact(hashMapOf("id" to id))
    // Food and delivery
    suspend fun deliverySetting(): DeliverySetting? =
        remote.checkFleetCode(local.getServerUrl(), local.getUserInfo()?.fleetId.orEmpty(), null, null, null).data?.deliverySetting
    suspend fun getMerchantDetail(id: Any, currencyISO: String) = remote.getMerchantDetail(id, currencyISO)
    suspend fun getMerchants(params: HashMap<String, Any>) = remote.getMerchants(params)
    suspend fun getAttributes(params: HashMap<String, Any>) = remote.getAttributes(params)
    suspend fun getMenuFeed(id: String, currencyISO: String) = remote.getMenuFeed(id, currencyISO)
    suspend fun getHomeComponent(id: String, currencyISO: String) = remote.getHomeComponent(id, currencyISO)
    suspend fun getHomeMerchants(params: HashMap<String, Any>) = remote.getHomeMerchants(params)
    suspend fun getETADelivery(params: HashMap<String, Any>) = remote.getETADelivery(params)
    suspend fun sendSocketRq(params: JSONObject) = remote.sendSocketRq(params)
    suspend fun checkPromotionCode(params: JSONObject) = remote.checkPromotionCode(params)
    suspend fun getListOutStandingReceipt(params: HashMap<String, Any?>) = remote.getListOutStandingReceipt(params)
    suspend fun payOutStandingReceipt(params: HashMap<String, Any?>) = remote.payOutStandingReceipt(params)
    suspend fun topup(params: HashMap<String, Any?>) = remote.topup(params)
    fun setTopupCurrency(currency: String?) = local.saveSetting("topup_currency", currency)
    /**
     * Reads back the currency stored by setTopupCurrency; null until one is stored.
     */
    fun getTopupCurrency(): String? = local.getSetting("topup_currency", String::class.java)
    // Settings
    fun getUserIds(): Map<String, String?> = local.getUserIds()
    /**
     * Null when the stored user ids have no fleetId entry.
     */
    fun getFleetId(): String? = local.getUserIds()["fleetId"]
    /**
     * Defaults to "km" when no unit is stored.
     */
    fun getDistanceUnit(): String = local.getSetting("distance_unit", String::class.java) ?: "km"
    /**
     * True only for a stored Boolean true; a missing or false value gives false.
     */
    private fun flag(key: String) = local.getSetting(key, Boolean::class.java) == true

    // Intercity: the fleet's intercity setting behind the schedule's days, slots, request window and clock
    private fun intercity() = local.getSetting("intercity_setting", IntercitySetting::class.java) ?: IntercitySetting()
    fun getDaysShown(): Long = intercity().daysShown
    fun getSlotMinutes(): Double? = intercity().slotMinutes
    fun getRequestWindow(): Pair<String?, String?> = intercity().let { it.requestFrom to it.requestTo }
    fun is24HourClock(): Boolean = intercity().use24Hour
    fun isRequestTimeEnabled(rideSharing: Boolean): Boolean = intercity().requestTimeEnabled
    fun getTimeOffsetMinutes(): Int? = intercity().timeOffsetMinutes
    /**
     * Defaults to 0 seats and an empty zone name when loadFleetInfo or another writer has stored
     * nothing.
     */
    fun getAvailableSeats(): Int = local.getSetting("available_seats", Int::class.java) ?: 0
    fun getCurrentZoneName(): String = local.getSetting("zone_name", String::class.java) ?: ""
    /**
     * Both this getter and the next read the single global "share_location" flag.
     */
    fun isLocationShared(): Boolean = flag("share_location")
    fun isShareLocation(): Boolean = flag("share_location")
    fun setShareLocation(share: Boolean) = local.saveSetting("share_location", share)
    /**
     * Writes a per-booking key, such as "share_location_B1", which is separate from the global
     * flag read above.
     */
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
    /**
     * Finds the gateway of the card whose localToken equals card. With no match, the
     * PaymentGateway is built with a null gateway.
     */
    fun getCardInfo(card: String): PaymentGateway = PaymentGateway(getPaymentMethods(false).find { it.localToken == card }?.gateway)
    /**
     * A fresh copy of the stored user's payment methods, so callers can change the list without
     * touching the stored one. It is empty without a user.
     */
    fun getPaymentMethods(rideSharing: Boolean): ArrayList<CreditCard> = ArrayList(local.getUserInfo()?.paymentMethods.orEmpty())
    /**
     * Null when no "local_token" is stored, or when no payment method carries that token.
     */
    fun getDefaultPayment(rideSharing: Boolean): CreditCard? = local.getSetting("local_token", String::class.java)
        ?.let { token -> getPaymentMethods(rideSharing).find { it.localToken == token } }
    fun saveLocalToken(token: String) = local.saveSetting("local_token", token)
    fun saveCrossToken(token: String) = local.saveSetting("cross_token", token)

    // Bookings
    fun updateBook(book: Book) = local.saveBooking(book)
    fun setPendingBook(book: Book) = local.saveSetting("pending_book", book)
    /**
     * Pages are zero-based over the stored bookings: page 2 of size 10 drops 20 and returns items
     * 21 to 30. A page past the end is empty.
     */
    fun getBookingHistory(page: Int, size: Int): List<Book> = local.getBookings().drop(page * size).take(size)
    fun getBookingCount(): Int = local.getBookings().size

    // Server calls
    suspend fun searchRoute(departure: String, arrival: String): List<ScheduleRequest> = remote.searchRoute(departure, arrival)
    suspend fun getRouteDetail(fromId: String, toId: String): RouteInfo = remote.getRouteDetail(fromId, toId)
    /**
     * A null trip type is sent as an empty string.
     */
    suspend fun getRouteDetailById(routeId: String, routeNumber: Int, tripType: String?): RouteInfo =
        remote.getRouteDetail(routeId, routeNumber, tripType ?: "")
    /**
     * Searches third-party locations of every type ("all").
     */
    suspend fun searchLocation(text: String): List<DestinationModel> = remote.search3rdLocation(text, "all")
    suspend fun getPickupZone(geo: String): PickupZone = remote.getIntercityZoneName(geo)
    suspend fun getNumberOfCompletedBooking(): CompletedBooking = remote.getNumberOfCompletedBooking()
    suspend fun getListOutstandingReceipt(params: HashMap<String, Any?>): OutstandingReceiptResponse = remote.getListOutStandingReceipt(params)
    /**
     * Wraps the promo list's response in a PromoListResponse.
     */
    suspend fun getListPromoCode(): PromoListResponse = PromoListResponse(remote.listPromos().response)
    suspend fun addPromoCode(params: JSONObject): PromotionResponse = remote.checkPromotion(params)
    suspend fun checkPromoCode(params: JSONObject): PromotionResponse = remote.checkPromotionCode(params)
    suspend fun validBook(payload: JSONObject): BookResponse = remote.sendSocketRq(payload)
    /**
     * Drops the null entries so the map can hold non-null values. For example, { bookId: "B1",
     * promo: null } is sent as { bookId: "B1" }.
     */
    suspend fun checkBook(params: HashMap<String, Any?>): BookStatus = remote.checkBookStatus(HashMap(params.filterValues { it != null }.mapValues { it.value!! }))

    /** The fare query: lists and maps travel as JSON text, empty values are left out. */
    suspend fun updateEta(params: HashMap<String, Any?>): EtaResponse = remote.getChangeDesETA(HashMap(params.filterValues { it != null }
        .mapValues { (_, v) -> if (v is String || v is Number || v is Boolean) v!! else gson.toJson(v) }))

    /** The airport check: the server tells which ends are airports and the extra services an airport pickup offers. */
    suspend fun checkFromAirport(params: HashMap<String, Any?>): AirportCheckResult = remote.checkFromAirport(params)
}
