package unnamed

import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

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
}
