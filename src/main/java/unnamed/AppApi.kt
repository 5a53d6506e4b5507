/*
 * Retrofit interface for the back end, with suspend functions. Each call takes its full address
 * through @Url, so the interface holds no paths. Queries go through @Query, @QueryMap or a JSON
 * @Body map, and answers are mapped onto typed models. A non-2xx answer makes a body-typed call
 * throw retrofit2.HttpException, which ApiException.from turns into the server's error text. The
 * two Response<Void> calls return the raw response instead. @JvmSuppressWildcards keeps Kotlin
 * from emitting wildcard types in the Java signatures Retrofit reflects over, so the Map
 * parameters reach the converters as plain maps.
 */
package unnamed

import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/** The back end's REST calls; every URL is built by RemoteDataSource. Reads are GET with queries, writes POST a JSON body. */
@JvmSuppressWildcards
interface AppApi {
    /**
     * Token and fleet lookups post their parameters as the JSON body built by the converter from
     * the map.
     */
    @POST suspend fun requestToken(@Url url: String, @Body params: Map<String, Any?>): TokenResponse
    @POST suspend fun getFleetInfo(@Url url: String, @Body params: Map<String, Any?>): FleetCodeResponse
    @GET suspend fun getPointInfo(@Url url: String): PointInfo
    @GET suspend fun getPointList(@Url url: String): PointList
    @GET suspend fun getPointHistory(@Url url: String, @Query("page") page: Int, @Query("pageSize") pageSize: Int, @Query("type") type: String?): PointHistory
    @POST suspend fun redeemPoint(@Url url: String, @Body params: Map<String, Any?>): PromotionResponse
    @POST suspend fun topupWallet(@Url url: String, @Body params: Map<String, Any?>): TopupResponse
    @GET suspend fun getPaxWallet(@Url url: String, @QueryMap params: Map<String, Any?>): WalletInfo
    @GET suspend fun checkBonusTopUp(@Url url: String, @QueryMap params: Map<String, Any?>): BonusTopUp
    @GET suspend fun getDefaultTopupValue(@Url url: String, @Query("fleetId") fleetId: String): ValueDefault
    @GET suspend fun getPlaces(@Url url: String, @QueryMap params: Map<String, Any?>): PlacesResponse
    @POST suspend fun addPlace(@Url url: String, @Body params: Map<String, Any?>): PlaceResponse
    @POST suspend fun editPlace(@Url url: String, @Body params: Map<String, Any?>): PlaceResponse
    /**
     * A result typed Any declares no shape. The caller only learns whether the call succeeded or
     * threw.
     */
    @POST suspend fun removePlace(@Url url: String, @Body params: Map<String, Any?>): Any
    @POST suspend fun trackNotification(@Url url: String, @Body params: Map<String, Any?>): Any
    @POST suspend fun editReferralCode(@Url url: String, @Body params: Map<String, Any?>): ReferralResponse
    @POST suspend fun updateEditedReferralCode(@Url url: String, @Body params: Map<String, Any?>): ReferralEdited
    @POST suspend fun applyReferralCode(@Url url: String, @Body params: Map<String, Any?>): ReferralCheck
    @POST suspend fun skipReferral(@Url url: String): ReferralCheck
    @GET suspend fun getReferralHistory(@Url url: String, @QueryMap params: Map<String, Any?>): ReferralHistory
    /**
     * All six query values are non-null Strings, so each is always sent, even when empty.
     */
    @GET suspend fun getReferralSocialContent(@Url url: String, @Query("fleetId") fleetId: String, @Query("promo") promo: String, @Query("code") code: String, @Query("userType") userType: String, @Query("amount") amount: String): ReferralShare
    @GET suspend fun translate(@Url url: String, @Query("to") to: String, @Query("input") input: String, @Query("fleetId") fleetId: String, @Query("userId") userId: String): TranslateResponse
    /**
     * The route is picked by its number and trip type; the next call picks it by its two end
     * points.
     */
    @GET suspend fun getRouteDetail(@Url url: String, @Query("number") number: Int, @Query("tripType") tripType: String): RouteInfo
    @GET suspend fun getRoutePricing(@Url url: String, @Query("fromId") fromId: String, @Query("toId") toId: String): RouteInfo
    @GET suspend fun searchRoutes(@Url url: String, @Query("departure") departure: String, @Query("arrival") arrival: String): List<RouteSearch>
    @POST suspend fun checkFromAirport(@Url url: String, @Body params: Map<String, Any?>): AirportCheckResult
    @GET suspend fun getZoneByGeo(@Url url: String, @Query("geo") geo: String): ZoneName
    /**
     * The three booking lists share one paging scheme: limit items per page, with the page index
     * passed as given.
     */
    @GET suspend fun getIntercityBookings(@Url url: String, @Query("limit") limit: Int, @Query("page") page: Int): List<Book>
    @GET suspend fun getBookings(@Url url: String, @Query("limit") limit: Int, @Query("page") page: Int): List<Book>
    @GET suspend fun getDeliveryBookings(@Url url: String, @Query("limit") limit: Int, @Query("page") page: Int): List<Book>
    @GET suspend fun getBookingInfo(@Url url: String, @QueryMap params: Map<String, Any?>): BookStatus
    @POST suspend fun updateBookingTip(@Url url: String, @Body params: Map<String, Any?>): TipBookResponse
    @POST suspend fun updateTips(@Url url: String, @Body params: Map<String, Any?>): Any
    @POST suspend fun rate(@Url url: String, @Body params: Map<String, Any?>): RatingResponse
    /**
     * With Response<Void>, an error status does not throw; the caller has to check isSuccessful or
     * the code itself.
     */
    @POST suspend fun skipRemindRating(@Url url: String, @Body params: Map<String, Any?>): Response<Void>
    @POST suspend fun updateSocialLink(@Url url: String, @Body params: Map<String, Any?>): SocialResponse
    @POST suspend fun verifyPhone(@Url url: String, @Body params: Map<String, Any?>): PhoneResponse
    /**
     * The result model is PhoneNumber, built from the geo query map.
     */
    @GET suspend fun getGeoLocations(@Url url: String, @QueryMap params: Map<String, Any?>): PhoneNumber
    @GET suspend fun getContacts(@Url url: String): EmergencyContacts
    @POST suspend fun addContact(@Url url: String, @Body params: Map<String, Any?>): Any
    @POST suspend fun updateContact(@Url url: String, @Body params: Map<String, Any?>): Any
    @POST suspend fun removeContact(@Url url: String, @Body params: Map<String, Any?>): Any
    @POST suspend fun sendSms(@Url url: String, @Body params: Map<String, Any?>): Any
    @GET suspend fun getAboutContent(@Url url: String, @QueryMap params: Map<String, Any?>): AboutSetting
    @GET suspend fun getBannerAds(@Url url: String, @QueryMap params: Map<String, Any?>): List<BannerAd>
    @GET suspend fun getDeepLink(@Url url: String, @QueryMap params: Map<String, Any?>): ShortLink
    @GET suspend fun getSocialMedia(@Url url: String, @Query("fleetId") fleetId: String, @Query("platform") platform: String): SocialMediaSetting
    @GET suspend fun getFaceMaskSetting(@Url url: String, @QueryMap params: Map<String, Any?>): FaceMaskSetting
    @GET suspend fun getOtherApps(@Url url: String, @QueryMap params: Map<String, Any?>): Any
    @GET suspend fun getPaxGroupByAppName(@Url url: String, @Query("appName") appName: String, @Query("platform") platform: String): List<PaxGroup>
    @GET suspend fun getConfigRemote(@Url url: String): ConfigRemote
    @POST suspend fun updateLanguage(@Url url: String, @Body params: Map<String, Any?>): Any
    /**
     * A POST whose only payload is the "params" query string; no body is declared.
     */
    @POST suspend fun sendLogLevel(@Url url: String, @Query("params") params: String): LogLevelResponse
    @GET suspend fun getTrackUrl(@Url url: String, @Query("params") params: String): TrackUrl
    /**
     * Returns the raw JSON tree, left to the caller to read, with no typed model.
     */
    @GET suspend fun getCarPriceInfo(@Url url: String, @QueryMap params: Map<String, Any?>): JsonElement
    @GET suspend fun getEtaFareWithBooking(@Url url: String, @QueryMap params: Map<String, Any?>): EtaResponse
    @GET suspend fun getEtaFareMultiCarType(@Url url: String, @QueryMap params: Map<String, Any?>): EtaMultiResponse
    @GET suspend fun getEtaDelivery(@Url url: String, @QueryMap params: Map<String, Any?>): EtaDelivery
    @GET suspend fun getTicket(@Url url: String, @QueryMap params: Map<String, Any?>): TicketDetail
    @GET suspend fun getClientSecret(@Url url: String, @QueryMap params: Map<String, Any?>): ClientSecret
    /**
     * The outstanding-receipt list is read with GET; payOutstanding below posts the payment as a
     * body.
     */
    @GET suspend fun getOutstandingTickets(@Url url: String, @QueryMap params: Map<String, Any?>): OutStandingReceipt
    @POST suspend fun payOutstanding(@Url url: String, @Body params: Map<String, Any?>): PayOutResponse
    @GET suspend fun checkUnionpayCard(@Url url: String, @QueryMap params: Map<String, Any?>): UnionpayResponse
    @GET suspend fun getTransactionHistory(@Url url: String, @QueryMap params: Map<String, Any?>): TransactionHistory
    @GET suspend fun getTicketsByStatus(@Url url: String, @QueryMap params: Map<String, Any?>): ListHistory
    @GET suspend fun getReceipts(@Url url: String, @QueryMap params: Map<String, Any?>): ListHistory
    @GET suspend fun getCompletedBookings(@Url url: String): CompletedBooking
    @GET suspend fun getInboxApp(@Url url: String, @QueryMap params: Map<String, Any?>): InboxList
    @GET suspend fun getInboxNotification(@Url url: String, @QueryMap params: Map<String, Any?>): InboxUnRead
    @GET suspend fun getInboxContent(@Url url: String): InboxDetail
    /**
     * Matches promotions by code and returns every match as a list, possibly empty.
     */
    @GET suspend fun searchPromotion(@Url url: String, @Query("code") code: String): List<Promo>
    @GET suspend fun getChatLog(@Url url: String, @Query("bookId") bookId: String): List<ChatLog>
    @GET suspend fun getTraveler(@Url url: String): TravelerInfo
    @POST suspend fun registerTraveler(@Url url: String, @Body params: Map<String, Any?>): TravelerInfo
    @POST suspend fun removeTraveler(@Url url: String, @Body params: Map<String, Any?>): Response<Void>
    @GET suspend fun checkCompanyAvailable(@Url url: String, @QueryMap params: Map<String, Any?>): CompanyAvailable
    /**
     * Multipart parts are sent in parameter order. Here the "description" part comes before the
     * file, while the other three uploads send the file first.
     */
    @Multipart @POST suspend fun uploadChatImage(@Url url: String, @Part("description") description: RequestBody, @Part file: MultipartBody.Part): List<String>
    @Multipart @POST suspend fun uploadDelivery(@Url url: String, @Part file: MultipartBody.Part, @Part("description") description: RequestBody): List<String>
    @Multipart @POST suspend fun uploadSuperHelper(@Url url: String, @Part file: MultipartBody.Part, @Part("description") description: RequestBody): List<String>
    /**
     * Same form as the uploads above, but the answer is a DocumentResponse instead of a string
     * list.
     */
    @Multipart @POST suspend fun uploadDocument(@Url url: String, @Part file: MultipartBody.Part, @Part("description") description: RequestBody): DocumentResponse
}
