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

    fun getServerUrl() = local.getServerUrl()
    fun getImagesUrl() = local.getImagesUrl()
    fun getBooking(bookId: String?) = local.getBooking(bookId)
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
}
