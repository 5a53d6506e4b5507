package unnamed

import java.io.File
import java.net.URLConnection
import javax.inject.Inject
import org.json.JSONObject
import javax.inject.Singleton
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/** The one repository view models reach through api(): the server (RemoteDataSource) and the stored state (LocalDataSource). */
@Singleton
class AppRepository @Inject constructor(private val remote: RemoteDataSource, private val local: LocalDataSource) {
    fun isLoggedIn(): Boolean = local.isLoggedIn()

    fun initSocket() = remote.initSocket(local.getSocketUrl())

    fun getUserInfo(): UserInfo? = local.getUserInfo()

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
    suspend fun uploadChatFile(file: File) = remote.uploadImageChat(part(file), text("chat"))
    suspend fun uploadNoteImage(file: File) = remote.uploadDeliveryImage(part(file), text("note"))
    fun isChatTooltipShown() = local.isChatTooltipShown()
    fun setChatTooltipShown() = local.setChatTooltipShown()

    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)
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

    suspend fun listPromos(): PromoList = remote.also { initSocket() }.listPromos()

    suspend fun searchPromo(code: String): List<Promo> = remote.searchPromo(code)

    fun getReferral(): ReferralModel.Referral? = local.getReferral()

    /** Sets the user's referral code; the server's referral is stored. */
    suspend fun editReferralCode(code: String): ReferralModel.Referral? =
        remote.editReferralCode(hashMapOf("referralCode" to code)).response?.also { local.saveReferral(it) }

    suspend fun getReferralHistory(): ReferralHistory = remote.getReferralHistoryNew(HashMap<String, Any>(local.getUserIds().mapValues { it.value.orEmpty() }))

    // Account
    fun saveUserInfo(userInfo: UserInfo) = local.saveUserInfo(userInfo)
    /** Fetches the fleet's settings and stores them where getFleetInfo reads them. */
    suspend fun loadFleetInfo() = remote.checkFleetCode(local.getServerUrl(), getUserInfo()?.fleetId.orEmpty(), null, null, null)
    suspend fun editProfile(params: JSONObject) = remote.editProfile(params)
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
}
