package unnamed

import javax.inject.Inject
import org.json.JSONObject
import javax.inject.Singleton

/** The one repository view models reach through api(): the server (RemoteDataSource) and the stored state (LocalDataSource). */
@Singleton
class AppRepository @Inject constructor(private val remote: RemoteDataSource, private val local: LocalDataSource) {
    fun isLoggedIn(): Boolean = local.isLoggedIn()

    fun initSocket() = remote.initSocket(local.getSocketUrl())

    fun getUserInfo(): UserInfo? = local.getUserInfo()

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
    suspend fun listPromos() = remote.listPromos()
    suspend fun checkPromotionCode(params: JSONObject) = remote.checkPromotionCode(params)
    suspend fun getListOutStandingReceipt(params: HashMap<String, Any?>) = remote.getListOutStandingReceipt(params)
    suspend fun payOutStandingReceipt(params: HashMap<String, Any?>) = remote.payOutStandingReceipt(params)
    suspend fun topup(params: HashMap<String, Any?>) = remote.topup(params)
    fun getBooking(bookId: String?) = local.getBooking(bookId)
    fun saveBooking(book: Book) = local.saveBooking(book)
}
