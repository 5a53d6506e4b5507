/*
 * Gathers the app's remote calls behind one injected singleton, sending each either as an HTTP
 * request through the two API interfaces or as a named event over the booking socket. Server base
 * addresses are read from the local data source on every access, so a changed server takes effect
 * on the next call. Most HTTP calls go through retryIO: when the server answers "invalid_request",
 * it starts refreshToken, waits two seconds and runs the call one more time. refreshToken launches
 * the map provider token request and the OAuth token request on IO coroutines and stores the token
 * response locally. Each socket call picks one emit variant by event name, and referUser connects
 * the socket through initSocket before emitting.
 */
package unnamed

import android.location.Location
import com.facebook.AccessToken
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

/**
 * Uses LocalDataSource for server addresses, the stored account and client keys, and as the place
 * where tokens and fleet info are saved; the socket and Gson are handed on to the socket
 * connection in initSocket.
 */
@Singleton
class RemoteDataSource @Inject constructor(
    private val appApi: AppApi,
    private val menuApi: MenuApi,
    private val gson: Gson,
    private val socket: BookingSocketImpl,
    private val dbSource: LocalDataSource,

    ) {
    /**
     * Computed property with no backing field: each string template that uses it calls
     * getServerUrl again, including on the second attempt in retryIO.
     */
    private val baseUrl: String
        get() {
            return dbSource.getServerUrl()
        }

    /**
     * Base for the menu API calls; like baseUrl, it is re-read on every use.
     */
    private val merchantUrl: String
        get() {
            return dbSource.getMenuServerUrl()
        }

    /**
     * Base for the report endpoints, such as history, inbox and completed-bookings.
     */
    private val reportUrl: String
        get() {
            return dbSource.getReportServerUrl()
        }

    /**
     * Wrapped in retryIO, so an "invalid_request" answer leads to one token refresh and a second
     * attempt; any other HTTP error surfaces as the converted ApiException.
     */
    suspend fun getPointInfo(): PointInfo = retryIO { appApi.getPointInfo("${baseUrl}/api/points/get") }

    suspend fun topupByWallet(queries: HashMap<String, Any>): TopupResponse =
        retryIO { appApi.topupWallet("${baseUrl}/api/v3/topup_by_wallet", queries) }

    suspend fun editPlace(queries: HashMap<String, Any?>): PlaceResponse =
        retryIO { appApi.editPlace("${baseUrl}/api/v3/favourite/edit_place", queries) }

    suspend fun getPointList(): PointList =
        retryIO { appApi.getPointList("${baseUrl}/api/points/check_redeem") }

    /**
     * Declared as Any, so the caller gets the raw deserialized body without a model type.
     */
    suspend fun trackNotify(queries: HashMap<String, Any?>): Any =
        retryIO { appApi.trackNotification("${baseUrl}/api/notification_tracking", queries) }

    suspend fun editReferralCode(queries: HashMap<String, Any>): ReferralResponse =
        retryIO { appApi.editReferralCode("${baseUrl}/api/v3/referral/edit_code", queries) }

    /**
     * Goes to reportUrl rather than baseUrl, so it follows the report server setting.
     */
    suspend fun getReferralHistoryNew(queries: HashMap<String, Any>): ReferralHistory =
        retryIO { appApi.getReferralHistory("${reportUrl}/api/v1/report/app-referral-history", queries) }

    suspend fun translate(
        to: String,
        input: String,
        translateURL: String,
        fleetId: String,
        userId: String
    ): TranslateResponse {
        // The whole URL comes from the caller, so no stored base is involved; only the
        // retry-after-refresh rule of retryIO applies.
        return retryIO { appApi.translate(translateURL, to, input, fleetId, userId) }
    }

    /**
     * Sent over the socket, so retryIO does not apply; the reply is deserialized into the class
     * passed as the third argument.
     */
    suspend fun changePaymentMethod(params: JSONObject): PaymentMethods =
        socket.emit("change_payment_method", params, PaymentMethods::class.java)

    /**
     * The route id is part of the path, while number and tripType go to the API as separate
     * arguments.
     */
    suspend fun getRouteDetail(
        id: String,
        number: Int,
        tripType: String
    ): RouteInfo =
        retryIO { appApi.getRouteDetail("${baseUrl}/api/v3/intercity/routes/$id", number, tripType) }

    suspend fun unlinkToSocial(params: HashMap<String, Any?>): SocialResponse =
        retryIO { appApi.updateSocialLink("${baseUrl}/api/v3/profile/unlink_social", params) }

    /**
     * Not wrapped in retryIO, so an HttpException reaches the caller unconverted and no token
     * refresh happens.
     */
    suspend fun searchGeoLocations(params: HashMap<String, Any>): PhoneNumber =
        appApi.getGeoLocations("${baseUrl}/api/v2/distance/geoLocations", params)

    /**
     * Overload of getRouteDetail that looks up pricing by origin and destination ids instead of a
     * route id.
     */
    suspend fun getRouteDetail(fromId: String, toId: String): RouteInfo =
        retryIO { appApi.getRoutePricing("${baseUrl}/api/v3/intercity/route-pricing", fromId, toId) }

    suspend fun updateContact(params: HashMap<String, Any?>): Any =
        retryIO { appApi.updateContact("${baseUrl}/api/v3/emergency/update_contact", params) }

    suspend fun getAboutSetting(params: HashMap<String, Any>): AboutSetting =
        retryIO { appApi.getAboutContent("${baseUrl}/api/v3/about/get_content", params) }

    suspend fun getSosPhoneNumber(params: JSONObject): SosPhoneNumber =
        socket.emit("getSOSPhoneNumber", params, SosPhoneNumber::class.java)

    /**
     * Closes the shared socket connection; later emits depend on the socket being connected again,
     * for example through initSocket.
     */
    fun disconnectSocket() {
        socket.disconnect()
    }

    suspend fun updateCreditToken(params: JSONObject): CreditToken =
        socket.emit("updateCreditToken", params, CreditToken::class.java)

    suspend fun getAirlineFlightSchedules(params: JSONObject): AirlineSchedules =
        socket.emit("airlineFlightSchedules", params, AirlineSchedules::class.java)

    suspend fun updateDestinationPsg(params: JSONObject): DestinationResponse =
        socket.emit("updateDestinationPsg", params, DestinationResponse::class.java)

    suspend fun getAttributes(params: HashMap<String, Any>): Any =
        retryIO { menuApi.getAttributes("${merchantUrl}/attribute", params) }

    /**
     * The target class is Any::class.java, so the reply is not mapped to a model.
     */
    suspend fun updateDeviceToken(params: JSONObject): Any =
        socket.emit("updateDeviceToken", params, Any::class.java)

    suspend fun getBanners(params: HashMap<String, Any>): List<BannerAd> =
        retryIO { appApi.getBannerAds("${baseUrl}/api/v3/setting/get_banner_ads", params) }

    suspend fun updateExtraDestinationPsg(params: JSONObject): DestinationResponse =
        socket.emit("updateExtraDestinationPsg", params, DestinationResponse::class.java)

    suspend fun getBonusTopUp(params: HashMap<String, Any>): BonusTopUp =
        retryIO { appApi.checkBonusTopUp("${baseUrl}/api/v3/check_bonus_top_up", params) }

    suspend fun getShortLinkShare(params: HashMap<String, Any>): ShortLink =
        retryIO { appApi.getDeepLink("${baseUrl}/api/v3/deeplink", params) }

    /**
     * Upload with no retry wrapper: a failed upload raises the API exception directly and starts
     * no token refresh.
     */
    suspend fun uploadSuperHelperImage(
        file: MultipartBody.Part,
        des: RequestBody
    ): List<String> {
        return appApi.uploadSuperHelper("${baseUrl}/api/v3/super-helper/upload", file, des)
    }

    suspend fun getCancelAmount(params: JSONObject): CancelAmount =
        socket.emit("getCancelAmount", params, CancelAmount::class.java)

    suspend fun getTicketDetailFromServer(params: HashMap<String, Any>): TicketDetail =
        retryIO { appApi.getTicket("${baseUrl}/api/v3/payment/get_ticket", params) }

    suspend fun paxEditBooking(params: JSONObject): PaxEditResponse =
        socket.emit("paxEditBooking", params, PaxEditResponse::class.java)

    /**
     * Returns an untyped JsonElement, so the caller is responsible for reading the price fields.
     */
    suspend fun getCarPrice(params: HashMap<String, Any>): JsonElement =
        retryIO { appApi.getCarPriceInfo("${baseUrl}/api/v3/car_type/price_info", params) }

    /**
     * Builds the OAuth token request from the stored account; if no account is stored, the map is
     * sent exactly as passed in, which is empty when called from refreshToken. This call is not
     * wrapped in retryIO.
     */
    private suspend fun requestToken(params: HashMap<String, Any>): TokenResponse {
        dbSource.getAccount()?.let {
            // Social login accounts use the social_token grant; every other provider falls back to
            // the device_token grant below.
            if (it.provider == Account.Provider.FaceBook.value) {  //request token with facebook
                params["grant_type"] = "social_token"
                params["social_provider"] = Account.Provider.FaceBook.value
                // A missing social user id is sent as an empty string, not left out.
                params["social_id"] = it.socialUserId ?: ""
                // If the SDK has no current access token, social_token is still set, to an empty
                // string.
                AccessToken.getCurrentAccessToken()?.let { accessToken ->
                    params["social_token"] = accessToken.token ?: ""
                } ?: kotlin.run {
                    params["social_token"] = ""
                }
            } else { // request token with device token
                // The account's imei field serves as the device token; null becomes an empty
                // string.
                params["grant_type"] = "device_token"
                params["device_token"] = it.imei ?: ""
                // The phone object is added only when a formatted phone exists, as a nested map
                // with number and country.
                it.phoneFormat?.let { phone ->
                    params["phone"] = HashMap<String, Any?>().apply {
                        put("number", phone.number)
                        put("country", phone.country)
                    }
                }
            }
            // The client id comes from the account's fleet id, so accounts in different fleets
            // send different client ids.
            val clientId = ClientCredentials.getClientId(it.fleetId)
            val clientKeys = dbSource.getClientKeys()
            // Index 1 of the stored keys is used as the secret, so getClientKeys must return at
            // least two entries. For example, keys whose entry 1 is null or "" use the default
            // secret for this client id, while a non-empty entry 1 is sent as is.
            val clientSecret = if (clientKeys[1].isNullOrEmpty()) {
                ClientCredentials.getDefaultClientSecret(clientId)
            } else {
                clientKeys[1]!!
            }
            params["client_id"] = clientId
            params["client_secret"] = clientSecret
        }
        // The token endpoint always uses the current baseUrl, even when other calls in this class
        // used a server passed in by the caller.
        return appApi.requestToken(
            "${baseUrl}/oauth/app/token",
            params
        )
    }

    /**
     * The server base comes from the caller instead of baseUrl, which allows the call to go to a
     * server other than the stored one.
     */
    suspend fun updateKeyReferralEdited(
        queries: HashMap<String, Any>,
        server: String
    ): ReferralEdited {
        return retryIO { appApi.updateEditedReferralCode("${server}/api/v3/referral/edited_code", queries) }
    }

    suspend fun getChangeDesETA(params: HashMap<String, Any>): EtaResponse =
        retryIO { appApi.getEtaFareWithBooking("${baseUrl}/api/v3/eta/eta_fare_with_booking", params) }

    /**
     * Uses emitDirect rather than emit; the difference lies in the socket implementation.
     */
    suspend fun getTrackingDrv(params: JSONObject): TrackingDrv =
        socket.emitDirect("getTrackingDrv", params, TrackingDrv::class.java)

    suspend fun uploadDocument(
        file: MultipartBody.Part,
        des: RequestBody
    ): DocumentResponse {
        return appApi.uploadDocument("${baseUrl}/api/v3/user/upload_document", file, des)
    }

    suspend fun getClientSecret(params: HashMap<String, Any?>): ClientSecret =
        retryIO { appApi.getClientSecret("${baseUrl}/api/v3/payment/get_client_secret", params) }

    suspend fun getTransactionHistory(params: HashMap<String, Any>): TransactionHistory =
        retryIO { appApi.getTransactionHistory("${reportUrl}/api/v1/report/pax-transaction-history", params) }

    suspend fun editNoteBooking(params: JSONObject): NoteResponse =
        socket.emit("editNoteBooking", params, NoteResponse::class.java)

    /**
     * Reads a static JSON config named by appId from a fixed host rather than the stored server
     * bases; only the file name changes between apps.
     */
    suspend fun getConfigRemote(appId: String): ConfigRemote =
        retryIO { appApi.getConfigRemote("https://config-storage.example/static/$appId.json") }

    suspend fun getTravelerInfo(): TravelerInfo =
        retryIO { appApi.getTraveler("$baseUrl/api/v3/corporate/traveler") }

    suspend fun editProfile(params: JSONObject): EditProfileResponse =
        socket.emit("editProfile", params, EditProfileResponse::class.java)

    /**
     * Reports the socket's own connection flag; it does not start a connection.
     */
    fun isConnected(): Boolean = socket.isConnected()

    suspend fun referUser(params: JSONObject): ReferUserResponse {
        // Makes sure a connection to the current baseUrl exists first; initSocket does nothing
        // when the socket is already connected.
        initSocket(baseUrl)
        return socket.emitOnConnect("refer_user", params, ReferUserResponse::class.java)
    }

    suspend fun updateShareLocation(params: JSONObject): ShareLocationResponse =
        socket.emit("updateShareLocation", params, ShareLocationResponse::class.java)

    /**
     * True only while the socket state is CONNECTING, so it is false both when connected and when
     * disconnected.
     */
    fun isConnecting(): Boolean = socket.getState() == SocketClient.State.CONNECTING

    suspend fun getValueDefault(fleetID: String): ValueDefault =
        retryIO { appApi.getDefaultTopupValue("${baseUrl}/api/setting/default_value_topup", fleetID) }

    suspend fun updateTipBookRemote(params: HashMap<String, Any>): TipBookResponse =
        retryIO { appApi.updateBookingTip("$baseUrl/api/v3/booking/update_tip", params) }

    suspend fun getContacts(): EmergencyContacts =
        retryIO { appApi.getContacts("$baseUrl/api/v3/emergency/get_contacts") }

    suspend fun getWalletInfo(params: HashMap<String, Any>): WalletInfo =
        retryIO { appApi.getPaxWallet("$baseUrl/api/v3/get_pax_wallet", params) }

    suspend fun updateTipToServer(params: HashMap<String, Any>): Any =
        retryIO { appApi.updateTips("$baseUrl/api/v3/user/update_tips", params) }

    /**
     * No retry wrapper; the platform argument is fixed to "android".
     */
    suspend fun getSocialMedia(fleetId: String): SocialMediaSetting =
        appApi.getSocialMedia("$baseUrl/api/setting/socialmedia", fleetId, "android")

    suspend fun linkToSocial(params: HashMap<String, Any?>): SocialResponse =
        retryIO { appApi.updateSocialLink("${baseUrl}/api/v3/profile/link_social", params) }

    suspend fun uploadDeliveryImage(file: MultipartBody.Part, des: RequestBody): List<String> =
        appApi.uploadDelivery("${baseUrl}/api/v3/delivery/upload", file, des)

    /**
     * Like updateKeyReferralEdited, it takes the server base from the caller; the role argument is
     * fixed to "passenger".
     */
    suspend fun getContentShareReferral(
        fleetId: String,
        promo: String,
        amount: String,
        code: String,
        server: String
    ): ReferralShare {
        return retryIO {
            appApi.getReferralSocialContent(
                "${server}/api/setting/referral_social", fleetId, promo,
                code, "passenger", amount
            )
        }
    }

    /**
     * Sends an empty JSON object because the event needs no parameters.
     */
    suspend fun listPromos(): PromoList = socket.emit(
        "listPromos", JSONObject(), PromoList::class.java
    )

    /**
     * The API method takes the description before the file part, the reverse of this method's
     * parameter order.
     */
    suspend fun uploadImageChat(part: MultipartBody.Part, description: RequestBody): List<String> =
        retryIO { appApi.uploadChatImage("${baseUrl}/api/v3/chat/upload", description, part) }

    suspend fun getDrvInfo(params: JSONObject): DrvInfo =
        socket.emit("drvInfo", params, DrvInfo::class.java)

    suspend fun loadMessage(bookId: String): List<ChatLog> =
        retryIO { appApi.getChatLog("${baseUrl}/api/v3/logchat", bookId) }

    /**
     * Both branches send the same params; isCit only selects the path, with true for verify_phone
     * and false for link_phone.
     */
    suspend fun verifyPhoneNumber(params: HashMap<String, Any>, isCit: Boolean): PhoneResponse =
        when (isCit) {
            true -> retryIO { appApi.verifyPhone("${baseUrl}/api/v3/profile/verify_phone", params) }
            else -> retryIO { appApi.verifyPhone("${baseUrl}/api/v3/profile/link_phone", params) }
        }

    suspend fun getETA(params: HashMap<String, Any>): EtaMultiResponse =
        retryIO { appApi.getEtaFareMultiCarType("${baseUrl}/api/v3/eta/eta_fare_multi_cartype", params) }

    /**
     * Sent without retryIO, so any HTTP failure reaches the caller unconverted.
     */
    suspend fun sendLogLevel(params: String): LogLevelResponse =
        appApi.sendLogLevel("${baseUrl}/api/log_level", params)

    suspend fun getETADelivery(params: HashMap<String, Any>): EtaDelivery =
        retryIO { appApi.getEtaDelivery("${baseUrl}/api/v3/eta/delivery", params) }

    /**
     * Callback-based and not suspending: the result arrives through the callback, which may be
     * null.
     */
    fun sendSocketRequest(queries: JSONObject, callback: SocketRequest.Callback?) {
        socket.emitWithCallback(queries, callback)
    }

    suspend fun getFaceMaskAuthSetting(params: HashMap<String, Any>): FaceMaskSetting =
        retryIO { appApi.getFaceMaskSetting("${baseUrl}/api/v3/setting/facemask", params) }

    suspend fun logout(params: JSONObject): Any =
        socket.emit("logout", params, Any::class.java)

    suspend fun getFleetInfo(params: JSONObject): FleetInfo =
        socket.emitDirect("getFleetInfo", params, FleetInfo::class.java)

    suspend fun sendSocketRq(json: JSONObject): RqResponse =
        socket.emit("rq", json, RqResponse::class.java)

    /**
     * The app name and platform are fixed string arguments, not values read from local storage.
     */
    suspend fun getPaxGroups(): List<PaxGroup> =
        appApi.getPaxGroupByAppName("$baseUrl/api/setting/getPaxGroupByAppName", "applecabssouth_p", "android")

    suspend fun otherApps(params: HashMap<String, Any>): Any =
        retryIO { appApi.getOtherApps("$baseUrl/api/v3/setting/other_apps", params) }

    /**
     * The menu API answer is returned as a raw map keyed by field name.
     */
    suspend fun getHomeComponent(homeId: String, currencyISO: String): HashMap<String, Any?> =
        retryIO { menuApi.getHomeComponent("$merchantUrl/home/$homeId", currencyISO) }


    suspend fun payOutStandingReceipt(params: HashMap<String, Any?>): PayOutResponse =
        retryIO { appApi.payOutstanding("$baseUrl/api/v3/payment/pay_outstanding", params) }

    suspend fun getHomeMerchants(params: HashMap<String, Any>): HashMap<String, Any?> =
        retryIO { menuApi.getHomeMerchants("$merchantUrl/merchant/home", params) }

    suspend fun pushLanguage(params: HashMap<String, Any>): Any =
        retryIO { appApi.updateLanguage("$baseUrl/api/v3/setting/update_language", params) }

    suspend fun getInboxDetail(contentId: String): InboxDetail =
        retryIO { appApi.getInboxContent("$reportUrl/api/v1/object/InboxContent/$contentId") }

    suspend fun rating(params: HashMap<String, Any?>): RatingResponse =
        retryIO { appApi.rate("$baseUrl/api/v3/rating", params) }

    suspend fun getInboxUnRead(params: HashMap<String, Any?>): InboxUnRead =
        retryIO { appApi.getInboxNotification("${reportUrl}/api/v1/report/inbox-notification", params) }

    /**
     * Emitted with emitDirect; the reply is not mapped to a model.
     */
    suspend fun readInbox(params: JSONObject): Any = socket.emitDirect("readInbox", params, Any::class.java)

    suspend fun getIntercityZoneName(geo: String): ZoneName =
        retryIO { appApi.getZoneByGeo("${baseUrl}/api/v3/intercity/getzonebygeo", geo) }

    suspend fun checkFromAirport(params: HashMap<String, Any?>): AirportCheckResult =
        retryIO { appApi.checkFromAirport("${baseUrl}/api/v3/intercity/check-airport", params) }

    suspend fun redeemPoint(params: HashMap<String, Any>): PromotionResponse =
        retryIO { appApi.redeemPoint("${baseUrl}/api/points/redeem", params) }

    /**
     * Sent without retryIO; the params string goes straight to the API.
     */
    suspend fun getTrackUrl(params: String): TrackUrl =
        appApi.getTrackUrl("${baseUrl}/api/v2/trackURL", params)

    // Only one token refresh runs at a time; the map provider token is requested alongside it.
    fun refreshToken(queries: HashMap<String, Any>) {
        // A refresh counts as running while the stored job is active; in that case the method
        // returns before starting either request, so the map provider request is skipped too.
        refreshJob?.let {
            if (it.isActive) return
        }

        // Each launch gets a new CoroutineScope on Dispatchers.IO. The map provider job is not
        // stored, so it plays no part in the guard above.
        launchRequest(CoroutineScope(Dispatchers.IO), {
            // The map provider parameters are built from map provider info read from local storage
            // at call time.
            getTokenMapProvider(ClientCredentials.buildMapProviderParams(dbSource.getMapProviderInfo()))
        })
        // A fresh empty map is passed, so requestToken fills in every grant field itself; on
        // success the response is serialized with a new Gson instance and saved as a JSON string.
        refreshJob = launchRequest(CoroutineScope(Dispatchers.IO), {
            requestToken(HashMap())
        }, onSuccess = { tokenResponse: TokenResponse ->
            dbSource.saveToken(Gson().toJson(tokenResponse))
        })
    }

    /**
     * The API receives limit before page, the reverse of this method's parameter order.
     */
    suspend fun getListBookings(page: Int, limit: Int): List<Book> =
        retryIO { appApi.getBookings("${baseUrl}/api/v3/bookings", limit, page) }

    suspend fun registerTraveler(params: HashMap<String, Any?>): TravelerInfo =
        retryIO { appApi.registerTraveler("$baseUrl/api/v3/corporate/register_traveler", params) }

    suspend fun getListCard(params: JSONObject): CardList =
        socket.emit("getListCard", params, CardList::class.java)

    suspend fun addContact(params: HashMap<String, Any>): Any =
        retryIO { appApi.addContact("$baseUrl/api/v3/emergency/add_contact", params) }

    suspend fun removeContact(params: HashMap<String, Any>): Any =
        retryIO { appApi.removeContact("$baseUrl/api/v3/emergency/remove_contact", params) }

    /**
     * No retry wrapper, so an expired token here fails without a refresh.
     */
    suspend fun checkCompanyAvailable(params: HashMap<String, Any?>): CompanyAvailable =
        appApi.checkCompanyAvailable("${baseUrl}/api/v3/corporate/check_company_available", params)

    suspend fun remindRatingBooking(): RemindRating =
        socket.emitDirect("remindRatingBooking", JSONObject(), RemindRating::class.java)

    /**
     * Returns the raw Response with no body, so the caller checks the status itself.
     */
    suspend fun removeCorporateInfo(params: HashMap<String, Any>): Response<Void> =
        retryIO { appApi.removeTraveler("$baseUrl/api/v3/corporate/remove_traveler", params) }

    suspend fun getListInbox(params: HashMap<String, Any>): InboxList =
        retryIO { appApi.getInboxApp("${reportUrl}/api/v1/report/get-inbox-app", params) }

    suspend fun removePlace(params: HashMap<String, Any?>): Any =
        retryIO { appApi.removePlace("${baseUrl}/api/v3/favourite/remove_place", params) }

    suspend fun addPlace(params: HashMap<String, Any>): PlaceResponse =
        retryIO { appApi.addPlace("${baseUrl}/api/v3/favourite/add_place", params) }

    suspend fun getListIntercity(page: Int, limit: Int): List<Book> =
        retryIO { appApi.getIntercityBookings("${baseUrl}/api/v3/intercity/bookings", limit, page) }

    /**
     * Both branches send the same "re" event with the same params; useSocket only chooses emit
     * (true) or emitDirect (false).
     */
    suspend fun sendReRequest(params: JSONObject, useSocket: Boolean): ReRequestResponse {
        return if (useSocket) socket.emit("re", params, ReRequestResponse::class.java)
        else
            socket.emitDirect("re", params, ReRequestResponse::class.java)
    }

    suspend fun checkPromotion(params: JSONObject): PromotionResponse =
        socket.emit("checkPromotion", params, PromotionResponse::class.java)

    suspend fun getListIntercityHistory(
        params: HashMap<String, Any>
    ): ListHistory = retryIO {
        appApi.getTicketsByStatus(
            "${reportUrl}/api/v1/report/list-tickets-by-passenger-and-status",
            params
        )
    }

    suspend fun retryDispatch(params: JSONObject): RetryResponse =
        socket.emit("retryDispatch", params, RetryResponse::class.java)

    suspend fun checkPromotionRemote(params: JSONObject): PromotionResponse =
        socket.emit("checkPromotion", params, PromotionResponse::class.java)

    suspend fun getListOrderDelivery(page: Int, limit: Int): List<Book> =
        retryIO { appApi.getDeliveryBookings("${baseUrl}/api/v3/delivery/bookings", limit, page) }

    // Runs the call once more after a token refresh when the server answers "invalid_request".
    private suspend fun <T> retryIO(block: suspend () -> T): T {
        // First attempt: a successful result is returned at once, with no refresh.
        try {
            return block()
        } catch (e: Throwable) {
            // Errors that are not HTTP errors, such as parse or I/O failures, are rethrown
            // unchanged and never retried.
            if (e !is HttpException) throw e
            // The HTTP error is converted first. Only an ApiException whose error field is
            // "invalid_request" goes on to a refresh; every other result is thrown as converted.
            val error = ApiException.from(e)
            if (error !is ApiException || error.error != "invalid_request") throw error
            // refreshToken is not a suspend function and only launches coroutines, so it returns
            // at once; the fixed 2000 ms delay gives the new token time to be saved. If a refresh
            // is already active, no new one starts, but the delay still applies.
            refreshToken(HashMap())
            delay(2000L)
        }
        // This is the second and last attempt. The block is called again, so URL getters inside it
        // are re-read. An HttpException failure here is converted and thrown without another refresh.
        try {
            return block()
        } catch (e: Throwable) {
            if (e !is HttpException) throw e
            throw ApiException.from(e)
        }
    }

    /**
     * Searches locations through the socket using a query string and a place type, and returns the
     * list parsed from the reply.
     */
    suspend fun search3rdLocation(
        str: CharSequence,
        placeType: String
    ): List<Location3rd> {
        val json = JSONObject()
        // A JSONException is only printed, and the event is still emitted with whatever keys were
        // set before the failure.
        try {
            json.put("str", str)
            json.put("placeType", placeType)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // A TypeToken supplies the generic List type, which a plain Class object cannot express,
        // so the emit overload that takes a Type is used.
        val type: Type = object : TypeToken<List<Location3rd?>?>() {}.type
        return socket.emit("search3rdLocation", json, type)
    }

    suspend fun getListOrderHistory(
        params: HashMap<String, Any>
    ): ListHistory =
        retryIO { appApi.getTicketsByStatus("${reportUrl}/api/v1/report/list-tickets-by-passenger-and-status", params) }

    suspend fun searchPromo(code: String): List<Promo> =
        retryIO { appApi.searchPromotion("${baseUrl}/api/v3/promotion/search", code) }

    suspend fun subscribe(params: JSONObject): Any = socket.emitDirect("subscribe", params, Any::class.java)

    suspend fun getListOutStandingReceipt(params: HashMap<String, Any?>): OutStandingReceipt =
        retryIO { appApi.getOutstandingTickets("${baseUrl}/api/v3/payment/get_outstanding_ticket", params) }

    suspend fun searchRoute(
        departure: String,
        arrival: String
    ): List<RouteSearch> = retryIO {
        appApi.searchRoutes(
            "${baseUrl}/api/v3/intercity/search-routes",
            departure,
            arrival
        )
    }

    suspend fun unSubscribe(params: JSONObject): Any =
        socket.emitDirect("unSubscribe", params, Any::class.java)

    /**
     * Same report path again, but through the getReceipts API method.
     */
    suspend fun getListReceipt(params: HashMap<String, Any>): ListHistory =
        retryIO { appApi.getReceipts("${reportUrl}/api/v1/report/list-tickets-by-passenger-and-status", params) }

    suspend fun sendSocketF5(jo: JSONObject): Any = socket.emitDirect("f5", jo, Any::class.java)

    /**
     * cancel uses emitQueued; the only other event that does is getTokenMapProvider.
     */
    suspend fun cancel(params: JSONObject): Any =
        socket.emitQueued("cancel", params, Any::class.java)

    suspend fun getLb(params: JSONObject): LbResponse =
        socket.emit("getLB", params, LbResponse::class.java)

    suspend fun sendMailApp(params: JSONObject): MailResponse =
        socket.emit("sendMailApp", params, MailResponse::class.java)

    suspend fun checkBookStatus(params: HashMap<String, Any>): BookStatus =
        retryIO { appApi.getBookingInfo("${baseUrl}/api/v3/booking/get_info", params) }

    /**
     * Started by refreshToken in its own coroutine; the result is Any and refreshToken does not
     * read it.
     */
    suspend fun getTokenMapProvider(params: JSONObject): Any =
        socket.emitQueued("getTokenMapProvider", params, Any::class.java)

    /**
     * Chat messages use the separate emitChat variant, and the reply is parsed as one ChatLog.
     */
    suspend fun sendChat(params: JSONObject): ChatLog =
        socket.emitChat("chat", params, ChatLog::class.java)

    /**
     * Looks up fleet info on a server given by the caller, without retryIO, so HTTP errors reach
     * the caller unconverted.
     */
    suspend fun checkFleetCode(
        server: String,
        fleetId: String,
        countryCode: String?,
        location: Location?,
        appName: String?
    ): Resource<FleetCodeResponse> {
        val param = HashMap<String, Any>()
        param["fleetId"] = fleetId
        // countryCode and appName are added only when non-empty; null and "" both leave the key
        // out.
        if (!countryCode.isNullOrEmpty()) param["countryCode"] = countryCode
        if (!appName.isNullOrEmpty()) param["appName"] = appName
        param["platform"] = "android"
        // geo is sent as [longitude, latitude]. For example, latitude 10.5 and longitude 106.7
        // become [106.7, 10.5].
        if (location != null) param["geo"] = doubleArrayOf(location.longitude, location.latitude)

        val response = appApi.getFleetInfo(
            "$server/api/fleet/info",
            param
        )
        // Only a response with code 200 is saved locally; any other code leaves earlier saved data
        // in place.
        if (response.code == 200) {
            dbSource.saveFleetInfo(response.fleetId, server, response)
        }
        // The result always comes from local storage by fleet id and server and is always wrapped
        // as success, even when the response code was not 200.
        return Resource.success(dbSource.getSavedFleetInfo(response.fleetId, server))
    }

    /**
     * The menu id is part of the path, and currencyISO is passed as a separate argument.
     */
    suspend fun getMenu(id: String, currencyISO: String): MenuResponse =
        retryIO { menuApi.getMenu("${merchantUrl}/menu/$id", currencyISO) }

    suspend fun sendSms(params: HashMap<String, Any?>): Any =
        retryIO { appApi.sendSms("${baseUrl}/api/v3/emergency/send_sms", params) }

    suspend fun checkPromotionCode(params: JSONObject): PromotionResponse =
        socket.emit("checkPromotionCode", params, PromotionResponse::class.java)

    /**
     * Item output data is fetched from the menu server, not the main API server.
     */
    suspend fun getMenuDetail(params: HashMap<String, Any?>): MenuDetail =
        retryIO { menuApi.getItemsOutputData("${merchantUrl}/item/get_items_output_data", params) }

    suspend fun setCardDefault(params: JSONObject): Any =
        socket.emitDirect("setCardDefault", params, Any::class.java)

    suspend fun checkReferralCode(params: HashMap<String, Any?>): ReferralCheck =
        retryIO { appApi.applyReferralCode("${baseUrl}/api/v3/referral/apply_code", params) }

    /**
     * Same path pattern as getMenu, but the answer is returned as a raw map.
     */
    suspend fun getMenuFeed(menuId: String, currencyISO: String): HashMap<String, Any?> =
        retryIO { menuApi.getMenuFeed("${merchantUrl}/menu/$menuId", currencyISO) }

    suspend fun sendSocketF4(jo: JSONObject): Any = socket.emitDirect("f4", jo, Any::class.java)

    /**
     * No retry wrapper, so an HTTP error here starts no token refresh.
     */
    suspend fun checkUnionpayCard(params: HashMap<String, Any>): UnionpayResponse =
        appApi.checkUnionpayCard("${baseUrl}/api/checkUnionpayCard", params)

    /**
     * merchantId is typed Any and placed into the path through its string form.
     */
    suspend fun getMerchantDetail(merchantId: Any, currencyISO: String): Any =
        retryIO { menuApi.getMerchantDetail("${merchantUrl}/merchant/$merchantId", currencyISO) }

    /**
     * Returns the raw empty-bodied Response so the caller can check whether the skip was accepted.
     */
    suspend fun skipRate(params: HashMap<String, Any?>): Response<Void> =
        retryIO { appApi.skipRemindRating("${baseUrl}/api/rating/skip-remind", params) }

    fun initSocket(server: String) {
        // Connecting is skipped only when isConnected is true.
        if (socket.isConnected()) return

        // Connects with the given server, the shared Gson instance and default socket options.
        socket.connect(server, gson, IO.Options())
    }


    suspend fun getMerchants(queries: HashMap<String, Any>): Any =
        retryIO { menuApi.getMerchants("${merchantUrl}/merchant", queries) }

    suspend fun skipReferral(): ReferralCheck = retryIO { appApi.skipReferral("${baseUrl}/api/v3/skip_referral") }

    suspend fun createCreditToken(params: JSONObject): CreditToken =
        socket.emit("createCreditToken", params, CreditToken::class.java)

    /**
     * Takes no parameters and reads the count from the report server.
     */
    suspend fun getNumberOfCompletedBooking(): CompletedBooking =
        retryIO { appApi.getCompletedBookings("${reportUrl}/api/v1/report/completed-bookings") }

    suspend fun sos(params: JSONObject): Any = socket.emit("sos", params, Any::class.java)

    /**
     * The reply is parsed as the remaining list of credit tokens.
     */
    suspend fun deleteListCreditToken(params: JSONObject): CreditTokenList =
        socket.emit("deleteListCreditToken", params, CreditTokenList::class.java)

    suspend fun getPlaces(params: HashMap<String, Any?>): PlacesResponse =
        retryIO { appApi.getPlaces("${baseUrl}/api/v3/favourite/get_places", params) }

    suspend fun switchProvider(params: JSONObject): SwitchProviderResponse =
        socket.emit("switchProvider", params, SwitchProviderResponse::class.java)

    suspend fun deleteListInbox(params: JSONObject): Any =
        socket.emit("deleteListInbox", params, Any::class.java)

    /**
     * Paged through currentPage and pageSize; type may be null.
     */
    suspend fun getPointHistory(
        currentPage: Int,
        pageSize: Int,
        type: String?
    ): PointHistory =
        retryIO { appApi.getPointHistory("${baseUrl}/api/points/history", currentPage, pageSize, type) }

    /**
     * Uses the same topupWallet API method as topupByWallet, but a different path and nullable
     * parameter values.
     */
    suspend fun topup(params: HashMap<String, Any?>): TopupResponse =
        retryIO { appApi.topupWallet("${baseUrl}/api/v3/topup_pax_wallet", params) }

    companion object {
        /**
         * Kept in the companion, so every instance shares one refresh guard; it is null until the
         * first refresh and is replaced on each new launch.
         */
        var refreshJob: Job? = null
    }
}
